package br.com.lorbeno.qualitystorm.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetFotoImagemREST;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.FotoImagem;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.TesteFlow;
import br.com.lorbeno.qualitystorm.view.TesteFotosTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TesteHelperFotosTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** A photo whose image is missing on the device is fetched again with get_foto when its test is opened. */
    @Test
    public void missingImageIsRestoredOnOpening() throws Exception {
        AppHost.startServer();
        TesteFotosTest.installCameraApp(true);
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        Foto foto = TesteFotosTest.galleryPhoto(teste);
        TesteFotosTest.leaveAndSync(teste);
        // Asking the server by the photo's field timestamp proves the upload landed before the
        // local image is cleared; clearing it earlier would leave nothing on the server to restore
        // from.
        AppHost.waitUntil(() -> new GetFotoImagemREST().execute(foto.getFieldTimestamp()) != null, 20000);

        FotoImagem imagem = foto.fotoImagem(); // the device lost the image
        imagem.setImagem(null);
        imagem.update();
        // The row is read again from the database, so the check sees what was stored and not the
        // in-memory object just changed.
        assertTrue(Foto.findByLocalId(Foto.class, foto.getLocalId()).isFotoImagemEmpty());
        TesteFlow.click(TesteFlow.main, "Testes");
        TesteFlow.click(TesteFlow.main, "SN-3001 | L9");
        ActivityIndividualizador indiv = (ActivityIndividualizador) AppHost.next(TesteFlow.main, 10000);
        // Waits up to 20 s of real time for the send button to be enabled before pressing it, as a
        // user would.
        AppHost.waitUntil(() -> indiv.findViewById(R.id.btn_enviar).isEnabled(), 20000);
        indiv.findViewById(R.id.btn_enviar).performClick();
        AppHost.next(indiv, 30000);
        Foto restored = Foto.findByLocalId(Foto.class, foto.getLocalId());
        assertEquals(false, restored.isFotoImagemEmpty());
        // Checking a dimension of the decoded bitmap shows the restored bytes are a real image,
        // not just any non-empty value.
        assertEquals(20, restored.getBitmap().getHeight());
    }
}
