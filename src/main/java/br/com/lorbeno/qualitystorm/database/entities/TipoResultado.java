/*
 * Represents one row of the "tipo_resultados" table, filled either from JSON through the Jackson
 * annotations or from the ORM columns. The code in tipo decides what kind of result is entered,
 * and the is*() checks compare it with the TIPO_ constants. Related option and item rows are read
 * on demand through the ORMEntity query helpers, keyed on this entity's id. The "lista_dinamica"
 * JSON object is kept as text, parsed back into ListaDinamicaConfig when asked for, and that
 * config's id is then used to load the referenced ListaDinamica.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.List;

import lombok.Data;

@TableAttribute(name = "tipo_resultados")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TipoResultado extends ORMEntity {

    public static final int MAX_PRECISAO = 6;
    private static final SimpleDateFormat localeDateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    private static final SimpleDateFormat sqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Kind codes held in tipo; each is*() predicate below compares tipo with one of these values.
     */
    public static final int TIPO_EMPTY = -1;
    public static final int TIPO_COMBOBOX = 1;
    public static final int TIPO_SELECT = 2;
    public static final int TIPO_TEXTO = 3;
    public static final int TIPO_NUMERO = 4;
    public static final int TIPO_DATA = 5;
    public static final int TIPO_TEXTO_LONGO = 6;
    public static final int TIPO_ASSINATURA = 7;
    public static final int TIPO_HORA = 8;
    public static final int TIPO_LISTA_DINAMICA = 9;

    /**
     * Values of the config column for signature results; isConfigSignatureAllUsers() also treats a
     * null config as CONFIG_SIGNATURE_ALL_USERS.
     */
    public static final int CONFIG_SIGNATURE_ALL_USERS = 0;
    public static final int CONFIG_SIGNATURE_EXCEPT_CURRENT_USER = 1;
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "nome")
    @JsonProperty("nome")
    private String nome;
    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "descricao")
    @JsonProperty("descricao")
    private String descricao;
    /**
     * The same value is read from the JSON key "tipo" and stored in the column named "dataType".
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "dataType")
    @JsonProperty("tipo")
    private Integer tipo;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "num_precisao")
    @JsonProperty("num_precisao")
    private Integer numPrecisao;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "status_default")
    @JsonProperty("status_default")
    private Integer statusDefault;
    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "identificador")
    @JsonProperty("identificador")
    private String identificador;
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, isNullable = true, name = "is_formula")
    @JsonProperty("is_formula")
    private Boolean formula;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "min_length")
    @JsonProperty("min_length")
    private Integer minLength;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "max_length")
    @JsonProperty("max_length")
    private Integer maxLength;

    /**
     * There is no JSON property on this field; incoming JSON reaches it through
     * setTipoListaDinamica, which turns the object into text.
     */
    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "lista_dinamica")
    private String listaDinamicaConfig;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "config")
    private Integer config;

    /**
     * Jackson needs this no-argument constructor to create the object before it calls the setters.
     */
    public TipoResultado() {

    }

    /**
     * Each argument is assigned as given, with no checks; numCasasDecimais is stored in
     * numPrecisao.
     */
    public TipoResultado(String nome, String descricao, Integer tipo, Integer numCasasDecimais, Integer statusDefault, String identificador, Boolean formula, Integer minLength, Integer maxLength, String listaDinamicaConfig, Integer config) {
        this.nome = nome;
        this.descricao = descricao;
        this.tipo = tipo;
        this.numPrecisao = numCasasDecimais;
        this.statusDefault = statusDefault;
        this.identificador = identificador;
        this.formula = formula;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.listaDinamicaConfig = listaDinamicaConfig;
        this.config = config;
    }

    /**
     * Both relation lookups use getId() as the value matched against the child's tipo_resultado_id
     * column, so an id must already be set.
     */
    public List<ItemTeste> itemTestes() {
        return joinByValue(getId(), ItemTeste.class, "tipo_resultado_id");
    }

    public List<OpcaoResultado> opcaoResultados() {
        return joinByValue(getId(), OpcaoResultado.class, "tipo_resultado_id");
    }

    /**
     * A null status returns null without a query. Soft-deleted options (deleted_at set) are
     * skipped, and when several rows match, the first in the returned list wins. getId() is
     * unboxed inside Integer.toString, so it must not be null.
     */
    public OpcaoResultado opcaoResultadoByStatus(final Integer status) {
        if (status == null) return null;
        final List<OpcaoResultado> opcaoResultadoList = findByWhereClause(OpcaoResultado.class, "tipo_resultado_id=? AND status=? AND deleted_at IS NULL", new String[]{Integer.toString(getId()), Integer.toString(status)}, null, null);
        return !opcaoResultadoList.isEmpty() ? opcaoResultadoList.get(0) : null;
    }

    /**
     * Both branches exclude soft-deleted rows and return the first match, or null when the list is
     * empty.
     */
    public OpcaoResultado opcaoResultadoById(final Integer value) {
        final List<OpcaoResultado> opcaoResultadoList;
        if (value == null) {
            // Without an id, fall back to the option whose condition is 100
            opcaoResultadoList = findByWhereClause(OpcaoResultado.class, "tipo_resultado_id=? AND condicao=? AND deleted_at IS NULL", new String[]{Integer.toString(getId()), Integer.toString(100)}, null, null);
        } else {
            opcaoResultadoList = findByWhereClause(OpcaoResultado.class, "tipo_resultado_id=? AND id=? AND deleted_at IS NULL", new String[]{Integer.toString(getId()), Integer.toString(value)}, null, null);
        }
        return !opcaoResultadoList.isEmpty() ? opcaoResultadoList.get(0) : null;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public Integer getTipo() {
        return tipo;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    /**
     * A missing precision reads as 0, so callers always get a number; for example, a null
     * numPrecisao returns 0.
     */
    public Integer getNumPrecisao() {
        return numPrecisao != null ? numPrecisao : 0;
    }

    public void setNumPrecisao(Integer numPrecisao) {
        this.numPrecisao = numPrecisao;
    }

    public Integer getStatusDefault() {
        return statusDefault;
    }

    public void setStatusDefault(Integer statusDefault) {
        this.statusDefault = statusDefault;
    }

    /**
     * tipo is an Integer compared with an int, so it is unboxed; every is*() check like this one
     * throws NullPointerException when tipo is null.
     */
    public boolean isCombobox() {
        return tipo == TIPO_COMBOBOX;
    }

    public boolean isSelect() {
        return tipo == TIPO_SELECT;
    }

    public boolean isText() {
        return tipo == TIPO_TEXTO;
    }

    public boolean isNumber() {
        return tipo == TIPO_NUMERO;
    }

    public boolean isDate() {
        return tipo == TIPO_DATA;
    }

    public boolean isTime() {
    return tipo == TIPO_HORA;
  }

    public boolean isListaDinamica() {
        return tipo == TIPO_LISTA_DINAMICA;
    }

    public boolean isLongText() {
        return tipo == TIPO_TEXTO_LONGO;
    }

    public boolean isFormula() {
        // A null is_formula counts as false.
        return formula != null && formula;
    }

    public void setFormula(Boolean formula) {
        this.formula = formula;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

  public Integer getMinLength() {
    return minLength;
  }

  public void setMinLength(Integer minLength) {
    this.minLength = minLength;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(Integer maxLength) {
    this.maxLength = maxLength;
  }

    public Integer getConfig() {
        return config;
    }

    public void setConfig(Integer config) {
        this.config = config;
    }

  public String getListaDinamicaConfig() {
      return listaDinamicaConfig;
  }

  // Stores the incoming "lista_dinamica" object as its JSON text
  @JsonProperty("lista_dinamica")
  public void setTipoListaDinamica(Object value) {
      // A null value leaves the stored text as it was instead of clearing it.
      if (value != null) {
          this.listaDinamicaConfig = JsonUtils.writeAsString(value);
      }
  }

  public void setListaDinamicaConfig(String listaDinamicaConfig) {
        this.listaDinamicaConfig = listaDinamicaConfig;
    }

  /**
   * Never returns null: the result is a fresh, empty config when the text is empty, and also when
   * parsing fails, in which case the exception is only logged through QLog. Each call parses the
   * text again and returns a new object.
   */
  public ListaDinamicaConfig listaDinamicaConfig() {
      ListaDinamicaConfig listaDinamicaConfig = new ListaDinamicaConfig();
      if (!TextUtils.isEmpty(this.listaDinamicaConfig)) {
          try {
              listaDinamicaConfig = JsonUtils.readAsObject(this.listaDinamicaConfig, ListaDinamicaConfig.class);
          } catch (Exception e) {
              QLog.e(TipoResultado.class, e);
          }
      }
      return listaDinamicaConfig;
  }

  /**
   * Because listaDinamicaConfig() never returns null, only the id needs checking; a missing
   * lista_dinamica_id gives null without a lookup.
   */
  public ListaDinamica listaDinamica() {
    final ListaDinamicaConfig listaDinamicaConfig = listaDinamicaConfig();
    return listaDinamicaConfig.listaDinamicaId != null ? ListaDinamica.findById(ListaDinamica.class, listaDinamicaConfig.getListaDinamicaId()) : null;
  }

  @Override
  public int hashCode() {
    // The hash is the id once one is set, for example 42 for id 42; before that it falls back to
    // super.hashCode().
    return getId() != null ? getId() : super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Equality compares hashes only, so two TipoResultado objects with the same id are equal even
    // if their other fields differ.
    return (obj instanceof TipoResultado) && hashCode() == obj.hashCode();
  }

    public boolean isConfigSignatureAllUsers() {
        // True for a null config or for 0; for example, config 1 returns false here and true from
        // isConfigSignatureExceptCurrentUser().
        return config == null || (config != null && config == CONFIG_SIGNATURE_ALL_USERS);
    }

    public boolean isConfigSignatureExceptCurrentUser() {
        return config != null && config == CONFIG_SIGNATURE_EXCEPT_CURRENT_USER;
    }

    public boolean isConfigSignatureOnlyCurrentUser() {
        // Always false, whatever config holds.
        return false;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ListaDinamicaConfig {

        /**
         * A primitive int, so a missing "campo_tipo" key leaves it at 0.
         */
        @JsonProperty("campo_tipo")
        private int type;

        @JsonProperty("lista_dinamica_id")
        private Integer listaDinamicaId;

        @JsonProperty("campo_lista")
        private String fieldName;

        @JsonProperty("filter_campo")
        private String filterField;

        @JsonProperty("filter_valor")
        private String filterValue;

        @JsonProperty("filter_condicao")
        private String filterConditional;

        @JsonProperty("filter_valor_min")
        private String filterMinValue;

        /**
         * Defaults to 0 when "filter_formula" is absent from the JSON; an explicit null in the
         * JSON replaces that default with null.
         */
        @JsonProperty("filter_formula")
        private Integer filterFormula = 0;

    }

}
