/*
 * Downloads the company list from the get_empresas route and mirrors each entry into the local
 * Empresa table. execute fetches the body and hands it to syncEmpresasExecute. That method walks
 * the JSON array and looks each company up by server id. It skips a company whose id and created,
 * updated and deleted timestamps already match, unless forceSync is set; otherwise it copies every
 * field and inserts or updates the row. Each saved company also writes its sync interval into
 * AppPreferences, so that shared preference ends up holding the value of the last company written.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.database.entities.Empresa;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetEmpresasREST {
    /**
     * All four markers equal 2: when the server sends 2 for the matching flag, the flag is stored
     * as enabled, the same as any other positive value.
     */
    private static final int CAUSA_INHERITED = 2;
    private static final int CAUSA_TOP_SELECTION_INHERITED = 2;
    private static final int EXPANDABLE_TESTE_LIST_INHERITED = 2;
    private static final int MOTIVO_REPROVACAO_TOP_SELECTION_INHERITED = 2;

    /**
     * Returns true only when a body came back and syncEmpresasExecute succeeded; forceSync is
     * passed through to decide whether unchanged rows are rewritten.
     */
    public boolean execute(boolean forceSync) {
        String contents = RESTApi.RESTBuilder.newBuilder()
                .uri("get_empresas")
                .build()
                .readString();

        // A null body ends the sync as false before anything local is touched.
        if (contents != null) {
            return syncEmpresasExecute(contents, forceSync);
        } else
            return false;
    }

    /**
     * The result follows the last element handled: a saved or skipped company sets true, and an
     * empty array gives true. The first element that throws sets false and stops the loop, leaving
     * companies saved before it in place. A remote error reported by JSONParser returns false
     * before any element is read.
     */
    private boolean syncEmpresasExecute(String httpResult, boolean forceSync) {
        JSONParser jsonParser = new JSONParser(httpResult);
        if (jsonParser.hasRemoteError()) {
            return false;
        }

        boolean result = false;

        try {
            // If the body cannot be read as a JSON array, the outer catch logs it and returns
            // false.
            JSONArray jsonArray = jsonParser.getJSONArray();
            int jsonLength = jsonArray.length();

            if (jsonLength == 0) {
                result = true;
            }

            JSONObject object;
            for (int i = 0; i < jsonLength; i++) {
                try {
                    object = (JSONObject) jsonArray.get(i);

                    // Campos obrigatórios
                    int id = object.getInt("id");
                    // Timestamps stay null when the server sends JSON null; they feed the change
                    // check below and are stored as they are.
                    String createdAt = object.isNull("created_at") ? null : object.getString("created_at");
                    String updatedAt = object.isNull("updated_at") ? null : object.getString("updated_at");
                    String deletedAt = object.isNull("deleted_at") ? null : object.getString("deleted_at");

                    // Usar ID, created_at, updated_at e deleted_at para verificar caso já exista no banco de dados
                    Empresa empresa = Empresa.findById(Empresa.class, id);
                    // An unknown id gets a fresh entity, which has no local id and is therefore
                    // inserted further down.
                    if (empresa == null) {
                        empresa = new Empresa();
                    } else {
                        // A mismatch on any of id or the created, updated or deleted timestamps
                        // falls through to rewrite the row. A match is skipped with continue
                        // unless forceSync is set, in which case the full copy still runs.
                        if (!empresa.equals(id, createdAt, updatedAt, deletedAt)) {
                            // Se não for igual fazer insert com create e delete
                        } else {
                            // Se for igual, pular e pegar próximo
                            if (forceSync)
                                result = true;
                            else {
                                result = true;
                                continue;
                            }
                        }
                    }

                    // Keys read with plain getInt or getString, such as cidade, cnpj,
                    // dupla_aprovacao, nome_fantasia and encadeamento_processo, are required: a
                    // missing one throws, and the catch below stops the whole sync. The keys
                    // guarded by isNull fall back to a default when absent or JSON null.
                    empresa.setId(id);
                    // filter turns the text null into a real null for these columns; nome_fantasia
                    // is copied without that conversion.
                    empresa.setCidade(filter(object.getString("cidade")));
                    empresa.setCnpj(filter(object.getString("cnpj")));
                    empresa.setDuplaAprovacao(object.getInt("dupla_aprovacao"));
                    empresa.setEndereco(filter(object.getString("endereco")));
                    empresa.setEstadoId(object.isNull("estado_id") ? null : object.getInt("estado_id"));
                    empresa.setLogomarca(filter(object.getString("logomarca")));
                    empresa.setNomeFantasia(object.getString("nome_fantasia"));
                    empresa.setRazaoSocial(filter(object.getString("razao_social")));
                    empresa.setEncadeamentoProcesso(object.getInt("encadeamento_processo"));
                    empresa.setCreatedAt(createdAt);
                    empresa.setUpdatedAt(updatedAt);
                    empresa.setDeletedAt(deletedAt);
                    // Becomes true only when limite_fotos is exactly 1; absent, null or any other
                    // number gives false. The min and max photo counts default to 0.
                    empresa.setFotosLimit(!object.isNull("limite_fotos") && object.getInt("limite_fotos") == 1);
                    empresa.setMinFotos(object.isNull("limite_fotos_min") ? 0 : object.getInt("limite_fotos_min"));
                    empresa.setMaxFotos(object.isNull("limite_fotos_max") ? 0 : object.getInt("limite_fotos_max"));
                    empresa.setConflito(object.isNull("conflito") ? null : object.getInt("conflito"));
                    empresa.setPendentesRemoto(object.isNull("pendentes_remoto") ? 0 : object.getInt("pendentes_remoto"));
                    empresa.setPendentesExecucao(object.isNull("pendentes_execucao") ? 0 : object.getInt("pendentes_execucao"));
                    // When the server omits the interval, the current preference becomes the
                    // company's value, so the write to AppPreferences after saving leaves it
                    // unchanged.
                    empresa.setTempoSincronizacao(object.isNull("tempo_sincronizacao") ? AppPreferences.getSyncIntervalInMillis() : object.getInt("tempo_sincronizacao"));
                    // These password flags are three-state: JSON null stores null, any positive
                    // number stores true, and zero or a negative number stores false.
                    empresa.setSecurePassword(object.isNull("secure_password") ? null : object.getInt("secure_password") > 0 ? true : false);
                    empresa.setChangePwdFirstLogin(object.isNull("change_pwd_first_login") ? null : object.getInt("change_pwd_first_login") > 0 ? true : false);
                    empresa.setExpirePassword(object.isNull("expire_password") ? null : object.getInt("expire_password") > 0 ? true : false);
                    empresa.setExpirePasswordDays(object.isNull("expire_password_days") ? null : object.getInt("expire_password_days"));
                    empresa.setPwdBlockWrong(object.isNull("pwd_block_wrong") ? null : object.getInt("pwd_block_wrong") > 0 ? true : false);
                    empresa.setPwdBlockWrongTries(object.isNull("pwd_block_wrong_tries") ? null : object.getInt("pwd_block_wrong_tries"));
                    empresa.setDisabledAt(object.isNull("disabled_at") ? null : object.getString("disabled_at"));
                    // Defaults used when a key is absent or null: lang 1, modo_execucao 0,
                    // teste_opc 0.
                    empresa.setLang(object.isNull("lang") ? 1 : object.getInt("lang"));
                    empresa.setModoExecucao(object.isNull("modo_execucao") ? 0 : object.getInt("modo_execucao"));
                    empresa.setTesteCheckOpcao(object.isNull("teste_opc") ? 0 : object.getInt("teste_opc"));
                    empresa.setClonarTeste(!object.isNull("clonar_teste") && object.getInt("clonar_teste") > 0);
                    empresa.setConfirmacaoExecucao(!object.isNull("confirmacao_execucao") && object.getInt("confirmacao_execucao") > 0);
                    // Worked values: absent gives 1, so true; 2 is the inherited marker, also
                    // true; 0 or a negative number gives false. selecionar_motivo_reprovacao_pai
                    // and selecionar_causa_pai follow the same rule.
                    Integer expandableTestelist = object.isNull("expandable_teste_list") ? 1 : object.getInt("expandable_teste_list");
                    if(expandableTestelist == EXPANDABLE_TESTE_LIST_INHERITED) {
                        empresa.setExpandableTestelist(true);
                    }
                    else {
                        empresa.setExpandableTestelist(expandableTestelist > 0);
                    }
                    Integer motivoReprovacaoTopSelectionEnabled = object.isNull("selecionar_motivo_reprovacao_pai") ? 1 : object.getInt("selecionar_motivo_reprovacao_pai");
                    if(motivoReprovacaoTopSelectionEnabled == MOTIVO_REPROVACAO_TOP_SELECTION_INHERITED)
                        empresa.setSelecionarMotivoReprovacaoPaiEnabled(true);
                    else
                        empresa.setSelecionarMotivoReprovacaoPaiEnabled(motivoReprovacaoTopSelectionEnabled > 0);
                    Integer causaTopSelectionEnabled = object.isNull("selecionar_causa_pai") ? 1 : object.getInt("selecionar_causa_pai");
                    if(causaTopSelectionEnabled == CAUSA_TOP_SELECTION_INHERITED)
                        empresa.setSelecionarCausaPaiEnabled(true);
                    else
                        empresa.setSelecionarCausaPaiEnabled(causaTopSelectionEnabled > 0);
                    // Unlike the three flags above, causas defaults to 0 when absent, so a missing
                    // key means disabled.
                    Integer causasEnabled = object.isNull("causas") ? 0 : object.getInt("causas");
                    if(causasEnabled == CAUSA_INHERITED)
                        empresa.setCausasEnabled(true);
                    else
                        empresa.setCausasEnabled(causasEnabled > 0);
                    empresa.setLimitarTestesSimultaneosPorUsuario(object.isNull("limitar_testes_simultaneos_em_linhas_por_usuario") ? 0 : object.getInt("limitar_testes_simultaneos_em_linhas_por_usuario"));
                    empresa.setControleTempoHabilitado(object.isNull("controle_de_tempo") ? 0 : object.getInt("controle_de_tempo"));
                    empresa.setControleTempoPauseAutomatico(object.isNull("autmatic_pause_tempo") ? 0 : object.getInt("autmatic_pause_tempo"));
                    // config_buttons defaults to 1; the three button permissions that follow are
                    // null when absent, otherwise true for any positive value.
                    empresa.setPermissaoBotoes(object.isNull("config_buttons") ? 1 : object.getInt("config_buttons"));
                    empresa.setPermissaoBotaoAprovarHabilitado(object.isNull("button_aprovar") ? null : object.getInt("button_aprovar") > 0);
                    empresa.setPermissaoBotaoReprovarHabilitado(object.isNull("button_reprovar") ? null : object.getInt("button_reprovar") > 0);
                    empresa.setPermissaoBotaoLiberarHabilitado(object.isNull("button_liberar") ? null : object.getInt("button_liberar") > 0);
                    // ml_modelo defaults to 2 when absent, while ml_nome stays null.
                    empresa.setMlModelo(object.isNull("ml_modelo") ? 2 : object.getInt("ml_modelo"));
                    empresa.setMlNome(object.isNull("ml_nome") ? null : object.getString("ml_nome"));
                    empresa.setCancelamentoAtividade(!object.isNull("cancelamento_atividade") && object.getInt("cancelamento_atividade") > 0);
                    empresa.setAssinaturaObrigatoria(!object.isNull("assinatura_obrigatoria") && object.getInt("assinatura_obrigatoria") > 0);

                    // Rows found by findById carry a local id and are updated; new entities have
                    // none and are inserted.
                    if (empresa.getLocalId() == null)
                        empresa.insertOnlyData();
                    else
                        empresa.updateOnlyData();

                    // Runs once per saved company, so with several companies the preference ends
                    // at the last one written; companies skipped as unchanged do not touch it.
                    AppPreferences.setSyncIntervalInMillis(empresa.getTempoSincronizacao());

                    result = true;
                } catch (Exception ex) {
                    // Logs and stops the loop: companies saved before the failing element stay
                    // saved, while the failing one and all after it are not processed.
                    QLog.e(GetEmpresasREST.class, ex);
                    result = false;
                    break;
                }
            }
        } catch (Exception ex) {
            QLog.e(GetEmpresasREST.class, ex);
            result = false;
        }
        return result;
    }

    /**
     * Maps null or the text null, in any letter case, to null; every other string, including an
     * empty one, passes through.
     */
    private String filter(String value) {
        return (value == null || value.equalsIgnoreCase("null")) ? null : value;
    }
}
