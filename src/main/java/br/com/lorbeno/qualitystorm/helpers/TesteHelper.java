/*
 * Runs one inspection test (Teste) from opening to closing and holds the session state for it.
 * initTeste must run first. It loads the Teste or creates one from an Atividade, builds its
 * TesteItem and ResultadoTesteItem rows from the Linha and its parent Linhas, fetches photo data
 * that is missing, and registers the helper in UserSession. While the test is being filled in, the
 * map of formula helpers links each item to the items whose values feed its formula, so dependent
 * validators can be reset or recomputed. The setAs* methods check results and photos in a fixed
 * order and return int codes. They then persist the final status through saveTesteData. The static
 * methods copy remarks, results and photos between two tests and cascade-delete a test with all
 * its rows.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetFotoImagemREST;
import br.com.lorbeno.qualitystorm.data.TesteItemInputValidator;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.Bloco;
import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.database.entities.Comentario;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.FotoImagem;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.Justificativa;
import br.com.lorbeno.qualitystorm.database.entities.JustificativaLiberacao;
import br.com.lorbeno.qualitystorm.database.entities.LiberacaoGerencia;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacaoCausa;
import br.com.lorbeno.qualitystorm.database.entities.SystemConfigs;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteAnexo;
import br.com.lorbeno.qualitystorm.database.entities.TesteBlocos;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TesteMotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.TesteMotivoReprovacaoCausa;
import br.com.lorbeno.qualitystorm.database.entities.TesteTag;
import br.com.lorbeno.qualitystorm.database.entities.TesteTempoLog;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTOfflineException;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.exceptions.TesteConstraintsException;
import br.com.lorbeno.qualitystorm.exceptions.TesteCustomNotFoundException;
import br.com.lorbeno.qualitystorm.exceptions.TesteRemoteCreateException;
import br.com.lorbeno.qualitystorm.exceptions.UserNotAllowedToUpdateTestException;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.helpers.utils.TesteItemComparatorByItemTeste;
import br.com.lorbeno.qualitystorm.helpers.utils.TesteItemComparatorByNome;
import br.com.lorbeno.qualitystorm.helpers.utils.TokenSignatureData;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Instances hold the state of one open test, and the static methods work on any Teste passed in.
 * Every status change goes through mTeste, so initTeste or the constructor must leave mTeste
 * non-null before the other instance methods are called.
 */
public class TesteHelper {
    /**
     * Result codes of initTeste. Only INIT_OK, INIT_ALREADY_CLOSED and INIT_DELETED leave a helper
     * registered in UserSession.
     */
    public static final int INIT_OK = 0;
    public static final int INIT_ERRO = 1;
    public static final int INIT_ZERO_TESTS = 2;
    public static final int INIT_OFFLINE = 3;
    public static final int INIT_ALREADY_CLOSED = 4;
    public static final int INIT_DELETED = 5;
    public static final int INIT_CONSTRAINT_ERROR = 6;
    public static final int INIT_ATIVIDADE_NULL = 7;
    /**
     * Result codes of setAsAprovado. APROVA_ERRO_TESTES_APROVADOS is returned both for a test with
     * no items and for one whose items fail wereAllTestesAprovados.
     */
    public static final int APROVA_OK = 0;
    public static final int APROVA_ERRO_TESTES_APROVADOS = 1;
    public static final int APROVA_ERRO_FOTOS = 2;
    public static final int APROVA_ERRO_TESTE_ITEM_VALUES_NOT_FILLED = 3;
    /**
     * setAsPendente has no failure path and returns only this code.
     */
    public static final int PENDENTE_OK = 0;
    /**
     * Result codes of setAsReprovado. REPROVA_ERRO_TESTE_REPROVADO is returned both when the test
     * has no items and when no item is reprovado.
     */
    public static final int REPROVA_OK = 0;
    public static final int REPROVA_ERRO_TESTE_REPROVADO = 1;
    public static final int REPROVA_ERRO_SQLITE = 2;
    public static final int REPROVA_ERRO_FOTOS = 3;
    public static final int REPROVA_ERRO_CRITICAL_NOT_SET = 4;
    public static final int REPROVA_ERRO_TESTE_ITEM_VALUES_NOT_FILLED = 5;
    /**
     * Result codes of setAsLiberado. The user check runs before the justification check, so with
     * both missing the caller gets LIBERACAO_ERRO_USER.
     */
    public static final int LIBERACAO_OK = 0;
    public static final int LIBERACAO_ERRO_JUSTIFICATIVA = 1;
    public static final int LIBERACAO_ERRO_USER = 2;
    public static final int LIBERACAO_ERRO_SQLITE_JUSTIFICATIVA = 3;
    public static final int LIBERACAO_ERRO_SQLITE_LIBERACAO = 4;
    
    private final boolean mPausedByUser;
    /**
     * Maps each TesteItem that has formula helpers to its FormulaHelper list. Items without
     * formulas are never keys. getBoundTesteItems scans the values to find the dependents of an
     * item, so lookups rely on how TesteItem defines equality.
     */
    private final HashMap<TesteItem, List<FormulaHelper>> mTesteItemFormulaItemList;
    /**
     * Null only when the constructor got null and initTeste has not yet created a test. The
     * refresh methods replace it with a freshly loaded instance.
     */
    private Teste mTeste;
    /**
     * Read by initTeste to create or attach a test. saveTesteData and setAsPendente set it back to
     * null.
     */
    private Atividade mAtividade;
    /**
     * setAsLiberado needs this field and mJustificativaLiberacao to be set beforehand, or it
     * returns an error code without writing anything.
     */
    private User mUserLiberacao;
    private JustificativaLiberacao mJustificativaLiberacao;
    /**
     * Only stored and returned here; no method of this class reads it.
     */
    private ResultadoTesteItem mFotoResultadoTesteItem;

