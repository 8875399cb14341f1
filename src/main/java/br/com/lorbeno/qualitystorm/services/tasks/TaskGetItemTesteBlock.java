/*
 * Downloads test items for one block of lines through GetItemTesteBlockREST. It then reports the
 * same list and the result to an optional TaskListener before returning that result.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetItemTesteBlockREST;
import br.com.lorbeno.qualitystorm.database.entities.Linha;

import java.util.List;
import java.util.concurrent.Callable;

public class TaskGetItemTesteBlock implements Callable {
    private TaskListener mTaskListener;
    private List<Linha> mListLinhas;
    private volatile boolean mSyncOk;
    private volatile long mRequestTimeMillis;

    public TaskGetItemTesteBlock(List<Linha> listLinhas, TaskListener<Linha> taskListener) {
        this.mListLinhas = listLinhas;
        this.mTaskListener = taskListener;
    }

    /**
     * Replaces the block used by the next call.
     */
    public void setLinhas(List<Linha> linhas) {
        this.mListLinhas = linhas;
    }

    @Override
    public Object call() throws Exception {
        boolean msync = syncItemTesteBlock();

        // Runs on the caller's thread before call returns, so the outcome is handled before anyone
        // waiting on this task sees it done.
        if (mTaskListener != null)
            mTaskListener.onFinished(mListLinhas, msync);

        return msync;
    }

    public long getRequestTimeMillis() {
        return mRequestTimeMillis;
    }

    /**
     * Synchronized, so one instance's timing and result fields are not mixed between concurrent
     * calls.
     */
    private synchronized boolean syncItemTesteBlock() {
        mRequestTimeMillis = System.currentTimeMillis();
        mSyncOk = new GetItemTesteBlockREST().execute(mListLinhas);
        mRequestTimeMillis = System.currentTimeMillis() - mRequestTimeMillis;

        return mSyncOk;
    }
}
