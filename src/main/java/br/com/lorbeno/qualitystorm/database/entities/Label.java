/*
 * Maps a row of the labels table: a code, a name, a description, singular and plural terms, and
 * display data such as colour and icon. Localised text lives in the separate labels_texto table.
 * labelTextos fetches those rows for this label's id, filtered by language and by one of the TIPO_
 * constants. The class also holds a fixed set of code strings that callers can compare against
 * codigo.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import java.util.List;

@TableAttribute(name = "labels")
public class Label extends ORMEntity {

    @TableColumnAttribute(name = "codigo", dataType = ORMDataType.TEXT)
    private String codigo;

    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;

    @TableColumnAttribute(name = "descricao", dataType = ORMDataType.TEXT)
    private String descricao;

    @TableColumnAttribute(name = "termo_singular", dataType = ORMDataType.TEXT)
    private String termoSingular;

    @TableColumnAttribute(name = "termo_plural", dataType = ORMDataType.TEXT)
    private String termoPlural;

    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER)
    private Integer linhaId;

    /**
     * Unlike the integer linha_id column above, this column is stored as TEXT, so any list of ids
     * it carries stays an unparsed string here.
     */
    @TableColumnAttribute(name = "linhas_id", dataType = ORMDataType.TEXT)
    private String linhasId;

    @TableColumnAttribute(name = "cor", dataType = ORMDataType.TEXT)
    private String cor;

    /**
     * Kept as an Integer rather than a boolean, because the column type is INTEGER; callers read
     * the flag from the number themselves.
     */
    @TableColumnAttribute(name = "is_font_dark", dataType = ORMDataType.INTEGER)
    private Integer fontDark;

    @TableColumnAttribute(name = "icon", dataType = ORMDataType.TEXT)
    private String icon;

    public String getLinhasId() {
        return linhasId;
    }

    public void setLinhasId(String linhasId) {
        this.linhasId = linhasId;
    }

    public String getCor() {
        return cor;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }

    public Integer getFontDark() {
        return fontDark;
    }

    public void setFontDark(Integer fontDark) {
        this.fontDark = fontDark;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Fixed code strings, each starting with '#'. Nothing in this class reads them; they are there
     * for callers to compare with getCodigo().
     */
    public static final String COD_PROC = "#pro";
    public static final String COD_AGREG = "#agr";
    public static final String COD_TAG = "#tag";
    public static final String COD_TESTE = "#tes";
    public static final String COD_INDIV = "#ind";
    public static final String COD_CODIGO = "#cod";
    public static final String COD_AREA = "#are";
    public static final String COD_SEM_RESULTADO = "#lsre";
    public static final String COD_RESULTADO_TESTE_LIBERADO = "#llib";
    public static final String COD_RESULTADO_ITEM_TESTE_NEUTRO = "#lneu";
    public static final String COD_RESULTADO_APROVADO = "#lapr";
    public static final String COD_RESULTADO_APROVADO_RESSALVAS = "#lres";
    public static final String COD_RESULTADO_PENDENTE = "#lpen";
    public static final String COD_RESULTADO_REPROVADO = "#lrep";
    public static final String COD_CANCELADO = "#lcan";
    public static final String COD_REVISAO_PENDENTE = "#lrevpen";
    public static final String COD_REVISAO_APROVADA = "#lrevapr";
    public static final String COD_REVISAO_REPROVADA = "#lrevrep";
    public static final String COD_B_PENDENTE = "#bpen";
    public static final String COD_B_APROVAR = "#bapr";
    public static final String COD_B_REPROVAR = "#brep";
    public static final String COD_B_LIBERAR = "#blib";

    /**
     * The values passed as the tipo argument of labelTextos and matched against the tipo column of
     * labels_texto.
     */
    public static final int TIPO_SINGULAR = 0;
    public static final int TIPO_PLURAL = 1;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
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


    public String getTermoSingular() {
        return termoSingular;
    }

    public void setTermoSingular(String termoSingular) {
        this.termoSingular = termoSingular;
    }

    public String getTermoPlural() {
        return termoPlural;
    }

    public void setTermoPlural(String termoPlural) {
        this.termoPlural = termoPlural;
    }

    public Integer getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    /**
     * Returns the raw nome field, so a label with no name set gives null here instead of a
     * placeholder string.
     */
    @Override
    public String toString() {
        return getNome();
    }

    /**
     * All three filter values go into the where clause as bound string arguments, so the query
     * never concatenates them into the SQL text. For example, id 7 with lang 1 and tipo
     * TIPO_PLURAL gives the arguments {"7", "1", "1"}. getId() must already be set, which in
     * practice means the label has been loaded or saved. The last two arguments are passed as
     * null.
     */
    public List<LabelTexto> labelTextos(int lang, int tipo) {
        return findByWhereClause(LabelTexto.class, "label_id=? AND lang=? AND tipo=?", new String[]{Integer.toString(getId()), Integer.toString(lang), Integer.toString(tipo)}, null, null);
    }
}
