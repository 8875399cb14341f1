/*
 * Maps a row of the linhas table to an object and adds the queries and derived rules that other
 * code reads from a line: its place in a parent/child tree, its linked records, and settings that
 * may be inherited. The tree is kept through the linha_id column, which points at the parent's id.
 * Upward walks follow linhaParent until it returns null, and downward walks repeat linhas() for
 * each child. Several settings are stored as small integer codes matched against the constants at
 * the top, and some of them fall back to a parent, the company or the system configuration when
 * they hold the inheriting code. Instances also feed a list row through the view-holder data
 * interface (title, subtitle, timestamp, icons).
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.utils.IntegerUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * Bound to the linhas table; each annotated field below maps to the column named in its
 * annotation, with the declared storage type and nullability.
 */
@TableAttribute(name = "linhas")
public class Linha extends ORMEntity implements ORMEntitySingleViewHolder.ORMEntityViewHolderData, Serializable {

    /**
     * Codes stored in modo_execucao; the SQL in getLinhasIdsNotAgenda compares that column to 0
     * and 1 directly rather than through these names.
     */
    public static final int MODO_EXECUCAO_DEFAULT = 0;
    public static final int MODO_EXECUCAO_ONLY_AGENDA = 1;
    public static final int MODO_EXECUCAO_ONLY_ESPONANEO = 2;
    public static final int MODO_EXECUCAO_HERDADO = 3;
    public static final int STATUS_APROVADO = 1;
    public static final int STATUS_APROVADO_RESSALVAS = 2;
    public static final int STATUS_LIBERADO = 3;
    public static final int STATUS_TODOS = 4;
    /**
     * Values stored in tipo_linha.
     */
    public static final int TIPO_COMUM = 0;
    public static final int TIPO_SMR = 1;
    /**
     * Version marker; getTimestamp shows the no-version text for it just as for null, and
     * hasVersao treats it as no version because it is not positive.
     */
    public static final int VERSAO_INDEFINIDA = -1;
    public static final int DUPLA_APROVACAO_HERANCA = 0;
    public static final int DUPLA_APROVACAO_HABILITADO = 1;
    public static final int DUPLA_APROVACAO_DESABILITADO = 2;
    /**
     * Codes for custom_import, resolved by isCustomImport: 2 forces false, 1 forces true, and 0 or
     * any other value defers to SystemConfigs.
     */
    public static final int CUSTOM_IMPORT_HERANCA = 0;
    public static final int CUSTOM_IMPORT_HABILITADO = 1;
    public static final int CUSTOM_IMPORT_DESABILITADO = 2;
    /**
     * Codes for ml_modelo read by isMl; null also means disabled, and any code other than these
     * two means enabled.
     */
    public static final int ML_MODELO_HERDADO = 0;
    public static final int ML_MODELO_DESABILITADO = 2;

