/*
 * Replaces #codes in display text with label terms from the database, chosen by production line
 * (Linha) and the session language. A code runs from the first '#' to the next space or the end of
 * the text. Each pass of the loop looks up the first code left, for at most five passes. When a
 * line does not own a code, the lookup moves to the parent line; with no line, it uses labels that
 * have no line. getObjectLabel runs the same search but returns the first matching Label entity
 * instead of text, and hasLabel supplies the ownership check both searches rely on.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Label;
import br.com.lorbeno.qualitystorm.database.entities.LabelTexto;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.List;

public class LabelHelper {

    /**
     * Looks only at labels that belong to no line.
     */
    @NonNull
    public static String getLabel(@NonNull String text) {
        final String replace = getLabel(text, null, 1);
        return replace != null ? replace : text;
    }

    /**
     * Busca label setando labels com base na linha ou em branco.
     *
     * @param linhaId ID referente ao ID da linha.
     * @param text    texto contendo palavra com cerquilha (#), para substituição no valor da label, daí retorna o texto.
     * @return String
     */
    public static String getLabel(@NonNull String text, Integer linhaId) {
        // A null id skips the database read and means only line-independent labels are used.
        final Linha linha = linhaId != null? Linha.findById(Linha.class, linhaId): null;
        return getLabel(text, linha, 1);
    }

    public static Label getObjectLabel(@NonNull String text, Integer linhaId){
        final Linha linha = linhaId != null? Linha.findById(Linha.class, linhaId): null;
        return getObjectLabel(text, linha, 1);
    }

    /**
     * Busca label setando labels com base na linha ou em branco.
     *
     * @param linha entidade linha
     * @param text    texto contendo palavra com cerquilha (#), para substituição no valor da label, daí retorna o texto.
     * @return String
     */
    public static String getLabel(@NonNull String text, Linha linha) {
        return getLabel(text, linha, 1);
    }


    private static String getLabel(@NonNull String text, Linha linha, int loop) {
        // Text without any '#' is returned unchanged.
        if (loop > 3 || !text.contains("#"))
            return text;
        String sTextReturn = text;

        int count = 0;
        // count caps the loop at five passes. A code with no matching label stays in the text, so
        // later passes pick the same first '#' again. Example: for "#a #b" with #a unknown, all
        // five passes look at #a and the text comes back unchanged.
        while (sTextReturn != null && sTextReturn.contains("#") && count < 5) {
            final int startIndex = sTextReturn.indexOf("#");
            // The search starts after the '#', and the code keeps the '#'. Example: "Peso #unid
            // kg" gives "#unid"; "Total #unid" has no later space, so the code runs to the end.
            int endIndex = sTextReturn.indexOf(' ', startIndex + 1);
            String labelCodigo;
            if (endIndex > 0) {
                labelCodigo = sTextReturn.substring(startIndex, endIndex);
            } else {
                labelCodigo = sTextReturn.substring(startIndex);
            }

            List<Label> labels;
            if (!labelCodigo.isEmpty() && linha != null && linha.getId() != null) {
                // If this linha lacks the code, only that code is resolved against the parent
                // linha, keeping replacements already made. A null parent falls back to labels
                // that have no linha.
                if (!hasLabel(labelCodigo, linha)) {
                    sTextReturn = sTextReturn.replace(labelCodigo, getLabel(labelCodigo, linha.linhaParent(), 1));
                    count++;
                    continue;
                }
                // The line ids appear to be stored as a bracketed comma list, and the four
                // patterns match the id as the only, first, middle or last element. Example: id 7
                // matches "[7]", "[7,9]", "[3,7,9]" and "[3,7]" but not "[17]" or "[3,17]".
                labels = Label.findByWhereClause(Label.class, "codigo=? AND (linhas_id = ? OR linhas_id LIKE ? OR linhas_id LIKE ? OR linhas_id LIKE ?)",
                        new String[]{labelCodigo, "[" + linha.getId() + "]", "[" + linha.getId() + ",%", "%," + linha.getId() + ",%", "%," + linha.getId() + "]"}
                        , null, null);
            } else {
                labels = Label.findByWhereClause(Label.class, "codigo=? AND linha_id IS NULL", new String[]{labelCodigo}, null, null);
            }
            if (!ListUtils.isEmpty(labels)) {
                final Label label = labels.get(0);
                if (label != null) {
                    // The first text in the session language wins; when there is none, the label's
                    // singular term is used.
                    final List<LabelTexto> labelTextos = label.labelTextos(UserSession.getLanguage(), 0);
                    if (ListUtils.isEmpty(labelTextos)) {
                        sTextReturn = sTextReturn.replace(labelCodigo, label.getTermoSingular());
                    } else {
                        final LabelTexto labelTexto = labelTextos.get(0);
                        if (labelTexto != null) {
                            sTextReturn = sTextReturn.replace(labelCodigo, labelTexto.getTexto());
                        }
                    }
                }
            }
            count++;
        }
        return sTextReturn != null ? sTextReturn : text;
    }

    private static Label getObjectLabel(@NonNull String text, Linha linha, int loop) {
        if (loop > 3 || !text.contains("#"))
            return null;

        String sTextReturn = text;
        int count = 0;
        while (sTextReturn != null && sTextReturn.contains("#") && count < 5) {
            final int startIndex = sTextReturn.indexOf("#");
            int endIndex = sTextReturn.indexOf(' ', startIndex + 1);
            String labelCodigo;
            if (endIndex > 0) {
                labelCodigo = sTextReturn.substring(startIndex, endIndex);
            } else {
                labelCodigo = sTextReturn.substring(startIndex);
            }

            List<Label> labels;
            if (!labelCodigo.isEmpty() && linha != null && linha.getId() != null) {
                // Unlike getLabel, a line that lacks the code restarts the whole search on the
                // parent line with the original text, and whatever it returns is the result.
                if (!hasLabel(labelCodigo, linha)) {
                    return getObjectLabel(text, linha.linhaParent(), 1);
                }
                labels = Label.findByWhereClause(Label.class, "codigo=? AND (linhas_id = ? OR linhas_id LIKE ? OR linhas_id LIKE ? OR linhas_id LIKE ?)",
                        new String[]{labelCodigo, "[" + linha.getId() + "]", "[" + linha.getId() + ",%", "%," + linha.getId() + ",%", "%," + linha.getId() + "]"}
                        , null, null);
            } else {
                labels = Label.findByWhereClause(Label.class, "codigo=? AND linha_id IS NULL", new String[]{labelCodigo}, null, null);
            }
            if (!ListUtils.isEmpty(labels)) {
                final Label label = labels.get(0);
                if (label != null) {
                    return label;
                }
            }
            count++;
        }
        // Also reached when five passes find no label.
        return null;
    }

    /**
     * Resolves a string resource from the application resources using labels that belong to no
     * line.
     */
    public static String getLabel(int stringResId) {
        final String text = AppBase.getInstance().getResources().getString(stringResId);
        return getLabel(text);
    }

    public static String getLabel(int stringResId, Integer tarefaLinhaId) {
        final String text = AppBase.getInstance().getResources().getString(stringResId);
        return getLabel(text, tarefaLinhaId);
    }

    public static boolean hasLabel(@NonNull String codigo, Linha linha){
        // An empty code gives false without a query.
        if(TextUtils.isEmpty(codigo)){
            return false;
        }
        if (linha != null && linha.getId() != null) {
            // Uses the same line-membership patterns as the lookups, so a true result means the
            // line-filtered query in getLabel finds at least one row.
            return Label.count(Label.class, "codigo=? AND (linhas_id = ? OR linhas_id LIKE ? OR linhas_id LIKE ? OR linhas_id LIKE ?)",
                    new String[]{codigo, "[" + linha.getId() + "]", "[" + linha.getId() + ",%", "%," + linha.getId() + ",%", "%," + linha.getId() + "]"}
            ) > 0;
        } else {
            return Label.count(Label.class,"codigo=? AND linha_id IS NULL", new String[]{codigo})  > 0;
        }
    }
}
