/*
 * Each row links a MotivoReprovacao, through motivoReprovacaoId, to a ResultadoTesteItem and,
 * optionally, to a Foto, and owns a set of ResultadoTesteItemMotivoReprovacaoCausa rows. These
 * tables are joined on timestamp columns, not ids. The item and photo are matched through
 * resultado_teste_item_fieldtimestamp and foto_fieldtimestamp, and each cause row is matched
 * through its rtimr_fieldtimestamp, which equals this row's field_timestamp. Static finders either
 * return matching rows or fold them into a map from MotivoReprovacao to its causes. setCausas, the
 * delete helpers and the delete override keep the cause rows in step with their parent row.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TraceableTable;
import br.com.lorbeno.qualitystorm.database.entities.base.TraceableTableColumn;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * getTracedModelFieldTimestamp answers for exactly the two models listed here and returns null for
 * any other.
 */
@TableAttribute(name = "resultado_teste_items_motivo_reprovacaos")
@TraceableTable(models = {
        TracedModel.ModelId.TESTE_ITEM,
        TracedModel.ModelId.FOTO
})
public class ResultadoTesteItemMotivoReprovacao extends ORMEntity {

    // This value is copied into every cause row that setCausas creates, and findMrByTesteLocalId
    // selects rows by it.
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_local_id")
    private Integer testeLocalId;
    // The counter is shared by every instance and thread in the process and holds the last value
    // handed out by nextFieldTimestamp.
    private static final AtomicLong LAST_FIELD_TIMESTAMP = new AtomicLong();
    // Defaults to creation time in milliseconds; creators set nextFieldTimestamp(), so that no
    // two rows created in this process share a value. Cause rows point at this value through
    // rtimr_fieldtimestamp, so changing it after causes exist detaches them.
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "field_timestamp")
    private Long fieldTimestamp = System.currentTimeMillis();

    // The loop returns the current time unless that would not exceed the last value handed out.
    // For example, with last=1000 and now=1000 it returns 1001. If another thread changes the
    // counter between get and compareAndSet, the swap fails and the loop retries with the fresh
    // value.
    public static long nextFieldTimestamp() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = LAST_FIELD_TIMESTAMP.get();
            long next = Math.max(now, last + 1);
            if (LAST_FIELD_TIMESTAMP.compareAndSet(last, next)) {
                return next;
            }
        }
    }
    // This must equal the field_timestamp of the owning ResultadoTesteItem, because
    // resultadoTesteItem() looks the item up by that column.
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "resultado_teste_item_fieldtimestamp")
    private Long resultadoTesteItemFieldtimestamp;
    // This may be null when the reason is not tied to a photo;
    // findRtimrByRtiFieldtimestampAndFotoNull selects exactly those rows.
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "foto_fieldtimestamp")
    private Long fotoFieldtimestamp;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "motivo_reprovacao_id")
    @TraceableTableColumn(fieldId = 5)
    private Integer motivoReprovacaoId;
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "observacao")
    private String observacao;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "user_id")
    private Integer userId;

    // The method builds the map in three steps: it loads every row for the photo, resolves each
    // row's MotivoReprovacao, and collects the Causa of each of the row's live cause links. An
    // empty map means no rows matched.
    public static HashMap<MotivoReprovacao, List<Causa>> findMrByFotoTimestamp(long fotoTs) {
        HashMap<MotivoReprovacao, List<Causa>> result = new HashMap<>();
        List<ResultadoTesteItemMotivoReprovacao> list = ResultadoTesteItemMotivoReprovacao.findByValue(ResultadoTesteItemMotivoReprovacao.class, fotoTs, "foto_fieldtimestamp", null, null);
        if (!list.isEmpty()) {
            for (ResultadoTesteItemMotivoReprovacao rtimr : list) {
                MotivoReprovacao mr = MotivoReprovacao.findById(MotivoReprovacao.class, rtimr.getMotivoReprovacaoId());
                List<ResultadoTesteItemMotivoReprovacaoCausa> mrcList = rtimr.resultadoTesteItemMotivoReprovacaoCausas();
                // A row whose reason id finds no MotivoReprovacao is skipped entirely.
                if (mr != null && mrcList != null) {
                    List<Causa> causas = new LinkedList<>();
                    for (ResultadoTesteItemMotivoReprovacaoCausa mrc : mrcList) {
                        Causa c = mrc.causa();
                        causas.add(c);
                    }
                    // If two rows resolve to equal MotivoReprovacao keys, the later row's list
                    // replaces the earlier one in the map.
                    result.put(mr, causas);
                }
            }
        }
        return result;
    }

    // This uses the same folding as findMrByFotoTimestamp, but selects rows by teste_local_id.
    public static HashMap<MotivoReprovacao, List<Causa>> findMrByTesteLocalId(int testeLocalId) {
        HashMap<MotivoReprovacao, List<Causa>> result = new HashMap<>();
        List<ResultadoTesteItemMotivoReprovacao> list = ResultadoTesteItemMotivoReprovacao.findByValue(ResultadoTesteItemMotivoReprovacao.class, testeLocalId, "teste_local_id", null, null);
        if (!list.isEmpty()) {
            for (ResultadoTesteItemMotivoReprovacao rtimr : list) {
                MotivoReprovacao mr = MotivoReprovacao.findById(MotivoReprovacao.class, rtimr.getMotivoReprovacaoId());
                List<ResultadoTesteItemMotivoReprovacaoCausa> mrcList = rtimr.resultadoTesteItemMotivoReprovacaoCausas();
                if (mr != null && mrcList != null) {
                    List<Causa> causas = new LinkedList<>();
                    for (ResultadoTesteItemMotivoReprovacaoCausa mrc : mrcList) {
                        Causa c = mrc.causa();
                        causas.add(c);
                    }
                    result.put(mr, causas);
                }
            }
        }
        return result;
    }

    // This uses the same folding as findMrByFotoTimestamp, but selects rows belonging to one
    // result item through a bound where-clause parameter.
    public static HashMap<MotivoReprovacao, List<Causa>> findMrByRtiFieldtimestamp(long resultadoTesteItemFieldtimestamp) {
        HashMap<MotivoReprovacao, List<Causa>> result = new HashMap<>();
        // The timestamp is bound as its decimal string, for example 1700 becomes "1700".
        List<ResultadoTesteItemMotivoReprovacao> list = ResultadoTesteItemMotivoReprovacao.findByWhereClause(ResultadoTesteItemMotivoReprovacao.class, "resultado_teste_item_fieldtimestamp=?"
                , new String[]{Long.toString(resultadoTesteItemFieldtimestamp)}, null, null);
        if (!list.isEmpty()) {
            for (ResultadoTesteItemMotivoReprovacao rtimr : list) {
                MotivoReprovacao mr = MotivoReprovacao.findById(MotivoReprovacao.class, rtimr.getMotivoReprovacaoId());
                List<ResultadoTesteItemMotivoReprovacaoCausa> mrcList = rtimr.resultadoTesteItemMotivoReprovacaoCausas();
                if (mr != null && mrcList != null) {
                    List<Causa> causas = new LinkedList<>();
                    for (ResultadoTesteItemMotivoReprovacaoCausa mrc : mrcList) {
                        Causa c = mrc.causa();
                        causas.add(c);
                    }
                    result.put(mr, causas);
                }
            }
        }
        return result;
    }

    public static List<ResultadoTesteItemMotivoReprovacao> findRtimrByRtiFieldtimestamp(long resultadoTesteItemFieldtimestamp) {
        return ResultadoTesteItemMotivoReprovacao.findByWhereClause(ResultadoTesteItemMotivoReprovacao.class, "resultado_teste_item_fieldtimestamp=?"
                , new String[]{Long.toString(resultadoTesteItemFieldtimestamp)}, null, null);
    }

    public static List<ResultadoTesteItemMotivoReprovacao> findRtimrByFotoFieldtimestamp(long fotoFieldtimestamp) {
        return ResultadoTesteItemMotivoReprovacao.findByWhereClause(ResultadoTesteItemMotivoReprovacao.class, "foto_fieldtimestamp=?"
                , new String[]{Long.toString(fotoFieldtimestamp)}, null, null);
    }

    // This returns only the item's rows that are not tied to any photo.
    public static List<ResultadoTesteItemMotivoReprovacao> findRtimrByRtiFieldtimestampAndFotoNull(long resultadoTesteItemFieldtimestamp) {
        return ResultadoTesteItemMotivoReprovacao.findByWhereClause(ResultadoTesteItemMotivoReprovacao.class, "resultado_teste_item_fieldtimestamp=? AND foto_fieldtimestamp IS NULL"
                , new String[]{Long.toString(resultadoTesteItemFieldtimestamp)}, null, null);
    }

    // Both arguments are unboxed by Long.toString, so neither may be null. Only rows matching both
    // the item and the photo are affected.
    public static boolean deleteRtimrAndFoto(Long resultadoTesteItemFieldtimestamp, Long fotoFieldTimestamp) {
        List<ResultadoTesteItemMotivoReprovacao> list = ResultadoTesteItemMotivoReprovacao.findByWhereClause(ResultadoTesteItemMotivoReprovacao.class, "resultado_teste_item_fieldtimestamp=? AND foto_fieldtimestamp=?"
                , new String[]{Long.toString(resultadoTesteItemFieldtimestamp), Long.toString(fotoFieldTimestamp)}, null, null);
        if (!ListUtils.isEmpty(list)) {
            for (ResultadoTesteItemMotivoReprovacao rtimr : list) {
                List<ResultadoTesteItemMotivoReprovacaoCausa> rtiCausas = rtimr.resultadoTesteItemMotivoReprovacaoCausas();
                // The causes are soft-deleted before their parent row, so they are gone even
                // though rtimr.delete also walks the still-listed causes.
                for (ResultadoTesteItemMotivoReprovacaoCausa mrc : rtiCausas) {
                    mrc.delete(DeleteMode.SOFT);
                }
                rtimr.delete(DeleteMode.SOFT);
            }
        }
        // This is true whether or not any row matched.
        return true;
    }

    // This soft-deletes every row for the photo, whatever its item, together with its causes. It
    // returns true even when nothing matched.
    public static boolean deleteFoto(Long fotoFieldTimestamp) {
        List<ResultadoTesteItemMotivoReprovacao> list = ResultadoTesteItemMotivoReprovacao.findByWhereClause(ResultadoTesteItemMotivoReprovacao.class, "foto_fieldtimestamp=?"
                , new String[]{Long.toString(fotoFieldTimestamp)}, null, null);
        if (!ListUtils.isEmpty(list)) {
            for (ResultadoTesteItemMotivoReprovacao rtimr : list) {
                List<ResultadoTesteItemMotivoReprovacaoCausa> rtiCausas = rtimr.resultadoTesteItemMotivoReprovacaoCausas();
                for (ResultadoTesteItemMotivoReprovacaoCausa mrc : rtiCausas) {
                    mrc.delete(DeleteMode.SOFT);
                }
                rtimr.delete(DeleteMode.SOFT);
            }
        }
        return true;
    }

    // The item is found by matching its field_timestamp column to this row's
    // resultadoTesteItemFieldtimestamp.
    public ResultadoTesteItem resultadoTesteItem() {
        return ResultadoTesteItem.firstByValue(ResultadoTesteItem.class, this.resultadoTesteItemFieldtimestamp, "field_timestamp");
    }

    public MotivoReprovacao motivoReprovacao() {
        return MotivoReprovacao.firstById(MotivoReprovacao.class, this.motivoReprovacaoId);
    }

    // The method makes the stored cause links equal the given list, compared by integer id. It
    // runs two passes: the first inserts any missing links, and the second soft-deletes links
    // whose cause is absent. For example, with linked ids {1,2} and the list {2,3}, it inserts 3
    // and deletes 1. Every Causa and link must have a non-null id, because intValue is called on
    // both.
    public void setCausas(List<Causa> causas) {
        /* Inserir novos registros */
        for (Causa c : causas) {
            boolean exists = false;
            // The links are queried again for each cause, so a duplicate id in the list finds the
            // link inserted for its first occurrence.
            for (ResultadoTesteItemMotivoReprovacaoCausa rtimrc : resultadoTesteItemMotivoReprovacaoCausas()) {
                if (rtimrc.getCausaId().intValue() == c.getId().intValue()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                ResultadoTesteItemMotivoReprovacaoCausa rtimrc
                        = new ResultadoTesteItemMotivoReprovacaoCausa();
                rtimrc.setTesteLocalId(this.getTesteLocalId());
                rtimrc.setCausaId(c.getId());
                // The new link points at this row's current fieldTimestamp, so that value must not
                // change afterwards.
                rtimrc.setRtimrFieldTimestamp(this.getFieldTimestamp());
                rtimrc.setFieldTimestamp(System.currentTimeMillis());
                rtimrc.insert(TracedModel.Trigger.TRIGGERED_BY_USER);
            }
        }
        /* Verificar se exclusões são necessárias */
        for (ResultadoTesteItemMotivoReprovacaoCausa rtimrc : resultadoTesteItemMotivoReprovacaoCausas()) {
            boolean exists = false;
            for (Causa c : causas) {
                if (rtimrc.getCausaId().intValue() == c.getId().intValue()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                rtimrc.delete(DeleteMode.SOFT);
            }
        }
    }

    public List<ResultadoTesteItemMotivoReprovacaoCausa> resultadoTesteItemMotivoReprovacaoCausas() {
        return resultadoTesteItemMotivoReprovacaoCausas(false);
    }

    // With includeDeleted false, as the no-argument overload passes, soft-deleted links are left
    // out.
    public List<ResultadoTesteItemMotivoReprovacaoCausa> resultadoTesteItemMotivoReprovacaoCausas(boolean includeDeleted) {
        List<ResultadoTesteItemMotivoReprovacaoCausa> list = findByWhereClause(includeDeleted, ResultadoTesteItemMotivoReprovacaoCausa.class
                , "rtimr_fieldtimestamp=?", new String[]{Long.toString(fieldTimestamp)}, null, null);
        // An empty list replaces null so that callers can iterate the result without a check.
        if (list == null) {
            return new LinkedList<>();
        }
        return list;
    }

    // The photo is found by matching its field_timestamp to fotoFieldtimestamp. The lookup is
    // given null when the row has no photo.
    public Foto foto() {
        return Foto.firstByValue(Foto.class, this.fotoFieldtimestamp, "field_timestamp");
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public Long getResultadoTesteItemFieldtimestamp() {
        return resultadoTesteItemFieldtimestamp;
    }

    public void setResultadoTesteItemFieldtimestamp(Long resultadoTesteItemFieldtimestamp) {
        this.resultadoTesteItemFieldtimestamp = resultadoTesteItemFieldtimestamp;
    }

    public Long getFotoFieldtimestamp() {
        return fotoFieldtimestamp;
    }

    public void setFotoFieldtimestamp(Long fotoFieldtimestamp) {
        this.fotoFieldtimestamp = fotoFieldtimestamp;
    }

    public Integer getMotivoReprovacaoId() {
        return motivoReprovacaoId;
    }

    public void setMotivoReprovacaoId(Integer motivoReprovacaoId) {
        this.motivoReprovacaoId = motivoReprovacaoId;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    @Override
    public int delete(DeleteMode dm) {

        // The parent row is deleted first with the requested mode.
        int count = super.delete(dm);
        List<ResultadoTesteItemMotivoReprovacaoCausa> list = resultadoTesteItemMotivoReprovacaoCausas();
        for (ResultadoTesteItemMotivoReprovacaoCausa rtimrc : list) {
            // The causes are always soft-deleted, even when dm is another mode.
            rtimrc.delete(DeleteMode.SOFT);
        }
        // The count comes from the parent delete only; the deleted causes are not added to it.
        return count;
    }

    @Override
    public JSONObject toJson() {

        // The base JSON gets a "causas" array that includes soft-deleted links, unlike the default
        // list of links.
        return JsonUtils.appendJSONArray(super.toJson(), "causas", JsonUtils.toJsonArray(resultadoTesteItemMotivoReprovacaoCausas(true)));
    }

    @Override
    public Long getTracedModelFieldTimestamp(TracedModel.ModelId model) {
        if (model == TracedModel.ModelId.TESTE_ITEM) {//checado pela coluna resultado_teste_item_fieldtimestamp
            // The TESTE_ITEM timestamp is reached through two lookups, from this row to its
            // ResultadoTesteItem and then to that item's TesteItem. A missing link at either step
            // falls through to null.
            ResultadoTesteItem rti = resultadoTesteItem();
            if (rti != null) {
                TesteItem ti = rti.testeItem();
                if (ti != null) {
                    return ti.getFieldTimestamp();
                }
            }
        } else if (model == TracedModel.ModelId.FOTO) {//checado pela coluna foto_fieldtimestamp
            // The FOTO case needs no lookup because the photo's timestamp is stored on this row;
            // it is null when the row has no photo.
            return this.getFotoFieldtimestamp();
        }
        return null;
    }
}
