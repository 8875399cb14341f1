/*
 * Inserts a company and four linhas straight into the app's database, with no server involved. It
 * then checks how LinhaHelper resolves the minimum and maximum photo counts for each linha. The
 * start-up run comes first so the database is open before the inserts.
 */
package br.com.lorbeno.qualitystorm.helpers;

import static org.junit.Assert.assertEquals;

import br.com.lorbeno.qualitystorm.database.entities.Empresa;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinhaHelperFotosTest {

    /** The first linha up the chain that sets the limit decides it (off gives 0); with none, the company's. */
    @Test
    public void photoLimitsComeFromLinhaChainThenCompany() throws Exception {
        AppHost.run(600); // the app's start-up work, as on a device
        Empresa empresa = new Empresa();
        empresa.setId(1);
        empresa.setFotosLimit(true);
        empresa.setMinFotos(1);
        empresa.setMaxFotos(5);
        empresa.insert();
        // parent sets its own limits of 2 and 3, and child points at parent and sets nothing. off
        // has the limit switched off while storing 4 and 4, and inherits has neither a parent nor
        // a setting.
        Linha parent = linha(10, null, true, 2, 3);
        Linha child = linha(11, 10, null, null, null);
        Linha off = linha(12, null, false, 4, 4);
        Linha inherits = linha(13, null, null, null, null);

        // child sets nothing, so its parent's 2 and 3 apply.
        assertEquals(2, LinhaHelper.getMinFotosByLinha(child));
        assertEquals(3, LinhaHelper.getMaxFotosByLinha(child));
        assertEquals(3, LinhaHelper.getMaxFotosByLinha(parent));
        // Switched off means a maximum of 0, even though 4 is stored.
        assertEquals(0, LinhaHelper.getMaxFotosByLinha(off));
        // No linha in the chain decides, so the company's 1 and 5 apply.
        assertEquals(1, LinhaHelper.getMinFotosByLinha(inherits));
        assertEquals(5, LinhaHelper.getMaxFotosByLinha(inherits));
    }

    /**
     * Builds, saves and returns a linha. A null argument leaves that field unset, which the helper
     * treats as not deciding.
     */
    private static Linha linha(int id, Integer parentId, Boolean limit, Integer min, Integer max) {
        Linha linha = new Linha();
        linha.setId(id);
        linha.setNome("L" + id);
        linha.setLinhaId(parentId);
        linha.setFotosLimit(limit);
        linha.setMinFotos(min);
        linha.setMaxFotos(max);
        linha.insert();
        return linha;
    }
}
