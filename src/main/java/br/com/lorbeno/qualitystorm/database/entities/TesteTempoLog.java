/*
 * Records timing events for a Teste: each row holds a start time (inicio), a timestamp, pause and
 * automatic flags, the user, and a uid shared by one timing session. start writes a running entry
 * for the logged user and records its uid through storeUid in TesteUid; interrupt appends a paused
 * entry that copies teste, user and uid from the current entry. delete first removes the TesteUid
 * rows for the uid and then the log row. getState maps the two flags to TempoLogState, the elapsed
 * methods diff ISO date-time strings with DateUtils, and toJson serialises the row.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

import org.json.JSONObject;

@Data
@TableAttribute(name = "teste_tempo_log")
public class TesteTempoLog extends ORMEntity {

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "inicio")
    private String inicio;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "timestamp")
    private String timestamp;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "is_pause")
    private Boolean pause;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "is_automatic")
    private Boolean automatic;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "observacao")
    private String observacao;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "user_id")
    private Integer userId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_local_id")
    private Integer testeLocalId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_id", isNullable = true)
    private Integer testeId;

    /**
     * Defaults to the epoch milliseconds at which the Java object was built, not the moment it is
     * inserted.
     */
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "field_timestamp")
    private Long fieldTimestamp = System.currentTimeMillis();

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "uid", isNullable = true)
    private String uid;

    /**
     * Because interrupt copies the uid, removing the TesteUid rows here drops the mapping shared
     * by the start entry and all its interrupts. A failure there is only logged so the log row is
     * still deleted, and the final delete always uses DONT_TRACE.
     */
    @Override
    public int delete(ORMEntity.DeleteMode deleteMode) {
        try {
            TesteUid.deleteByUid(uid);
        } catch (Exception e) {
            QLog.e(TesteTempoLog.class, e);
        }
        return delete(deleteMode, TracedModel.Trigger.DONT_TRACE);
    }

    /**
     * Values chosen by getState from the pause and automatic flags.
     */
    public enum TempoLogState {
        NOT_STARTED,
        CREATED_AND_IN_PROGRESS,
        PAUSED_AND_INTERRUPTED,
        PAUSED_AND_ONGOING
    }

    /**
     * Returns null and writes nothing when no user is logged in; teste must be non-null.
     */
    public static TesteTempoLog start(Teste teste) {
        User loggedUser = UserSession.getLoggedUser();
        if (loggedUser == null) return null;

        // A fresh random uid starts each session; interrupt reuses it instead of making a new one.
        String uid = UUID.randomUUID().toString();

        TesteTempoLog tempoLog = new TesteTempoLog();
        tempoLog.setTesteId(teste.getId());
        tempoLog.setTesteLocalId(teste.getLocalId());
        tempoLog.setUserId(loggedUser.getId());
        tempoLog.setPause(false);
        tempoLog.setAutomatic(true);
        tempoLog.setUid(uid);
        // inicio and timestamp come from two separate Date objects, so they may differ slightly
        // and elapsed() of a new entry is close to zero.
        tempoLog.setInicio(DateUtils.formatToIsoDateTime(new Date()));
        tempoLog.setTimestamp(DateUtils.formatToIsoDateTime(new Date()));
        tempoLog.insert(TracedModel.Trigger.TRIGGERED_BY_USER);

        // Stores the session uid for this teste and user after the log row is inserted.
        storeUid(teste.getLocalId(), loggedUser.getId(), uid);

        return tempoLog;
    }

    /**
     * Leaves currentTempoLog unchanged and inserts a new paused row; automaticAction false gives
     * PAUSED_AND_INTERRUPTED, true gives PAUSED_AND_ONGOING. No storeUid call is made since the
     * uid is reused.
     */
    public static TesteTempoLog interrupt(TesteTempoLog currentTempoLog, boolean automaticAction) {
        TesteTempoLog tempoLog = new TesteTempoLog();
        tempoLog.setTesteId(currentTempoLog.getTesteId());
        tempoLog.setTesteLocalId(currentTempoLog.getTesteLocalId());
        tempoLog.setUserId(currentTempoLog.getUserId());
        tempoLog.setPause(true);
        tempoLog.setAutomatic(automaticAction);
        tempoLog.setInicio(DateUtils.formatToIsoDateTime(new Date()));
        tempoLog.setTimestamp(DateUtils.formatToIsoDateTime(new Date()));
        tempoLog.setUid(currentTempoLog.getUid());
        tempoLog.insert(TracedModel.Trigger.TRIGGERED_BY_USER);

        return tempoLog;
    }

    /**
     * Idempotent: returns the existing row for the same teste, user and uid, otherwise inserts and
     * returns a new one.
     */
    public static TesteUid storeUid(int testeLocalId, int userId, String uid) {
        TesteUid entityInDatabase = TesteUid.findByTesteLocalIdAndUserIdAndUid(testeLocalId, userId, uid);
        if (entityInDatabase != null) {
            return entityInDatabase;
        }

        TesteUid entity = new TesteUid(testeLocalId, userId, uid);
        entity.insert();
        return entity;
    }

    public TesteTempoLog() {
    }

    public String getInicio() {
        return inicio;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Boolean getPause() {
        return pause;
    }

    public Boolean getAutomatic() {
        return automatic;
    }

    public String getObservacao() {
        return observacao;
    }

    public Integer getUserId() {
        return userId;
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public Integer getTesteId() {
        return testeId;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Truth table over pause/automatic: false/true is in progress, true/false interrupted,
     * true/true ongoing, false/false NOT_STARTED. Both flags must be set, since the Boolean values
     * are unboxed.
     */
    public TempoLogState getState() {
        if (!isPause() && isAutomatic()) {
            return TempoLogState.CREATED_AND_IN_PROGRESS;
        } else if (isPause() && !isAutomatic()) {
            return TempoLogState.PAUSED_AND_INTERRUPTED;
        } else if (isPause() && isAutomatic()) {
            return TempoLogState.PAUSED_AND_ONGOING;
        }

        return TempoLogState.NOT_STARTED;
    }

    public Boolean isPause() {
        return pause;
    }

    public Boolean isAutomatic() {
        return automatic;
    }

    /**
     * Unlike the two methods below, the DateUtils difference is not made absolute, so its sign
     * follows DateUtils.diff.
     */
    public long elapsed() {
        return DateUtils.diff(inicio, timestamp);
    }

    /**
     * Gap between the previous entry's timestamp and this entry's inicio; the absolute value makes
     * the argument order irrelevant.
     */
    public long inBetweenElapsed(TesteTempoLog previousTesteTempoLog) {
        return Math.abs(DateUtils.diff(previousTesteTempoLog.getTimestamp(), inicio));
    }

    /**
     * Absolute time between now and this entry's timestamp.
     */
    public long elapsedSinceLastChange() {
        return Math.abs(DateUtils.diff(DateUtils.nowIsoDateTime(), timestamp));
    }

    @Override
    public JSONObject toJson() {
        Map<String, Object> params = new HashMap<>();
        params.put("id", getId());
        params.put("teste_id", testeId);
        params.put("inicio", inicio);
        params.put("user_id", userId);
        params.put("observacao", observacao);
        params.put("is_automatic", isAutomatic() ? 1 : 0);
        params.put("is_pause", isPause() ? 1 : 0);
        params.put("timestamp", timestamp);
        params.put("field_timestamp", fieldTimestamp);
        params.put("uid", uid);
        params.put("created_at", getCreatedAt());
        params.put("updated_at", getUpdatedAt());
        params.put("deleted_at", getDeletedAt());
        return new JSONObject(params);
    }
}
