/*
 * Formats and parses dates with fixed SimpleDateFormat patterns, converts colon-separated clock
 * strings to and from second counts, and checks a date's age against a retention preference. Each
 * call builds its own SimpleDateFormat in the device time zone unless told otherwise. A null Date
 * means the current time, and parse failures are logged and give null rather than throwing. The
 * static synchronized methods all lock on the class, so those calls run one at a time.
 */
package br.com.lorbeno.qualitystorm.utils;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.UserDataSyncService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * The ISO patterns put the year first with dashes; the LOCAL patterns use day/month/year order
     * with slashes.
     */
    private static String ISO_DATETIME_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static String ISO_DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    private static String LOCAL_DATETIME_FORMAT_PATTERN = "dd/MM/yyyy HH:mm";
    private static String LOCAL_DATE_FORMAT_PATTERN = "dd/MM/yyyy";

    /**
     * Current date as yyyy-MM-dd in the device time zone.
     */
    public static synchronized String nowIsoDate()
    {
        return formatToIsoDate(null);
    }

    public static synchronized String nowIsoDateTime()
    {
        return formatToIsoDateTime(null);
    }

    public static synchronized String formatToIsoDate(Date date)
    {
        Date dateInstance = (date!=null ? date : new Date());
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATE_FORMAT_PATTERN);
        return sdf.format(dateInstance);
    }

    public static synchronized String formatToIsoDateTime(Date date)
    {
        Date dateInstance = (date!=null ? date : new Date());
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATETIME_FORMAT_PATTERN);
        return sdf.format(dateInstance);
    }

    public static synchronized String formatToLocaleDateTime(Date date)
    {
        Date dateInstance = (date!=null ? date : new Date());
        SimpleDateFormat sdf = new SimpleDateFormat(LOCAL_DATETIME_FORMAT_PATTERN);
        return sdf.format(dateInstance);
    }

    public static synchronized String formatToLocaleDate(Date date)
    {
        Date dateInstance = (date!=null ? date : new Date());
        SimpleDateFormat sdf = new SimpleDateFormat(LOCAL_DATE_FORMAT_PATTERN);
        return sdf.format(dateInstance);
    }

    /**
     * Returns null for a null string or text that doesn't match the pattern; parsing uses the
     * device locale and time zone.
     */
    public static synchronized Date parseDateFromIsoDateTime(String dateStr)
    {
        Date date = null;
        if(dateStr != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATETIME_FORMAT_PATTERN, Locale.getDefault());
                date = sdf.parse(dateStr);
            } catch (Exception e) {
                QLog.e(DateUtils.class, e);
            }
        }
        return date;
    }

    /**
     * With the flag set, the text is read as São Paulo wall-clock time, so the same string gives a
     * different instant than the device-zone parse whenever the two offsets differ.
     */
    public static synchronized Date parseDateFromIsoDateTime(String dateStr, boolean getInSaoPauloTimezone)
    {
        Date date = null;
        if(dateStr != null) {
            try {
                SimpleDateFormat sdf = null;
                if (!getInSaoPauloTimezone) {
                    sdf = new SimpleDateFormat(ISO_DATETIME_FORMAT_PATTERN);
                } else {
                    sdf = new SimpleDateFormat(ISO_DATETIME_FORMAT_PATTERN);
                    sdf.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
                }
                date = sdf.parse(dateStr);
            } catch (Exception e) {
                QLog.e(DateUtils.class, e);
            }
        }
        return date;
    }

    public static synchronized Date parseDateFromIsoDate(String dateStr)
    {
        Date date = null;
        if(dateStr != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATE_FORMAT_PATTERN);
                date = sdf.parse(dateStr);
            } catch (Exception e) {
                QLog.e(DateUtils.class, e);
            }
        }
        return date;
    }

    /**
     * Splits on colons and adds hours, minutes and seconds, with missing trailing parts counted as
     * 0, so "01:30" gives 5400; a non-numeric part is logged and gives null.
     */
    public static synchronized Float secondsFromIsoTime(String time) {
        Float ret = null;
        if (time != null) {
            try {
                String[] parts = time.split("[:]");
                ret = (parts.length > 0 ? Integer.parseInt(parts[0]) : 0) * 3600f
                        + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0) * 60
                        + (parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
            } catch (Exception e) {
                QLog.e(DateUtils.class, e);
            }
        }
        return ret;
    }

    /**
     * Returns null when the text doesn't parse as a float.
     */
    public static synchronized String isoTimeFromSeconds(String seconds) {
        Float ret = null;
        try {
            ret = Float.parseFloat(seconds);
        } catch (Exception e) {
            QLog.e(DateUtils.class, e);
            return null;
        }
        return isoTimeFromSeconds(ret);
    }

    /**
     * Each field is truncated, not rounded: 3725.9 seconds gives 1 hour, 2 minutes and 5 seconds,
     * "01:02:05"; hours are not capped at 24.
     */
    public static synchronized String isoTimeFromSeconds(Float seconds) {
        if (seconds == null) return null;
        int hours = (int) (seconds / 3600f);
        int mins = (int) ((seconds % 3600f) / 60f);
        int secs = (int)(seconds % 60f);
        return String.format("%02d:%02d:%02d", hours, mins, secs);
    }

    /**
     * A retention of 0 days or less counts as expired at once. Otherwise a date older than that
     * many days is expired, e.g. 7 days is 604,800,000 ms, and any failure while computing the
     * difference, such as a null date, leaves it unexpired.
     */
    public static boolean isRetentionExpired(Date date) {
        boolean retentionExpired = true;
        long defaultRetention = AppPreferences.getDatabaseSyncRetentionsDaysAfterDone();
        if (defaultRetention > 0) {
            long retentionMillis = defaultRetention * 1000L * 60L * 60L * 24L;
            try {
                long timeDiff = System.currentTimeMillis() - date.getTime();
                if (timeDiff > retentionMillis) {
                    retentionExpired = true;
                } else {
                    retentionExpired = false;
                }
            } catch (Exception e) {
                QLog.e(UserDataSyncService.class, e);
                retentionExpired = false;
            }
        }
        return retentionExpired;
    }

    /**
     * Integer counterpart of isoTimeFromSeconds: 3661 gives "01:01:01".
     */
    public static String formatTime(int time) {
        int hours = time / 3600;
        int remainder = time % 3600;
        int minutes = remainder / 60;
        int seconds = remainder % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

	/**
	 * Seconds from minDate to maxDate, both in yyyy-MM-dd HH:mm:ss; negative when maxDate is
	 * earlier, and 0 when either is null or can't be parsed.
	 */
	public static long diff(String minDate, String maxDate) {
        long ret = 0;
        try {
			if (minDate != null && maxDate != null) {
				Date min = DateUtils.parseDateFromIsoDateTime(minDate);
				Date max = DateUtils.parseDateFromIsoDateTime(maxDate);
                if (min != null && max != null) {
                    ret = (max.getTime() - min.getTime()) / 1000;
                }
			}
        } catch (Exception e) {
            QLog.e(DateUtils.class, e);
        }
        return ret;
    }
}
