/*
 * Maps one row of the blocos table through the ORM annotations. Each field's TableColumnAttribute
 * gives its column name and storage type, and the ORMEntity base does the persistence. The fields
 * are plain get/set pairs, except that isReplicavel turns a missing flag into false.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

/**
 * A block of a linha's item testes, in table "blocos". Rows are versioned with the linha
 * (versao, hash, is_latest); local_id is set to the server id.
 */
@TableAttribute(name = "blocos")
public class Bloco extends ORMEntity {

    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;
    @TableColumnAttribute(name = "codigo", dataType = ORMDataType.TEXT)
    private String codigo;
    @TableColumnAttribute(name = "descricao", dataType = ORMDataType.TEXT)
    private String descricao;
    @TableColumnAttribute(name = "identificador", dataType = ORMDataType.TEXT)
    private String identificador;
    /**
     * Integer rather than int, so an unset linha stays null instead of reading as 0.
     */
    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER)
    private Integer linhaId;
    @TableColumnAttribute(name = "versao", dataType = ORMDataType.INTEGER)
    private Integer versao;
    @TableColumnAttribute(name = "hash", dataType = ORMDataType.TEXT)
    private String hash;
    /**
     * Nullable Boolean. isLatest returns it as stored, so callers can see null here, unlike with
     * isReplicavel.
     */
    @TableColumnAttribute(name = "is_latest", dataType = ORMDataType.BOOLEAN)
    private Boolean latest;
    /**
     * Nullable Boolean. Its getter folds null into false.
     */
    @TableColumnAttribute(name = "is_replicavel", dataType = ORMDataType.BOOLEAN)
    private Boolean replicavel;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public Integer getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    public Integer getVersao() {
        return versao;
    }

    public void setVersao(Integer versao) {
        this.versao = versao;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Boolean isLatest() {
        return latest;
    }

    public void setLatest(Boolean latest) {
        this.latest = latest;
    }

    /**
     * Callers test it without a null check, so a missing value reads as false.
     */
    public Boolean isReplicavel() {
        // The null test short-circuits before the Boolean is unboxed, so a null flag returns false
        // instead of throwing a NullPointerException.
        return replicavel != null && replicavel;
    }

    public void setReplicavel(Boolean replicavel) {
        this.replicavel = replicavel;
    }
}
