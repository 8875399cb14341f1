/*
 * Maps a listas_dinamicas row and turns its two JSON text columns into typed lists. dados is
 * parsed once into RawField column descriptors and cached. grupos is parsed again on every call
 * into FieldColumnsConfig entries that pair group ids with column names. allowedRawFields crosses
 * the two lists to pick the columns one group may see, and grupos() resolves the ids into Grupo
 * records. execution() fetches the linhas rows tagged with this list's id, and the view-holder
 * methods supply the text and icons for a list row.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
@TableAttribute(name = "listas_dinamicas")
public class ListaDinamica extends ORMEntity implements ORMEntitySingleViewHolder.ORMEntityViewHolderData {

    public static final String PREFERENCES_SORT_FIELD = "pref.sort.field";

    public static final String PREFERENCES_FILTER_FIELDS = "pref.filter.fields";

    /**
     * Compared with RawField.type, the JSON "tipo" value, by getRawFieldIndividualizador and
     * getRawFieldAgregador, so they are kept as strings.
     */
    public static final String FIELD_TYPE_INDIVIDUALIZADOR = "3";

    public static final String FIELD_TYPE_AGREGADOR = "4";

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "nome")
    private String nome;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "descricao")
    private String descricao;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "indice")
    private String index;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "fonte")
    private Integer fonte;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "user_id")
    private Integer userId;

    /**
     * Defaults to false, so on a new instance isExecucao() can be unboxed in the && checks below.
     */
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "is_execucao")
    private Boolean execucao = false;

    /**
     * JSON array of objects with tipo, coluna, formato and exibicao keys, read by rawFields().
     */
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "dados")
    private String dados;

    /**
     * JSON array of {"ids":[...],"colunas":[...]} objects; each entry lets the listed group ids
     * see the listed column names.
     */
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "grupos")
    private String grupos;

    /**
     * Cache filled by rawFields(). Once set it is never rebuilt, so changing dados later has no
     * effect on this instance.
     */
    private transient List<RawField> rawFieldList;

    /**
     * Appends getId() into a regexp. It only matches rows whose execucao array holds exactly this
     * one quoted id: for id 12 it matches "execucao":["12"] but not ["12","15"]. No bind arguments
     * are used.
     */
    public List<Linha> execution() {
        return raw(Linha.class, "SELECT * "
                    + " FROM linhas "
                    + " WHERE listas_dinamicas regexp '.*\"execucao\":\\[(\"" + Integer.toString(getId()) + "\")\\].*'",
                new String[0]
        );
    }

    public List<Grupo> grupos() {
        if (grupos == null) return new LinkedList<>();

        // Keyed by group id so an id listed in several entries appears once; values come out in
        // HashMap order, not JSON order.
        final Map<Integer, Grupo> cacheGruopsMap = new HashMap<>();

        try {
            final List<FieldColumnsConfig> jsonGroups = JsonUtils.readAsList(grupos, FieldColumnsConfig.class);

            if (!ListUtils.isEmpty(jsonGroups)) {
                jsonGroups.forEach(fieldColumnsConfig -> {
                    fieldColumnsConfig.groupIdList.forEach(groupId -> {
                        // Looks up every id, including repeats, before the cache check; ids with
                        // no stored Grupo are dropped.
                        final Grupo byId = Grupo.findById(Grupo.class, groupId);
                        if (byId != null) {
                            if (!cacheGruopsMap.containsKey(groupId)) {
                                cacheGruopsMap.put(groupId, byId);
                            }
                        }
                    });
                });
            }
        } catch (Exception e) {
            // On a parse or lookup failure, the groups resolved so far are still returned.
            QLog.e(ListaDinamica.class, e);
        }

        return new LinkedList<>(cacheGruopsMap.values());
    }

    public List<RawField> rawFields() {
        // Only the first call parses. Null or empty dados caches an empty list. A parse failure
        // leaves the cache null and returns null, so the next call parses again.
        if (rawFieldList == null) {
            if (!TextUtils.isEmpty(dados)) {
                try {
                    rawFieldList = JsonUtils.readAsList(dados, RawField.class);
                } catch (Exception e) {
                    QLog.e(ListaDinamica.class, e);
                }
            } else {
                rawFieldList = new LinkedList<>();
            }
        }
        return rawFieldList;
    }

    /**
     * Example: grupos [{"ids":[3,7],"colunas":["peso"]},{"ids":[7],"colunas":["cor"]}] gives group
     * 7 peso and cor, group 3 only peso, and group 9 nothing. A field is added once per matching
     * entry, so overlapping entries give duplicates.
     */
    public List<RawField> allowedRawFields(int groupId) {
        if (grupos == null) return new LinkedList<>();

        final List<RawField> rawFields = rawFields();
        final List<RawField> allowed = new LinkedList<>();

        try {
            final List<FieldColumnsConfig> jsonGroups = JsonUtils.readAsList(grupos, FieldColumnsConfig.class);

            if (!ListUtils.isEmpty(jsonGroups)) {
                jsonGroups.forEach(fieldColumnsConfig -> {
                    fieldColumnsConfig.groupIdList.forEach(idGrupo -> {
                        // The Integer is unboxed against the int, so ids compare by value; a null
                        // id throws into the catch.
                        if (idGrupo == groupId) {
                            final List<RawField> fields = rawFields.stream()
                                    .filter(rawField -> fieldColumnsConfig.columnsList.contains(rawField.getField()))
                                    .collect(Collectors.toList());
                            if (!ListUtils.isEmpty(fields)) {
                                allowed.addAll(fields);
                            }
                        }
                    });
                });
            }
        } catch (Exception e) {
            QLog.e(ListaDinamica.class, e);
        }

        // Null labels sort as "", so they come first; sorting also runs on a partial list left by
        // a caught failure.
        allowed.sort(Comparator.comparing(o -> o.label != null ? o.label : ""));

        return allowed;
    }

    /**
     * Reads rawFieldList directly, so it stays empty until rawFields() has filled the cache. It is
     * also empty when execucao is false. Only descriptors with a non-empty column name count, and
     * the first typed FIELD_TYPE_INDIVIDUALIZADOR wins.
     */
    public Optional<RawField> getRawFieldIndividualizador() {
        if (rawFieldList != null && !rawFieldList.isEmpty() && isExecucao()) {
            final List<RawField> collect = rawFieldList.stream().filter(field -> {
                if (!TextUtils.isEmpty(field.field)) {
                    return field.type.equals(FIELD_TYPE_INDIVIDUALIZADOR);
                }
                return false;
            }).collect(Collectors.toList());
            return collect.isEmpty() ? Optional.empty() : Optional.of(collect.get(0));
        }
        return Optional.empty();
    }

    /**
     * Same rules as getRawFieldIndividualizador, matching FIELD_TYPE_AGREGADOR.
     */
    public Optional<RawField> getRawFieldAgregador() {
        if (rawFieldList != null && !rawFieldList.isEmpty() && isExecucao()) {
            final List<RawField> collect = rawFieldList.stream().filter(field -> {
                if (!TextUtils.isEmpty(field.field)) {
                    return field.type.equals(FIELD_TYPE_AGREGADOR);
                }
                return false;
            }).collect(Collectors.toList());
            return collect.isEmpty() ? Optional.empty() : Optional.of(collect.get(0));
        }
        return Optional.empty();
    }

    public Boolean isExecucao() {
        return execucao;
    }

    @Override
    public String getTitle() {
        return getNome() != null ? getNome() : "";
    }

    @Override
    public String getSubtitle() {
        // A null description shows the fixed text "Sem descrição".
        return descricao != null ? getDescricao() : "Sem descrição";
    }

    @Override
    public String getTimestamp() {
        // Parses the ISO date-time from getUpdatedAt() and formats it in the device locale.
        return DateUtils.formatToLocaleDateTime(DateUtils.parseDateFromIsoDateTime(getUpdatedAt()));
    }

    @Override
    public Integer getResourceIconLeft() {
        return null;
    }

    @Override
    public Integer getResourceIconRight() {
        return R.drawable.ic_arrow_right_48dp;
    }

    @Override
    public Boolean hasChild() {
        return false;
    }

    @Data
    public static class RawField {

        @JsonProperty("tipo")
        public String type;

        @JsonProperty("coluna")
        public String field;

        @JsonProperty("formato")
        public String format;

        @JsonProperty("exibicao")
        public String label;

        @Override
        public String toString() {
            // Falls back to the column name when no exibicao label was given.
            return label == null ? field : label;
        }
    }

    @Data
    public static class FieldColumnsConfig {

        @JsonProperty("ids")
        private ArrayList<Integer> groupIdList;

        @JsonProperty("colunas")
        private ArrayList<String> columnsList;
    }

}
