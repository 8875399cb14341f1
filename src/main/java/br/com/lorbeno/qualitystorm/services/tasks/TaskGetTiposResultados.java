/*
 * Downloads result types for a line and version with GetTipoResultadoREST as a Callable and
 * returns whether it succeeded.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetTipoResultadoREST;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Lombok adds a (linhaId, versao) constructor and an empty one. The empty one passes nulls to the
 * request.
 */
@AllArgsConstructor
@NoArgsConstructor
public class TaskGetTiposResultados implements Callable<Boolean> {
    private Integer linhaId;
    private Integer versao;

    @Override
    public Boolean call() {
        QLog.d(TaskGetTiposResultados.class, "call()");
        final boolean msync = (new GetTipoResultadoREST(linhaId, versao)).execute();
        QLog.i(TaskGetTiposResultados.class, "msync=" + msync);
        return Boolean.valueOf(msync);
    }
}
