/*
 * A single check used before creating a teste: it looks up a matching local teste and returns it
 * only while that teste is still open.
 */
package br.com.lorbeno.qualitystorm.helpers;

import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;

import java.util.List;

/**
 * Local constraints checked before a teste is created.
 */
public class TesteConstraintsHelper {

    /**
     * An open (not closed, not deleted) local teste with the same individualizador, agregador,
     * linha and tags, or null when there is none.
     */
    public static Teste checkLocalTeste(String indiv, String agreg, int linhaId, List<Tag> tags) {
        Teste teste = Teste.findTesteByParams(indiv, agreg, linhaId, null, tags);
        // A closed match is reported as null, the same as no match at all.
        if (teste != null && !teste.isEncerrado()) {
            return teste;
        }
        return null;
    }
}
