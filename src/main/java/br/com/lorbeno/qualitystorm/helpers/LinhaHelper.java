/*
 * Answers per-Linha configuration questions, such as photo limits, selection flags, causas,
 * signature and per-user execution limits, by walking up the Linha parent chain and falling back
 * to the EmpresaHelper settings. The walk follows getLinhaId() through Linha.findById until a
 * Linha has its own non-null value or the chain ends. The file also checks whether a Linha has
 * usable local test data and whether its ancestors are all enabled. It computes update timestamps
 * for sync, and refreshes a Linha and its related data from the server through a ProcessorEngine
 * thread pool.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.database.entities.UserLinha;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTOfflineException;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetCausa;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetCausaLinhas;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetLinhas;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetMotivosReprovacao;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetMotivosReprovacaoLinhas;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetTiposOpcoesResultados;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class LinhaHelper {

    /**
     * Decides whether a test may be created for a scanned barcode on this Linha. The remote check
     * runs only when process chaining is on and the Linha is not deleted; in every other case the
     * answer is true. Callers must handle RESTOfflineException, because chaining with no
     * connection is not treated as a yes.
     */
    public static boolean allowCreation(final String barcodeRaw, final Linha linha) throws RESTOfflineException {
        if (EmpresaHelper.isEncadeamentoProcesso() && !linha.isDeleted()) {
            boolean allow;

            if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                try {
                    // Runs the remote lookup on the common ForkJoin pool but blocks on get(), so
                    // the calling thread still waits for the server answer.
                    allow = CompletableFuture.supplyAsync(() -> RemoteTesteHelper.getContinuarTeste(barcodeRaw, linha)).get();
                } catch (Exception e) {
                    QLog.e(LinhaHelper.class, e);
                    // A failed or interrupted remote check is logged and the creation is allowed,
                    // not refused.
                    allow = true;
                }

                return allow;
            } else {
                // Offline with chaining enabled fails loudly instead of guessing, so the caller
                // can tell the user a connection is required.
                throw new RESTOfflineException();
            }
        } else {
            return true;
        }
    }

    /**
     * Never returns null. A null limit anywhere in the resolution, for example an unset
     * getMinFotos() on a Linha whose hasFotosLimit() is true, becomes 0.
     */
    public static int getMinFotosByLinha( @Nullable Linha linha) {
        return Optional.ofNullable(getFotosLimitByLinhaRecursive(linha, FotosLimitSearchMethod.MIN)).orElse(0);
    }

    public static int getMaxFotosByLinha(@Nullable Linha linha) {
        return Optional.ofNullable(getFotosLimitByLinhaRecursive(linha, FotosLimitSearchMethod.MAX)).orElse(0);
    }

    private enum FotosLimitSearchMethod {
        MIN,
        MAX
    }

    /**
     * Resolution order is the Linha, then its ancestors, then the company. A Linha whose
     * hasFotosLimit() is null inherits from the Linha whose id is its getLinhaId(). Example: A has
     * hasFotosLimit null and its parent B has hasFotosLimit true with min 2, so MIN for A resolves
     * to 2. If B had false, the result would be 0 even if the company has limits.
     */
    private static Integer getFotosLimitByLinhaRecursive(@Nullable final Linha _linha, final FotosLimitSearchMethod method)  {
        Integer limit = null;
        Linha linha = _linha;

        if (linha == null) {
           // Reached when the caller passed null or the ancestor lookup found no Linha. The
           // company min or max applies only if the company enables photo limits; otherwise the
           // result is 0.
           if(EmpresaHelper.get().hasFotosLimit()) {
               limit = method == FotosLimitSearchMethod.MIN ? EmpresaHelper.get().getMinFotos() : EmpresaHelper.get().getMaxFotos();
           } else {
               limit = 0;
           }
         } else {
            // A null flag means "not set here". Only this case climbs to the parent; an explicit
            // false stops the search with 0.
            if (linha.hasFotosLimit() == null) {
                linha = Linha.findById(Linha.class, linha.getLinhaId());
                limit = getFotosLimitByLinhaRecursive(linha, method);
            } else {
                if (linha.hasFotosLimit()) {
                    limit = method == FotosLimitSearchMethod.MIN ? linha.getMinFotos() : linha.getMaxFotos();
                } else {
                    limit = 0;
                }
            }
        }

        return limit;
    }

    public static boolean isMotivoReprovacaoTopLevelSelectionEnabled(final Linha linha) {
        return isMotivoReprovacaoTopLevelSelectionByLinhaRecursive(linha);
    }

    /**
     * Same inheritance walk as the photo limit. The first ancestor with a non-null
     * isSelecionarMotivoReprovacaoPaiEnabled() decides, and when the chain ends the company
     * setting is used.
     */
    private static boolean isMotivoReprovacaoTopLevelSelectionByLinhaRecursive(@Nullable final Linha _linha) {
        boolean isEnabled;
        Linha linha = _linha;

        if (linha == null) {
           isEnabled = EmpresaHelper.get().isSelecionarMotivoReprovacaoPaiEnabled();
        } else {
            if  (linha.isSelecionarMotivoReprovacaoPaiEnabled() == null) {
                linha = Linha.findById(Linha.class, linha.getLinhaId());
                isEnabled = isMotivoReprovacaoTopLevelSelectionByLinhaRecursive(linha);
            } else {
                isEnabled =  linha.isSelecionarMotivoReprovacaoPaiEnabled();
            }
        }

        return isEnabled;
    }

    public static boolean isCausaTopLevelSelectionEnabled(final Linha linha) {
        return isCausaTopLevelSelectionByLinhaRecursive(linha);
    }

    /**
     * Inheritance walk for isSelecionarCausaPaiEnabled(), falling back to the company setting when
     * no Linha in the chain sets it.
     */
    private static boolean isCausaTopLevelSelectionByLinhaRecursive(@Nullable final Linha _linha) {
        boolean isEnabled;
        Linha linha = _linha;

        if (linha == null) {
            isEnabled = EmpresaHelper.get().isSelecionarCausaPaiEnabled();
        } else {
            if  (linha.isSelecionarCausaPaiEnabled() == null) {
                linha = Linha.findById(Linha.class, linha.getLinhaId());
                isEnabled = isCausaTopLevelSelectionByLinhaRecursive(linha);
            } else {
                isEnabled =  linha.isSelecionarCausaPaiEnabled();
            }
        }

        return isEnabled;
    }

    public static boolean isExpandableTestListEnabled(final Linha linha) {
        return isExpandableTesteListByLinhaRecursive(linha);
    }

    /**
     * Inheritance walk for isExpandableTestelist(), falling back to
     * EmpresaHelper.get().isExpandableTestelist().
     */
    private static boolean isExpandableTesteListByLinhaRecursive(@Nullable final Linha _linha) {
        boolean isEnabled;
        Linha linha = _linha;

        if (linha == null) {
            isEnabled = EmpresaHelper.get().isExpandableTestelist();
        } else {
            if  (linha.isExpandableTestelist() == null) {
                linha = Linha.findById(Linha.class, linha.getLinhaId());
                isEnabled = isExpandableTesteListByLinhaRecursive(linha);
            } else {
                isEnabled =  linha.isExpandableTestelist();
            }
        }

        return isEnabled;
    }

    /**
     * Returns parent ids that enabled Linhas point to but that are absent from Linha.list.
     * Example: rows are id 1 (no parent), id 2 (parent 1), id 3 (parent 7) and id 4 (parent 7).
     * Only 7 is returned, once, because 1 is present in the list. An empty or null list gives an
     * empty result.
     */
    public static List<Integer> getLinhasWithoutParent() {
        List<Integer> idLists = new LinkedList<>();
        List<Linha> linhaList = Linha.list(true, Linha.class);

        if (!ListUtils.isEmpty(linhaList)) {
            // The id set includes disabled Linhas too, so a disabled parent still counts as
            // present and is never reported.
            List<Integer> linhaIdList = linhaList.stream().map(ORMEntity::getId).collect(Collectors.toList());

            for (final Linha linha : linhaList) {
                if (!linha.isDisabled() && linha.getLinhaId() != null) {
                    if (!linhaIdList.contains(linha.getLinhaId()) && !idLists.contains(linha.getLinhaId())) {
                        idLists.add(linha.getLinhaId());
                    }
                }
            }
        }

        return idLists;
    }

    /**
     * Returns the newest Linha updated_at as epoch milliseconds, or null when there is nothing to
     * compare. When the user's process list is restricted, only the user's UserLinha ids are
     * considered. A restricted user with no UserLinha rows leaves the string empty and gets null.
     */
    public static Long getMaxLinhaUpdatedAtTimestampByUser(final User user) {
        String where = "";

        if (UserSession.isUserListProcessoRestricted()) {
            List<UserLinha> userLinhaList = user.userLinhas();

            if (!userLinhaList.isEmpty()) {
                // Builds a comma list for the IN clause. For UserLinha ids 3 and 5 the condition
                // is "linha_id IN (3,5)".
                String linhaIdsWhere = userLinhaList.stream().map(l -> Integer.toString(l.getLinhaId())).collect(Collectors.joining(","));
                where = Linha.maxUpdatedAtWhere(Linha.class, "linha_id IN (" + linhaIdsWhere + ")");
            }
        } else {
            where = Linha.maxUpdatedAt(Linha.class);
        }

        // The value returned by maxUpdatedAt/maxUpdatedAtWhere is parsed as an ISO date-time. An
        // empty string is never parsed and yields null.
        return !TextUtils.isEmpty(where) ? DateUtils.parseDateFromIsoDateTime(where).getTime() : null;
    }

    /**
     * Takes the latest updated_at among the tipo_resultados used by the Linha's item_testes at the
     * given versao. Reads only the first column of the returned cursor. Returns "" rather than
     * null when the cursor is null or the value is empty.
     */
    private static String getMaxTipoResultadoUpdatedAtByLinha(final int linhaId, final int linhaVersao) {
        String maxUpdatedAt = null;

        final String sql =
                "SELECT MAX(tr.updated_at)" +
                        "FROM tipo_resultados tr " +
                        "      INNER JOIN item_testes it ON it.tipo_resultado_id = tr.id " +
                        " WHERE it.linha_id=? " +
                        "  AND it.versao=? ";

        Cursor cursor =  ORMEntity.raw(sql, new String[] {Integer.toString(linhaId), Integer.toString(linhaVersao)});

        if (cursor != null) {
            maxUpdatedAt = cursor.getString(0);
            cursor.close();
        }

        return TextUtils.isEmpty(maxUpdatedAt) ? "" : maxUpdatedAt;
    }

    /**
     * Same as the previous query, one join further, over the opcao_resultados of those
     * tipo_resultados. A missing cursor or value also gives "".
     */
    private static String getMaxOpcaoResultadoUpdatedAtByLinha(final int linhaId, final int linhaVersao) {
        String maxUpdatedAt = null;

        final String sql =
                "SELECT MAX(o.updated_at)" +
                        "FROM opcao_resultados o " +
                        "      INNER JOIN tipo_resultados tr ON o.tipo_resultado_id = tr.id " +
                        "      INNER JOIN item_testes it ON it.tipo_resultado_id = tr.id " +
                        " WHERE it.linha_id=? " +
                        "  AND it.versao=? ";

        Cursor cursor =  ORMEntity.raw(sql, new String[] {Integer.toString(linhaId), Integer.toString(linhaVersao)});

        if (cursor != null) {
            maxUpdatedAt = cursor.getString(0);
            cursor.close();
        }

        return TextUtils.isEmpty(maxUpdatedAt) ? "" : maxUpdatedAt;
    }

    /**
     * The linhaId must exist locally: a null from findById reaches hasData, which throws
     * NullPointerException. Returns null when the Linha has no complete test data.
     */
    public static String getMaxTipoOpcaoResultadosUpdatedAtByLinha(final int linhaId, final int linhaVersao) {
        String maxUpdatedAt = null;
        final Linha linha = Linha.findById(Linha.class,linhaId);

        if (!hasData(linha)) {
            return null;
        }

        String tipoResultadoMaxUpdatedAt = getMaxTipoResultadoUpdatedAtByLinha(linhaId, linhaVersao);
        String opcaoResultadoMaxUpdatedAt = getMaxOpcaoResultadoUpdatedAtByLinha(linhaId, linhaVersao);

        // Both helpers return "" instead of null, so the null branch is not taken after them. The
        // result is whichever string sorts first, so an empty value wins over any non-empty one.
        maxUpdatedAt = (tipoResultadoMaxUpdatedAt != null && opcaoResultadoMaxUpdatedAt != null) ?
                tipoResultadoMaxUpdatedAt.compareTo(opcaoResultadoMaxUpdatedAt) > 0 ? opcaoResultadoMaxUpdatedAt : tipoResultadoMaxUpdatedAt : null;

        return maxUpdatedAt;
    }

    /**
     * True only when the Linha has at least one ItemTeste and every ItemTeste has a TipoResultado
     * with at least one OpcaoResultado. Null input throws.
     */
    public static boolean hasData(@NonNull final Linha linha) {
        if (linha == null) {
            throw new NullPointerException("linha is marked non-null but is null");
        }

        boolean hasData = false;

        if (linha != null) {
            hasData = linha.itemTestesCount() > 0;

            if (hasData) {
                for (final ItemTeste itemTeste : linha.itemTestes()) {
                    TipoResultado tipoResultado = itemTeste.tipoResultado();

                    // every item must have a result type with at least one option
                    if (tipoResultado == null || tipoResultado.opcaoResultados().isEmpty()) {
                        hasData = false;
                        break;
                    }
                }
            }
        }

        return hasData;
    }

    public static boolean isCausasEnabled(Linha linha) {
        return isCausasEnabledByLinhaRecursive(linha);
    }

    /**
     * Inheritance walk for isCausasEnabled(), falling back to the company causas setting when the
     * chain ends.
     */
    private static boolean isCausasEnabledByLinhaRecursive(@Nullable final Linha _linha) {
        boolean isEnabled;
        Linha linha = _linha;

        if (linha == null) {
            isEnabled = EmpresaHelper.get().isCausasEnabled();
        } else {
            if  (linha.isCausasEnabled() == null) {
                linha = Linha.findById(Linha.class, linha.getLinhaId());
                isEnabled = isCausasEnabledByLinhaRecursive(linha);
            } else {
                isEnabled =  linha.isCausasEnabled();
            }
        }

        return isEnabled;

    }

    public static boolean isLimiteExecucaoPorUsuarioEnabled(final Linha linha) {
        return isLimiteExecucaoPorUsuarioEnabledRecursive(linha);
    }

    /**
     * Inheritance walk for isLimitarTestesSimultaneosPorUsuario(), falling back to the company
     * setting for limiting simultaneous tests per user.
     */
    private static boolean isLimiteExecucaoPorUsuarioEnabledRecursive(@Nullable final Linha _linha) {
        boolean isEnabled;
        Linha linha = _linha;

        if (linha == null) {
            isEnabled = EmpresaHelper.get().isLimitarTestesSimultaneosPorUsuarioHabilitado();
        } else {
            if  (linha.isLimitarTestesSimultaneosPorUsuario() == null) {
                linha = Linha.findById(Linha.class, linha.getLinhaId());
                isEnabled = isLimiteExecucaoPorUsuarioEnabledRecursive(linha);
            } else {
                isEnabled =  linha.isLimitarTestesSimultaneosPorUsuario();
            }
        }

        return isEnabled;

    }

    public static boolean isAutenticacaoAcoesEnabled(Linha linha) {
        return isAutenticacaoAcoesEnabledRecursive(linha);
    }

    /**
     * Inheritance walk for isAssinaturaObrigatoria(), falling back to the company's mandatory
     * signature setting.
     */
    private static boolean isAutenticacaoAcoesEnabledRecursive(@Nullable final Linha _linha) {
        boolean isEnabled;
        Linha linha = _linha;

        if (linha == null) {
            isEnabled = EmpresaHelper.get().isAssinaturaObrigatoria();
        } else {
            if  (linha.isAssinaturaObrigatoria() == null) {
                linha = Linha.findById(Linha.class, linha.getLinhaId());
                isEnabled = isAutenticacaoAcoesEnabledRecursive(linha);
            } else {
                isEnabled =  linha.isAssinaturaObrigatoria();
            }
        }

        return isEnabled;
    }


    public static boolean hasDisabledTree(final Linha linha) {
        return hasDisabledTreeRecursive(linha);
    }

    /**
     * True if this Linha or any ancestor is disabled or deleted. The walk ends with false once the
     * parent lookup returns null, so null input also gives false.
     */
    private static boolean hasDisabledTreeRecursive(@Nullable final Linha _linha) {
        boolean hasDisabledTree;
        Linha linha = _linha;

        if (linha == null) {
            hasDisabledTree = false;
        } else {
            if  (linha.isDisabled() || linha.isDeleted()) {
                hasDisabledTree = true;
            } else {
                linha = Linha.findById(Linha.class, linha.getLinhaId());
                hasDisabledTree = hasDisabledTreeRecursive(linha);
            }
        }

        return hasDisabledTree;
    }

    public static boolean hasFullPathTree(final Linha linha, @NonNull final List<Linha> tree) {
        if (tree == null) {
            throw new NullPointerException("tree is marked non-null but is null");
        }

        return hasFullPathTreeRecursive(linha, tree);
    }

    /**
     * Appends the Linha and each enabled ancestor to the caller's list, starting with the given
     * Linha. The list is never cleared, so callers should pass an empty one. A disabled or deleted
     * Linha anywhere stops the walk with false. Null input gives true and leaves the list
     * untouched.
     */
    private static boolean hasFullPathTreeRecursive(@Nullable final Linha _linha,@NonNull final List<Linha> tree) {
        if (tree == null) {
            throw new NullPointerException("tree is marked non-null but is null");
        }

        boolean hasFullPath;
        Linha linha = _linha;

        if (linha == null) {
            hasFullPath = true;
        } else {
            if  (linha.isDisabled() || linha.isDeleted()) {
                hasFullPath = false;
            } else {
                tree.add(linha);
                linha = Linha.findById(Linha.class, linha.getLinhaId());

                if (linha != null) {
                    hasFullPath = hasFullPathTreeRecursive(linha, tree);
                } else {
                    // The parent lookup found nothing. The path counts as full only if the last
                    // Linha added really had no parent id, not when it points to a parent that is
                    // missing locally.
                    Linha last = tree.get(tree.size() - 1);
                    hasFullPath = last.getLinhaId() == null;
                }

            }
        }

        return hasFullPath;
    }

    /**
     * Calls onSuccess synchronously on the calling thread with one of three outcomes. If remote
     * pull in online mode is off, it reports true. If offline, it reports whether the local data
     * is usable per hasData. If online, it reports whether both remote steps succeeded, and the
     * data step only runs after the Linha itself was fetched. A null onSuccess is allowed.
     */
    public static void getRemoteLinhaUpdates(final Linha linha, final Consumer<Boolean> onSuccess) {
        if (EmpresaHelper.isPullTestesFromRemoteAndOnlineModeEnabled()) {
            if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                // The pool size is half the core count; for example, 8 cores give 4 threads. A
                // fresh engine is created per call and shut down only after the callback has run.
                int batchSize = ProcessorEngine.NUMBER_OF_CORES / 2;
                ProcessorEngine processorEngine = ProcessorEngine.newMultiThreadPool(batchSize, 10);
                boolean isRemoteUpdateSuccess = LinhaHelper.remoteUpdateLinha(processorEngine, linha);

                if (isRemoteUpdateSuccess) {
                    isRemoteUpdateSuccess = LinhaHelper.remoteUpdateLinhaData(processorEngine, linha);
                }

                if (onSuccess != null) {
                    onSuccess.accept(isRemoteUpdateSuccess);
                }

                processorEngine.shutdown();
            } else {
                if (onSuccess != null){
                    onSuccess.accept(hasData(linha));
                }
            }

        } else {
            if (onSuccess != null) {
                onSuccess.accept(true);
            }
        }
    }

    /**
     * Blocks until the Linha fetch task finishes. Success means only that no exception came back
     * from the task or from waiting on it.
     */
    private static boolean remoteUpdateLinha(final ProcessorEngine engine, final Linha linha) {
        TaskGetLinhas task = new TaskGetLinhas(null, linha.getId());
        boolean isTaskSuccess = false;

        try {
            engine.submit(task).get();
            isTaskSuccess = true;
        } catch (Exception e) {
            QLog.e(LinhaHelper.class, e);
        }

        return isTaskSuccess;
    }

    private static boolean remoteUpdateLinhaData(final ProcessorEngine engine, final Linha linha) {
        boolean isUpdateSuccess = false;
        // Reloads the Linha so the id and versao given to the tasks come from the stored entity,
        // not the caller's instance.
        Linha refresh =  Linha.refresh(Linha.class, linha);

        TaskGetTiposOpcoesResultados tipoOpcoesResultadosTask = new TaskGetTiposOpcoesResultados(refresh.getId(), refresh.getVersao());
        TaskGetMotivosReprovacao motivoReprovacaoTask = new TaskGetMotivosReprovacao(refresh.getId());
        TaskGetMotivosReprovacaoLinhas motivoReprovacaoLinhaTask = new TaskGetMotivosReprovacaoLinhas(refresh.getId());
        TaskGetCausa causaTask = new TaskGetCausa(refresh.getId());
        TaskGetCausaLinhas causaLinhaTask = new TaskGetCausaLinhas(refresh.getId());

        try {
            engine.submit(tipoOpcoesResultadosTask);
            engine.submit(motivoReprovacaoTask);
            engine.submit(motivoReprovacaoLinhaTask);
            engine.submit(causaTask);
            engine.submit(causaLinhaTask);
            // The five tasks are submitted without waiting on each one. The combined boolean from
            // the engine is the result, and any exception turns it into false.
            isUpdateSuccess = engine.waitForBooleanResult();
        } catch (Exception e) {
            QLog.e(LinhaHelper.class, e);
        }

        return isUpdateSuccess;
    }

}
