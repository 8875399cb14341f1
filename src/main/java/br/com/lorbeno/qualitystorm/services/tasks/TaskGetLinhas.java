/*
 * Downloads line data through GetLinhaREST as a Callable. When linhaId is set, only that line is
 * requested. When it is null, a full request runs and forwards its progress to an optional
 * ServiceListener. Lombok @Data adds accessors for both fields, so they can also be filled in
 * after the no-argument constructor.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetLinhaREST;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.services.AbstractService;

import java.util.concurrent.Callable;

import lombok.Data;

@Data
public class TaskGetLinhas implements Callable<Boolean> {

    private AbstractService.ServiceListener serviceListener;
    private Integer linhaId;

    public TaskGetLinhas() {
    }

    public TaskGetLinhas(final AbstractService.ServiceListener aServiceListener, final Integer linhaId) {
        this.serviceListener = aServiceListener;
        this.linhaId = linhaId;
    }

    @Override
    public Boolean call() {
        QLog.d(TaskGetLinhas.class, "call()");
        // Processing is blocked whenever the combined pull-tests-and-online-mode setting is off.
        // This flag reaches only the full request, not the single-line one.
        final boolean wsBlockProcessings = !EmpresaHelper.isPullTestesFromRemoteAndOnlineModeEnabled();
        final boolean msync;
        final GetLinhaREST rest = new GetLinhaREST();
        // A set linhaId takes priority, and that path reports no progress.
        if (null != linhaId) {
            msync = rest.execute(linhaId);
        } else {
            // Progress is dropped when no listener is set. The log argument is not used, and null
            // fills the listener's second parameter.
            msync = rest.execute(wsBlockProcessings, (progress, total, label, log) -> {
                if (serviceListener != null) {
                    serviceListener.onProgressChange(progress, null, total, label);
                }
            });
        }
        QLog.i(TaskGetLinhas.class, "syncLinhas / msync=" + msync);
        return Boolean.valueOf(msync);
    }

}
