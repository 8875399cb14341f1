/*
 * Keeps the local JustificativaLiberacao table equal to the server's list. The parsed array is
 * walked once, and every received id is recorded. New or changed entities are built into listOfOrm
 * and written in a single insertOrUpdateBatch. After a complete read, local rows with ids the
 * server did not send are hard-deleted. Returns false on a null response, a remote error, a bad
 * row or any other caught exception.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.JustificativaLiberacao;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetJustificativaLiberacaoREST
{

    /**
     * Instance-level list of entities to write. Rows skipped as unchanged never enter it.
     */
    private List<JustificativaLiberacao> listOfOrm;

    public GetJustificativaLiberacaoREST()
    {
        this.listOfOrm = Collections.synchronizedList(new LinkedList<JustificativaLiberacao>());
    }

    /**
     * No form parameters are sent, and forceUpdate is passed straight to the sync.
     */
    public boolean execute(boolean forceUpdate)
    {
        final String responseStr = RESTApi //
                .RESTBuilder //
                .newBuilder(  ) //
                .uri("get_justificativa_liberacoes")
                .build()
                .readString();

        boolean result = false;
        if( responseStr != null ) {
            result = syncJustificativaLiberacoesExecute(responseStr, forceUpdate);
        }

        return result;
    }

    private boolean syncJustificativaLiberacoesExecute(String jsonData, boolean forceUpdate) {
        JSONParser jsonParser = new JSONParser(jsonData);
        if( jsonParser.hasRemoteError() ) {
            return false;
        }
        boolean result = true;
        try
        {
            JSONArray arrayJustificativas = jsonParser.getJSONArray();
            // Starts true for an empty array and false otherwise. Each processed row, changed or
            // skipped, sets it to true.
            int size = arrayJustificativas.length();
            if( size == 0 ) {
                result = true;
            } else {
                result = false;
            }

            // Ids of all received rows, so an unchanged row survives the deletion pass.
            List<Integer> ids = new LinkedList<>();
            for( int idx = 0; idx < size; idx++ ) {
                try {
                    JSONObject jsonObject = (JSONObject) arrayJustificativas.get(idx);

                    final int id                        = jsonObject.getInt("id");
                    final String createdAt              =   jsonObject.isNull("created_at")     ? null   :       jsonObject.getString("created_at");
                    final String updatedAt              =   jsonObject.isNull("updated_at")     ? null   :       jsonObject.getString("updated_at");
                    final String deletedAt              =   jsonObject.isNull("deleted_at")     ? null   :       jsonObject.getString("deleted_at");

                    JustificativaLiberacao justificativa = JustificativaLiberacao.findById(JustificativaLiberacao.class, id);
                    ids.add(id);

                    if ( justificativa == null ) {
                        justificativa = new JustificativaLiberacao();
                    } else {
                        // When forceUpdate is false, a row that equals the stored one on id and
                        // timestamps is left as it is.
                        if (!forceUpdate && justificativa.equals(id, createdAt, updatedAt, deletedAt)) {
                            result = true;
                            continue;
                        }
                    }

                    justificativa.setId( id );
                    // nome and descricao are read with getString and vinculado_linha with getInt,
                    // all without isNull guards. A null or missing value throws and ends the loop
                    // through the catch below.
                    justificativa.setNome(jsonObject.getString("nome"));
                    justificativa.setDescricao(jsonObject.getString("descricao"));
                    justificativa.setVinculadoLinha(jsonObject.getInt("vinculado_linha"));
                    justificativa.setCreatedAt(createdAt);
                    justificativa.setUpdatedAt(updatedAt);
                    justificativa.setDeletedAt(deletedAt);
                    // disabled_at is the only nullable field among these, and JSON null maps to
                    // null.
                    justificativa.setDisabledAt( jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at") );

                    listOfOrm.add(justificativa);
                    result = true;

                } catch( Exception e2 ) {
                    QLog.e(GetJustificativaLiberacaoREST.class, e2);
                    // Stops at the first bad row and skips the batch write and the deletion of
                    // local rows.
                    result = false;
                    break;
                }
            }

            if( result ) {
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrm);
            }

            // Deletes only after a complete parse. Any local row whose id is absent from ids is removed
            // permanently, so an empty response clears the table.
            List<JustificativaLiberacao> ldbJustificativas = JustificativaLiberacao.list(JustificativaLiberacao.class);
            for(JustificativaLiberacao justificativaLiberacao: ldbJustificativas) {
                // result is checked for each row, so after a failed parse the loop still loads the
                // table but deletes nothing.
                if( result && !ids.contains( justificativaLiberacao.getId() )) {
                    justificativaLiberacao.delete(ORMEntity.DeleteMode.HARD);
                }
            }

        } catch (Exception e) {
            // Catches failures outside the row loop, such as the response not being an array, or
            // exceptions thrown by the batch write or the deletions.
            QLog.e(GetJustificativaLiberacaoREST.class, e);
            result = false;
        }
        return result;
    }
}
