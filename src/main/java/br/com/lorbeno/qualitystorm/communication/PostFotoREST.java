/*
 * Uploads one photo record to the server as a multipart POST to post_foto and writes the server's
 * reply back into the local record. execute turns the record's set fields into form parameters,
 * attaches either the image stream or a one-byte body, sends the request and passes any reply text
 * to syncFotoExecute. The mFoto field carries the record from execute into syncFotoExecute, so it
 * must be assigned before the reply is parsed. The boolean result tells the caller whether the
 * record now counts as synced.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PostFotoREST {

    private Foto mFoto;
    
    /**
     * Returns false when the request gives back no text, and otherwise whatever syncFotoExecute
     * decides from the reply.
     */
    public boolean execute(Foto mFoto) {

        this.mFoto = mFoto;

        List<RESTParam> params = new ArrayList<RESTParam>();

        // Each optional field becomes a parameter only when it is non-null, so unset values are
        // left out of the form rather than sent as the text "null".
        if (mFoto.getTesteId() != null) {
            params.add(new RESTParam("teste_id", String.valueOf(mFoto.getTesteId())));
        }
        if (mFoto.getPath() != null) {
            params.add(new RESTParam("path", String.valueOf(mFoto.getPath())));
        }

        if (mFoto.getResultadoTesteItemId() != null) {
            params.add(new RESTParam("resultado_teste_item_id", String.valueOf(mFoto.getResultadoTesteItemId())));
        }
        if (mFoto.getFieldTimestamp() != null) {
            params.add(new RESTParam("field_timestamp", String.valueOf(mFoto.getFieldTimestamp())));
        }
        if (mFoto.getFieldTimestampOrigem() != null) {
            params.add(new RESTParam("field_timestamp_origem", Long.toString(mFoto.getFieldTimestampOrigem())));
        }
        if (mFoto.getOrdem() != null) {
            params.add(new RESTParam("ordem", Integer.toString(mFoto.getOrdem())));
        }

        if (mFoto.getObservacao() != null) {
            params.add(new RESTParam("observacao", mFoto.getObservacao()));
        }

        if (mFoto.getSource() != null) {
            params.add(new RESTParam("source", Integer.toString(mFoto.getSource())));
        }

        if (mFoto.getDevice() != null) {
            params.add(new RESTParam("device", Integer.toString(mFoto.getDevice())));
        }

        if (mFoto.getUserId() != null) {
            params.add(new RESTParam("user_id", Integer.toString(mFoto.getUserId())));
        }

        // Coordinates are skipped when they are empty as well as when they are null.
        if (mFoto.getPosLat() != null && !mFoto.getPosLat().isEmpty()) {
            params.add(new RESTParam("pos_lat", mFoto.getPosLat()));
        }

        if (mFoto.getPosLong() != null && !mFoto.getPosLong().isEmpty()) {
            params.add(new RESTParam("pos_long", mFoto.getPosLong()));
        }

        // A failure while reading or adding this date is logged and only this parameter is lost;
        // the upload still goes ahead.
        try {
            if (mFoto.getDeletedAt() != null) {
                params.add(new RESTParam("deleted_at", mFoto.getDeletedAt()));
            }
        }catch (Exception e){
            QLog.e(PostFotoREST.class, e);
        }

        try {
            if (mFoto.getTakenAt() != null) {
                params.add(new RESTParam("taken_at", mFoto.getTakenAt()));
            }
        }catch (Exception e){
            QLog.e(PostFotoREST.class, e);
        }

        // The record's logs travel as a single qs_logs parameter holding the JSON text, and
        // nothing is sent when toJsonQsLogs returns null.
        JSONObject jsonQsLog = mFoto.toJsonQsLogs();
        if (jsonQsLog != null){
            try {
                params.add(new RESTParam("qs_logs", jsonQsLog.toString()));
            }catch (Exception e){
                QLog.e(PostFotoREST.class, e);
            }
        }

        // Already uploaded photos send a single placeholder byte instead of the image
        InputStream bitmapInputStream;
        // A null local id selects the real image stream from the record.
        if(this.mFoto.getId() == null) {
            bitmapInputStream = mFoto.getBitmapInputStream();
        }else{
            final byte[] bytesEmpty = new byte[]{0};
            bitmapInputStream = new ByteArrayInputStream(bytesEmpty);
        }
        // Form parameters and the stream go out in the same multipart POST, without gzip; a null
        // reply returns false and leaves the local record unchanged.
        String resultJson = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri("post_foto")
                .formParamsBody(params)
                .gzip(false)
                .multipartInputStream(bitmapInputStream)
                .build()
                .readString();

        if(resultJson != null){
            return syncFotoExecute(resultJson);
        }
        
        return false;
    }

    /**
     * Returns true only after the local record has been saved as synced; a remote error, an
     * exception or a reply with no id for a live photo all return false.
     */
    private boolean syncFotoExecute(String resultJson) {

        JSONParser parser = new JSONParser(resultJson);

        if(parser.hasRemoteError()){
            return false;
        }

        boolean result = false;

        try{
            JSONObject returnJson = parser.getJSONObject();

            Integer idRemoto = null;

            // isNull is true both for a missing key and for a JSON null, so either case leaves the
            // value null instead of throwing.
            if (returnJson.isNull("id")) {
                idRemoto = null;
            } else {
                idRemoto = returnJson.getInt("id");
            }

            String createdAt = null;
            if (returnJson.isNull("created_at")) {
                createdAt = null;
            } else {
                createdAt = returnJson.getString("created_at");
            }

            String updatedAt = null;
            if (returnJson.isNull("updated_at")) {
                updatedAt = null;
            } else {
                updatedAt = returnJson.getString("updated_at");
            }

            String deletedAt = null;
            if (returnJson.isNull("deleted_at")) {
                deletedAt = null;
            } else {
                deletedAt = returnJson.getString("deleted_at");
            }

            // With a server id, the record takes that id and the server timestamps, its sync flag
            // is cleared, and it is saved before result becomes true.
            if (idRemoto != null) {
                mFoto.setId(idRemoto);
                mFoto.setSincronizar(false);
                mFoto.setCreatedAt(createdAt);
                mFoto.setUpdatedAt(updatedAt);
                mFoto.setDeletedAt(deletedAt);

                mFoto.updateOnlyData();
                result = true;
            } else {

                Teste teste = mFoto.teste();

                // Without a remote id, only deleted photos (or photos of deleted tests) count as synced
                if (mFoto.isDeleted() || (teste != null && teste.isDeleted())) {
                    mFoto.setSincronizar(false);
                    mFoto.updateOnlyData();
                    result = true;
                }

            }
        }catch (Exception e) {
            QLog.e(PostFotoREST.class, e);
        }

        return result;
    }

}