    /**
     * Copies observations, remarks, results and photos from teste into testeDestino, each part
     * gated by its own SystemConfigs flag. Returns false when both versions are set and differ, or
     * when any step throws. Returns true after every matched pair has been processed.
     */
    public static boolean clone(@NonNull final Teste teste,
                                @NonNull final Teste testeDestino){
        // The version check applies only when both sides have a version. For example, 3 against 4
        // returns false at once, while 3 against null continues.
        if(teste.getVersao() != null &&
                testeDestino.getVersao() != null &&
                teste.getVersao().intValue() != testeDestino.getVersao().intValue()){
            return false;
        }
        boolean result = false;
        // Both linhas must be custom imports for items to be matched by name. If either one is
        // not, items are matched through their ItemTeste.
        Comparator comparator = (teste.linha() != null &&
                teste.linha().isCustomImport() &&
                testeDestino.linha() != null &&
                testeDestino.linha().isCustomImport()) ?
                new TesteItemComparatorByNome() :
                new TesteItemComparatorByItemTeste();
        // An exception is logged and turns the result into false, but rows already inserted or
        // updated before it are not rolled back here.
        try {
            if(SystemConfigs.isCopyObservationsEnabled()) {
                testeDestino.setObservacao(teste.getObservacao());
            }
            final List<TesteItem> srcTesteItems = teste.testeItems(true);
            final List<TesteItem> dstTesteItems = testeDestino.testeItems();
            // Every source item is compared with every destination item. Each destination item
            // that compares equal receives a copy, so two matching destination items both get the
            // same data.
            for(TesteItem srcItem : srcTesteItems){
                for(TesteItem dstItem : dstTesteItems){
                    if(comparator.compare(srcItem, dstItem) != 0) {
                        continue;
                    }
                    // Either result may be null. cloneResults and clonePictures both return
                    // without writing when that happens.
                    final ResultadoTesteItem srcResultado = srcItem.resultadoTesteItem();
                    final ResultadoTesteItem dstResultado = dstItem.resultadoTesteItem();
                    if(SystemConfigs.isCopyRemarksEnabled()) {
                        cloneRemarks(srcItem, dstItem);
                    }
                    if(SystemConfigs.isCopyResultsEnabled()) {
                        // The third argument is the destination test, so the reasons and causes
                        // copied by cloneResults are tied to testeDestino.
                        cloneResults(srcResultado, dstResultado, testeDestino);
                    }
                    if(SystemConfigs.isCopyPicturesEnabled()) {
                        clonePictures(srcResultado, dstResultado, testeDestino);
                    }
                }
            }
            result = true;
        } catch(Exception e) {
            QLog.e(TesteHelper.class,e);
        }
        return result;
    }

    /**
     * Inserts one new Comentario on dst for each comment of src. Author, text and created, updated
     * and deleted times are kept, and the field timestamp is new. Comments with a deletedAt value
     * are copied as they are.
     */
    private static void cloneRemarks(@NonNull final TesteItem src,
                                     @NonNull final TesteItem dst){
        // Guards against null even though the parameters are annotated non-null. In that case
        // nothing is copied.
        if(src == null || dst == null) {
            return;
        }
        final List<Comentario> comments = src.getComentarios();
        if(ListUtils.isEmpty(comments)) {
            return;
        }
        for(Comentario current : comments) {
            final Comentario comentario = new Comentario();
            comentario.setComentario(current.getComentario());
            comentario.setUserId(current.getUserId());
            comentario.setUsuario(current.getUsuario());
            // The copy is attached to the destination item by its local id, not by its server id.
            comentario.setTesteItemLocalId(dst.getLocalId());
            comentario.setFieldTimestamp(System.currentTimeMillis());
            comentario.setCreatedAt(current.getCreatedAt());
            comentario.setUpdatedAt(current.getUpdatedAt());
            comentario.setDeletedAt(current.getDeletedAt());
            comentario.insert();
        }
    }

    /**
     * Overwrites dst's value fields with src's, then duplicates src's photo-less reprovação
     * reasons and their causes under dst. The parameter named srcTeste receives the destination
     * test from clone, so the new rows take that test's local id.
     */
    private static void cloneResults(@Nullable final ResultadoTesteItem src,
                                     @Nullable final ResultadoTesteItem dst,
                                     @NonNull final Teste srcTeste) {
        // A locked source item that has a codigo keeps its result out of the copy. For example,
        // isBloqueado true with codigo set returns here before dst is touched.
        if(src != null) {
            final TesteItem testeItem = src.testeItem();
            if(testeItem != null && testeItem.isBloqueado() && testeItem.getCodigo() != null) {
                return;
            }
        }
        if(src == null || dst == null) {
            return;
        }
        // dst keeps its own ids and fieldTimestamp. Only the value, status, option, codigo and
        // created and updated times come from src.
        dst.setCodigo(src.getCodigo());
        dst.setResultado(src.getResultado());
        dst.setStatus(src.getStatus());
        dst.setOpcaoResultadoId(src.getOpcaoResultadoId());
        dst.setCreatedAt(src.getCreatedAt());
        dst.setUpdatedAt(src.getUpdatedAt());
        dst.update();
        // Reasons are found through the source result's fieldTimestamp, which serves as their link
        // key. Only reasons with no photo are taken, since reasons tied to a photo are copied by
        // clonePictures.
        List<ResultadoTesteItemMotivoReprovacao> rtiList = ResultadoTesteItemMotivoReprovacao.findRtimrByRtiFieldtimestampAndFotoNull(src.getFieldTimestamp());
        if(ListUtils.isEmpty(rtiList)) {
            return;
        }
        for(ResultadoTesteItemMotivoReprovacao rti : rtiList) {
            final ResultadoTesteItemMotivoReprovacao newRti = new ResultadoTesteItemMotivoReprovacao();
            newRti.setTesteLocalId(srcTeste.getLocalId());
            // The new reason is linked to dst through dst's fieldTimestamp, which mirrors how the
            // source reasons were found.
            newRti.setResultadoTesteItemFieldtimestamp(dst.getFieldTimestamp());
            newRti.setMotivoReprovacaoId(rti.getMotivoReprovacaoId());
            newRti.setObservacao(rti.getObservacao());
            newRti.setUserId(rti.getUserId());
            // A fresh timestamp from nextFieldTimestamp becomes this reason's key, and the causes
            // inserted below reference it.
            newRti.setFieldTimestamp(ResultadoTesteItemMotivoReprovacao.nextFieldTimestamp());
            newRti.setCreatedAt(rti.getCreatedAt());
            newRti.setUpdatedAt(rti.getUpdatedAt());
            newRti.setDeletedAt(rti.getDeletedAt());
            newRti.insert();
            // Causes are looked up by the old reason's timestamp and re-pointed to newRti's
            // timestamp, which keeps the reason-to-cause link in the copy.
            List<ResultadoTesteItemMotivoReprovacaoCausa> rtimrcList = ResultadoTesteItemMotivoReprovacaoCausa.findByRtimr(rti.getFieldTimestamp());
            if(ListUtils.isEmpty(rtimrcList)) {
                continue;
            }
            for(ResultadoTesteItemMotivoReprovacaoCausa rtimrc : rtimrcList) {
                final ResultadoTesteItemMotivoReprovacaoCausa resultadoTesteItemMotivoReprovacaoCausa = new ResultadoTesteItemMotivoReprovacaoCausa();
                resultadoTesteItemMotivoReprovacaoCausa.setTesteLocalId(srcTeste.getLocalId());
                resultadoTesteItemMotivoReprovacaoCausa.setRtimrFieldTimestamp(newRti.getFieldTimestamp());
                resultadoTesteItemMotivoReprovacaoCausa.setCausaId(rtimrc.getCausaId());
                resultadoTesteItemMotivoReprovacaoCausa.setFieldTimestamp(System.currentTimeMillis());
                resultadoTesteItemMotivoReprovacaoCausa.setCreatedAt(rtimrc.getCreatedAt());
                resultadoTesteItemMotivoReprovacaoCausa.setUpdatedAt(rtimrc.getUpdatedAt());
                resultadoTesteItemMotivoReprovacaoCausa.setDeletedAt(rtimrc.getDeletedAt());
                resultadoTesteItemMotivoReprovacaoCausa.insert();
            }
        }
    }