    /**
     * Codes shared by individualizador_predefinido and agregador_predefinido: both 1 and 2 count
     * as predefined, and 2 also selects a dynamic list.
     */
    public static final int PRE_DEFINIDO_DESABILITADO = 0;
    public static final int PRE_DEFINIDO_HABILITADO = 1;
    public static final int PRE_DEFINIDO_LISTA_DINAMICA = 2;
    /**
     * Codes for motivos_causas: 1 turns on only isMotivosExclusivos, 2 only isCausasExclusivos,
     * and 3 turns on both.
     */
    public static final int MOTIVOS_CAUSAS_PADRAO = 0;
    public static final int MOTIVOS_CAUSAS_MOTIVOS_EXCLUSIVOS = 1;
    public static final int MOTIVOS_CAUSAS_CAUSAS_EXCLUSIVAS = 2;
    public static final int MOTIVOS_CAUSAS_TODOS_EXCLUSIVOS = 3;
    public static final int LIMITAR_TESTES_SIMULTANEOS_POR_USUARIO_HABILITADO = 1;
    /**
     * Parent line id; null or a value below 1 marks a root, as both getLinhaId and hasParent test.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "linha_id")
    private Integer linhaId;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "sub_order")
    private Integer subOrder;
    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "descricao")
    private String descricao;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "dupla_aprovacao")
    private Integer duplaAprovacao;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "tipo_linha")
    private Integer tipoLinha;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "modo_execucao")
    private Integer modoExecucao;
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "nome")
    private String nome;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "versao")
    private Integer versao;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "individualizador_predefinido")
    private Integer individualizadorPredefinido;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "agregador_predefinido")
    private Integer agregadorPredefinido;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "assinatura_obrigatoria")
    private Boolean assinaturaObrigatoria;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "custom_import")
    private Integer customImport;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "causas_habilitado")
    private Boolean causasEnabled;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "selecionar_causa_pai")
    private Boolean selecionarCausaPaiEnabled;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "selecionar_motivo_reprovacao_pai")
    private Boolean selecionarMotivoReprovacaoPaiEnabled;
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "deleted_at")
    private String deletedAt;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "min_fotos")
    private Integer minFotos;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "max_fotos")
    private Integer maxFotos;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "limite_fotos_habilitado")
    private Boolean fotosLimit;
    /**
     * Holds one of the MOTIVOS_CAUSAS_* codes; null makes both exclusivity checks false.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "motivos_causas")
    private Integer motivosCausasExclusivas;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "sincronizar")
    private Boolean sincronizar;
    /**
     * Stored in the qnt_versao column; its getter turns null into 0.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "qnt_versao")
    private Integer itemTestesContador;
    /**
     * Raw JSON text parsed on each call to getListasDinamicasConfig; the parsed result is not kept
     * in a field.
     */
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "listas_dinamicas")
    private String listasDinamicasStrConfig;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "limitar_testes_simultaneos_por_usuario")
    private Boolean limitarTestesSimultaneosPorUsuario;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "permissao_botoes")
    private Integer permissaoBotoes;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "permissao_botao_aprovar")
    private Boolean permissaoBotaoAprovarHabilitado;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "permissao_botao_reprovar")
    private Boolean permissaoBotaoReprovarHabilitado;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "permissao_botao_liberar")
    private Boolean permissaoBotaoLiberarHabilitado;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "cancelamento_atividade")
    private Boolean cancelamentoAtividade;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "ml_modelo")
    private Integer mlModelo;
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "ml_nome")
    private String mlNome;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "expandable_teste_list")
    private Boolean expandableTestelist;


    /**
     * Roots are rows with no parent, returned sorted by name.
     */
    public static List<Linha> findRootLinhas() {
        return listByWhereClause(Linha.class, "linha_id IS NULL", new String[]{}, "nome asc", null);
    }

    /**
     * Builds a comma-separated id list for an IN clause. For example, ids [4, 9, 12] give "id
     * in(4,9,12) AND linha_id IS NULL". The ids are written into the SQL text, so the argument
     * array stays empty.
     */
    public static List<Linha> findRootLinhasContainIDS(List<Integer> ids) {
        StringBuilder strIds = new StringBuilder();
        for (Integer id : ids) {
            if (strIds.length() > 0) {
                strIds.append(",");
            }
            strIds.append(id);
        }
        return listByWhereClause(Linha.class, "id in" + "(" + strIds + ") AND linha_id IS NULL", new String[]{}, "nome asc", null);
    }

    public Integer getModoExecucao() {
        return modoExecucao;
    }

    public void setModoExecucao(Integer modoExecucao) {
        this.modoExecucao = modoExecucao;
    }


    /**
     * Direct children only: rows whose linha_id equals this line's id, with no deeper descendants.
     */
    public List<Linha> linhas() {
        return joinByValue(getId(), Linha.class, "linha_id");
    }

    /**
     * Uses the same id-list building as findRootLinhasContainIDS, limited to direct children of
     * this line. For example, id 7 and ids [3, 5] give "linha_id=7 AND id in(3,5)", ordered by
     * name.
     */
    public List<Linha> linhasContainIDS(List<Integer> ids) {
        StringBuilder strIds = new StringBuilder();
        for (Integer id : ids) {
            if (strIds.length() > 0) {
                strIds.append(",");
            }
            strIds.append(id);
        }
        return listByWhereClause(Linha.class, "linha_id=" + getId() + " AND " + "id in" + "(" + strIds + ")", new String[]{}, "nome asc", null);
    }

    /**
     * Reads the raw field rather than getLinhaId, so a stored 0 or negative value is passed to
     * findById as is.
     */
    public Linha linhaParent() {
        return findById(Linha.class, linhaId);
    }

    /**
     * Sorts in place by the ri text, and skips the sort when ListUtils reports the list empty.
     * Null entries and entries with an empty ri go last and compare equal to each other. For
     * example, ri values "B", "", "A" end up ordered "A", "B", "".
     */
    public List<IndividualizadorPredefinido> individualizadorPredefinidos() {
        List<IndividualizadorPredefinido> individualizadorPredefinidos = joinByValue(getId(), IndividualizadorPredefinido.class, "linha_id");
        if (!ListUtils.isEmpty(individualizadorPredefinidos)) {
            Collections.sort(individualizadorPredefinidos,
                    (IndividualizadorPredefinido left, IndividualizadorPredefinido right) -> {
                        boolean leftEmpty = left == null || TextUtils.isEmpty(left.getRi());
                        boolean rightEmpty = right == null || TextUtils.isEmpty(right.getRi());
                        if (leftEmpty || rightEmpty) {
                            // Boolean.compare orders false before true, so the non-empty side
                            // comes first; when both sides are empty it yields 0 and leaves their
                            // relative order to the stable sort.
                            return Boolean.compare(leftEmpty, rightEmpty);
                        }
                        return left.getRi().compareTo(right.getRi());
                    });
        }
        return individualizadorPredefinidos;
    }

    /**
     * Same ordering as individualizadorPredefinidos, but keyed on the name, with null or empty
     * names last.
     */
    public List<AgregadorPredefinido> agregadorPredefinidos() {
        List<AgregadorPredefinido> agregadorPredefinidos = joinByValue(getId(), AgregadorPredefinido.class, "linha_id");
        if (!ListUtils.isEmpty(agregadorPredefinidos)) {
            Collections.sort(agregadorPredefinidos,
                    (AgregadorPredefinido left, AgregadorPredefinido right) -> {
                        boolean leftEmpty = left == null || TextUtils.isEmpty(left.getNome());
                        boolean rightEmpty = right == null || TextUtils.isEmpty(right.getNome());
                        if (leftEmpty || rightEmpty) {
                            return Boolean.compare(leftEmpty, rightEmpty);
                        }
                        return left.getNome().compareTo(right.getNome());
                    });
        }
        return agregadorPredefinidos;
    }

    // Resgatar de forma recurssiva as justificativas de liberação
    public List<JustificativaLiberacao> getJustificativaLiberacaos(String search) {
        // Starts with the unlinked justifications fetched with the same search. It then appends
        // those linked to this line, then to its parent, and so on up to the root, in that order.
        // A justification linked at several levels appears once per level.
        List<Linha> linhas = getLinhasParentToRoot();
        List<JustificativaLiberacao> justificativaLiberacaos = JustificativaLiberacao.justificativasLiberacaoDesvinculadas(search);
        for (Linha linha : linhas) {
            for (JustificativaLiberacao justificativa : linha.justificativaLiberacaosVinculadas(search)) {
                justificativaLiberacaos.add(justificativa);
            }
        }
        return justificativaLiberacaos;
    }

    /**
     * Collects the justification behind each link row of this line and skips links whose
     * justification lookup returns null.
     */
    public List<JustificativaLiberacao> justificativaLiberacaosVinculadas(String search) {
        List<JustificativaLiberacao> justificativas = new ArrayList<>();
        List<JustificativaLiberacaoLinha> justificativaLineas = JustificativaLiberacaoLinha.findByValue(JustificativaLiberacaoLinha.class, getId(), "linha_id");
        for (JustificativaLiberacaoLinha justificativaLiberacaoLinha : justificativaLineas) {
            JustificativaLiberacao justificativaLiberacao = justificativaLiberacaoLinha.justificativaLiberacao();
            if (justificativaLiberacao != null) {
                justificativas.add(justificativaLiberacao);
            }
        }
        // A null search turns filtering off and returns every linked justification.
        if (search == null) {
            return justificativas;
        }

        List<JustificativaLiberacao> justificativaFiltradas = new ArrayList<>();
        for (JustificativaLiberacao justificativa : justificativas) {
            // Case-insensitive substring match on the name; for example, search "CAL" keeps a
            // justification named "Calibration".
            if (justificativa.getNome().toLowerCase().contains(search.toLowerCase())) {
                justificativaFiltradas.add(justificativa);
            }
        }
        return justificativaFiltradas;


    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Integer getTipoLinha() {
        return tipoLinha;
    }

    public void setTipoLinha(Integer tipoLinha) {
        this.tipoLinha = tipoLinha;
    }

    public Integer getVersao() {
        return versao;
    }

    /**
     * True only for a positive version, so null, 0 and VERSAO_INDEFINIDA all count as having no
     * version.
     */
    public boolean hasVersao() {
        return versao != null && versao > 0;
    }

    public void setVersao(Integer versao) {
        this.versao = versao;
    }

    /**
     * Returns the raw name, which may be null, unlike getTitle.
     */
    @Override
    public String toString() {
        return nome;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public Integer getDuplaAprovacao() {
        return duplaAprovacao;
    }

    public void setDuplaAprovacao(Integer duplaAprovacao) {
        this.duplaAprovacao = duplaAprovacao;
    }

    public Integer getIndividualizadorPredefinido() {
        return individualizadorPredefinido;
    }

    public void setIndividualizadorPredefinido(Integer individualizadorPredefinido) {
        this.individualizadorPredefinido = individualizadorPredefinido;
    }

    public Integer getAgregadorPredefinido() {
        return agregadorPredefinido;
    }

    public void setAgregadorPredefinido(Integer agregadorPredefinido) {
        this.agregadorPredefinido = agregadorPredefinido;
    }

    public Boolean isAssinaturaObrigatoria() {
        return assinaturaObrigatoria;
    }

    public void setAssinaturaObrigatoria(Boolean assinaturaObrigatoria) {
        this.assinaturaObrigatoria = assinaturaObrigatoria;
    }

    public Integer getCustomImport() {
        return customImport;
    }

    public void setCustomImport(Integer customImport) {
        this.customImport = customImport;
    }

    /**
     * Compares the boxed getter result with int constants, which unboxes it, so the field must be
     * set here; true for codes 1 and 2.
     */
    public boolean isIndividualizadorPredefinido() {
        return getIndividualizadorPredefinido() == Linha.PRE_DEFINIDO_HABILITADO || getIndividualizadorPredefinido() == Linha.PRE_DEFINIDO_LISTA_DINAMICA;
    }

    public boolean isAgregadorPredefinido() {
        return getAgregadorPredefinido() == Linha.PRE_DEFINIDO_HABILITADO || getAgregadorPredefinido() == Linha.PRE_DEFINIDO_LISTA_DINAMICA;
    }

    /**
     * True only for code 2, which isIndividualizadorPredefinido also accepts.
     */
    public boolean isIndividualizadorPredefinidoListaDinamica() {
        return getIndividualizadorPredefinido() == Linha.PRE_DEFINIDO_LISTA_DINAMICA;
    }

    public boolean isAgregadorPredefinidoListaDinamica() {
        return getAgregadorPredefinido() == Linha.PRE_DEFINIDO_LISTA_DINAMICA;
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

    public Boolean isCausasEnabled() {
        return causasEnabled;
    }

    public void setCausasEnabled(Boolean causasEnabled) {
        this.causasEnabled = causasEnabled;
    }

    /**
     * An explicit 2 or 1 overrides; any other code, including CUSTOM_IMPORT_HERANCA, falls back to
     * the system-wide setting. Both comparisons unbox the field, so it must be set.
     */
    public boolean isCustomImport() {
        if (customImport == CUSTOM_IMPORT_DESABILITADO) {
            return false;
        }
        if (customImport == CUSTOM_IMPORT_HABILITADO) {
            return true;
        }
        return SystemConfigs.isCustomImport();
    }

    @Override
    public Integer getResourceIconLeft() {
        return null;
    }

    /**
     * Normalizes the parent id: null and values below 1 both come back as null, and
     * isInternalParent relies on that to detect a root.
     */
    public Integer getLinhaId() {
        if (linhaId == null || linhaId < 1) {
            return null;
        }
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    public Integer getSubOrder() {
        return subOrder;
    }

    public void setSubOrder(Integer subOrder) {
        this.subOrder = subOrder;
    }

    @Override
    public String getDeletedAt() {
        return deletedAt;
    }

    @Override
    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * Soft deletion: any non-empty deleted_at text marks the row deleted.
     */
    @Override
    public boolean isDeleted() {
        return deletedAt != null && !deletedAt.isEmpty();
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

    public Boolean isLimitarTestesSimultaneosPorUsuario() {
        return limitarTestesSimultaneosPorUsuario;
    }

    public void setLimitarTestesSimultaneosPorUsuario(Boolean limitarTestesSimultaneosPorUsuario) {
        this.limitarTestesSimultaneosPorUsuario = limitarTestesSimultaneosPorUsuario;
    }

    /**
     * Returns the boxed flag as stored, so callers may receive null.
     */
    public Boolean hasFotosLimit() {
        return fotosLimit;
    }

    public void setFotosLimit(Boolean fotosLimit) {
        this.fotosLimit = fotosLimit;
    }

    public void setMotivosCausasExclusivas(Integer motivosCausasExclusivas) {
        this.motivosCausasExclusivas = motivosCausasExclusivas;
    }

    public Integer getMotivosCausasExclusivas() {
        return this.motivosCausasExclusivas;
    }

    /**
     * Null reads as false.
     */
    public Boolean isSincronizar() {
        return sincronizar != null && sincronizar;
    }

    /**
     * True for codes 1 and 3; for example, code 2 gives false here but true in isCausasExclusivos.
     */
    public boolean isMotivosExclusivos() {
        return motivosCausasExclusivas != null && (motivosCausasExclusivas == MOTIVOS_CAUSAS_MOTIVOS_EXCLUSIVOS || motivosCausasExclusivas == MOTIVOS_CAUSAS_TODOS_EXCLUSIVOS);
    }

    public boolean isCausasExclusivos() {
        return motivosCausasExclusivas != null && (motivosCausasExclusivas == MOTIVOS_CAUSAS_CAUSAS_EXCLUSIVAS || motivosCausasExclusivas == MOTIVOS_CAUSAS_TODOS_EXCLUSIVOS);
    }

    public void setSincronizar(Boolean sincronizar) {
        this.sincronizar = sincronizar;
    }

    /**
     * Null reads as 0, so callers always get a number.
     */
    public Integer getItemTestesContador() {
        return itemTestesContador != null ? itemTestesContador : 0;
    }

    public void setItemTestesContador(Integer itemTestesContador) {
        this.itemTestesContador = itemTestesContador;
    }


    public String getListasDinamicasStrConfig() {
        return listasDinamicasStrConfig;
    }

    public void setListasDinamicasStrConfig(String listasDinamicasStrConfig) {
        this.listasDinamicasStrConfig = listasDinamicasStrConfig;
    }

    /**
     * Parses the stored JSON into ListasDinamicasConfig. It returns null when the text is null or
     * fails to parse, logging the parse error, so callers must handle null.
     */
    public ListasDinamicasConfig getListasDinamicasConfig() {
        if (this.listasDinamicasStrConfig != null) {
            try {
                return JsonUtils.readAsObject(listasDinamicasStrConfig, ListasDinamicasConfig.class);
            } catch (JsonProcessingException e) {
                QLog.e(Linha.class, e);
            }
        }
        return null;
    }

    public boolean isInternalParent() {
        // Needs a logged-in user in UserSession; the result depends on that user, not only on this
        // row.
        User loggedUser = UserSession.getLoggedUser();
        // Se o usuário tiver limite de linha habilitado. Verifico se a linha se encontra em seus limitadores
        if (loggedUser.isLimiteLinhaHabilitado()) {
            // Membership is by id: any UserLinha pointing at this line makes it internal, whatever
            // its parent is.
            for (UserLinha userLinha : loggedUser.userLinhas()) {
                if (IntegerUtils.compare(this.getId(), userLinha.getLinhaId())) {
                    return true;
                }
            }
            return false;
        }

        // Se não tiver limitador habilitado, a linha é interna quando não tiver linha pai
        return this.getLinhaId() == null;
    }



    public Integer getPermissaoBotoes() {
        return permissaoBotoes;
    }

    public void setPermissaoBotoes(Integer permissaoBotoes) {
        this.permissaoBotoes = permissaoBotoes;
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

    public Boolean isCancelamentoAtividade() {
        return cancelamentoAtividade;
    }

    public void setCancelamentoAtividade(Boolean cancelamentoAtividade) {
        this.cancelamentoAtividade = cancelamentoAtividade;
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
     * All tests linked to this line through linha_id, across versions.
     */
    public List<Teste> testes() {
        return joinByValue(getId(), Teste.class, "linha_id");
    }

    /**
     * Item tests for this line's current version only. Unlike itemTestesCount, this queries for
     * any non-null version, VERSAO_INDEFINIDA included, and returns a new empty list when the
     * version is null.
     */
    public List<ItemTeste> itemTestes() {
        if (getVersao() != null) {
            return ItemTeste.findByWhereClause(ItemTeste.class, "linha_id=? and versao=?", new String[]{getId().toString(), getVersao().toString()}, null, null);
        }

        return new LinkedList<>();
    }

    /**
     * Counts matching rows without loading them, and returns 0 whenever hasVersao is false.
     */
    public long itemTestesCount() {
        if (hasVersao()) {
            return ItemTeste.count(ItemTeste.class, "linha_id=? and versao=?", new String[]{getId().toString(), getVersao().toString()});
        }
        return 0L;
    }

    /**
     * Row title for the list; never null, because a missing name becomes empty text.
     */
    @Override
    public String getTitle() {
        return getNome() != null ? getNome() : "";
    }

    /**
     * Falls back to a fixed placeholder text when there is no description.
     */
    @Override
    public String getSubtitle() {
        return descricao != null ? getDescricao() : "Sem descrição";
    }

    /**
     * For example, versao 3 shows as "Versão 3", while null and VERSAO_INDEFINIDA show the
     * no-version text.
     */
    @Override
    public String getTimestamp() {
        if (versao == null || (versao != null && versao == VERSAO_INDEFINIDA)) {
            return "Sem versão";
        }
        return "Versão " + this.versao;
    }

    /**
     * Rows with children get an arrow icon and leaf rows an assignment icon; each call runs a
     * count query through hasChild.
     */
    @Override
    public Integer getResourceIconRight() {
        return this.hasChild() ? R.drawable.ic_arrow_right_48dp : R.drawable.ic_assignment_black_24dp;
    }

    /**
     * Counts rows whose linha_id equals this id; getId must be non-null because Integer.toString
     * unboxes it.
     */
    @Override
    public Boolean hasChild() {
        return Linha.count(Linha.class, "linha_id=?", new String[]{Integer.toString(getId())}) > 0;
    }


    /**
     * Same condition getLinhaId uses to return a non-null parent id, given as a boolean.
     */
    public Boolean hasParent() {
        return linhaId != null && linhaId > 0;
    }


    /**
     * Returns this line first, then each ancestor up to the root; for C under B under A the list
     * is [C, B, A]. The loop stops only when linhaParent returns null, so the chain must end at a
     * root.
     */
    public List<Linha> getLinhasParentToRoot() {
        List<Linha> linhas = new ArrayList<>();
        Linha lin = this;
        do {
            if (lin != null) {
                linhas.add(lin);
            }

            lin = lin.linhaParent();

        } while (lin != null);
        return linhas;
    }


    /**
     * Builds the ancestor path without this line, root first, joined by "/". For C under B under A
     * it drops C, reverses [B, A] into [A, B] and returns "A/B". A line without a parent gets an
     * empty string.
     */
    public String getStrLinhasParentToRoot() {
        String nameChain = "";
        if (this.hasParent()) {
            List<Linha> linhas = getLinhasParentToRoot();
            if (!linhas.isEmpty()) {
                linhas.remove(0);
                Collections.reverse(linhas);

                nameChain += linhas.stream()
                        .map(Linha::getNome)
                        .collect(Collectors.joining("/"));
            }
        }
        return nameChain;
    }

    /**
     * Collects all descendants, excluding this line: first every direct child, then each child's
     * own descendants in turn. For example, A with children B and C, where B has child D, gives
     * [B, C, D].
     */
    public List<Linha> getLinhasChildToLeaf() {
        List<Linha> linhas = new ArrayList<>();

        List<Linha> childLinhas = linhas();

        if (childLinhas != null && !childLinhas.isEmpty()) {
            linhas.addAll(childLinhas);
            for (Linha childLinha : childLinhas) {
                List<Linha> childLinhas2 = getInternalLinhaChildsToLeaf(childLinha);
                if (childLinhas2 != null && !childLinhas2.isEmpty()) {
                    linhas.addAll(childLinhas2);
                }
            }
        }
        return linhas;
    }

    /**
     * Recursive helper with the same ordering, applied below rootLinha; a null rootLinha yields an
     * empty list. It runs one child query per visited line.
     */
    private List<Linha> getInternalLinhaChildsToLeaf(Linha rootLinha) {
        List<Linha> linhas = new ArrayList<>();

        if (rootLinha != null) {
            List<Linha> childLinhas = rootLinha.linhas();
            if (childLinhas != null && !childLinhas.isEmpty()) {
                linhas.addAll(childLinhas);
                for (Linha childLinha : childLinhas) {
                    List<Linha> childLinhas2 = getInternalLinhaChildsToLeaf(childLinha);
                    if (childLinhas2 != null && !childLinhas2.isEmpty()) {
                        linhas.addAll(childLinhas2);
                    }
                }
            }
        }
        return linhas;
    }


    public Boolean isExpandableTestelist() {
        return expandableTestelist;
    }

    public void setExpandableTestelist(Boolean expandableTestelist) {
        this.expandableTestelist = expandableTestelist;
    }


    /**
     * Passes false, so soft-deleted links are left out.
     */
    public List<MotivoReprovacaoLinha> motivoReprovacaoLinhas() {
        return motivoReprovacaoLinhas(false);
    }

    public List<MotivoReprovacaoLinha> motivoReprovacaoLinhas(boolean withDeleted) {
        return joinByValue(withDeleted, getId(), MotivoReprovacaoLinha.class, "linha_id");
    }

    public List<CausaLinha> causaLinhas(boolean withDeleted) {
        return joinByValue(withDeleted, getId(), CausaLinha.class, "linha_id");
    }

    @RequiredArgsConstructor
    @Data
    public static class ListasDinamicasConfig {
        @JsonProperty("agreg")
        private Integer agreg;
        @JsonProperty("indiv")
        private Integer indiv;
        @JsonProperty("execucao")
        private ArrayList<Integer> execList;
        @JsonProperty("exibicao")
        private ArrayList<Integer> exhibitionList;


    }

    /**
     * Resolves each id in the exhibition list to a ListaDinamica, in list order, skipping ids with
     * no row. Any exception is logged, and the entries resolved so far are still returned. A null
     * config text, an unparsable config or an empty list gives an empty list.
     */
    public List<ListaDinamica> listasDinamicasExibicao() {
        if (listasDinamicasStrConfig == null) {
            return new LinkedList<>();
        }
        final List<ListaDinamica> listaDinamicas = new LinkedList<>();

        try {
            ListasDinamicasConfig config = getListasDinamicasConfig();
            if (config != null && !ListUtils.isEmpty(config.exhibitionList)) {
                config.exhibitionList.forEach(id -> {
                    ListaDinamica ld = ListaDinamica.findById(ListaDinamica.class, id);
                    if (ld != null) {
                        listaDinamicas.add(ld);
                    }
                });
            }
        } catch (Exception e) {
            QLog.e(ListaDinamica.class, e);
        }
        return listaDinamicas;
    }

    /**
     * Null or 2 means off, and any code other than 0 means on. Code 0 defers to the parent,
     * recursing upward, and at a root to the company setting. For example, a line with 0 under a
     * parent with 1 returns true.
     */
    public boolean isMl() {
        Integer mlModelo = getMlModelo();

        if (mlModelo == null || mlModelo == Linha.ML_MODELO_DESABILITADO) {
            return false;
        } else if (mlModelo == Linha.ML_MODELO_HERDADO) {
            Linha linha = linhaParent();
            if (linha == null) {
                return EmpresaHelper.get().isMl();
            }
            return linha.isMl();
        }

        return true;
    }

    // Método para resgatar todos os ids de linhas que não sejam do tipo agenda e filhas da linha informada.
    public static List<Integer> getLinhasIdsNotAgenda(Integer linhaId) {
        // Builds the parent condition appended after linha_id in both final selects. For linhaId 5
        // the clause reads "linha_id  = 5 ", and for null it reads "linha_id  IS NULL ", which
        // selects roots.
        String where = null;
        if(linhaId != null) {
            where = " = " + linhaId.toString() + " ";
        } else {
            where = " IS NULL ";
        }

        // Three recursive CTEs share one rule for tipo_agenda: modo_execucao 1 gives 1, 0 gives 0,
        // and any other mode inherits the parent row's flag. For example, a root with mode 1, a
        // child with mode 3 and a grandchild with mode 0 get 1, 1, 0. linhas_tree applies this
        // down from every root, and linhas_tree_td_forward from every non-root line with mode 0.
        // linhas_tree_td_backward climbs from each forward row flagged 0, giving each ancestor 0
        // whatever its own mode. Deleted and disabled rows are skipped throughout.
        String queryString = "WITH RECURSIVE linhas_tree_td_forward AS ( " +
                "\tSELECT" +
                "        l.id, l.linha_id," +
                "        '{' || l.id || '}' AS id_nivel," +
                "       0 as index_nivel, l.nome," +
                "       CASE" +
                "          WHEN l.modo_execucao = 1 THEN 1" +
                "         ELSE 0" +
                "       END AS tipo_agenda," +
                "       l.modo_execucao, l.versao, l.descricao" +
                "     FROM linhas l" +
                "     WHERE" +
                "        l.modo_execucao = 0 AND l.linha_id IS NOT NULL AND l.deleted_at IS NULL AND l.disabled_at IS NULL" +
                "        " +
                "        UNION ALL" +
                "     SELECT" +
                "        l.id, l.linha_id," +
                "       lt_forw.id_nivel || '-' || '{' || l.id || '}' AS id_nivel," +
                "       lt_forw.index_nivel + 1, l.nome," +
                "       CASE" +
                "        WHEN lt_forw.modo_execucao = 0 AND l.modo_execucao != 1 THEN 0" +
                "         WHEN l.modo_execucao = 0 THEN 0" +
                "         WHEN l.modo_execucao = 1 THEN 1" +
                "         WHEN l.modo_execucao != 0 AND lt_forw.tipo_agenda = 1 THEN 1" +
                " 	        " +
                "          ELSE 0" +
                "       END AS tipo_agenda," +
                "       l.modo_execucao, l.versao, l.descricao" +
                "     FROM linhas l" +
                "     JOIN linhas_tree_td_forward lt_forw ON lt_forw.id = l.linha_id" +
                "     WHERE" +
                "        l.deleted_at IS NULL AND l.disabled_at IS NULL" +
                " )," +
                " linhas_tree_td_backward AS (" +
                "     SELECT" +
                "        lt_for.id, lt_for.linha_id," +
                "        '{' || lt_for.id || '}' AS id_nivel," +
                "       0 as index_nivel, lt_for.nome, lt_for.tipo_agenda AS tipo_agenda," +
                "       lt_for.modo_execucao, lt_for.versao, lt_for.descricao" +
                "     FROM linhas_tree_td_forward lt_for" +
                "     WHERE" +
                "        lt_for.tipo_agenda = 0 AND lt_for.linha_id IS NOT NULL" +
                "        " +
                "        UNION ALL" +
                "     SELECT" +
                "        l.id, l.linha_id," +
                "       lt_back.id_nivel || '-' || '{' || l.id || '}' AS id_nivel," +
                "       lt_back.index_nivel + 1, l.nome," +
                "       CASE" +
                "          WHEN lt_back.tipo_agenda = 0 THEN 0" +
                "         ELSE 1" +
                "       END AS tipo_agenda," +
                "       l.modo_execucao, l.versao, l.descricao" +
                "     FROM linhas l" +
                "     JOIN linhas_tree_td_backward lt_back ON lt_back.linha_id = l.id" +
                "     WHERE" +
                "        l.deleted_at IS NULL AND l.disabled_at IS NULL" +
                " )," +
                " linhas_tree AS (" +
                "     SELECT" +
                "        l.id, l.linha_id," +
                "       '{' || l.id || '}' AS id_nivel," +
                "       0 as index_nivel, l.nome," +
                "       CASE" +
                "          WHEN l.modo_execucao = 1 THEN 1" +
                "         ELSE 0" +
                "       END AS tipo_agenda," +
                "       l.modo_execucao, l.versao, l.descricao" +
                "     FROM linhas l" +
                "     WHERE" +
                "        l.linha_id IS NULL AND l.deleted_at IS NULL AND l.disabled_at IS NULL" +
                "        " +
                "        UNION ALL" +
                "     SELECT" +
                "        l.id, l.linha_id," +
                "       lt.id_nivel || '-' || '{' || l.id || '}' AS id_nivel," +
                "       lt.index_nivel + 1, l.nome," +
                "       CASE" +
                "          WHEN lt.modo_execucao = 0 AND l.modo_execucao != 1 THEN 0" +
                "         WHEN l.modo_execucao = 0 THEN 0" +
                "         WHEN l.modo_execucao = 1 THEN 1" +
                "         WHEN l.modo_execucao != 0 AND lt.tipo_agenda = 1 THEN 1" +
                " 	        " +
                "          ELSE 0" +
                "       END AS tipo_agenda," +
                "       l.modo_execucao, l.versao, l.descricao" +
                "     FROM linhas l" +
                "     JOIN linhas_tree lt ON lt.id = l.linha_id" +
                "     WHERE" +
                "        l.deleted_at IS NULL AND l.disabled_at IS NULL" +
                " )" +
                " " +
                " SELECT DISTINCT lt_back.id, lt_back.linha_id, lt_back.nome, lt_back.versao, lt_back.descricao, lt_back.tipo_agenda, lt_back.modo_execucao " +
                " FROM linhas_tree_td_backward lt_back " +
                "  WHERE lt_back.tipo_agenda = 0 AND linha_id " + where +
                " 		" +
                "		UNION  " +
                " 	SELECT DISTINCT lt.id, lt.linha_id, lt.nome, lt.versao, lt.descricao, lt.tipo_agenda, lt.modo_execucao " +
                " FROM linhas_tree lt  " +
                " WHERE lt.tipo_agenda = 0 AND linha_id " + where +
                " 	  ORDER BY nome ASC";

        // The outer UNION keeps only rows flagged 0 under the given parent, drops duplicates and
        // orders by name. Linha.raw maps those rows to Linha objects, and only their ids are kept,
        // in the order returned.
        List<Linha> linhas = Linha.raw(Linha.class, queryString, new String[]{});
        List<Integer> linhasIds = new ArrayList<>();

        if(linhas != null && !linhas.isEmpty()) {
            for(Linha linha: linhas) {
                linhasIds.add(linha.getId());
            }
        }

        return linhasIds;
    }


}
