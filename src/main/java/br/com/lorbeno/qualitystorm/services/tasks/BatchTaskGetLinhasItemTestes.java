/*
 * Downloads test items for production lines in blocks of up to 500 and marks each line as synced
 * once its items are present. When no list is given, it loads every line flagged with sincronizar
 * = 1. Lines that already have items for their current version are marked at once and skip the
 * download. Each block runs as a TaskGetItemTesteBlock on a one-thread ProcessorEngine, whose
 * listener marks that block's lines after a successful download. The call returns the ANDed block
 * results, and the engine is always shut down before returning.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class BatchTaskGetLinhasItemTestes implements Callable {
    private static final int MAX_BLOCK_SIZE = 500;
    private ProcessorEngine mProcessorEngine;
    private volatile boolean mSyncOk;
    private List<Linha> listLinhas;
    private volatile long mRequestTimeMillis;

    public BatchTaskGetLinhasItemTestes(List<Linha> listLinhas) {
        this.listLinhas = listLinhas;
    }

    @Override
    public Object call() {
        // A new one-thread engine per call runs the blocks one after another.
        mProcessorEngine = ProcessorEngine.newMultiThreadPool(1);
        QLog.d(BatchTaskGetLinhasItemTestes.class, "call()");
        boolean result = syncLinhasItensTeste();

        if (mProcessorEngine != null) {
            mProcessorEngine.shutdown();
        }

        return result;
    }

    public long getRequestTimeMillis() {
        return mRequestTimeMillis;
    }

    private boolean syncLinhasItensTeste() {
        mSyncOk = true;

        boolean loadAll = false;

        // loadAll makes the list be reloaded from the database on every call instead of keeping
        // the first load.
        if (this.listLinhas == null) {
            this.listLinhas = Linha.findByValue(Linha.class, "1", "sincronizar");
            loadAll = true;
        }

        List<Linha> listLinhasToSync = new LinkedList<>();
        for (Linha linha : listLinhas) {
            // Lines without a version are neither downloaded nor marked.
            if (linha.getVersao() != null) {
                long count = ItemTeste.count(ItemTeste.class, "linha_id=? and versao=?", new String[]{linha.getId().toString(), linha.getVersao().toString()});
                // No stored item for this line and version means its items must be fetched.
                if (count == 0) {
                    listLinhasToSync.add(linha);
                } else {
                    linha.setSincronizar(false);
                    linha.updateOnlyData();
                }
            }
        }

        // Ceiling division. For example, 1201 lines give 2 + 1 = 3 blocks: 0–500, 500–1000 and
        // 1000–1201. No lines give 0 blocks, and then nothing is submitted and the wait below
        // returns true.
        int totalBlocks = (listLinhasToSync.size() / MAX_BLOCK_SIZE) + ((listLinhasToSync.size() % MAX_BLOCK_SIZE > 0) ? 1 : 0);

        for (int idx = 0; idx < totalBlocks; idx++) {
            List<Linha> listBlockSync = null;

            if (idx < totalBlocks - 1)
                listBlockSync = listLinhasToSync.subList(idx * MAX_BLOCK_SIZE, (idx + 1) * MAX_BLOCK_SIZE);
            else {
                // The end index works out to the list size, so the last block takes whatever is
                // left.
                listBlockSync = listLinhasToSync.subList(idx * MAX_BLOCK_SIZE, listLinhasToSync.size() - (idx * MAX_BLOCK_SIZE) + (idx * MAX_BLOCK_SIZE));
            }

            // The listener runs on the pool thread before the task's Future completes, so lines
            // are marked before the wait below returns.
            mProcessorEngine.submit(new TaskGetItemTesteBlock(listBlockSync, (list, result) -> {
                if (result) {
                    for (Linha linha : list) {
                        linha.setSincronizar(false);
                        linha.updateOnlyData();
                    }
                }
            }));
        }

        try {
            // Returns false if any block returned false or threw.
            mSyncOk = mProcessorEngine.waitForBooleanResult();
        } catch (Exception e) {
            QLog.e(BatchTaskGetLinhasItemTestes.class, e);
        }

        if (loadAll)
            this.listLinhas = null;

        return mSyncOk;
    }
}
