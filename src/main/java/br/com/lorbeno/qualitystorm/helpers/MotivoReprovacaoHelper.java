package br.com.lorbeno.qualitystorm.helpers;

import android.database.Cursor;
import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;

public class MotivoReprovacaoHelper {

    /**
     * Returns null when the linha does not exist. Returns "" when no linked rows exist, since MAX
     * over no rows is SQL NULL.
     */
    public static String getMaxMrLinhaUpdatedAtByLinha(int linhaId) {
        Linha linha = Linha.findById(Linha.class, linhaId);
        if (linha == null) return null;
        String searchIds = Integer.toString(linhaId);

        // Se a linha corrente não for definida como 'Motivos Exclusivos' pega a árvore completa
        // de todas as suas linhas PAI recursivamente
        if (!linha.isMotivosExclusivos()) {
            List<Linha> linhas = new LinkedList<>();
            LinhaHelper.hasFullPathTree(linha, linhas);
            // Ids 7, 3 and 1 become "7,3,1", giving "linha_id in (7,3,1)".
            searchIds = linhas.stream().map(item -> Integer.toString(item.getId())).collect(Collectors.joining(","));
        }

        String sql = "SELECT MAX(mrl.updated_at)" +
                "FROM motivo_reprovacao_linha mrl " +
                " WHERE mrl.linha_id in (" + searchIds + ")";
        Cursor cursor = ORMEntity.raw(sql, null);
        String updatedAt = null;
        if ((cursor != null) && cursor.moveToFirst()) {
            updatedAt = cursor.getString(0);
            cursor.close();
        }
        return ((updatedAt == null) || (TextUtils.isEmpty(updatedAt))) ? "" : updatedAt;
    }

    /**
     * Latest update among motivos linked to the linha (or its parent path), or to no linha at all.
     * Returns null for an unknown linha and "" when nothing is found.
     */
    public static String getMaxMrUpdatedAtByLinha(int linhaId) {
        Linha linha = Linha.findById(Linha.class, linhaId);
        if (linha == null) return null;
        String searchIds = Integer.toString(linhaId);

        // Se a linha corrente não for definida como 'Motivos Exclusivos' pega a árvore completa
        // de todas as suas linhas PAI recursivamente
        if (!linha.isMotivosExclusivos()) {
            List<Linha> linhas = new LinkedList<>();
            LinhaHelper.hasFullPathTree(linha, linhas);
            searchIds = linhas.stream().map(item -> Integer.toString(item.getId())).collect(Collectors.joining(","));
        }

        String sql = " SELECT MAX(mr.updated_at) FROM motivo_reprovacaos mr " +
                "   INNER JOIN motivo_reprovacao_linha mrl on mrl.motivo_reprovacao_id = mr.id " +
                " WHERE mrl.linha_id in (" + searchIds + ")";
        Cursor cursor = ORMEntity.raw(sql, null);
        String linhaUpdatedAt = null;
        if ((cursor != null) && cursor.moveToFirst()) {
            linhaUpdatedAt = cursor.getString(0);
            cursor.close();
        }
        String vinculadoLinhaUpdatedAt = getMaxMrUpdatedDesvinculado();
        // compara as datas das linhas
        if ((linhaUpdatedAt != null) &&
                (vinculadoLinhaUpdatedAt != null) &&
                (linhaUpdatedAt.compareTo(vinculadoLinhaUpdatedAt) < 0)) {
            linhaUpdatedAt = vinculadoLinhaUpdatedAt;
        }
        return ((linhaUpdatedAt == null) || (TextUtils.isEmpty(linhaUpdatedAt))) ? "" : linhaUpdatedAt;
    }

    /**
     * Never returns null; no matching rows gives "".
     */
    private static String getMaxMrUpdatedDesvinculado() {
        String sql = "SELECT MAX(mr.updated_at) FROM motivo_reprovacaos mr " +
                "WHERE mr.vinculado_linha = 0 ";
        Cursor cursor = ORMEntity.raw(sql, null);
        String updatedAt = null;
        if ((cursor != null) && cursor.moveToFirst()) {
            updatedAt = cursor.getString(0);
            cursor.close();
        }
        return ((updatedAt == null) || (TextUtils.isEmpty(updatedAt))) ? "" : updatedAt;
    }

    /**
     * A null motivo returns true with the tree unchanged.
     */
    public static boolean firstLevelPathTree(MotivoReprovacao motivoReprovacao, @NonNull List<MotivoReprovacao> tree) {
        return firstLevelPathTreeRecursive(motivoReprovacao, tree);
    }

    /**
     * Método recursivo que adiciona a tree o motivo de reprovação informado e todos os seus PAIS,
     * fazendo backtracking até o motivo de reprovação PAI de primeiro nivel.
     * Retorna false se algum motivo do caminho estiver desativado, deletado ou com PAI inexistente.
     */
    private static boolean firstLevelPathTreeRecursive(MotivoReprovacao reprovacao, @NonNull List<MotivoReprovacao> tree) {
        // Se o motivo não existir viemos do MotivoReprovacao do passo abaixo
        // e o último item foi adicionado na árvore com sucesso, então retorno válido
        if (reprovacao == null) return true;

        // Se o motivo existe mas está desativado ou foi deletado, retorna com false
        if ((reprovacao.isDisabled()) || (reprovacao.isDeleted())) return false;

        // The tree holds the given motivo first and the root last. Items added before a false
        // result stay in the list.
        tree.add(reprovacao);
        // Busca o motivo de reprovação pai
        MotivoReprovacao found = MotivoReprovacao.findById(MotivoReprovacao.class, reprovacao.getMotivoReprovacaoId());
        if (found != null) {
            // Volta até o motivo de primeiro nivel
            return firstLevelPathTreeRecursive(found, tree);
        } else {
            // Se o motivo pai não está no ORM e não tem parentId, então antingiu a raiz
            // da arvore e retorna true
            if (reprovacao.getMotivoReprovacaoId() == null)
                return true;
        }
        // Reached when a parent id is set but that parent is not stored locally.
        return false;
    }
}
