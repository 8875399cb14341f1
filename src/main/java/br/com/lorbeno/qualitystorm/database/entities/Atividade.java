/*
 * Maps a row of the atividades table: an activity with a line, product, planned start and end as
 * ISO text, a planned duration in seconds, a status code and an optional attachment. Related rows
 * are fetched on demand: the Teste by activity id, tags through AtividadeTag by local id, and the
 * creating User and the Linha by their ids. getAtividadeStatus combines the stored status, the
 * dates and the linked Teste into a PLAN_STATUS_* code plus a day difference. getAnexoUrl fetches
 * an attachment URL through a REST call on a background thread when the app is online.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.application.AppNotification;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.communication.GetAtividadeAnexoUrlREST;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@TableAttribute(name = "atividades")
public class Atividade extends ORMEntity {

    /**
     * These are the values getAtividadeStatus puts in AtividadeStatus.status; the STATUS_* codes
     * below are the ones the status column holds.
     */
    public static final int PLAN_STATUS_START_SOON = 0;
    public static final int PLAN_STATUS_START_IMMEDIATELY = 1;
    public static final int PLAN_STATUS_START_DELAYED = 2;
    public static final int PLAN_STATUS_RUNNING_AS_PLANNED = 3;
    public static final int PLAN_STATUS_RUNNING_OVERDUE = 4;
    public static final int PLAN_STATUS_FINISHED_AS_PLANNED = 5;
    public static final int PLAN_STATUS_FINISHED_OVERDUE = 6;
    public static final int PLAN_STATUS_CANCELED = 7;
    public static final int PLAN_STATUS_UNKNOW = -1;

    public static final int STATUS_PENDENTE = 0;
    public static final int STATUS_CANCELADO = 1;
    public static final int STATUS_EM_EXECUCAO = 2;
    public static final int STATUS_FINALIZADO = 10;

    @TableColumnAttribute(name = "sync_user_id", dataType = ORMDataType.INTEGER)
    private Integer syncUserId;

    @TableColumnAttribute(name = "is_sync", dataType = ORMDataType.BOOLEAN)
    private Boolean sync;

    @TableColumnAttribute(name = "is_bloqueado", dataType = ORMDataType.BOOLEAN)
    private Boolean bloqueado;

    @TableColumnAttribute(name = "produto", dataType = ORMDataType.TEXT)
    private String produto;

    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER)
    private Integer linhaId;

    @TableColumnAttribute(name = "agregador", dataType = ORMDataType.TEXT, isNullable = true)
    private String agregador;

    @TableColumnAttribute(name = "observacao", dataType = ORMDataType.TEXT, isNullable = true)
    private String observacao;

    @TableColumnAttribute(name = "inicio", dataType = ORMDataType.TEXT)
    private String inicio;
    @TableColumnAttribute(name = "fim", dataType = ORMDataType.TEXT)
    private String fim;

    @TableColumnAttribute(name = "user_criador_id", dataType = ORMDataType.INTEGER)
    private Integer userCriadorId;

    @TableColumnAttribute(name = "status", dataType = ORMDataType.INTEGER)
    private Integer status;

    @TableColumnAttribute(name = "tempo_planejado", dataType = ORMDataType.INTEGER)
    private Integer tempoPlanejado; //em segundos

    @TableColumnAttribute(name = "arquivo", dataType = ORMDataType.TEXT, isNullable = true)
    private String arquivo;

    @TableColumnAttribute(name = "arquivo_local", dataType = ORMDataType.TEXT)
    private String localFile;

    @TableColumnAttribute(name = "teste_fieldtimestamp", dataType = ORMDataType.LONG)
    private Long testeFieldtimestamp;

    @TableColumnAttribute(name = "field_timestamp", dataType = ORMDataType.LONG, mustSync = true)
    private Long fieldTimestamp = System.currentTimeMillis();

    @TableColumnAttribute(name = "teste_id", dataType = ORMDataType.INTEGER)
    private Integer testeId;

    @TableColumnAttribute(name = "id_notificacao", dataType = ORMDataType.INTEGER)
    private Integer idNotificacao = 0;

    @TableColumnAttribute(name = "origem_id", dataType = ORMDataType.INTEGER)
    private Integer origemId;

    @TableColumnAttribute(name = "origem", dataType = ORMDataType.TEXT)
    private String origem;


    /**
     * Walks every AtividadeUser row whose user_id equals userId and counts each linked activity
     * that exists, has a non-null status, and is neither finalized (10) nor canceled (1). Pending
     * and running activities both count. An activity linked to the user twice is counted twice.
     * For example, links to activities with status 0, 2 and 10 give 2.
     */
    public static long countPendingByUserId(Integer userId) {

        List<AtividadeUser> atividadeUsers = AtividadeUser.findByValue(AtividadeUser.class, userId, "user_id");

        long count = 0;
        for (AtividadeUser au : atividadeUsers) {
            Atividade atividade = au.atividade();
            // The null check must come before the comparisons, because comparing a null Integer
            // with an int constant unboxes it and throws NullPointerException.
            if ((atividade != null) && ((atividade.getStatus() != null) && ((atividade.getStatus() != Atividade.STATUS_FINALIZADO) && (atividade.getStatus() != Atividade.STATUS_CANCELADO)))) {
                count++;
            }
        }

        return count;
    }


    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public Integer getOrigemId() {
        return origemId;
    }

    public void setOrigemId(Integer origemId) {
        this.origemId = origemId;
    }

    /**
     * Matches the Teste's atividade_id against getId, whereas tags() matches on getLocalId.
     */
    public Teste teste() {
        return firstByValue(Teste.class, this.getId(), "atividade_id");
    }

    public List<Tag> tags() {
        return AtividadeTag.findTagByAtividadeLocalId(getLocalId());
    }

    /**
     * Each tag name is followed by one space, so tags A and B give "A B " with a trailing space,
     * and no tags give an empty string.
     */
    public String flattenTagNames() {
        StringBuilder sb = new StringBuilder();
        tags().stream().forEach(tag -> sb.append(tag.getNome() + " "));
        return sb.toString();
    }

    public boolean isFinalizada() {
        // Requires a non-null status, since comparing the Integer with an int constant unboxes it.
        // Canceled activities count as finished here.
        return status == Atividade.STATUS_FINALIZADO || status == Atividade.STATUS_CANCELADO;
    }

    public Integer getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    public String getInicio() {
        return inicio;
    }

    public void setInicio(String inicio) {
        this.inicio = inicio;
    }

    public String getFim() {
        return fim;
    }

    public void setFim(String fim) {
        this.fim = fim;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getAgregador() {
        return agregador;
    }

    public void setAgregador(String agregador) {
        this.agregador = agregador;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Integer getUserCriadorId() {
        return userCriadorId;
    }

    public void setUserCriadorId(Integer userCriadorId) {
        this.userCriadorId = userCriadorId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getTempoPlanejado() {
        return tempoPlanejado;
    }

    public void setTempoPlanejado(Integer tempoPlanejado) {
        this.tempoPlanejado = tempoPlanejado;
    }

    public String getArquivo() {
        return arquivo;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    /**
     * Normalizes an empty attachment name to null, so hasAnexo sees the two cases alike.
     */
    public void setArquivo(String arquivo) {
        if(arquivo == null || arquivo.isEmpty())
            this.arquivo = null;
        else
            this.arquivo = arquivo;
    }

    public Boolean isBloqueado() {
        return bloqueado;
    }

    /**
     * Returns false rather than failing when status is null.
     */
    public Boolean isCancelado(){
        boolean isCancel = false;
        if(status != null) {
            if (status == Atividade.STATUS_CANCELADO) {
                isCancel = true;
            }
        }
        return isCancel;
    }

    public void setBloqueado(Boolean bloqueado) {
        this.bloqueado = bloqueado;
    }

    public Boolean isSync() {
        return sync;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }

    public Integer getSyncUserId() {
        return syncUserId;
    }

    public void setSyncUserId(Integer syncUserId) {
        this.syncUserId = syncUserId;
    }

    public Long getTesteFieldtimestamp() {
        return testeFieldtimestamp;
    }

    public void setTesteFieldtimestamp(Long testeFieldtimestamp) {
        this.testeFieldtimestamp = testeFieldtimestamp;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    public Integer getIdNotificacao() {
        return idNotificacao;
    }

    public void setIdNotificacao(Integer idNotificacao) {
        this.idNotificacao = idNotificacao;
    }

    /**
     * Puts fim first, then a dot and inicio, so fim "B" and inicio "A" give "B.A". With only
     * inicio set the result starts with a dot, and with neither set it is empty.
     */
    public String getInicioFim() {
        String label = "";
        if (fim != null)
            label = fim;

        if (inicio != null)
            label += "." + inicio;

        return label;
    }

    /**
     * Resolves userCriadorId to the creating User through firstById.
     */
    public User userOwner() {
        return firstById(true, User.class, userCriadorId);
    }

    public boolean hasAnexo() {
        return getArquivo() != null && !getArquivo().isEmpty();
    }

    /**
     * With no attachment or no connection, the listener gets null at once on the caller's thread.
     * Otherwise the REST lookup runs on CompletableFuture's default background executor and the
     * listener is called from that thread. If the request throws, the error is only logged and the
     * listener is never called, so callers cannot count on a callback.
     */
    public void getAnexoUrl(AtividadeAttachmentUrlListener listener) {
        if (!hasAnexo()) {
            listener.onReceiveUrl(null);
            return;
        }
        if (!AppServices.getInstance().getNetworkService().isAppConnected()) {
            listener.onReceiveUrl(null);
        } else {
            CompletableFuture.runAsync(() -> {
                try {
                    listener.onReceiveUrl(GetAtividadeAnexoUrlREST.execute(getId()));
                } catch (Exception ex) {
                    QLog.e(Atividade.class, ex);
                }
            });
        }
    }


    /**
     * Receives the attachment URL, or null when no lookup was made. It may run off the main
     * thread, so UI updates must be posted back to it.
     */
    public interface AtividadeAttachmentUrlListener {

        void onReceiveUrl(String url);
    }

    public Integer getTesteId() {
        return testeId;
    }

    public void setTesteId(Integer testeId) {
        this.testeId = testeId;
    }


    /**
     * Converts seconds into whole hours and the remaining whole minutes, dropping leftover
     * seconds. For example, 5430 gives 1 hour (5430/3600) and 30 minutes (1830/60), formatted as
     * "01h30m". Hours above 99 print with more digits, and a null duration gives an empty string.
     */
    public String getStrTempoPlanejado() {
        if (tempoPlanejado == null)
            return "";

        int hours = tempoPlanejado / 3600; //since both are ints, you get an int
        int minutes = (tempoPlanejado % 3600) / 60;

        return String.format("%02dh%02dm", hours, minutes);
    }


    /**
     * Starts from PLAN_STATUS_UNKNOW and returns it unchanged when status is null or no branch
     * matches. Branches are tried in order: canceled, pending, then running (status 2 or a linked
     * Teste not closed), then finished (status 10 or a closed Teste). A pending activity with an
     * open Teste is therefore judged by its start date. days is the millisecond difference
     * truncated toward zero, so anything under 24 hours either way counts as 0.
     */
    public AtividadeStatus getAtividadeStatus() {

        AtividadeStatus res = new AtividadeStatus();

        res.status = PLAN_STATUS_UNKNOW;

        if (getStatus() == null) {
            return res;
        }

        Date now = new Date();
        // Loaded once here because both the running and the finished branches consult it.
        Teste teste = teste();

        int statusAtividade = getStatus();

        if (statusAtividade == Atividade.STATUS_CANCELADO) {

            res.status = PLAN_STATUS_CANCELED;

        } else if (statusAtividade == Atividade.STATUS_PENDENTE) {

            // Measures from now to the planned start. A start 3.5 days ahead gives days 3 and
            // START_SOON, while one 30 hours past gives -1 and START_DELAYED.
            Date inicio = DateUtils.parseDateFromIsoDate(getInicio());
            long dif = inicio.getTime() - now.getTime();
            res.days = (int) TimeUnit.DAYS.convert(dif, TimeUnit.MILLISECONDS);

            if (res.days > 0)
                res.status = PLAN_STATUS_START_SOON;
            else if (res.days == 0)
                res.status = PLAN_STATUS_START_IMMEDIATELY;
            else if (res.days < 0)
                res.status = PLAN_STATUS_START_DELAYED;

        } else if ((statusAtividade == Atividade.STATUS_EM_EXECUCAO) || ((teste != null) && (!teste.isEncerrado()))) {

            // Measures from now to the planned end: zero or more days means on schedule, and a
            // negative value means overdue.
            Date fim = DateUtils.parseDateFromIsoDate(getFim());
            long dif = fim.getTime() - now.getTime();
            res.days = (int) TimeUnit.DAYS.convert(dif, TimeUnit.MILLISECONDS);

            if (res.days < 0)
                res.status = PLAN_STATUS_RUNNING_OVERDUE;
            else if (res.days == 0 || res.days > 0)
                res.status = PLAN_STATUS_RUNNING_AS_PLANNED;

        } else if ((statusAtividade == Atividade.STATUS_FINALIZADO) || ((teste != null) && (teste.isEncerrado()))) {

            Date fimAtividade = DateUtils.parseDateFromIsoDate(getFim());
            // Compares the planned end with the Teste's end date-time when a Teste exists. Without
            // one, both sides are the planned end, so dif is 0 and the result is
            // FINISHED_AS_PLANNED. A test that ended 2 days after the planned end gives days -2
            // and FINISHED_OVERDUE.
            Date fimTeste = (teste != null) ? DateUtils.parseDateFromIsoDateTime(teste.getFim()) : DateUtils.parseDateFromIsoDate(getFim());
            long dif = fimAtividade.getTime() - fimTeste.getTime();
            res.days = (int) TimeUnit.DAYS.convert(dif, TimeUnit.MILLISECONDS);

            if (res.days < 0)
                res.status = PLAN_STATUS_FINISHED_OVERDUE;
            else if (res.days == 0 || res.days > 0)
                res.status = PLAN_STATUS_FINISHED_AS_PLANNED;

        }

        return res;
    }


    /**
     * Holds the result of getAtividadeStatus; days stays 0 in the unknown and canceled cases. As a
     * non-static inner class, each instance keeps a reference to its Atividade.
     */
    public class AtividadeStatus {

        public int status;
        public int days;
    }

    /**
     * Loads the Linha with findById, unlike userOwner and the other lookups here, which use
     * firstById.
     */
    public Linha linha() {
        return findById(Linha.class, linhaId);
    }


    /**
     * Only a null id skips the cancel. Since idNotificacao starts at 0, an instance whose id was
     * never set still asks AppNotification to cancel id 0.
     */
    public void cancelNotification() {

        Integer idNotification = getIdNotificacao();

        if (idNotification != null) {
            AppNotification.getInstance().cancelNotification(idNotification);
        }

    }
}
