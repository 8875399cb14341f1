/*
 * Reads the server's current time from "get_datetime". The reply carries a "yyyy-MM-dd HH:mm:ss"
 * wall time and a timezone offset, which getDateFrom combines into an absolute Date. It returns
 * null when there is no response, on a remote error or when parsing fails.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.NetworkService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class GetDatetimeREST {
    /**
     * A single static formatter whose time zone is reset on each call before parsing.
     */
    private static SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static Date execute() {
        final String response = RESTApi.RESTBuilder.newBuilder()
                .uri("get_datetime")
                .build()
                .readString();

        if (response != null) {
            Date date = syncDatetimeExecute(response);
            // Logged under the NetworkService tag as part of the connectivity ping.
            QLog.d(NetworkService.class, "[CONNECT-PING] From Server=" + date);
            return date;
        }
        return null;
    }

    private static Date syncDatetimeExecute(final String json) {
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return null;
        }
        Date response = null;
        try {
            JSONObject object = parser.getJSONObject();
            response = getDateFrom(object.getString("datetime"), object.getString("timezone"));
        } catch (Exception e) {
            QLog.e(GetDatetimeREST.class, e);
        }
        return response;
    }

    private static Date getDateFrom(String datetime, String timezone) throws Exception {
        Calendar cal = Calendar.getInstance();
        // The offset is appended to "GMT". For example, "-03:00" gives "GMT-03:00", so a wall time
        // of 12:00:00 yields 15:00:00 UTC. TimeZone.getTimeZone falls back to GMT for an ID it
        // cannot parse.
        String timezoneStr = "GMT" + timezone;
        defaultDateFormat.setTimeZone(TimeZone.getTimeZone(timezoneStr));
        // The Calendar round trip returns the same instant the formatter parsed.
        cal.setTime(defaultDateFormat.parse(datetime));
        Date currentTimeZone = cal.getTime();
        System.out.println(currentTimeZone);
        return currentTimeZone;
    }
}
