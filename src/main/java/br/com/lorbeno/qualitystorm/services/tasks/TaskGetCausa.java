/*
 * Fetches the causes for one line through GetCausaREST and returns that call's Boolean result.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetCausaREST;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetCausa implements Callable {
    private Integer linhaId;

    public TaskGetCausa() {
    }

    /**
     * The no-argument constructor leaves linhaId null, and it is passed on as is.
     */
    public TaskGetCausa(Integer linhaId) {
        this.linhaId = linhaId;
    }

    @Override
    public Boolean call() throws Exception {
        QLog.d(TaskGetCausa.class, "call()");

        Linha linha = Linha.findById(Linha.class, linhaId);


        // Starting from true makes the result equal to the REST call's result.
        boolean msync = true;

        msync &= new GetCausaREST(linhaId).execute();

        QLog.i(TaskGetCausa.class, "syncCausa / msync=" + msync);

        return msync;
    }
}