    /**
     * Clones each photo of src onto dst, then copies the reprovação reasons attached to that photo
     * and their causes. The new reasons point at both the dst result and the cloned photo.
     */
    private static void clonePictures(@NonNull final ResultadoTesteItem src,
                                      @NonNull final ResultadoTesteItem dst,
                                      @NonNull final Teste srcTeste) {
        if(src == null || dst == null) {
            return;
        }
        final List<Foto> fotos = src.fotos();
        if(ListUtils.isEmpty(fotos)) {
            return;
        }
        for(Foto srcFoto : fotos) {
            // When Foto.clone returns null, that photo is skipped together with the reasons
            // attached to it.
            final Foto dstFoto = Foto.clone(srcFoto);
            if (dstFoto == null) {
                continue;
            }
            dstFoto.setTesteId(dst.getTesteId());
            dstFoto.setTesteLocalId(dst.getTesteLocalId());
            dstFoto.setResultadoTesteItemLocalId(dst.getLocalId());
            dstFoto.setResultadoTesteItemId(dst.getId());
            dstFoto.setResultadoTesteItemFieldTimestamp(dst.getFieldTimestamp());
            // The new photo timestamp has to be set before the reason loop, since each copied
            // reason stores dstFoto's timestamp as its photo link.
            dstFoto.setFieldTimestamp(System.currentTimeMillis());
            dstFoto.update();
            // The source photo's original timestamp is still used to find the reasons that were
            // attached to it.
            List<ResultadoTesteItemMotivoReprovacao> rtiList = ResultadoTesteItemMotivoReprovacao.findRtimrByFotoFieldtimestamp(srcFoto.getFieldTimestamp());
            if(ListUtils.isEmpty(rtiList)) {
                continue;
            }
            for(ResultadoTesteItemMotivoReprovacao rti : rtiList) {
                final ResultadoTesteItemMotivoReprovacao newRti = new ResultadoTesteItemMotivoReprovacao();
                newRti.setTesteLocalId(srcTeste.getLocalId());
                newRti.setResultadoTesteItemFieldtimestamp(dst.getFieldTimestamp());
                newRti.setMotivoReprovacaoId(rti.getMotivoReprovacaoId());
                newRti.setObservacao(rti.getObservacao());
                newRti.setFotoFieldtimestamp(dstFoto.getFieldTimestamp());
                newRti.setUserId(rti.getUserId());
                newRti.setFieldTimestamp(ResultadoTesteItemMotivoReprovacao.nextFieldTimestamp());
                newRti.setCreatedAt(rti.getCreatedAt());
                newRti.setUpdatedAt(rti.getUpdatedAt());
                newRti.setDeletedAt(rti.getDeletedAt());
                newRti.insert();
                List<ResultadoTesteItemMotivoReprovacaoCausa> rtimrcList = ResultadoTesteItemMotivoReprovacaoCausa.findByRtimr(rti.getFieldTimestamp());
                if(ListUtils.isEmpty(rtimrcList)) {
                    continue;
                }
                for(ResultadoTesteItemMotivoReprovacaoCausa rtimrc : rtimrcList) {
                    final ResultadoTesteItemMotivoReprovacaoCausa resultadoTesteItemMotivoReprovacaoCausa = new ResultadoTesteItemMotivoReprovacaoCausa();
                    resultadoTesteItemMotivoReprovacaoCausa.setTesteLocalId(srcTeste.getLocalId());
                    resultadoTesteItemMotivoReprovacaoCausa.setRtimrFieldTimestamp(newRti.getFieldTimestamp());
                    resultadoTesteItemMotivoReprovacaoCausa.setCausaId(rtimrc.getCausaId());
                    resultadoTesteItemMotivoReprovacaoCausa.setFieldTimestamp(System.currentTimeMillis());
                    resultadoTesteItemMotivoReprovacaoCausa.setCreatedAt(rtimrc.getCreatedAt());
                    resultadoTesteItemMotivoReprovacaoCausa.setUpdatedAt(rtimrc.getUpdatedAt());
                    resultadoTesteItemMotivoReprovacaoCausa.setDeletedAt(rtimrc.getDeletedAt());
                    resultadoTesteItemMotivoReprovacaoCausa.insert();
                }
            }
        }
    }

    /**
     * Removes a test and every dependent row, passing deleteMode to each delete. Children go
     * before their parents: comments before their item, causes before their reason, and each Foto
     * before its FotoImagem. The method is synchronized on the class, so two deletions never
     * interleave.
     */
    public static synchronized void delete(@Nullable final Teste teste,
                                           @NonNull final ORMEntity.DeleteMode deleteMode){
        // Null is a no-op.
        if(teste == null) {
            return;
        }
        List<TesteBlocos> testeBlocosList = teste.testeBlocos(true);
        for(TesteBlocos current : testeBlocosList) {
            current.delete(deleteMode);
        }
        List<TesteTag> testeTagList = teste.testeTags();
        for(TesteTag current : testeTagList) {
            current.delete(deleteMode);
        }
        // Results are deleted before the TesteItems they belong to.
        List<ResultadoTesteItem> resultadoTesteItemList = teste.resultadoTesteItems(true);
        for(ResultadoTesteItem current : resultadoTesteItemList) {
            current.delete(deleteMode);
        }
        List<TesteItem> testeItemList = teste.testeItems(true);
        for(TesteItem ti : testeItemList) {
            List<Comentario> comentarios = ti.getComentarios(true);
            for(Comentario comentario : comentarios) {
                comentario.delete(deleteMode);
            }
            ti.delete(deleteMode);
        }
        List<LiberacaoGerencia> liberList = teste.liberacaoGerencia(true);
        for(LiberacaoGerencia current : liberList) {
            current.delete(deleteMode);
        }
        List<Justificativa> justifList = teste.justificativas(true);
        for(Justificativa current : justifList) {
            current.delete(deleteMode);
        }
        List<TesteMotivoReprovacao> motivosList = teste.testeMotivoReprovacaos(true);
        for(TesteMotivoReprovacao current : motivosList) {
            current.delete(deleteMode);
        }
        List<TesteMotivoReprovacaoCausa> causasList = teste.testeMotivoReprovacaoCausas(true);
        for(TesteMotivoReprovacaoCausa current : causasList) {
            current.delete(deleteMode);
        }
        // Reasons are reached through the test, and each reason's own causes are deleted before
        // the reason itself.
        List<ResultadoTesteItemMotivoReprovacao> rtiList = teste.rtiMotivoReprovacaos(true);
        for(ResultadoTesteItemMotivoReprovacao resultadoTesteItemMotivoReprovacao : rtiList) {
            List<ResultadoTesteItemMotivoReprovacaoCausa> resultadoTesteItemMotivoReprovacaoCausaList =
                    resultadoTesteItemMotivoReprovacao.resultadoTesteItemMotivoReprovacaoCausas(true);
            if(!ListUtils.isEmpty(resultadoTesteItemMotivoReprovacaoCausaList)) {
                for(ResultadoTesteItemMotivoReprovacaoCausa resultadoTesteItemMotivoReprovacaoCausa : resultadoTesteItemMotivoReprovacaoCausaList) {
                    resultadoTesteItemMotivoReprovacaoCausa.delete(deleteMode);
                }
            }
            resultadoTesteItemMotivoReprovacao.delete(deleteMode);
        }
        List<Foto> fotos = teste.fotos(true);
        for(Foto foto : fotos) {
            foto.delete(deleteMode);
            // The image row is found through the photo's fotoImagemLocalId after the photo row has
            // been deleted. A missing image is simply skipped.
            FotoImagem fotoImagem = FotoImagem.findByLocalId(true, FotoImagem.class, foto.getFotoImagemLocalId());
            if(fotoImagem != null) {
                fotoImagem.delete(deleteMode);
            }
        }
        List<TesteTempoLog> testeTempoLogList = teste.testeTempoLogs(true);
        for(TesteTempoLog current : testeTempoLogList) {
            current.delete(deleteMode);
        }
        List<TesteAnexo> testeAnexoList = teste.anexos();
        for(TesteAnexo current : testeAnexoList) {
            // A failure to remove the local attachment file is only logged, and the attachment row
            // is still deleted.
            if(current.getLocalFile() != null) {
                try {
                    FileUtils.deleteFileUri(current.getLocalFile());
                } catch (Exception e) {
                    QLog.e(TesteHelper.class, e);
                }
            }
            current.delete(deleteMode);
        }
        // The cleared sync flag is saved with update before the test itself is deleted with
        // deleteMode.
        teste.setBlockSynced(false);
        teste.update();
        teste.delete(deleteMode);
    }

