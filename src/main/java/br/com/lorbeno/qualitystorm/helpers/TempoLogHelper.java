/*
 * Static helpers that gate and record a teste's running time. The permission checks read the
 * teste's last TesteTempoLog and the logged user. start and pause then try the server REST calls
 * when the teste has a server id and the app is connected, and otherwise fall back to
 * TesteTempoLog's local start or interrupt. getElapsedSeconds sums the running intervals from the
 * stored logs. start, pause, hasPermissionToStartTeste and getTempoLogPendingTesteInProgress
 * return early when EmpresaHelper reports time control disabled.
 */
package br.com.lorbeno.qualitystorm.helpers;

import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetTempoLogInProgressREST;
import br.com.lorbeno.qualitystorm.communication.GetTempoLogStatusREST;
import br.com.lorbeno.qualitystorm.communication.PostTempoLogPauseREST;
import br.com.lorbeno.qualitystorm.communication.PostTempoLogStartREST;
import br.com.lorbeno.qualitystorm.communication.dto.TempoLogInProgressResult;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteTempoLog;
import br.com.lorbeno.qualitystorm.database.entities.TesteUid;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTOfflineException;
import br.com.lorbeno.qualitystorm.utils.IntegerUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Time control of a teste (company "controle_de_tempo"). Each start writes a running log and each
 * pause a pause log sharing the start's uid. Online, the server records them through
 * post_teste_tempoLog/start|pause; otherwise they are written locally and go up with the teste.
 */
public class TempoLogHelper {

    /**
     * Seconds the teste ran: each running log counts until the next log, the last one until now.
     */
    public static long getElapsedSeconds(Teste teste) {
        // The logs come sorted by inicio ascending, so each log's successor in the list is the
        // next change of state.
        List<TesteTempoLog> logs = TesteTempoLog.findByWhereClause(TesteTempoLog.class, "teste_local_id=?",
                new String[]{Integer.toString(teste.getLocalId())}, "inicio", "asc");
        long elapsed = 0;
        TesteTempoLog previous = null;
        if (logs != null) {
            for (TesteTempoLog log : logs) {
                // Only a running previous log adds time: its own elapsed() plus the gap up to this
                // log. For a run, pause, run sequence, the first run is counted up to the pause
                // and the pause adds nothing. The last run is handled after the loop.
                if (previous != null && isRunning(previous)) {
                    elapsed += previous.elapsed() + log.inBetweenElapsed(previous);
                }
                previous = log;
            }
        }
        // Only the final log can still be open. When it is running, its time up to now is added. A
        // null or empty list returns 0.
        if (previous != null && isRunning(previous)) {
            elapsed += previous.elapsed() + previous.elapsedSinceLastChange();
        }
        return elapsed;
    }

    /**
     * Name of the user of the teste's last time log, or "" when unknown.
     */
    public static String getLastUserEditor(Teste teste) {
        // Only the last log is read. A log without a user id, an unknown user and a user without a
        // name all fall through to the empty string.
        TesteTempoLog last = teste.getTempoLogLast();
        if (last != null && last.getUserId() != null) {
            User user = User.findById(User.class, last.getUserId());
            if (user != null && user.getNome() != null) {
                return user.getNome();
            }
        }
        return "";
    }

    /**
     * The teste the server reports as running on the linha for this user, when time control and the
     * per-user limit of simultaneous testes apply. Null when there is none or the device is offline.
     */
    public static TempoLogInProgressResult getTempoLogPendingTesteInProgress(Integer linhaId) {
        // The checks run cheapest first: the company flag, then the linha setting and
        // connectivity. Only then is the REST call made, and its result is returned directly to
        // the caller.
        if (!EmpresaHelper.isControleTempoHabilitado()) {
            return null;
        }
        Linha linha = Linha.findById(Linha.class, linhaId);
        if (!LinhaHelper.isLimiteExecucaoPorUsuarioEnabled(linha) || !isConnected()) {
            return null;
        }
        return new GetTempoLogInProgressREST().execute(linhaId);
    }

