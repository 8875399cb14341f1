/*
 * Downloads rejection reasons for a line with GetMotivoReprovacaoREST as a Callable, logs the
 * outcome, and returns it. With the no-argument constructor, linhaId stays null and is passed as
 * such.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetMotivoReprovacaoREST;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetMotivosReprovacao implements Callable<Boolean> {

    private Integer linhaId;

    public TaskGetMotivosReprovacao() {
    }

    public TaskGetMotivosReprovacao(final Integer linhaId) {
        this.linhaId = linhaId;
    }

    @Override
    public Boolean call() throws Exception {
        QLog.d(TaskGetMotivosReprovacao.class, "call()");
        boolean msync = true;
        // Starting at true and AND-ing in one request leaves the result equal to that request's
        // own outcome.
        msync &= (new GetMotivoReprovacaoREST(linhaId)).execute();
        QLog.i(TaskGetMotivosReprovacao.class, "syncMotivosReprovacao / msync=" + msync);
        return msync;
    }
}