    /**
     * Sets a combobox item's result to the first option of its tipoResultado whose status is 3,
     * saving the result with status 2. Returns true only when that write happens. It returns false
     * when no such option exists, the result is missing or not a combobox, or anything throws, for
     * example a null tipoResultado.
     */
    public static boolean trySetTesteItemAsReprovado(@NonNull final TesteItem testeItem){
        boolean result = false;
        try {
            //Certificar-se que o tipo de resultado do TesteItem tem uma opção de resultado de "Reprovado"
            OpcaoResultado opcaoResultPadrao = null;
            List<OpcaoResultado> opcaoResultList = testeItem.tipoResultado().opcaoResultados();
            for(OpcaoResultado current : opcaoResultList) {
                if(current.getStatus().intValue() == 3) {
                    opcaoResultPadrao = current;
                    break;
                }
            }
            ResultadoTesteItem res = testeItem.resultadoTesteItem();
            //Salvar valor do ResultadoTesteItem baseado na opção resultado de "Reprovado"
            if(res != null && opcaoResultPadrao != null && res.isCombobox()){
                res.setStatus(2);
                // Combobox results store the chosen option's id as text and also in
                // opcaoResultadoId.
                res.setResultado(opcaoResultPadrao.getId().toString());
                res.setOpcaoResultadoId(opcaoResultPadrao.getId());
                res.update(TracedModel.Trigger.TRIGGERED_BY_USER);
                result = true;
            }
        } catch(Exception e) {
            QLog.e(TesteHelper.class, e);
        }
        return result;
    }

    /**
     * A null teste is allowed. initTeste then creates a test from mAtividade, so setAtividade has
     * to be called first.
     */
    public TesteHelper(@Nullable Teste teste) {
        this.mPausedByUser = false;
        this.mTeste = teste;
        this.mTesteItemFormulaItemList = new HashMap<>();
    }

    public ResultadoTesteItem getFotoResultadoTesteItem() {
        return mFotoResultadoTesteItem;
    }

    public void setFotoResultadoTesteItem(ResultadoTesteItem resultadoTesteItem) {
        mFotoResultadoTesteItem = resultadoTesteItem;
    }

    public Teste getTeste() {
        return mTeste;
    }

    public Atividade getAtividade() {
        return mAtividade;
    }

    public void setAtividade(Atividade atividade){
        this.mAtividade = atividade;
    }

    public User getUserLiberacao() {
        return mUserLiberacao;
    }

    public void setUserLiberacao(User userLiberacao) {
        mUserLiberacao = userLiberacao;
    }

    public JustificativaLiberacao getJustificativaLiberacao() {
        return mJustificativaLiberacao;
    }

    public void setJustificativaLiberacao(JustificativaLiberacao justificativaLiberacao) {
        mJustificativaLiberacao = justificativaLiberacao;
    }

    /**
     * Both accessors dereference mTeste. setObservacao persists the text right away with a user
     * trigger.
     */
    public String getObservacao(){
        return mTeste.getObservacao();
    }

    public void setObservacao(@Nullable String observacao){
        mTeste.setObservacao(observacao);
        mTeste.update(TracedModel.Trigger.TRIGGERED_BY_USER);
    }

    /**
     * Loads or creates the test, builds its items and fetches missing photo data, then registers
     * or clears this helper in UserSession. When creation fails, the matching code is returned
     * without registering and nothing is deleted. When item generation yields INIT_ERRO or
     * INIT_ZERO_TESTS, the test is hard-deleted. The declared REST and permission exceptions are
     * not caught here and reach the caller.
     */
    public int initTeste() throws RESTOfflineException, RESTTransferException, TesteCustomNotFoundException, UserNotAllowedToUpdateTestException {
        int result = INIT_OK;
        if(mTeste == null){
            try {
                // Without a Teste the Atividade must be present
                mAtividade.getClass();
                mTeste = Teste.create(mAtividade);
            } catch(NullPointerException e) {
                QLog.e(TesteHelper.class, e);
                result = INIT_ATIVIDADE_NULL;
            } catch (TesteConstraintsException e) {
                QLog.e(TesteHelper.class,e);
                result = INIT_CONSTRAINT_ERROR;
            } catch(TesteRemoteCreateException e) {
                QLog.e(TesteHelper.class,e);
                result = INIT_ERRO;
            }
        }else{
            // An existing test is tied to the current activity only if it has no activity yet, so
            // an existing link is never overwritten.
            if(mAtividade != null && mTeste.getAtividadeId() == null){
                mTeste.setAtividadeId(mAtividade.getId());
                mTeste.update(TracedModel.Trigger.TRIGGERED_BY_USER);
            }
            if(mTeste.isEncerrado()) {
                result = INIT_ALREADY_CLOSED;
            }
            // This check comes after the closed check, so a test that is both closed and deleted
            // yields INIT_DELETED.
            if(mTeste.isDeleted()) {
                result = INIT_DELETED;
            }
        }        
        // Closed or deleted tests are registered for viewing, and no items, formulas or photos are
        // built for them.
        if(result == INIT_ALREADY_CLOSED || result == INIT_DELETED){
            UserSession.setTesteHelper(this);
        }else if(result == INIT_OK){
            result = initTesteItems(mTeste);
            if(result == INIT_OK) {
                // Generation can report INIT_OK yet leave no items. That case is turned into
                // INIT_ERRO and the session helper is cleared.
                if(mTeste.testeItems().size() == 0) {
                    UserSession.setTesteHelper(null);
                    result = INIT_ERRO;
                } else {
                    // initFotos always returns INIT_OK, so a successful load stays INIT_OK.
                    result = initFotos();
                    UserSession.setTesteHelper(this);
                }
            }
            // Covers a new test and an existing one alike. An existing test with no items whose
            // Linha has no ItemTestes gets INIT_ZERO_TESTS and is hard-deleted.
            if(result == INIT_ERRO || result == INIT_ZERO_TESTS) {
                delete(mTeste, ORMEntity.DeleteMode.HARD);
            }
        }
        return result;
    }
    