    /**
     * False while another user holds the teste's time log (running, or paused but ongoing).
     */
    public static boolean hasPermissionToStartTeste(Teste teste) {
        if (teste == null) {
            return false;
        }
        if (!EmpresaHelper.isControleTempoHabilitado()) {
            return true;
        }
        TesteTempoLog last = teste.getTempoLogLast();
        // With no log yet, nobody holds the teste.
        if (last == null) {
            return true;
        }
        TesteTempoLog.TempoLogState state = last.getState();
        // Only these two states lock the teste to its log's user. Any other state lets anyone
        // start it.
        boolean held = state == TesteTempoLog.TempoLogState.CREATED_AND_IN_PROGRESS
                || state == TesteTempoLog.TempoLogState.PAUSED_AND_ONGOING;
        User user = UserSession.getLoggedUser();
        // While the log is held, the logged user's id must match the log's user id, compared with
        // IntegerUtils.compare on the two nullable ids. With no logged user the answer is false.
        return !held || (user != null && IntegerUtils.compare(last.getUserId(), user.getId()));
    }

    /**
     * True when the current user started this teste's time log on this device (a stored uid) and
     * may start it again without asking the server.
     */
    public static boolean isAvailableOfflineForCurrentUserToStart(Teste teste) {
        User user = UserSession.getLoggedUser();
        // A closed teste, a missing local id or a missing user (or user id) returns false before
        // any database lookup.
        if (teste == null || teste.getLocalId() == null || user == null || user.getId() == null || teste.isEncerrado()) {
            return false;
        }
        // Both conditions must hold: a TesteUid row exists for this teste and user, and no other
        // user holds the time log.
        return TesteUid.findByTesteLocalIdAndUserId(teste.getLocalId(), user.getId()) != null
                && hasPermissionToStartTeste(teste);
    }

    /**
     * Whether the teste with this server id is stored here and already closed, so syncing it ends
     * its pending time log on the server.
     */
    public static boolean isClosedOnDevice(Integer testeId) {
        if (testeId == null) {
            return false;
        }
        Teste teste = Teste.findById(Teste.class, testeId);
        // The lookup is by server id, unlike the local-id queries elsewhere. An unknown id gives
        // false.
        return teste != null && teste.isEncerrado();
    }

    /**
     * Pauses the running time log (stop false: paused, still ongoing) or stops it (stop true:
     * interrupted). Runs in the background: through the server when possible, else locally.
     */
    public static void pause(Teste teste, boolean stop) {
        if (teste == null || !EmpresaHelper.isControleTempoHabilitado()) {
            return;
        }
        // automatic is the inverse of stop: a plain pause is sent as automatic and a stop as not
        // automatic. This holds for both the server call and TesteTempoLog.interrupt.
        final boolean automatic = !stop;
        TesteTempoLog last = teste.getTempoLogLast();
        // A teste without logs counts as NOT_STARTED, which never leads to a change.
        TesteTempoLog.TempoLogState state = last != null ? last.getState() : TesteTempoLog.TempoLogState.NOT_STARTED;
        // A pause needs a running log. A stop also accepts one that is paused but ongoing, so
        // stopping a paused teste still closes it. Without a last start log there is nothing to
        // interrupt.
        boolean change = state == TesteTempoLog.TempoLogState.CREATED_AND_IN_PROGRESS
                || (stop && state == TesteTempoLog.TempoLogState.PAUSED_AND_ONGOING);
        final TesteTempoLog lastStart = teste.getTempoLogLastStart();
        if (!change || lastStart == null) {
            return;
        }
        // The work runs on the common pool and pause returns at once. The caller cannot tell which
        // path was taken, and failures are only logged.
        CompletableFuture.runAsync(() -> {
            try {
                // The server path counts only when the teste has a server id, the app is connected
                // and the REST call returns non-null. Any other outcome falls through to the local
                // interrupt of the last start.
                if (teste.getId() != null && isConnected()
                        && new PostTempoLogPauseREST().execute(teste, automatic, null) != null) {
                    return;
                }
                TesteTempoLog.interrupt(lastStart, automatic);
            } catch (Exception e) {
                QLog.e(TempoLogHelper.class, e);
            }
        });
    }

