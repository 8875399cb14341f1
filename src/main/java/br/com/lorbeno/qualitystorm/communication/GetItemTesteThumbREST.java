/*
 * Fetches thumbnail images for ItemTeste rows of one linha that have a path but no local
 * thumbnail, and records where each image was saved. execute queries those rows, submits one
 * download task per row to a ProcessorEngine pool and waits for the combined result. Each task
 * saves the response stream through the entity and updates local_thumb_path. The pool is shut down
 * only by close, so callers must close the instance, for example with try-with-resources.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GetItemTesteThumbREST implements Closeable
{
    private ProcessorEngine mProcessorEngine;
    public static final String ROUTE_GET = "get_thumb_item_teste";
    private Integer linhaId;

    public GetItemTesteThumbREST(int linhaId)
    {
        this.mProcessorEngine = ProcessorEngine.newCachedThreadPool(3);
        this.linhaId = linhaId;
    }

    /**
     * Selects rows that pass the path comparison and still have local_thumb_path NULL, ordered by
     * id ascending. Rows whose thumbnail was saved drop out of later queries.
     */
    private List<ItemTeste> getItemTestesFotosNotSync()
    {
        String sqlQuery = "path > ? AND local_thumb_path is NULL";
        String[] sqlParams = new String[]{""};

        if(linhaId!=null) {
            sqlQuery = "path > ? AND local_thumb_path is NULL AND linha_id = ?";
            sqlParams = new String[]{"", Integer.toString(linhaId)};
        }

        return ItemTeste.listByWhereClause(ItemTeste.class
                , sqlQuery
                , sqlParams
                , "id asc", null);
    }

    public boolean execute()
    {
        boolean result = true;
        final List<ItemTeste> itemTestesRef = getItemTestesFotosNotSync();

        // With no pending rows, no request is made and execute returns true.
        if(!ListUtils.isEmpty(itemTestesRef))
        {
            for(final ItemTeste itemTesteRef : itemTestesRef)
            {
                mProcessorEngine.submit(() -> {
                    List<RESTParam> params = new ArrayList<RESTParam>();
                    params.add(new RESTParam("item_teste_id", String.valueOf(itemTesteRef.getId())));
                    final InputStream inputStream = RESTApi.RESTBuilder.newBuilder()
                            .uri(ROUTE_GET)
                            .formParamsBody(params)
                            .ignoreAllHttpErrors(true)
                            .build()
                            .readInputStream();
                    // A null stream counts as success, so a missing thumbnail does not fail the
                    // run.
                    if( inputStream != null )
                    {
                       return syncItemTestesThumbExecute(itemTesteRef, inputStream);
                    }
                    return true;
                });
            }

            result = mProcessorEngine.waitForBooleanResult();
        }
        return result;
    }

    private boolean syncItemTestesThumbExecute(ItemTeste itemTesteRef, InputStream inputStream)
    {
        if(inputStream == null)
        {
            return false;
        }

        // A null path from save leaves the row unchanged, so it is picked up again on the next
        // execute. The task still returns true.
        String internalPath = itemTesteRef.save(inputStream, 0);
        if(internalPath != null)
        {
            itemTesteRef.setLocalThumbPath(internalPath);
            itemTesteRef.update();
        }
        return true;
    }

    private void shutdown()
    {
        if(mProcessorEngine != null)
        {
            mProcessorEngine.shutdown();
        }
    }

    @Override
    public void close() throws IOException {
        shutdown();
    }
}
