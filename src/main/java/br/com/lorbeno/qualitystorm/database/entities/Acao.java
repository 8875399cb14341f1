/*
 * Describes the actions a user can pick for a process, each pairing an id with a name, detail text
 * and a drawable resource id. getAcoesData builds these from app string and typed arrays. The name
 * and comment getters pass the stored text through LabelHelper.getLabel, while toString returns
 * the raw name. The ACAO_* constants hold the same values, 0 to 3, as the ids assigned in
 * getAcoesData.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.content.Context;
import android.content.res.TypedArray;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ação do processo (detalhes da ação de processo)
 */
public class Acao implements Serializable {
    private long id;

    private String comment;

    private String name;

    private int photo;

    public static final int ACAO_ALTERAR_PROCESSO = 0;
    public static final int ACAO_LEITURA_CODBARRAS = 1;
    public static final int ACAO_LEITURA_MANUAL = 2;
    public static final int ACAO_LEITURA_OCR = 3;

    /**
     * Ações disponíveis
     */
    public static List<Acao> getAcoesData(Context context) {
        // Entries are added in id order, and index i of each resource array feeds the action with
        // id i. The three arrays must therefore stay aligned and hold at least three items, or
        // four when OCR is offered.
        List<Acao> result = new ArrayList<>();

        String[] opcoesNomes = context.getResources().getStringArray(R.array.arrayAcaoOptionNames);
        String[] opcoesDetalhe = context.getResources().getStringArray(R.array.arrayAcaoOptionDetails);
        TypedArray opcoesFoto = context.getResources().obtainTypedArray(R.array.arrayAcaoOptionThumbs);

        // getResourceId returns the -1 default when a typed-array slot holds no resource, so photo
        // can be -1.
        result.add(new Acao(0, opcoesNomes[0], opcoesDetalhe[0], opcoesFoto.getResourceId(0, -1)));
        result.add(new Acao(1, opcoesNomes[1], opcoesDetalhe[1], opcoesFoto.getResourceId(1, -1)));
        result.add(new Acao(2, opcoesNomes[2], opcoesDetalhe[2], opcoesFoto.getResourceId(2, -1)));
        // The fourth action, id 3, is only listed when IntentUtils.isOCRImplemented returns true;
        // otherwise the list has three entries.
        if (IntentUtils.isOCRImplemented())
            result.add(new Acao(3, opcoesNomes[3], opcoesDetalhe[3], opcoesFoto.getResourceId(3, -1)));

        return result;
    }

    public Acao(long id, String name, String comment, int photo) {
        this.id = id;
        this.comment = comment;
        this.name = name;
        this.photo = photo;
    }

    public long getId() {
        return id;
    }

    public String getComment() {
        return LabelHelper.getLabel(comment);
    }

    public String getName() {
        return LabelHelper.getLabel(name);
    }

    public int getPhoto() {
        return photo;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