    /**
     * Pauses a teste's time log on the server, for example one still running on another device.
     * Waits for the answer off the calling thread; true when the server stored the pause.
     */
    public static boolean postTempoLogPause(Integer testeId, boolean automatic, String observacao) {
        if (testeId == null) {
            return false;
        }
        try {
            // supplyAsync followed by get keeps the lookup and request off the caller's thread but
            // still blocks until they finish. An interruption or a failed request is logged and
            // returns false.
            return CompletableFuture.supplyAsync(() -> {
                String uid = null;
                // The local teste is optional. Its last start's uid is sent when known, otherwise
                // null.
                Teste teste = Teste.findById(Teste.class, testeId);
                if (teste != null) {
                    TesteTempoLog lastStart = teste.getTempoLogLastStart();
                    uid = lastStart != null ? lastStart.getUid() : null;
                }
                return new PostTempoLogPauseREST().execute(testeId, automatic, observacao, uid) != null;
            }).get();
        } catch (Exception e) {
            QLog.e(TempoLogHelper.class, e);
            return false;
        }
    }

    /**
     * Remote start. It can throw RESTOfflineException when offline and the company works online
     * only.
     */
    public static boolean start(Teste teste) throws RESTOfflineException {
        return start(teste, true);
    }

    /**
     * Starts (or resumes) the teste's time log. With remote true and a teste known to the server
     * the server records it; offline that fails with RESTOfflineException when the company works
     * online only, and otherwise falls back to a local start. True when the log runs (or time
     * control is off).
     */
    public static boolean start(Teste teste, boolean remote) throws RESTOfflineException {
        if (teste == null) {
            return false;
        }
        if (!EmpresaHelper.isControleTempoHabilitado()) {
            return true;
        }
        if (!hasPermissionToStartTeste(teste)) {
            return false;
        }
        // The server is consulted only for testes it knows (non-null id). Local-only testes go
        // straight to the local start below.
        if (remote && teste.getId() != null) {
            if (isConnected()) {
                // The server status decides first. A finalised teste cannot start again, and one
                // already running both on the server and locally needs no new start record.
                GetTempoLogStatusREST.Status status = GetTempoLogStatusREST.execute(teste.getId());
                if (status == GetTempoLogStatusREST.Status.STATUS_FINALIZADO) {
                    return false;
                }
                if (status == GetTempoLogStatusREST.Status.STATUS_EM_PROGRESSO
                        && teste.lastTempoLogState() == TesteTempoLog.TempoLogState.CREATED_AND_IN_PROGRESS) {
                    return true;
                }
                // Any other status posts a start. A null reply means failure, and there is no
                // local fallback once connected.
                return new PostTempoLogStartREST().execute(teste) != null;
            }
            // Offline with a server teste: companies in online-only mode refuse, and the others
            // continue to the local start.
            if (EmpresaHelper.isPullTestesFromRemoteAndOnlineModeEnabled()) {
                throw new RESTOfflineException();
            }
        }
        // Starting an already running log is a no-op that reports success, so repeated calls do
        // not create duplicate start logs.
        if (teste.lastTempoLogState() == TesteTempoLog.TempoLogState.CREATED_AND_IN_PROGRESS) {
            return true;
        }
        return TesteTempoLog.start(teste) != null;
    }

    private static boolean isRunning(TesteTempoLog log) {
        // A null pause flag counts as running, so logs without the flag are still timed.
        return log.isPause() == null || !log.isPause();
    }

    private static boolean isConnected() {
        return AppServices.getInstance().getNetworkService().isAppConnected();
    }
}