    /**
     * Creates the items when the test has none, otherwise repairs missing bloco links. In both
     * cases it then rebuilds the formula map from the items now stored. The Linha is read from
     * mTeste, so the method assumes it is called with mTeste.
     */
    private int initTesteItems(@NonNull Teste teste){
        int result = INIT_OK;
        if(teste.testeItems().size() == 0){
            // The pending status is set only on the object. It reaches the database when the test
            // is later updated.
            teste.setStatus(Teste.Status.STATUS_PENDENTE);
            Linha linha = mTeste.linha();
            // Only the starting Linha's count is checked. For example, a Linha with 0 ItemTestes
            // whose parent has 5 returns INIT_ZERO_TESTS, and the parent is never visited.
            if(linha.itemTestesCount() == 0) {
                result = INIT_ZERO_TESTS;
            } else {
                // The loop walks from the Linha up through each linhaParent. The Linha's own items
                // are created first, then each ancestor's.
                do {
                    for(ItemTeste itemTeste : linha.itemTestes()) {
                        createTesteItem(teste, itemTeste);
                    }
                    linha = linha.linhaParent();
                } while(linha != null);
            }
        } else {
            checkTesteItemIntegrity(teste, mTeste.testeItems());
        }
        List<TesteItem> testeItemList = teste.testeItems();
        if(!ListUtils.isEmpty(testeItemList)) {
            resetFormulaHelpers(testeItemList);
        }
        return result;
    }

    /**
     * Reloads the test from the database by local id and points every stored FormulaHelper at the
     * new instance. Without this, the formula helpers keep reading the stale object.
     */
    public void refreshTesteInstance(){
        if(mTeste == null)
            return;
        mTeste = Teste.findByLocalId(Teste.class, mTeste.getLocalId());
        mTesteItemFormulaItemList.values().stream().forEach(helpers -> helpers.forEach(helper -> helper.setTeste(mTeste)));
    }
    
    /**
     * Reloads the test and recomputes the validator of every item, not only the items that are
     * keys in the formula map.
     */
    public void refreshTesteFormulas(){
        if(mTeste == null)
            return;
        mTeste = Teste.findByLocalId(Teste.class, mTeste.getLocalId());
        final List<TesteItem> testeItemList = mTeste.testeItems();
        if(!ListUtils.isEmpty(testeItemList)) {
            updateFormulaHelpers(mTeste.testeItems());
        }
    }

    /**
     * Clears the map first, so items that no longer have formulas do not keep old entries.
     */
    private void resetFormulaHelpers(@NonNull final List<TesteItem> testeItemList) {
        mTesteItemFormulaItemList.clear();
        addFormulaHelpers(testeItemList);
    }

    /**
     * Items without formula helpers are not added. An item that is already a key gets its list
     * replaced.
     */
    public void addFormulaHelpers(@NonNull final List<TesteItem> testeItemList){
        for(TesteItem key : testeItemList) {
            final List<FormulaHelper> formulaHelperList = key.getFormulaHelperList();
            if(!ListUtils.isEmpty(formulaHelperList)) {
                mTesteItemFormulaItemList.put(key, formulaHelperList);
            }
        }
    }

    public void removeFormulaHelpers(@NonNull final List<TesteItem> testeItemList){
        testeItemList.forEach(current -> mTesteItemFormulaItemList.remove(current));
    }

    /**
     * Recomputes each given item's validator directly. The other overload recomputes only the
     * items that are keys in the formula map.
     */
    public void updateFormulaHelpers(@NonNull final List<TesteItem> testeItemList){
        testeItemList.forEach(current -> {
            TesteItemInputValidator validator = current.getInputValidator();
            if(validator != null) {
                validator.update();
            }
        });
    }

    public void updateFormulaHelpers(){
        for(TesteItem key : mTesteItemFormulaItemList.keySet()) {
            TesteItemInputValidator validator = key.getInputValidator();
            if(validator != null) {
                validator.update();
            }
        }
    }

    /**
     * Resets the validator of every item whose formula takes testeItemArg as an input, for use
     * when that input's value is cleared.
     */
    public void clearLinkedResults(@NonNull final TesteItem testeItemArg){
        if(testeItemArg == null) {
            throw new NullPointerException("testeItemArg is marked non-null but is null");
        }
        List<TesteItem> linkedTesteItensList = getBoundTesteItems(testeItemArg);
        for(TesteItem current : linkedTesteItensList) {
            TesteItemInputValidator validator = current.getInputValidator();
            if(validator != null) {
                validator.reset();
            }
        }
    }

