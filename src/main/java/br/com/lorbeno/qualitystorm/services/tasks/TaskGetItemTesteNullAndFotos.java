/*
 * Runs one download through GetItemTesteByLinhaNullREST, logs the outcome and returns it as a
 * Boolean.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetItemTesteByLinhaNullREST;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.AbstractService;

import java.util.concurrent.Callable;

public class TaskGetItemTesteNullAndFotos implements Callable {
    private AbstractService.ServiceListener mListener;

    public TaskGetItemTesteNullAndFotos(){}

    /**
     * Only stores the listener; call does not read it.
     */
    public void setServiceListener(AbstractService.ServiceListener listener) {
        this.mListener = listener;
    }

    @Override
    public Object call() throws Exception {
        QLog.d(TaskGetItemTesteNullAndFotos.class, "call()");

        // Starting from true makes the returned value equal to the REST result.
        boolean msync = true;

        msync &= new GetItemTesteByLinhaNullREST().execute();

        QLog.i(TaskGetItemTesteNullAndFotos.class, "msync=" + msync);

        return msync;
    }
}
