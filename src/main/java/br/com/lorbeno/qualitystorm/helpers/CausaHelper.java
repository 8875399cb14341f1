/*
 * Reads cause data for a Linha: the newest updated_at among cause-to-line links, the newest
 * updated_at among causes linked to the line compared against causes bound to no line, and the
 * ancestor chain of a cause. When the line has exclusive causes, the line-based queries use only
 * the given line. Otherwise they use every line that LinhaHelper.hasFullPathTree puts into the
 * list, passed to SQL as a comma-separated IN list.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.database.Cursor;
import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class CausaHelper {

    /**
     * Returns null when the Linha does not exist and an empty string when there is no maximum.
     * Otherwise it returns the raw updated_at text from the first row.
     */
    public static String getMaxCausaLinhaUpdatedAtByLinha(int linhaId) {
        String maxDateUpdated = null;
        final Linha linha = Linha.findById(Linha.class, linhaId);
        if(linha == null){
            return null;
        }
        String linhaIds = Integer.toString(linhaId);
        if(!linha.isCausasExclusivos()){
            final List<Linha> list = new LinkedList<>();
            LinhaHelper.hasFullPathTree(linha, list);
            linhaIds = list.stream().map(l -> {
                return Integer.toString(l.getId());
            }).collect(Collectors.joining(","));
        }
        final String sql = "SELECT MAX(cl.updated_at)" +
                "FROM causas_linha cl " +
                " WHERE cl.linha_id in (" + linhaIds + ")";
        final Cursor cursor = ORMEntity.raw(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                maxDateUpdated = cursor.getString(0);
                cursor.close();
            }
        }
        if(TextUtils.isEmpty(maxDateUpdated)){
            maxDateUpdated = "";
        }
        return maxDateUpdated;
    }

    public static String getMaxCausaUpdatedAtVinculadoByLinha(int linhaId) {
        String maxDateUpdated = null;
        final Linha linha = Linha.findById(Linha.class, linhaId);
        if(linha == null){
            return null;
        }
        String linhaIds = Integer.toString(linhaId);
        if(!linha.isCausasExclusivos()){
            final List<Linha> list = new LinkedList<>();
            LinhaHelper.hasFullPathTree(linha, list);
            linhaIds = list.stream().map(l -> {
                return Integer.toString(l.getId());
            }).collect(Collectors.joining(","));
        }
        final String sql = "SELECT MAX(c.updated_at)" +
                "FROM causas c " +
                "   INNER JOIN causas_linha cl on cl.causa_id = c.id " +
                " WHERE cl.linha_id in (" + linhaIds + ")";
        final Cursor cursor = ORMEntity.raw(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                maxDateUpdated = cursor.getString(0);
                cursor.close();
            }
        }
        // The later of the two maxima wins by string comparison. An empty unlinked maximum never
        // replaces the linked one, because any non-empty text sorts after it.
        final String maxDateUpdatedCausasDesvinculados = getMaxCausaUpdatedAtDesvinculado();
        if(maxDateUpdated != null
                && maxDateUpdatedCausasDesvinculados != null
                && maxDateUpdated.compareTo(maxDateUpdatedCausasDesvinculados) < 0){
            //DATA MAIS ATT
            maxDateUpdated = maxDateUpdatedCausasDesvinculados;
        }
        if(TextUtils.isEmpty(maxDateUpdated)){
            maxDateUpdated = "";
        }
        return maxDateUpdated;
    }

    private static String getMaxCausaUpdatedAtDesvinculado() {
        String maxDateUpdated = null;
        // vinculado_linha = 0 selects causes tied to no line, so they are considered whatever
        // linhaId is requested.
        final String sql = "SELECT MAX(c.updated_at) FROM causas c WHERE c.vinculado_linha = 0";
        final Cursor cursor = ORMEntity.raw(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                maxDateUpdated = cursor.getString(0);
                cursor.close();
            }
        }
        if(TextUtils.isEmpty(maxDateUpdated)){
            maxDateUpdated = "";
        }
        return maxDateUpdated;
    }

    /**
     * Walks upward from causa through causaId, appending each cause, so the list runs from the
     * given cause to its root. Example: C with parent B, B with parent A, and A with no parent
     * gives [C, B, A] and true.
     */
    public static boolean firstLevelPathTree(Causa causa, List<Causa> tree) {
        if(tree == null){
            throw new NullPointerException("tree is marked non-null but is null");
        }
        return firstLevelPathTreeRecursive(causa, tree);
    }


    private static boolean firstLevelPathTreeRecursive(Causa causa, List<Causa> tree) {
        if(tree == null){
            throw new NullPointerException("tree is marked non-null but is null");
        }
        // A null cause returns true and adds nothing.
        if(causa == null){
            return true;
        }
        // A disabled or deleted cause anywhere in the chain ends the walk with false, leaving the
        // causes added before it in the list.
        if(causa.isDisabled() || causa.isDeleted()){
            return false;
        }
        tree.add(causa);
        final Causa parent = Causa.findById(Causa.class, causa.getCausaId());
        if(parent != null){
            //Proximo level
            return firstLevelPathTreeRecursive(parent, tree);
        }
        // When no parent row is found, the chain counts as complete only if the cause has no
        // parent id; a parent id that points to a missing row gives false.
        return (causa.getCausaId() == null);
    }
}
