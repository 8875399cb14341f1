package br.com.lorbeno.qualitystorm.services.tasks;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.communication.GetFotoImagemREST;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.TesteFlow;
import br.com.lorbeno.qualitystorm.view.TesteFotosTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskPostTesteFotoResendTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** A photo the server does not hold after its upload is found by the thumbprint check and sent again, bytes and all. */
    @Test
    public void photoTheServerLostIsSentAgain() throws Exception {
        StandInServer server = AppHost.startServer();
        TesteFotosTest.installCameraApp(true);
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        Foto foto = TesteFotosTest.galleryPhoto(teste);
        // Kept before the sync, because the reset replaces the timestamp on the same row.
        long ft = foto.getFieldTimestamp();

        // the server's storage loses the photo as it is uploaded; the check after the upload misses it
        ServerPeek.loseFotos(server, true);
        TesteFotosTest.leaveAndSync(teste);
        // A changed timestamp is the sign that the app noticed the loss; the row is read again on
        // each poll.
        AppHost.waitUntil(() -> Foto.findByLocalId(Foto.class, foto.getLocalId()).getFieldTimestamp() != ft, 30000);
        Foto reset = Foto.findByLocalId(Foto.class, foto.getLocalId());
        assertNotEquals(ft, reset.getFieldTimestamp().longValue());
        assertNull(reset.getId());

        // the next sync sends it again, with its bytes, under its new timestamp
        ServerPeek.loseFotos(server, false);
        AppHost.waitUntil(() -> !AppServices.getInstance().getUserDataService().isRunning(), 20000); // as the user waits for the sync to end
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        AppHost.waitUntil(() -> Foto.findByLocalId(Foto.class, foto.getLocalId()).getId() != null, 30000);
        // Null for the old timestamp shows the resend did not reuse it.
        assertNull(new GetFotoImagemREST().execute(ft));
        // decodeStream returns null for bytes that are not an image, so this checks that real
        // image bytes arrived.
        assertNotNull(android.graphics.BitmapFactory.decodeStream(new GetFotoImagemREST().execute(reset.getFieldTimestamp())));
    }
}
