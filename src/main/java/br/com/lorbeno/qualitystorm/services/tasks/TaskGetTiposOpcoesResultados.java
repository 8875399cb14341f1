/*
 * Downloads option types for results of a line and version with GetTipoOpcaoResultadoREST as a
 * Callable, logs the outcome, and returns it. The only constructor needs both values, and they are
 * handed straight to the request.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetTipoOpcaoResultadoREST;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetTiposOpcoesResultados implements Callable<Boolean> {
    private Integer linhaId;
    private Integer versao;

    public TaskGetTiposOpcoesResultados(final Integer linhaId, final Integer versao) {
        this.linhaId = linhaId;
        this.versao = versao;
    }

    @Override
    public Boolean call() {
        QLog.d(TaskGetTiposOpcoesResultados.class, "call()");
        // Any failure shows up only as false from execute(); this task adds no retry or fallback.
        final boolean msync = (new GetTipoOpcaoResultadoREST(linhaId, versao)).execute();
        QLog.i(TaskGetTiposOpcoesResultados.class, "msync=" + msync);
        return Boolean.valueOf(msync);
    }
}
