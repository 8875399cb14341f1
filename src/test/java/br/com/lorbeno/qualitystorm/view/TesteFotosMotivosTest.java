/*
 * Drives the photo-reason flow end to end against the StandInServer that AppHost starts: a gallery
 * photo is taken, tagged to an item, given a reason with a cause and a remark, and then synced. It
 * reuses the static helpers of TesteFotosTest and TesteFlow for the camera, row lookup and result
 * handoff, and ActivityTesteReprovarTest.check for ticking entries. Each step waits through
 * AppHost before the next, because screens open and lists reload asynchronously.
 */
package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.fragments.TesteFotosFragment;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TesteFotosMotivosTest {
    /**
     * Runs after each test, pass or fail, so the server started in the test body is stopped even
     * when an assertion fails.
     */
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** Reasons picked for a gallery photo are stored with the photo, shown on its row and submitted with its timestamp. */
    @Test
    public void photoReasonsAreStoredAndSubmitted() throws Exception {
        // The server is kept so that the rows it received can be read at the end.
        StandInServer server = AppHost.startServer();
        // True turns on the native-camera setting, so the gallery's camera button sends an
        // ACTION_IMAGE_CAPTURE intent that playCamera can answer.
        TesteFotosTest.installCameraApp(true);
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        Foto foto = TesteFotosTest.galleryPhoto(teste);
        TesteFotosFragment gallery = TesteFotosTest.fragment(teste, TesteFotosFragment.class);
        gallery.update();
        // The adapter fills in asynchronously, and row() throws if the photo's row is not bound
        // yet.
        AppHost.waitUntil(() -> gallery.mAdapter.getItemCount() == 1, 5000);
        TesteFotosTest.row(gallery, foto).findViewById(R.id.ib_vinculacao).performClick();
        Activity tag = AppHost.next(teste, 5000);
        TesteFlow.click(tag, "Pintura - Acabamento");
        TesteFotosTest.returnResult(teste, tag);
        AppHost.returnTo(teste, tag); // as Android resumes the test screen, the gallery reloads

        // the photo's reasons: a reason with a cause and its remark
        TesteFotosTest.row(gallery, foto).findViewById(R.id.iv_motivo_reprovacao).performClick();
        Activity motivos = AppHost.next(teste, 5000);
        ActivityTesteReprovarTest.check(motivos, "Acabamento irregular");
        // The cause dialog is taken as the latest one shown, so no other dialog may open between
        // checking the reason and this call.
        Dialog causas = ShadowDialog.getLatestDialog();
        ActivityTesteReprovarTest.check(causas.getWindow().getDecorView(), "Operação");
        causas.findViewById(R.id.bt_informa_causas).performClick();
        // Lets the dialog's button handler run before the remark is typed on the reasons screen.
        AppHost.run(300);
        ((EditText) motivos.findViewById(R.id.ti_remarks)).setText("bolha na foto");
        motivos.findViewById(R.id.fb_reprovar).performClick();
        TesteFotosTest.returnResult(teste, motivos);
        // Resuming the test screen reloads the gallery, so the row then shows the reason count.
        AppHost.returnTo(teste, motivos);
        TextView shown = TesteFotosTest.row(gallery, foto).findViewById(R.id.tv_foto_motivo_reprovacao);
        // One reason gives the count 1 followed by the singular defect text.
        assertEquals("1 " + teste.getString(R.string.foto_view_holder_defect_singular_text), shown.getText().toString());

        TesteFotosTest.leaveAndSync(teste);
        // Sync runs in the background, so this polls for up to 30 s until the server holds a
        // reason row.
        AppHost.waitUntil(() -> !rows(server, "rti_motivos").isEmpty(), 30000);
        ObjectNode motivo = rows(server, "rti_motivos").get(0);
        // The reason is tied to its photo by the photo's field timestamp.
        assertEquals(foto.getFieldTimestamp().longValue(), motivo.path("foto_ft").asLong());
        // The reason id and the remark are joined so one assertion checks both: id 3 and the
        // remark typed above.
        assertEquals("3 bolha na foto", motivo.path("motivo_reprovacao_id").asInt() + " " + motivo.path("observacao").asText());
        // The cause row points back at the reason row through the reason's server id.
        assertEquals(motivo.path("id").asInt(), rows(server, "rti_causas").get(0).path("rti_motivo_id").asInt());
    }
}