    /**
     * Returns the direct dependents of testeItem: the items having at least one formula that lists
     * it as an argument. For example, if A's formula uses B and C, then getBoundTesteItems(B)
     * returns [A]. Dependents of A are not included. The break adds each key at most once.
     */
    public List<TesteItem> getBoundTesteItems(@NonNull final TesteItem testeItem){
        if(testeItem == null) {
            throw new NullPointerException("testeItem is marked non-null but is null");
        }
        List<TesteItem> result = new LinkedList<>();
        for(Map.Entry<TesteItem, List<FormulaHelper>> entry : mTesteItemFormulaItemList.entrySet()) {
            for(FormulaHelper fh : entry.getValue()) {
                if(fh.getTesteItemArgs().contains(testeItem)) {
                    result.add(entry.getKey());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Recomputes the validators of the direct dependents of testeItemArg after its value changes.
     * The chain is not followed further.
     */
    public void updateLinkedResults(@NonNull TesteItem testeItemArg){
        if(testeItemArg == null) {
            throw new NullPointerException("testeItemArg is marked non-null but is null");
        }
        List<TesteItem> dependentResultFields = getBoundTesteItems(testeItemArg);
        for(TesteItem current : dependentResultFields) {
            TesteItemInputValidator validator = current.getInputValidator();
            if(validator != null) {
                validator.update();
            }
        }
    }

    /**
     * Links items that have a blocoId but no TesteBlocos local id to the test's bloco row,
     * creating the row if needed. Items already linked and items without a bloco are left as they
     * are.
     */
    private void checkTesteItemIntegrity(@NonNull final Teste teste, @NonNull final List<TesteItem> testeItems){
        if(ListUtils.isEmpty(testeItems)) {
            return;
        }
        for(TesteItem testeItem : testeItems) {
            if(testeItem.getBlocoId() != null && testeItem.getTesteBlocoLocalId() == null) {
                TesteBlocos testeBlocos = createTesteBloco(teste, testeItem.getBlocoId());
                if(testeBlocos != null) {
                    testeItem.setTesteBlocoLocalId(testeBlocos.getLocalId());
                    testeItem.setTesteBlocoFieldTimestamp(testeBlocos.getFieldTimestamp());
                    testeItem.update();
                }
            }
        }
    }

    @Nullable
    public static TesteItem createTesteItem(@Nullable final Teste teste,
                                            @Nullable final ItemTeste itemTeste) {
        return createTesteItem(teste, itemTeste, null);
    }

    /**
     * Builds a TesteItem from the ItemTeste template, inserts it, then inserts its
     * ResultadoTesteItem with default value and status. Returns null when teste or itemTeste is
     * null.
     */
    @Nullable
    public static TesteItem createTesteItem(@Nullable final Teste teste,
                                            @Nullable final ItemTeste itemTeste,
                                            @Nullable TesteBlocos testeBlocos) {
        if(teste == null || itemTeste == null) {
            return null;
        }
        TesteItem testeItem;
        // The bloco is looked up or created only when the caller did not pass one and the template
        // belongs to a bloco.
        if(itemTeste.getBlocoId() != null && testeBlocos == null) {
            testeBlocos = TesteHelper.createTesteBloco(teste, itemTeste.getBlocoId());
        }
        String identificador = itemTeste.getIdentificador();
        // Adds the bloco index to the identificador so each repeated bloco gets a distinct one.
        // For example, "PESO" with index 2 becomes "PESO_2". With an empty identificador or a null
        // index there is no suffix.
        if(!TextUtils.isEmpty(identificador) && testeBlocos != null && testeBlocos.getBlocoIndex() != null) {
            identificador += String.format("_%s", testeBlocos.getBlocoIndex());
        }
        testeItem = new TesteItem();
        testeItem.setTesteLocalId(teste.getLocalId());
        testeItem.setNome(itemTeste.getNome());
        testeItem.setDescricao(itemTeste.getDescricao());
        testeItem.setItemTesteId(itemTeste.getId());
        testeItem.setTipoResultadoFromParent(false);
        testeItem.setTipoResultadoId(itemTeste.getTipoResultadoId());
        testeItem.setFieldTimestamp(System.currentTimeMillis());
        testeItem.setBlocoId(itemTeste.getBlocoId());
        testeItem.setCodigo(itemTeste.getCodigo());
        testeItem.setFormula(itemTeste.getFormula());
        testeItem.setIdentificador(identificador);
        testeItem.setLimiteFotosEnabled(itemTeste.isLimiteFotosEnabled());
        testeItem.setLimiteFotosMin(itemTeste.getLimiteFotosMin());
        testeItem.setBloqueado(itemTeste.getBloqueado());
        testeItem.setLeituraExterna(itemTeste.getLeituraExterna());
        if(testeBlocos != null) {
            testeItem.setTesteBlocoLocalId(testeBlocos.getLocalId());
            testeItem.setTesteBlocoFieldTimestamp(testeBlocos.getFieldTimestamp());
        }
        if(itemTeste.linha() != null) {
            Linha linha = itemTeste.linha();
            if(linha != null) {
                testeItem.setLinhaNome(linha.getNome());
            }
        }
        // The item is inserted first because the result below copies the item's id and local id.
        testeItem.insert();
        ResultadoTesteItem resultadoTesteItem = new ResultadoTesteItem();
        resultadoTesteItem.setStatus(ResultadoTesteItem.STATUS_NAO_FINALIZADO);
        resultadoTesteItem.setTesteId(teste.getId());
        resultadoTesteItem.setTesteLocalId(teste.getLocalId());
        resultadoTesteItem.setTesteItemId(testeItem.getId());
        resultadoTesteItem.setTesteItemLocalId(testeItem.getLocalId());
        resultadoTesteItem.setFieldTimestamp(System.currentTimeMillis());
        resultadoTesteItem.setCodigo(itemTeste.getCodigo());
        // The result is inserted before presetDefaultValueAndStatus runs, and the update then
        // saves the preset values.
        resultadoTesteItem.insert();
        resultadoTesteItem.presetDefaultValueAndStatus();
        resultadoTesteItem.update();
        return testeItem;
    }

    /**
     * Returns the test's TesteBlocos row for blocoId, creating it if it does not exist, so each
     * bloco has at most one row per test through this path. A new row has a null index and copies
     * name, description, identificador and codigo from the Bloco when that Bloco is found.
     */
    public static TesteBlocos createTesteBloco(@Nullable final Teste teste,
                                               @Nullable final Integer blocoId){
        if(teste == null || blocoId == null) {
            return null;
        }
        TesteBlocos testeBlocos = TesteBlocos.findByTesteLocalIdAndBlocoId(teste.getLocalId(), blocoId);
        if(testeBlocos == null) {
            testeBlocos = new TesteBlocos();
            testeBlocos.setFieldTimestamp(System.currentTimeMillis());
            testeBlocos.setTesteLocalId(teste.getLocalId());
            testeBlocos.setBlocoId(blocoId);
            testeBlocos.setBlocoIndex(null);
            if(blocoId != null) {
                Bloco bloco = Bloco.findById(Bloco.class, blocoId);
                if(bloco != null) {
                    testeBlocos.setNome(bloco.getNome());
                    testeBlocos.setDescricao(bloco.getDescricao());
                    testeBlocos.setIdentificador(bloco.getIdentificador());
                    testeBlocos.setCodigo(bloco.getCodigo());
                }
            }
            testeBlocos.insert();
        }
        return testeBlocos;
    }

    /**
     * For each photo of the test that has no image data, downloads the data, writes it to a temp
     * file, attaches the file and marks the photo for sync. The temp file is then removed. A photo
     * whose download returns null or whose write fails is skipped, and the result is always
     * INIT_OK.
     */
    private int initFotos(){
        final int result = INIT_OK;
        final List<Foto> teteFotos = mTeste.fotos();
        for(Foto foto : teteFotos) {
            if(!foto.isFotoImagemEmpty()) {
                continue;
            }
            final InputStream data = new GetFotoImagemREST().execute(foto.getFieldTimestamp());
            if(data == null) {
                continue;
            }
            // try-with-resources closes the buffered stream, which also closes the downloaded
            // stream.
            try (final InputStream bis = new BufferedInputStream(data)) {
                final File file = FileUtils.createTempFile();
                FileUtils.write(file, bis);
                foto.setImageFile(file);
                foto.setSincronizar(true);
                foto.updateOnlyData();
                FileUtils.forceDelete(file);
            } catch(IOException e) {
                QLog.e(TesteHelper.class, e);
            }
        }
        return result;
    }

    /**
     * Runs the checks in order and returns the code of the first one that fails. For example, a
     * mandatory untested item yields REPROVA_ERRO_CRITICAL_NOT_SET even if another item is
     * reprovado. On success it stores the status, reason text and reasons with their causes.
     * statusList must not be null.
     */
    public int setAsReprovado(final String reason,
                              final HashMap<MotivoReprovacao, List<Causa>> statusList) {
        if(mTeste.testeItems().size() <= 0) {
            return REPROVA_ERRO_TESTE_REPROVADO;
        }
        if(hasPendingTestes()) {
            return REPROVA_ERRO_CRITICAL_NOT_SET;
        }
        if(!hasTestesReprovados()) {
            return REPROVA_ERRO_TESTE_REPROVADO;
        }
        if(!hasMinFoto()) {
            return REPROVA_ERRO_FOTOS;
        }
        if(!hasOpcaoResultadosItemsCompleted()) {
            return REPROVA_ERRO_TESTE_ITEM_VALUES_NOT_FILLED;
        }
        // The reprovado status is saved before the reason text and reasons are added. The update
        // at the end saves the reason text.
        saveTesteData(false, false, false, true);
        mTeste.setObservacaoReprovacao(reason);
        //Salva os motivos e causas
        if(!statusList.isEmpty()) {
            for(MotivoReprovacao motivoReprovacao : statusList.keySet()) {
                // One TesteMotivoReprovacao is inserted per key, and its causes are attached after
                // the insert.
                TesteMotivoReprovacao current = new TesteMotivoReprovacao(mTeste, motivoReprovacao);
                current.insert(TracedModel.Trigger.TRIGGERED_BY_USER);
                current.setCausas(statusList.get(motivoReprovacao));
            }
        }
        mTeste.update(TracedModel.Trigger.TRIGGERED_BY_USER);
        return REPROVA_OK;
    }

    /**
     * Approves the test only when it has items, every item passes wereAllTestesAprovados, the
     * photo minimums are met and no option values are missing. If any item is approved with
     * reservations, the status becomes STATUS_APROVADO_RESSALVAS instead of STATUS_APROVADO.
     */
    public int setAsAprovado() {
        if(mTeste.testeItems().size() <= 0) {
            return APROVA_ERRO_TESTES_APROVADOS;
        }
        if(!wereAllTestesAprovados()) {
            return APROVA_ERRO_TESTES_APROVADOS;
        }
        if(!hasMinFoto()) {
            return APROVA_ERRO_FOTOS;
        }
        if(!hasOpcaoResultadosItemsCompleted()) {
            return APROVA_ERRO_TESTE_ITEM_VALUES_NOT_FILLED;
        }
        boolean hasTesteAprovadoRessalvas = hasTesteAprovadoRessalvas();
        saveTesteData(!hasTesteAprovadoRessalvas, hasTesteAprovadoRessalvas, false, false);
        return APROVA_OK;
    }

    /**
     * Reopens the test. Sync and remote-update flags are cleared, the status goes back to pending,
     * the current activity returns to running and is then dropped from the helper. The validator
     * cache is cleared and an analytics event is logged.
     */
    public int setAsPendente() {
        mTeste.setBlockSynced(false);
        mTeste.setWebAtualizacaoRemota(false);
        mTeste.setWebUsuario(null);
        mTeste.setStatus(Teste.Status.STATUS_PENDENTE);
        mTeste.update(TracedModel.Trigger.TRIGGERED_BY_USER);
        if(mAtividade != null) {
            mAtividade.setStatus(Atividade.STATUS_EM_EXECUCAO);
            mAtividade.update();
        }
        mAtividade = null;
        FirebaseHelper.Analytics.logTesteSetStatus(mTeste);
        TesteItemInputValidator.clearCache();
        return PENDENTE_OK;
    }

    /**
     * Records a manager release with the user and justification set beforehand, adds the signature
     * when one is given, saves a Justificativa dated now, and then marks the test as released.
     * Item results are not checked.
     */
    public int setAsLiberado(String observacao, TokenSignatureData signatureData) {
        if(mUserLiberacao == null) {
            return LIBERACAO_ERRO_USER;
        }
        if(mJustificativaLiberacao == null) {
            return LIBERACAO_ERRO_JUSTIFICATIVA;
        }
        LiberacaoGerencia liberacaoGerencia = new LiberacaoGerencia();
        liberacaoGerencia.setJustificativaLiberacaoId(mJustificativaLiberacao.getId());
        liberacaoGerencia.setObservacao(observacao);
        liberacaoGerencia.setTesteId(mTeste.getId());
        liberacaoGerencia.setTesteLocalId(mTeste.getLocalId());
        liberacaoGerencia.setUserId(mUserLiberacao.getId());
        liberacaoGerencia.insert();
        if(signatureData != null) {
            liberacaoGerencia.addUserSignature(signatureData);
        }
        Justificativa justificativa = new Justificativa();
        justificativa.setUserId(mUserLiberacao.getId());
        justificativa.setJustificativaLiberacaoId(mJustificativaLiberacao.getId());
        justificativa.setTesteId(mTeste.getId());
        justificativa.setTesteLocalId(mTeste.getLocalId());
        justificativa.setData(DateUtils.nowIsoDate());
        justificativa.setObservacao(observacao);
        justificativa.insert();
        saveTesteData(false, false, true, false);
        return LIBERACAO_OK;
    }

    /**
     * Checks every item's result against rules set by whether the item is critical and whether it
     * is mandatory, stopping at the first failure. An empty test returns true. For example, a
     * critical mandatory item that is reprovado fails, while a non-critical mandatory one is
     * accepted.
     */
    public boolean wereAllTestesAprovados() {
        boolean result = true;
        List<TesteItem> testeItems = mTeste.testeItems();
        for(TesteItem item : testeItems) {
            ResultadoTesteItem resultadoTesteItem = item.resultadoTesteItem();
            if(item.isCritico() && item.isObrigatorio()) {
                result = resultadoTesteItem.isAprovado()
                        || resultadoTesteItem.isAprovadoRessalvas()
                        || resultadoTesteItem.isNeutro();               
            } else if(!item.isCritico() && item.isObrigatorio()) {
                result = resultadoTesteItem.isAprovado()
                        || resultadoTesteItem.isAprovadoRessalvas()
                        || resultadoTesteItem.isNeutro()
                        || resultadoTesteItem.isReprovado();
            } else if(item.isCritico() && !item.isObrigatorio()) {
                // A critical optional item may be left untested, but once tested it must not be
                // reprovado.
                result = resultadoTesteItem.isUntestedSelected()
                        || resultadoTesteItem.isAprovado()
                        || resultadoTesteItem.isAprovadoRessalvas()
                        || resultadoTesteItem.isNeutro();
            } else if(!item.isCritico() && !item.isObrigatorio()) {
                // Optional non-critical items accept any result
            }
            if(!result) {
                break;
            }
        }
        return result;
    }

    /**
     * True as soon as any item is approved with reservations. setAsAprovado uses this to pick
     * between the two approved statuses.
     */
    public boolean hasTesteAprovadoRessalvas() {
        boolean result = false;
        List<TesteItem> testeItems = mTeste.testeItems();
        for(TesteItem item : testeItems) {
            if(item.resultadoTesteItem().isAprovadoRessalvas()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasTestesReprovados() {
        boolean result = false;
        List<TesteItem> testeItems = mTeste.testeItems();
        for(TesteItem item : testeItems) {
            if(item.resultadoTesteItem().isReprovado()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * With the config enabled, every reprovado item that is not an external reading needs at least
     * one reason, and every one of its reasons needs non-empty observation text. For example, an
     * item with two reasons, one of them blank, makes the result false. With the config disabled
     * the method returns true.
     */
    public boolean allTestesWithRemarks() {
        if(SystemConfigs.isOnlyReproveWithRemarksEnabled()){
            boolean result = true;
            List<TesteItem> testeItems = mTeste.testeItems();
            for(TesteItem item : testeItems) {
                ResultadoTesteItem resultadoTesteItem = item.resultadoTesteItem();
                if(resultadoTesteItem.isReprovado() && !item.isLeituraExterna()) {
                    List<ResultadoTesteItemMotivoReprovacao> itemMotivoReprovacaoList = resultadoTesteItem.resultadoTesteItemMotivoReprovacaos();
                    if(!itemMotivoReprovacaoList.isEmpty()) {
                        for(ResultadoTesteItemMotivoReprovacao motivoReprovacao : itemMotivoReprovacaoList) {
                            // The &= keeps checking later reasons. The result stays false once any
                            // blank observation has been found.
                            result &= !TextUtils.isEmpty(motivoReprovacao.getObservacao());
                        }
                    } else {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        } else {
            return true;
        }
    }

    /**
     * True when a mandatory item still has the untested option selected. setAsReprovado refuses to
     * close the test in that case.
     */
    public boolean hasPendingTestes() {
        boolean result = false;
        for(TesteItem item : mTeste.testeItems()) {
            if(item.isObrigatorio() && item.resultadoTesteItem().isUntestedSelected()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasOpcaoResultadosItemsCompleted() {
        boolean result = true;
        for(TesteItem current : mTeste.testeItems()) {
            if(current.hasOpcaoResultadoItemMissing()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Checks two levels of photo minimum. First the test's total photos against the Linha minimum,
     * then each item that has its own limit enabled. For example, with a Linha minimum of 2 and 3
     * photos, an item requiring 1 photo but having 0 still makes the result false.
     */
    public boolean hasMinFoto() {
        int minFotos = LinhaHelper.getMinFotosByLinha(Linha.findById(Linha.class,mTeste.getLinhaId()));
        boolean result = mTeste.fotos().size() >= minFotos;
        if(result){
            List<TesteItem> testeItemList = mTeste.testeItems();
            if(!ListUtils.isEmpty(testeItemList)){
                for(TesteItem current : testeItemList){
                    if(current.isLimiteFotosEnabled() &&
                            current.getLimiteFotosMin() > (int) current.fotoCount()){
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public boolean hasAtividade(){
        return mAtividade != null;
    }

    /**
     * Collects the first ResultadoTesteItem found for each item through the teste_item_local_id
     * column. Items with no stored result are left out, so the list can be shorter than the item
     * list.
     */
    public List<ResultadoTesteItem> resultadoTesteItems(){
        List<ResultadoTesteItem> result = new LinkedList<>();
        List<TesteItem> testeItems = mTeste.testeItems();
        for(TesteItem item : testeItems) {
            List<ResultadoTesteItem> items = ResultadoTesteItem.findByValue(ResultadoTesteItem.class, item.getLocalId(), "teste_item_local_id");
            if(!items.isEmpty()) {
                result.add(items.get(0));
            }
        }
        return result;
    }

    /**
     * Persists the final state of the test. The first true flag, in the order aprovado, ressalvas,
     * liberado, reprovado, picks the status, and pending applies when all are false. For example,
     * passing false, true, false, false gives STATUS_APROVADO_RESSALVAS. The linked Atividade is
     * finalized, the validator cache is cleared and an analytics event is logged.
     */
    private void saveTesteData(boolean isAprovado,
                               boolean isAprovadoRessalvas,
                               boolean isLiberado,
                               boolean isReprovado) {
        mTeste.setBlockSynced(false);
        mTeste.setStatus(Teste.Status.STATUS_PENDENTE);
        mTeste.setFim(DateUtils.nowIsoDateTime());
        Atividade atividade;
        // The activity is reloaded by the test's atividadeId, not taken from mAtividade, so it is
        // finalized even when the helper holds no activity.
        if(mTeste.getAtividadeId() != null){
            atividade = Atividade.findById(Atividade.class, mTeste.getAtividadeId());
            if(atividade != null){
                atividade.setStatus(Atividade.STATUS_FINALIZADO);
                atividade.update();
            }
        }
        if(isAprovado || isAprovadoRessalvas || isLiberado || isReprovado) {
            if(isAprovado) {
                mTeste.setStatus(Teste.Status.STATUS_APROVADO);
            } else if(isAprovadoRessalvas) {
                mTeste.setStatus(Teste.Status.STATUS_APROVADO_RESSALVAS);
            } else if(isLiberado) {
                mTeste.setStatus(Teste.Status.STATUS_LIBERADO);
            } else if(isReprovado) {
                mTeste.setStatus(Teste.Status.STATUS_REPROVADO);
            }
        } else {
            mTeste.setStatus(Teste.Status.STATUS_PENDENTE);
        }
        // The activity reference is dropped before the update, so the helper no longer holds an
        // activity for this closed test.
        mAtividade = null;
        mTeste.update(TracedModel.Trigger.TRIGGERED_BY_USER);
        TesteItemInputValidator.clearCache();
        FirebaseHelper.Analytics.logTesteSetStatus(mTeste);
    }

    /**
     * Minimum and maximum come from the test's Linha through LinhaHelper. hasMinFoto loads the
     * Linha by id instead.
     */
    public int getMinFotos(){
        return LinhaHelper.getMinFotosByLinha(mTeste.linha());
    }

    public int getMaxFotos(){
        return LinhaHelper.getMaxFotosByLinha(mTeste.linha());
    }

    public int getFotoCounter(){
        return getTeste().fotos().size();
    }

    /**
     * Photos are disabled only when both limits are 0. Otherwise the count is compared with the
     * maximum. For example, with max 3, a count of 2 gives ERRCODE_PICTURE_CAN_TAKE and a count of
     * 3 gives ERRCODE_PICTURE_MAX_ITEMS_REACHED. With min 2 and max 0, any count gives
     * ERRCODE_PICTURE_MAX_ITEMS_REACHED.
     */
    public ErrCodePicture canTakePicture(){
        final int fotoCount = getFotoCounter();
        final int minFotos = getMinFotos();
        final int maxFotos = getMaxFotos();

        if(minFotos == 0 && maxFotos == 0)
            return ErrCodePicture.ERRCODE_PICTURE_DISABLED;
        else if(fotoCount < maxFotos)
            return ErrCodePicture.ERRCODE_PICTURE_CAN_TAKE;
        else if(fotoCount >= maxFotos)
            return ErrCodePicture.ERRCODE_PICTURE_MAX_ITEMS_REACHED;

        return ErrCodePicture.ERRCODE_PICTURE_MAX_ITEMS_REACHED;
    }

    /**
     * Outcome of canTakePicture: a photo can be taken, the maximum is reached, or photos are
     * turned off for the Linha.
     */
    public enum ErrCodePicture{
        ERRCODE_PICTURE_CAN_TAKE,
        ERRCODE_PICTURE_MAX_ITEMS_REACHED,
        ERRCODE_PICTURE_DISABLED
    }
}
