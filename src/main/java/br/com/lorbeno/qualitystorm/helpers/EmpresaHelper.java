/*
 * Gives access to the company settings row. get() caches the first Empresa in a static field and
 * re-reads it on each later call, swapping the cache only when the stored row has a newer
 * updatedAt. The checks built on get() therefore see the newest copy, while the remote-pull checks
 * read the first row of Empresa.list directly on every call.
 */
package br.com.lorbeno.qualitystorm.helpers;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Empresa;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.List;

public class EmpresaHelper {

    private static Empresa mEmpresa;

    /**
     * If reading or comparing fails, for example when no row exists or updatedAt is null, the
     * error is logged and the cached company is returned unchanged.
     */
    public static Empresa get() {
        if (mEmpresa == null) {
            mEmpresa = Empresa.first(Empresa.class);
        } else {
            //Atualiza a empresa quando houver nova versao
            try {
                final Empresa empresa = Empresa.first(Empresa.class);
                if (empresa.getUpdatedAt().compareTo(mEmpresa.getUpdatedAt()) > 0) {
                    mEmpresa = empresa;
                }
            } catch (Exception e){
                QLog.e(UserSession.class, e);
            }
        }
        return mEmpresa;
    }

    public static boolean isEncadeamentoProcesso() {
        // get() runs twice here, so this check makes two database reads.
        return (get() != null && get().getEncadeamentoProcesso().intValue() == 3);
    }

    public static boolean isWebOverwritesMobileEnabled() {
        final List<Empresa> empresas = Empresa.list(Empresa.class);
        return (!empresas.isEmpty()
                && empresas.get(0).getConflito() != null
                && empresas.get(0).getConflito().intValue() == 1);
    }

    public static boolean isPullTestesFromRemoteEnabled() {
        final List<Empresa> empresas = Empresa.list(Empresa.class);
        return (!empresas.isEmpty()
                && empresas.get(0).getPendentesRemoto() != null
                && empresas.get(0).getPendentesRemoto().intValue() == 1);
    }

    /**
     * Returns 0 when there is no company row.
     */
    public static int getPullTestsFromRemoteModoExecucao() {
        final List<Empresa> empresas = Empresa.list(Empresa.class);
         return (!empresas.isEmpty()) ? empresas.get(0).getPendentesExecucao() : 0;
    }

    public static boolean isPullTestesFromRemoteAndOnlineModeEnabled() {
        // True only when remote pull is enabled and the execution mode is 0.
        return (isPullTestesFromRemoteEnabled() && getPullTestsFromRemoteModoExecucao() == 0);
    }

    /**
     * Cloning requires all of these: a company row, a Linha on the test, the company's clone flag
     * and the user's permission for that Linha.
     */
    public static boolean hasPermissionToClone(Teste teste){
        final Empresa empresa = EmpresaHelper.get();
        if(empresa != null){
            final Linha linha = teste.linha();
            if(linha != null){
                if(empresa.isClonarTeste() && UserSession.hasPermissionToProcesso(linha)){
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isControleTempoHabilitado() {
        return EmpresaHelper.get().isControleTempoHabilitado();
    }

    public static boolean isConfirmacaoExecucao() {
        return EmpresaHelper.get().isConfirmacaoExecucao();
    }

    public static boolean isControleTempoPauseAutomaticoHabilitado() {
        return EmpresaHelper.get().isControleTempoPauseAutomaticoHabilitado();
    }

    public static Integer getLang() {
        final Empresa empresa = get();
        return (empresa == null) ? null : empresa.getLang();
    }

    public static Integer getPermissaoBotoes() {
        return get().getPermissaoBotoes();
    }
}
