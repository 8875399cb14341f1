/*
 * Holds one company's settings row from the "empresas" table. Each annotated field names its
 * column and data type, and the plain getters and setters pass values through unchanged. A few
 * getters replace a null field with a default constant, so an empty column still reads as a
 * defined option. Integer columns that act as on/off switches are read through boolean helpers
 * that compare them with the constants at the end of the class. The same numbers recur across
 * those constant groups, so a value only has meaning against its own group.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

/**
 * The table name here and the column names on the fields below are plain strings, so renaming a
 * Java field leaves its annotated column name unchanged.
 */
@TableAttribute(name = "empresas")

public class Empresa extends ORMEntity {

    /**
     * Only razao_social, endereco, cidade, estado_id, logomarca and cnpj set isNullable = true;
     * this column and every settings column below leave the flag unset.
     */
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "nome_fantasia")
    private String nomeFantasia;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "razao_social")
    private String razaoSocial;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "endereco")
    private String endereco;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "cidade")
    private String cidade;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "estado_id")
    private Integer estadoId;

    /**
     * The column name differs from the field name. The helper
     * isLimitarTestesSimultaneosPorUsuarioHabilitado treats only the value 1 as on.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "limitar_testes_simultaneos_em_linhas_por_usuario")
    private Integer limitarTestesSimultaneosPorUsuario;

    /**
     * This is an integer code, not a boolean: CONTROLE_TEMPO_HABILITADO (1) means on and
     * CONTROLE_TEMPO_DESABILITADO (2) means off. A stored 0 matches neither and reads as off
     * through isControleTempoHabilitado.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "controle_de_tempo")
    private Integer controleTempoHabilitado;

    /**
     * The column name "autmatic_pause_tempo" is used as written. The field holds
     * CONTROLE_TEMPO_PAUSE_AUTOMATICO_HABILITADO (1) or
     * CONTROLE_TEMPO_PAUSE_AUTOMATICO_DESABILITADO (2), and
     * isControleTempoPauseAutomaticoHabilitado reads it.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "autmatic_pause_tempo")
    private Integer controleTempoPauseAutomatico;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "assinatura_obrigatoria")
    private Boolean assinaturaObrigatoria;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "logomarca")
    private String logomarca;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "cnpj")
    private String cnpj;

    /**
     * Holds DUPLA_APROVACAO_HABILITADO (1) or DUPLA_APROVACAO_DESABILITADO (2). There is no
     * boolean helper for it, so callers compare getDuplaAprovacao with those constants themselves.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "dupla_aprovacao")
    private Integer duplaAprovacao;

    /**
     * Uses ENCADEAMENTO_PROCESSO_HABILITADO (3) and ENCADEAMENTO_PROCESSO_DESABILITADO (4) rather
     * than the 1/2 pairs of the other switches, so testing this column against 1 matches neither
     * state.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "encadeamento_processo")
    private Integer encadeamentoProcesso;

    /**
     * Switches the photo bounds held in minFotos and maxFotos. Nothing in this class checks that
     * min is at most max or enforces either bound.
     */
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "limite_fotos_habilitado")
    private Boolean fotosLimit;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "min_fotos")
    private Integer minFotos;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "max_fotos")
    private Integer maxFotos;

    /**
     * Holds CONFLITO_APAGAR (0) or CONFLITO_SOBRESCREVER (1).
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "conflito")
    private Integer conflito;

    /**
     * Holds PENDENTES_REMOTO_DESABILITADO (0) or PENDENTES_REMOTO_HABILITADO (1).
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "pendentes_remoto")
    private Integer pendentesRemoto;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "pendentes_execucao")
    private Integer pendentesExecucao;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "tempo_sincronizacao")
    private Integer tempoSincronizacao;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "secure_password")
    private Boolean securePassword;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "change_pwd_first_login")
    private Boolean changePwdFirstLogin;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "expire_password")
    private Boolean expirePassword;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "expire_password_days")
    private Integer expirePasswordDays;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "cancelamento_atividade")
    private Boolean cancelamentoAtividade;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "pwd_block_wrong")
    private Boolean pwdBlockWrong;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "pwd_block_wrong_tries")
    private Integer pwdBlockWrongTries;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "selecionar_motivo_reprovacao_pai")
    private Boolean selecionarMotivoReprovacaoPaiEnabled;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "selecionar_causa_pai")
    private Boolean selecionarCausaPaiEnabled;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "expandable_teste_list")
    private Boolean expandableTestelist;

    /**
     * Holds LANG_PT_BR (1) or LANG_EN_US (2). getLang applies no default, so an unset value comes
     * back as null.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "lang")
    private Integer lang;

    /**
     * Values 0 to 2 are the USER_VISAOEXECUCAO constants. getModoExecucao reports null as 0.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "modo_execucao")
    private Integer modoExecucao;

    /**
     * Values 0 to 3 are the USER_PERMISSAO_BOTOES constants. getPermissaoBotoes reports null as 1.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "permissao_botoes")
    private Integer permissaoBotoes;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "confirmacao_execucao")
    private Boolean confirmacaoExecucao;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "permissao_botao_aprovar")
    private Boolean permissaoBotaoAprovarHabilitado;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "permissao_botao_reprovar")
    private Boolean permissaoBotaoReprovarHabilitado;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "permissao_botao_liberar")
    private Boolean permissaoBotaoLiberarHabilitado;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "causas_habilitado")
    private Boolean causasEnabled;

    /**
     * Values 0 to 3 are the TESTE_CHECK_OPC constants.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_opc")
    private Integer testeCheckOpcao;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "clonar_teste")
    private Boolean clonarTeste;

    /**
     * isMl treats null and ML_MODELO_DESABILITADO (2) as no model; any other code counts as a
     * model in use.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "ml_modelo")
    private Integer mlModelo;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "ml_nome")
    private String mlNome;

    public String getNomeFantasia() {
        return nomeFantasia;
    }

    public void setNomeFantasia(String nomeFantasia) {
        this.nomeFantasia = nomeFantasia;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public Integer getEstadoId() {
        return estadoId;
    }

    public void setEstadoId(Integer estadoId) {
        this.estadoId = estadoId;
    }

    public Integer getLimitarTestesSimultaneosPorUsuario() {
        return limitarTestesSimultaneosPorUsuario;
    }

    public void setLimitarTestesSimultaneosPorUsuario(Integer limitarTestesSimultaneosPorUsuario) {
        this.limitarTestesSimultaneosPorUsuario = limitarTestesSimultaneosPorUsuario;
    }

    /**
     * Returns the raw code. isControleTempoHabilitado shares the base name but returns a boolean
     * comparison, so pick whichever form the caller needs.
     */
    public Integer getControleTempoHabilitado() {
        return controleTempoHabilitado;
    }

    public void setControleTempoHabilitado(Integer controleTempoHabilitado) {
        this.controleTempoHabilitado = controleTempoHabilitado;
    }

    public Integer getControleTempoPauseAutomatico() {
        return controleTempoPauseAutomatico;
    }

    public void setControleTempoPauseAutomatico(Integer controleTempoPauseAutomatico) {
        this.controleTempoPauseAutomatico = controleTempoPauseAutomatico;
    }

    /**
     * Returns the Boolean wrapper, so an unset field comes back as null. A caller that uses the
     * result directly as an if condition unboxes it and gets a NullPointerException; this holds
     * for every Boolean getter here that has no default.
     */
    public Boolean isAssinaturaObrigatoria() {
        return assinaturaObrigatoria;
    }

    public void setAssinaturaObrigatoria(Boolean assinaturaObrigatoria) {
        this.assinaturaObrigatoria = assinaturaObrigatoria;
    }

    public String getLogomarca() {
        return logomarca;
    }

    public void setLogomarca(String logomarca) {
        this.logomarca = logomarca;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public Integer getDuplaAprovacao() {
        return duplaAprovacao;
    }

    public void setDuplaAprovacao(Integer duplaAprovacao) {
        this.duplaAprovacao = duplaAprovacao;
    }

    public Integer getEncadeamentoProcesso() {
        return encadeamentoProcesso;
    }

    public void setEncadeamentoProcesso(Integer encadeamentoProcesso) {
        this.encadeamentoProcesso = encadeamentoProcesso;
    }

    /**
     * Uses a "has" prefix instead of the get/is used elsewhere, and returns the stored Boolean,
     * including null.
     */
    public Boolean hasFotosLimit() {
        return fotosLimit;
    }

    public void setFotosLimit(Boolean fotosLimit) {
        this.fotosLimit = fotosLimit;
    }

    public Integer getMinFotos() {
        return minFotos;
    }

    public void setMinFotos(Integer minFotos) {
        this.minFotos = minFotos;
    }

    public Integer getMaxFotos() {
        return maxFotos;
    }

    public void setMaxFotos(Integer maxFotos) {
        this.maxFotos = maxFotos;
    }


    public Integer getConflito() {
        return conflito;
    }

    public void setConflito(Integer conflito) {
        this.conflito = conflito;
    }

    public Integer getPendentesRemoto() {
        return pendentesRemoto;
    }

    public void setPendentesRemoto(Integer pendentesRemoto) {
        this.pendentesRemoto = pendentesRemoto;
    }

    public Integer getPendentesExecucao() {
        return pendentesExecucao;
    }

    public void setPendentesExecucao(Integer pendentesExecucao) {
        this.pendentesExecucao = pendentesExecucao;
    }

    public Integer getTempoSincronizacao() {
        return tempoSincronizacao;
    }

    public void setTempoSincronizacao(Integer tempoSincronizacao) {
        this.tempoSincronizacao = tempoSincronizacao;
    }

    public Boolean isSecurePassword() {
        return securePassword;
    }

    public void setSecurePassword(Boolean securePassword) {
        this.securePassword = securePassword;
    }

    public Boolean isChangePwdFirstLogin() {
        return changePwdFirstLogin;
    }

    public void setChangePwdFirstLogin(Boolean changePwdFirstLogin) {
        this.changePwdFirstLogin = changePwdFirstLogin;
    }

    public Boolean isExpirePassword() {
        return expirePassword;
    }

    public void setExpirePassword(Boolean expirePassword) {
        this.expirePassword = expirePassword;
    }

    public Integer getExpirePasswordDays() {
        return expirePasswordDays;
    }

    public void setExpirePasswordDays(Integer expirePasswordDays) {
        this.expirePasswordDays = expirePasswordDays;
    }

    public Boolean isCancelamentoAtividade() {
        return cancelamentoAtividade;
    }

    public void setCancelamentoAtividade(Boolean cancelamentoAtividade) {
        this.cancelamentoAtividade = cancelamentoAtividade;
    }

    public Boolean isPwdBlockWrong() {
        return pwdBlockWrong;
    }

    public void setPwdBlockWrong(Boolean pwdBlockWrong) {
        this.pwdBlockWrong = pwdBlockWrong;
    }

    public Integer getPwdBlockWrongTries() {
        return pwdBlockWrongTries;
    }

    public void setPwdBlockWrongTries(Integer pwdBlockWrongTries) {
        this.pwdBlockWrongTries = pwdBlockWrongTries;
    }

    public Boolean isSelecionarMotivoReprovacaoPaiEnabled() {
        return selecionarMotivoReprovacaoPaiEnabled;
    }

    public void setSelecionarMotivoReprovacaoPaiEnabled(Boolean selecionarMotivoReprovacaoPaiEnabled) {
        this.selecionarMotivoReprovacaoPaiEnabled = selecionarMotivoReprovacaoPaiEnabled;
    }

    public Boolean isSelecionarCausaPaiEnabled() {
        return selecionarCausaPaiEnabled;
    }

    public void setSelecionarCausaPaiEnabled(Boolean selecionarCausaPaiEnabled) {
        this.selecionarCausaPaiEnabled = selecionarCausaPaiEnabled;
    }


    public Boolean isExpandableTestelist() {
        return expandableTestelist;
    }

    public void setExpandableTestelist(Boolean expandableTestelist) {
        this.expandableTestelist = expandableTestelist;
    }

    public Integer getLang() {
        return lang;
    }

    public void setLang(Integer lang) {
        this.lang = lang;
    }

    public Integer getModoExecucao() {
        // For example, an empty modo_execucao returns 0 (USER_VISAOEXECUCAO_DEFAULT) and a stored
        // 2 returns 2. The field itself stays null, so code that reads the field directly sees a
        // different value than this getter.
        return modoExecucao == null ? USER_VISAOEXECUCAO_DEFAULT : modoExecucao;
    }

    public void setModoExecucao(Integer modoExecucao) {
        this.modoExecucao = modoExecucao;
    }

    public Integer getPermissaoBotoes() {
        // For example, null reads as 1 (USER_PERMISSAO_BOTOES_DEFAULT). Through this getter an
        // empty column therefore looks the same as a stored 1, and it never becomes
        // USER_PERMISSAO_BOTOES_HERDADO (0).
        return permissaoBotoes == null ? USER_PERMISSAO_BOTOES_DEFAULT : permissaoBotoes;
    }

    public void setPermissaoBotoes(Integer permissaoBotoes) {
        this.permissaoBotoes = permissaoBotoes;
    }

    public Boolean isConfirmacaoExecucao() {
        return confirmacaoExecucao;
    }

    public void setConfirmacaoExecucao(Boolean confirmacaoExecucao) {
        this.confirmacaoExecucao = confirmacaoExecucao;
    }

    public Boolean isPermissaoBotaoAprovarHabilitado() {
        return permissaoBotaoAprovarHabilitado;
    }

    public void setPermissaoBotaoAprovarHabilitado(Boolean permissaoBotaoAprovarHabilitado) {
        this.permissaoBotaoAprovarHabilitado = permissaoBotaoAprovarHabilitado;
    }

    public Boolean isPermissaoBotaoReprovarHabilitado() {
        return permissaoBotaoReprovarHabilitado;
    }

    public void setPermissaoBotaoReprovarHabilitado(Boolean permissaoBotaoReprovarHabilitado) {
        this.permissaoBotaoReprovarHabilitado = permissaoBotaoReprovarHabilitado;
    }

    public Boolean isPermissaoBotaoLiberarHabilitado() {
        return permissaoBotaoLiberarHabilitado;
    }

    public void setPermissaoBotaoLiberarHabilitado(Boolean permissaoBotaoLiberarHabilitado) {
        this.permissaoBotaoLiberarHabilitado = permissaoBotaoLiberarHabilitado;
    }

    public Boolean isCausasEnabled() {
        // Null reads as false, so unlike most Boolean getters in this class this one never returns
        // null.
        return causasEnabled != null ? causasEnabled : false;
    }

    public void setCausasEnabled(Boolean causasEnabled) {
        this.causasEnabled = causasEnabled;
    }

    public Integer getTesteCheckOpcao() {
        // Null reads as TESTE_CHECK_OPC_INDIV_ONLY (0). A stored value such as 2 is returned
        // unchanged.
        return testeCheckOpcao != null ? testeCheckOpcao : TESTE_CHECK_OPC_INDIV_ONLY;
    }

    public void setTesteCheckOpcao(Integer testeCheckOpcao) {
        this.testeCheckOpcao = testeCheckOpcao;
    }

    public Boolean isClonarTeste() {
        // Null reads as false, so this getter never returns null.
        return clonarTeste != null ? clonarTeste : false;
    }

    public void setClonarTeste(Boolean clonarTeste) {
        this.clonarTeste = clonarTeste;
    }

    public boolean isControleTempoHabilitado() {
        // Comparing the Integer field with an int constant unboxes it, so the field must be
        // non-null or a NullPointerException is thrown. Any code other than 1, including 2 and 0,
        // gives false.
        return this.controleTempoHabilitado == CONTROLE_TEMPO_HABILITADO;
    }

    public boolean isControleTempoPauseAutomaticoHabilitado() {
        // Unboxes the field just as isControleTempoHabilitado does, so a null field throws. Only 1
        // returns true, and 2 or any other code returns false.
        return this.controleTempoPauseAutomatico == CONTROLE_TEMPO_PAUSE_AUTOMATICO_HABILITADO;
    }

    public boolean isLimitarTestesSimultaneosPorUsuarioHabilitado() {
        // Compares with the literal 1, not a named constant, and unboxes the field, so the field
        // must be non-null. For example, 0 gives false and 1 gives true.
        return this.limitarTestesSimultaneosPorUsuario == 1;
    }

    public Integer getMlModelo() {
        return mlModelo;
    }

    public void setMlModelo(Integer mlModelo) {
        this.mlModelo = mlModelo;
    }

    public String getMlNome() {
        return mlNome;
    }

    public void setMlNome(String mlNome) {
        this.mlNome = mlNome;
    }

    /**
     * Se tiver algum modelo de ML habilitado, retornara true
     */
    public boolean isMl() {
        // The null check runs first, so the second comparison unboxes only a non-null value. For
        // example, null gives false, 2 gives false, and 0 or 1 give true.
        return getMlModelo() != null && getMlModelo() != ML_MODELO_DESABILITADO;
    }

    //==========================================================================================
    //==== Pendentes de execucao
    //==========================================================================================
    public static final int PENDENTES_REMOTO_DESABILITADO = 0;
    /**
     * This pair uses the same numbers 0 and 1 as the mode pair below, so compare each stored value
     * only with the pair meant for its column.
     */
    public static final int PENDENTES_REMOTO_HABILITADO = 1;
    /**
     * ONLINE (0) and OFFLINE (1) name an execution mode rather than an on/off state, even though
     * they share values with the pair above.
     */
    public static final int PENDENTES_REMOTO_MODOEXECUCAO_ONLINE = 0;
    public static final int PENDENTES_REMOTO_MODOEXECUCAO_OFFLINE = 1;

    //==========================================================================================
    //==== Conflitos
    //==========================================================================================
    public static final int CONFLITO_APAGAR = 0;
    /**
     * Only these two conflict values are defined; the class does not restrict what setConflito
     * stores.
     */
    public static final int CONFLITO_SOBRESCREVER = 1;

    //==========================================================================================
    //==== Ativar/Desativar pause automatico da execucao
    //==========================================================================================
    public static final int CONTROLE_TEMPO_PAUSE_AUTOMATICO_HABILITADO = 1;
    /**
     * Disabled is 2, not 0, so a zero from an unset integer column matches neither constant in
     * this pair.
     */
    public static final int CONTROLE_TEMPO_PAUSE_AUTOMATICO_DESABILITADO = 2;

    //==========================================================================================
    //==== Ativar/Desativar dupla aprovacao
    //==========================================================================================
    public static final int DUPLA_APROVACAO_HABILITADO = 1;
    /**
     * Follows the same 1 for on, 2 for off scheme as the time-control pairs.
     */
    public static final int DUPLA_APROVACAO_DESABILITADO = 2;

    //==========================================================================================
    //==== Ativar/Desativar controle de tempo da execucao do Teste
    //==========================================================================================
    public static final int CONTROLE_TEMPO_HABILITADO = 1;
    /**
     * isControleTempoHabilitado compares against the enabled value above; this disabled value is
     * not used in the shown getters.
     */
    public static final int CONTROLE_TEMPO_DESABILITADO = 2;

    //==========================================================================================
    //==== Ativar/Desativar encadeamento de processo
    //==========================================================================================
    public static final int ENCADEAMENTO_PROCESSO_HABILITADO = 3;
    /**
     * This pair starts at 3, unlike the neighbouring 1/2 pairs, so constants from different groups
     * must not be swapped.
     */
    public static final int ENCADEAMENTO_PROCESSO_DESABILITADO = 4;

    //==========================================================================================
    //==== Multi lingua
    //==========================================================================================
    public final static int LANG_PT_BR = 1;
    /**
     * getLang does not fall back to either language value when the column is null.
     */
    public final static int LANG_EN_US = 2;

    //==========================================================================================
    //==== VisaoExecucao
    //==========================================================================================
    public final static int USER_VISAOEXECUCAO_DEFAULT = 0;
    /**
     * USER_VISAOEXECUCAO_DEFAULT (0) above is what getModoExecucao returns for a null column. The
     * values 1 and 2 are the only other ones defined.
     */
    public final static int USER_VISAOEXECUCAO_AGENDA = 1;
    public final static int USER_VISAOEXECUCAO_ESPONANEA = 2;

    //==========================================================================================
    //==== Permissao dos botoes aprovar e reprovar
    //==========================================================================================
    public final static int USER_PERMISSAO_BOTOES_HERDADO = 0;
    /**
     * getPermissaoBotoes falls back to this value (1), not to USER_PERMISSAO_BOTOES_HERDADO (0).
     */
    public final static int USER_PERMISSAO_BOTOES_DEFAULT = 1;
    public final static int USER_PERMISSAO_BOTOES_CUSTOM = 2;
    public final static int USER_PERMISSAO_BOTOES_SALVAR = 3;

    //==========================================================================================
    //==== Opcoes de check do Teste
    //==========================================================================================
    public final static int TESTE_CHECK_OPC_INDIV_ONLY = 0;
    /**
     * TESTE_CHECK_OPC_INDIV_ONLY (0) above is the fallback getTesteCheckOpcao uses for a null
     * column.
     */
    public final static int TESTE_CHECK_OPC_INDIV_AGREG = 1;

    /**
     * The options that include tags take 2 and 3, following the two options above.
     */
    public final static int TESTE_CHECK_OPC_INDIV_AGREG_TAGS = 2;
    public final static int TESTE_CHECK_OPC_INDIV_TAGS = 3;

    //==========================================================================================
    //==== ML MODELOS
    //==========================================================================================
    public static final int ML_MODELO_DESABILITADO = 2;

}
