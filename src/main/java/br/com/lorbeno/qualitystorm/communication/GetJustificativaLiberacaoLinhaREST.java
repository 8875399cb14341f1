/*
 * Replaces the local JustificativaLiberacaoLinha table with the server's list. The response array
 * is read row by row, and every id received is recorded. New or changed rows go to listOfOrm and
 * are written in one insertOrUpdateBatch call. Local rows whose id the server did not send are
 * then hard-deleted. A null response or a remote error leaves local data untouched and returns
 * false.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.JustificativaLiberacaoLinha;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetJustificativaLiberacaoLinhaREST
{

    /**
     * Collects new or changed entities for the batch write. It is an instance field and is not
     * cleared between calls.
     */
    private List<JustificativaLiberacaoLinha> listOfOrm;

    public GetJustificativaLiberacaoLinhaREST()
    {
        this.listOfOrm = Collections.synchronizedList(new LinkedList<JustificativaLiberacaoLinha>());
    }

    /**
     * When forceUpdate is true, every received row is rewritten even if it matches the stored
     * copy.
     */
    public boolean execute(boolean forceUpdate)
    {
        final String responseStr = RESTApi //
                .RESTBuilder //
                .newBuilder(  ) //
                .uri("get_justificativa_liberacao_linhas")
                .build()
                .readString();

        boolean result = false;
        if( responseStr != null ) {
            result = syncJustificativaLiberacaoLinhaExecute(responseStr, forceUpdate);
        }

        return result;
    }

    private boolean syncJustificativaLiberacaoLinhaExecute(String jsonData, boolean forceUpdate) {
        JSONParser jsonParser = new JSONParser(jsonData);
        if( jsonParser.hasRemoteError() ) {
            return false;
        }
        boolean result = true;
        try
        {
            JSONArray arrayJustificativas = jsonParser.getJSONArray();
            // For an empty array result stays true and the loop is skipped. When there are rows,
            // each row that is read sets result back to true.
            int size = arrayJustificativas.length();
            if( size == 0 ) {
                result = true;
            } else {
                result = false;
            }

            // Holds every received id, changed or not, so the deletion pass below keeps unchanged
            // rows.
            List<Integer> ids = new LinkedList<>();
            for( int idx = 0; idx < size; idx++ ) {
                try {
                    JSONObject jsonObject = (JSONObject) arrayJustificativas.get(idx);

					final int id                        = jsonObject.getInt("id");
                    final String createdAt              =   jsonObject.isNull("created_at")     ? null   :       jsonObject.getString("created_at");
                    final String updatedAt              =   jsonObject.isNull("updated_at")     ? null   :       jsonObject.getString("updated_at");
                    final String deletedAt              =   jsonObject.isNull("deleted_at")     ? null   :       jsonObject.getString("deleted_at");

					JustificativaLiberacaoLinha justificativa = JustificativaLiberacaoLinha.findById(JustificativaLiberacaoLinha.class, id);
                    ids.add(id);

                    if ( justificativa == null ) {
						justificativa = new JustificativaLiberacaoLinha();
					} else {
						// When forceUpdate is false, rows that equals reports as matching on id
						// and the three timestamps are skipped. They still count as success.
						if (!forceUpdate && justificativa.equals(id, createdAt, updatedAt, deletedAt)) {
							result = true;
							continue;
						}
					}

					justificativa.setId( id );
					// linha_id and justificativa_liberacao_id are required integers. A null or
					// missing value throws and takes the catch path below.
					justificativa.setLinhaId(jsonObject.getInt("linha_id"));
					justificativa.setJustificativaLiberacaoId(jsonObject.getInt("justificativa_liberacao_id"));
					justificativa.setCreatedAt(createdAt);
					justificativa.setUpdatedAt(updatedAt);
					justificativa.setDeletedAt(deletedAt);
					// disabled_at is the only optional field among these, and JSON null maps to
					// null.
					justificativa.setDisabledAt( jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at") );

					listOfOrm.add(justificativa);
					result = true;

                } catch( Exception e2 ) {
                    QLog.e(GetJustificativaLiberacaoLinhaREST.class, e2);
                    // This stops the loop and skips both the batch write and the deletion pass
                    // below.
                    result = false;
                    return result;
                }
            }

            if( result ) {
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrm);
            }

            // Runs only once every row was read. For example, server ids 1,2 against local 1,2,3
            // hard-deletes 3, and an empty response deletes every local row.
            List<JustificativaLiberacaoLinha> ldbJustificativas = JustificativaLiberacaoLinha.list(JustificativaLiberacaoLinha.class);
            for(JustificativaLiberacaoLinha justificativaLiberacaoLinha: ldbJustificativas) {
                // ids is a List, so contains does a linear scan for each local row.
                if( !ids.contains( justificativaLiberacaoLinha.getId() )) {
                    justificativaLiberacaoLinha.delete(ORMEntity.DeleteMode.HARD);
                }
            }

        } catch (Exception e) {
            QLog.e(GetJustificativaLiberacaoLinhaREST.class, e);
            result = false;
        }
        return result;
    }
}
