/*
 * Turns the text read from a QR code into a QRCodeResult, and then into an Intent whose extras
 * carry the scanned values. parse first tries to read the text as a JSON object with the keys
 * linha_id, individualizador, agregador and tags. If that fails, the raw text is kept and marked
 * as not well formatted. buildIntent then copies whichever values are present into extras. When
 * the code names a local Linha the user is allowed to use, buildIntent also switches the session's
 * current processo to it and warns if a different one was current.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.QRUserNotAllowedException;

import es.dmoral.toasty.Toasty;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeHelper {

    public static class QRCodeResult {

        public static final String EXTRA_QRCODE_PROCESSO_ID = "qrcode.linha_id";
        public static final String EXTRA_QRCODE_INDIVIDUALIZADOR = "qrcode.individualizador";
        public static final String EXTRA_QRCODE_AGREGADOR = "qrcode.agregador";
        public static final String EXTRA_QRCODE_TAGS = "qrcode.tags";

        public String text;
        /**
         * Set to true as soon as the text parses as a JSON object. A later getter that throws
         * leaves the flag true with only the fields read before it filled in.
         */
        public boolean isWellFormatted;

        public Integer data_linhaId;
        public String data_individualizador;
        public String data_agregador;
        /**
         * Starts as an empty list, so a well-formatted result always adds a tags extra, even with
         * no tags, unless the list is set to null.
         */
        public List<String> data_tags = new LinkedList<>();

        public Intent buildIntent() throws QRUserNotAllowedException {

            Intent intent = new Intent();

            if (isWellFormatted) {

                if (data_linhaId != null) {
                    // If no local Linha has this id, no processo extra is added and the session
                    // keeps its current processo.
                    Linha linhaTemp = Linha.findById(Linha.class, data_linhaId);
                    if (linhaTemp != null) {
                        // The permission check runs before the session is touched, so a denied
                        // Linha throws and leaves the current processo unchanged.
                        if (!UserSession.hasPermissionToProcesso(linhaTemp)) {
                            throw new QRUserNotAllowedException();
                        }
                        Linha before = UserSession.getCurrentProcesso();
                        if ((before != null) && (linhaTemp != null)) {
                            // Ids are compared by int value. The warning only informs the user:
                            // the switch below happens whether or not the processo changed.
                            if (before.getId().intValue() != linhaTemp.getId().intValue()) {
                                String errorMsg = LabelHelper.getLabel(AppBase.getInstance().getApplicationContext().getString(R.string.activity_informa_individualizador_menupopup_processochanged_message));
                                Toasty.warning(AppBase.getInstance().getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                        UserSession.setCurrentProcesso(linhaTemp);
                        intent.putExtra(EXTRA_QRCODE_PROCESSO_ID, data_linhaId);
                    }
                }
                if (data_individualizador != null) {
                    intent.putExtra(EXTRA_QRCODE_INDIVIDUALIZADOR, data_individualizador);
                }
                if (data_agregador != null) {
                    intent.putExtra(EXTRA_QRCODE_AGREGADOR, data_agregador);
                }
                if (data_tags != null) {
                    // LinkedList implements Serializable, so the list can go into the Intent as a
                    // Serializable extra.
                    intent.putExtra(EXTRA_QRCODE_TAGS, (Serializable) data_tags);
                }

            } else {

                // Text that is not JSON is treated as a bare individualizador, kept exactly as
                // scanned and not trimmed.
                intent.putExtra(EXTRA_QRCODE_INDIVIDUALIZADOR, text);

            }

            return intent;
        }

    }

    /**
     * Null or empty text returns a result with isWellFormatted false and text null. For example,
     * "ABC123" fails JSON parsing and gives text "ABC123" with isWellFormatted false. The text
     * {"linha_id":5,"individualizador":" X1 "} gives data_linhaId 5 and data_individualizador
     * "X1".
     */
    public static QRCodeResult parse(String text) {

        QRCodeResult result = new QRCodeResult();

        if (!TextUtils.isEmpty(text)) {

            result.isWellFormatted = false;
            result.text = text;

            try {

                JSONObject json = new JSONObject(text);
                result.isWellFormatted = true;

                // isNull is true for a missing key as well as for JSON null, so absent keys leave
                // the field null instead of throwing.
                result.data_linhaId = json.isNull("linha_id") ? null : json.getInt("linha_id");
                result.data_individualizador = json.isNull("individualizador") ? null : json.getString("individualizador").trim();
                result.data_agregador = json.isNull("agregador") ? null : json.getString("agregador").trim();

                // has is true even for "tags": null. getJSONArray then throws JSONException, which
                // is caught below and keeps the fields already read.
                if (json.has("tags")) {
                    JSONArray tags = json.getJSONArray("tags");
                    for (int i = 0; i < tags.length(); i++) {
                        // optJSONObject returns null for entries that are not objects, so plain
                        // strings or numbers in the array are skipped. Tag names are not trimmed.
                        JSONObject tag = tags.optJSONObject(i);
                        if (tag != null && !tag.isNull("nome")) {
                            result.data_tags.add(tag.getString("nome"));
                        }
                    }
                }

            } catch (JSONException e) {
                // do nothing
            } catch (Exception e) {
                // Any other failure is logged, and the partly filled result is still returned.
                QLog.e(QRCodeHelper.class, e);
            }

        }

        return result;
    }

}
