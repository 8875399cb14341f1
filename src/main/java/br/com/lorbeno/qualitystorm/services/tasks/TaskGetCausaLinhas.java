/*
 * Fetches the cause–line links for one line through GetCausaLinhaREST and returns that call's
 * result.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetCausaLinhaREST;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetCausaLinhas implements Callable {
    private Integer linhaId;

    public TaskGetCausaLinhas() {
    }

    /**
     * The id is passed unchanged to the REST call; the no-argument constructor leaves it null.
     */
    public TaskGetCausaLinhas(Integer linhaId){
        this.linhaId = linhaId;
    }

    @Override
    public Boolean call() throws Exception {
        QLog.d(TaskGetCausaLinhas.class, "call()");

        boolean msync = true;

        msync &= new GetCausaLinhaREST(linhaId).execute();

        QLog.i(TaskGetCausaLinhas.class, "syncCausaLinha / msync=" + msync);

        return msync;
    }
}
