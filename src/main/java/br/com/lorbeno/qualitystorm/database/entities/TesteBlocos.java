/*
 * Maps "teste_blocos" rows, each tying a test (testeLocalId) to an optional Bloco (blocoId) at an
 * optional position (blocoIndex). The static finders and maxIndex build SQL that switches to IS
 * NULL whenever an id or index is null, so a null argument matches only null columns. clone
 * inserts a fresh copy of a row at once. hasResultadoTesteItemEqualsReprovado counts non-deleted
 * results with status 2 under this block, or under no block when this row has no local id. Queries
 * run through ORMEntity helpers or the raw database from ORMManager.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.database.Cursor;

import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
@TableAttribute(name = "teste_blocos")
public class TesteBlocos extends ORMEntity {

    @TableColumnAttribute(name = "teste_local_id", dataType = ORMDataType.INTEGER)
    private Integer testeLocalId;

    @TableColumnAttribute(name = "bloco_id", dataType = ORMDataType.INTEGER)
    private Integer blocoId;

    @TableColumnAttribute(name = "bloco_index", dataType = ORMDataType.INTEGER)
    private Integer blocoIndex;

    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;

    @TableColumnAttribute(name = "field_timestamp", dataType = ORMDataType.LONG)
    private Long fieldTimestamp;

    @TableColumnAttribute(name = "descricao", dataType = ORMDataType.TEXT)
    private String descricao;

    @TableColumnAttribute(name = "identificador", dataType = ORMDataType.TEXT)
    private String identificador;

    @TableColumnAttribute(name = "codigo", dataType = ORMDataType.TEXT)
    private String codigo;

    @TableColumnAttribute(name = "is_replicavel", dataType = ORMDataType.TEXT)
    private Boolean replicavel;

    // Looks up Bloco rows whose id equals blocoId and returns the first one. Returns null without
    // querying when blocoId is unset.
    public Bloco bloco() {
        if (blocoId != null) {
            return ListUtils.first(joinByValue(blocoId, Bloco.class, "id"));
        }
        return null;
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public Integer getBlocoId() {
        return blocoId;
    }

    public void setBlocoId(Integer blocoId) {
        this.blocoId = blocoId;
    }

    public Integer getBlocoIndex() {
        return blocoIndex;
    }

    public void setBlocoIndex(Integer blocoIndex) {
        this.blocoIndex = blocoIndex;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    // Passing a null index means only rows whose bloco_index IS NULL match; it does not mean any
    // index.
    public static TesteBlocos findByTesteLocalIdAndBlocoId(Integer testeLocalId, Integer blocoId) {

        return findByTesteLocalIdAndBlocoIdAndBlocoIndex(testeLocalId, blocoId, null);
    }

    public static TesteBlocos findByTesteLocalIdAndBlocoIdAndBlocoIndex(Integer testeLocalId, Integer blocoId, Integer index) {
        String whereClause;
        List<String> selectionArgs = new LinkedList<>();
        // testeLocalId must be non-null; toString on null throws before any query runs.
        selectionArgs.add(testeLocalId.toString());
        // SQL "=?" never matches NULL, hence the separate IS NULL branch. Example: (5, null, 2)
        // builds "teste_local_id=? AND bloco_id IS NULL  AND bloco_index=?" with the arguments
        // ["5","2"] in marker order.
        if (blocoId == null) {
            whereClause = "teste_local_id=? AND bloco_id IS NULL ";
        } else {
            whereClause = "teste_local_id=? AND bloco_id=?";
            selectionArgs.add(blocoId.toString());
        }

        if (index == null) {
            whereClause += " AND bloco_index IS NULL";
        } else {
            whereClause += " AND bloco_index=?";
            selectionArgs.add(index.toString());
        }

        // Rows are ordered by bloco_id then bloco_index, and only the first is returned.
        return ListUtils.first(findByWhereClause(TesteBlocos.class, whereClause, selectionArgs.toArray(new String[]{}),
                "bloco_id,bloco_index", null));
    }

    // Returns null when no row matches, because SQL max over zero rows yields NULL, which the
    // isNull check catches. It also returns null when the query fails, after logging the error.
    public static Integer maxIndex(Integer localId, Integer blocoId) {
        String selectSql;
        List<String> selectionArgs = new LinkedList<>();
        // localId is unboxed here, so a null localId throws before the try block.
        selectionArgs.add(Integer.toString(localId));
        if (blocoId == null) {
            selectSql = "SELECT max(bloco_index) FROM teste_blocos "
                    + " WHERE teste_local_id=? " + " AND bloco_id IS NULL";
        } else {
            selectionArgs.add(Integer.toString(blocoId));
            selectSql = "SELECT max(bloco_index) FROM teste_blocos "
                    + " WHERE teste_local_id=? " + " AND bloco_id=?";
        }

        Integer maxIndex = null;
        Cursor cur = null;
        try {
            cur = ORMManager.getInstance().getDatabase().rawQuery(selectSql, selectionArgs.toArray(new String[]{}));
            // moveToFirst is false for an empty cursor; max always yields one row, so the isNull
            // test is the check that matters.
            if (cur.moveToFirst() && !cur.isNull(0))
                maxIndex = cur.getInt(0);
        } catch (Exception ex) {
            QLog.e(TesteBlocos.class, ex);
        } finally {
            // The cursor is closed in every case, including after an exception, so failed queries
            // do not leak it.
            if (cur != null) {
                cur.close();
            }
        }
        return maxIndex;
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

    public String getCodigo() {

        return codigo;
    }

    public void setCodigo(String codigo) {

        this.codigo = codigo;
    }

    public Boolean isReplicavel() {
        return replicavel;
    }

    public void setReplicavel(Boolean replicavel) {
        this.replicavel = replicavel;
    }

    // Builds a new row with the same test, block, index, name, description, identifier and code,
    // plus a fresh timestamp, and inserts it before returning. replicavel is not copied, so the
    // copy has it unset.
    public TesteBlocos clone() {
        TesteBlocos notOnServerInstance = new TesteBlocos();
        notOnServerInstance.setNome(this.nome);
        notOnServerInstance.setTesteLocalId(this.testeLocalId);
        notOnServerInstance.setFieldTimestamp(System.currentTimeMillis());
        notOnServerInstance.setBlocoIndex(this.blocoIndex);
        notOnServerInstance.setBlocoId(this.blocoId);
        notOnServerInstance.setDescricao(this.descricao);
        notOnServerInstance.setIdentificador(this.identificador);
        notOnServerInstance.setCodigo(this.codigo);
        notOnServerInstance.insert();
        return notOnServerInstance;
    }

    public boolean hasResultadoTesteItemEqualsReprovado() {
        String SELECT_TESTE_ITEM_REPROVADO;

        // Without a local id, the LEFT JOIN condition "teste_blocos.local_id IS NULL" keeps only
        // items that belong to no block. Otherwise this row's local id is appended to the SQL as a
        // number literal rather than bound as a marker.
        if (getLocalId() == null) {
            SELECT_TESTE_ITEM_REPROVADO =
                    "SELECT COUNT(resultado_teste_items.id) AS rowCount FROM resultado_teste_items"
                            + "       INNER JOIN teste_items ON resultado_teste_items.teste_item_local_id = teste_items.local_id"
                            + "       LEFT JOIN teste_blocos ON teste_items.teste_bloco_local_id = teste_blocos.local_id "
                            + " WHERE "
                            + "resultado_teste_items.deleted_at IS NULL"
                            + "    AND resultado_teste_items.status=?"
                            + "    AND teste_items.teste_local_id = ?"
                            + "    AND teste_blocos.local_id  IS NULL";
        } else {
            SELECT_TESTE_ITEM_REPROVADO =
                    "SELECT COUNT(resultado_teste_items.id) AS rowCount FROM resultado_teste_items"
                            + "       INNER JOIN teste_items ON resultado_teste_items.teste_item_local_id = teste_items.local_id"
                            + "       LEFT JOIN teste_blocos ON teste_items.teste_bloco_local_id = teste_blocos.local_id "
                            + " WHERE "
                            + "resultado_teste_items.deleted_at IS NULL"
                            + "    AND resultado_teste_items.status=?"
                            + "    AND teste_items.teste_local_id = ?"
                            + "    AND teste_blocos.local_id ="
                            + getLocalId();
        }

        // status 2: item reprovado
        long rawCount = rawCount(SELECT_TESTE_ITEM_REPROVADO, new String[]{Integer.toString(2),
                Integer.toString(testeLocalId)});

        // One matching result is enough to report the block as having a failed item.
        return rawCount > 0;
    }
}
