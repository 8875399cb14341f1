/*
 * Downloads result options for a line and version with GetOpcaoResultadoREST as a Callable, logs
 * the outcome, and returns it.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetOpcaoResultadoREST;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies a (linhaId, versao) constructor and an empty one. The empty one leaves both
 * null, and they are passed to the request that way.
 */
@AllArgsConstructor
@NoArgsConstructor
public class TaskGetOpcoesResultados implements Callable<Boolean> {
    private Integer linhaId;
    private Integer versao;

    @Override
    public Boolean call() {
        QLog.d(TaskGetOpcoesResultados.class, "call()");
        final boolean msync = (new GetOpcaoResultadoREST(linhaId, versao)).execute();
        QLog.i(TaskGetOpcoesResultados.class, "msync=" + msync);
        return Boolean.valueOf(msync);
    }
}
