/*
 * Downloads per-line rejection reasons with GetMotivoReprovacaoLinhaREST as a Callable and returns
 * the request's success. With the no-argument constructor, linhaId stays null and is handed to the
 * request unchanged.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetMotivoReprovacaoLinhaREST;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetMotivosReprovacaoLinhas implements Callable<Boolean> {
    private Integer linhaId;

    public TaskGetMotivosReprovacaoLinhas() {
    }

    public TaskGetMotivosReprovacaoLinhas(final Integer linhaId) {
        this.linhaId = linhaId;
    }

    @Override
    public Boolean call() throws Exception {
        QLog.d(TaskGetMotivosReprovacaoLinhas.class, "call()");
        boolean msync = true;
        // AND-ing into an initial true means the returned value equals this single execute()
        // result.
        msync &= (new GetMotivoReprovacaoLinhaREST(linhaId)).execute();
        QLog.i(TaskGetMotivosReprovacaoLinhas.class, "syncMotivosReprovacaoLinhas / msync=" + msync);
        return msync;
    }
}
