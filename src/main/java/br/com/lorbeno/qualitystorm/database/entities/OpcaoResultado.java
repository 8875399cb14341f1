/*
 * Maps one row of the "opcao_resultados" table to an object that can also be read and written as
 * JSON, through the column and property annotations on each field. The integer status picks which
 * outcome the option stands for, and the four isXxx helpers compare it with the RESULTADO
 * constants. The itensObrigatorios column keeps a JSON text that getItensObrigatoriosConfig
 * parses, on each call, into the nested ItensObrigatorios holder.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@TableAttribute(name = "opcao_resultados")
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpcaoResultado extends ORMEntity {

    /**
     * Lies outside the 0 to 21 range used by the other COND codes.
     */
    public static final int COND_DEFAULT = 100;

    /**
     * Values stored in status; 1 to 4, one per isXxx helper below.
     */
    public static final int RESULTADO_APROVADO = 1;
    public static final int RESULTADO_APROVADO_RESSALVAS = 2;
    public static final int RESULTADO_REPROVADO = 3;
    public static final int RESULTADO_NEUTRO = 4;

    public static final int COND_IGUAL = 0;
    public static final int COND_MENOR = 1;
    public static final int COND_MENOR_IGUAL = 2;
    public static final int COND_MAIOR = 3;
    public static final int COND_MAIOR_IGUAL = 4;
    public static final int COND_DIFERENTE = 5;
    public static final int COND_CONTEM = 6;
    public static final int COND_NAO_CONTEM = 7;
    public static final int COND_IGUAL_MAIS_HOJE = 8;
    public static final int COND_IGUAL_MENOS_HOJE = 9;
    public static final int COND_DIFERENTE_MAIS_HOJE = 10;
    public static final int COND_DIFERENTE_MENOS_HOJE = 11;
    public static final int COND_MAIOR_MAIS_HOJE = 12;
    public static final int COND_MAIOR_IGUAL_MAIS_HOJE = 13;
    public static final int COND_MENOR_MAIS_HOJE = 14;
    public static final int COND_MENOR_IGUAL_MAIS_HOJE = 15;
    public static final int COND_MAIOR_MENOS_HOJE = 16;
    public static final int COND_MAIOR_IGUAL_MENOS_HOJE = 17;
    public static final int COND_MENOR_MENOS_HOJE = 18;
    public static final int COND_MENOR_IGUAL_MENOS_HOJE = 19;

    public static final int COND_INTERVALO_INCLUSIVO = 20;
    public static final int COND_INTERVALO_EXCLUSIVO = 21;

    @JsonProperty("nome")
    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;

    /**
     * Nullable, unlike status, so a row may carry no condition code.
     */
    @JsonProperty("condicao")
    @TableColumnAttribute(name = "condicao", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer condicao;

    @JsonProperty("status")
    @TableColumnAttribute(name = "status", dataType = ORMDataType.INTEGER)
    private Integer status;

    @JsonProperty("str_valor")
    @TableColumnAttribute(name = "str_valor", dataType = ORMDataType.TEXT, isNullable = true)
    private String strValor;

    @JsonProperty("str_valor_min")
    @TableColumnAttribute(name = "str_valor_min", dataType = ORMDataType.TEXT, isNullable = true)
    private String strValorMin;

    /**
     * Float, so a REAL column value keeps single precision when loaded into this field.
     */
    @JsonProperty("num_valor")
    @TableColumnAttribute(name = "num_valor", dataType = ORMDataType.REAL, isNullable = true)
    private Float numValor;

    @JsonProperty("num_valor_min")
    @TableColumnAttribute(name = "num_valor_min", dataType = ORMDataType.REAL, isNullable = true)
    private Float numValorMin;

    @JsonProperty("tipo_resultado_id")
    @TableColumnAttribute(name = "tipo_resultado_id", dataType = ORMDataType.INTEGER)
    private Integer tipoResultadoId;

    /**
     * The JSON key "itens_obrigatorio" is singular while the column name is plural, so JSON and
     * the table use different names for this field.
     */
    @JsonProperty("itens_obrigatorio")
    @TableColumnAttribute(name = "itens_obrigatorios", dataType = ORMDataType.TEXT)
    private String itensObrigatorios;

    public boolean isAprova() {
        // Integer.equals compares values, so autoboxed constants match even where == on two
        // Integer objects would fail; a null status throws NullPointerException here and in the
        // three helpers below.
        return status.equals(RESULTADO_APROVADO);
    }

    public boolean isReprova() {
        return status.equals(RESULTADO_REPROVADO);
    }

    public boolean isAprovaRessalvas() {
        return status.equals(RESULTADO_APROVADO_RESSALVAS);
    }

    public boolean isNeutra() {
        return status.equals(RESULTADO_NEUTRO);
    }

    /**
     * Parses anew on every call, so edits to the returned object are not written back to
     * itensObrigatorios; returns null both when the text is null and when parsing throws, the
     * latter after logging through QLog.e.
     */
    public ItensObrigatorios getItensObrigatoriosConfig() {
        if (itensObrigatorios != null) {
            try {
                return JsonUtils.readAsObject(itensObrigatorios, ItensObrigatorios.class);
            } catch (Exception e) {
                QLog.e(OpcaoResultado.class, e);
            }
        }
        return null;
    }

    /**
     * Unknown keys are skipped on reading, and NON_NULL leaves unset fields out when this holder
     * is written back to JSON.
     */
    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ItensObrigatorios {

        /**
         * Each setting is an Integer that stays null when its key is missing from the stored text.
         */
        @JsonProperty("foto")
        private Integer foto;

        @JsonProperty("comentario")
        private Integer comentario;

        @JsonProperty("desenho")
        private Integer desenho;

        @JsonProperty("motivo_reprovacao")
        private Integer motivoReprovacao;
    }
}
