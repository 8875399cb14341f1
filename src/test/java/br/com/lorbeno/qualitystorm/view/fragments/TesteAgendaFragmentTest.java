/*
 * Robolectric test of opening a scheduled activity's attachment, plus two helpers that
 * TesteAnexosListFragmentTest reuses. The test walks from login through the agenda and
 * ActivityIndividualizador into the test screen, then taps the attachment icon. playDownload then
 * completes the queued DownloadManager request itself: it fetches the URL over HTTP, writes the
 * destination file and broadcasts completion. It returns the view intent the app starts, whose
 * content the test reads back. installTextViewer runs before the tap so that a text/plain viewer
 * exists on the device.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.TesteFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TesteAgendaFragmentTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** The scheduled activity's attachment: its URL from the server, downloaded by DownloadManager, opened through the FileProvider. */
    @Test
    public void attachmentDownloadsAndOpens() throws Exception {
        AppHost.startServer();
        installTextViewer();
        Activity main = AppHost.login("inspetor", "1234");
        TesteFlow.click(main, "Agenda");
        TesteFlow.click(main, "Montagem");
        ActivityIndividualizador indiv = (ActivityIndividualizador) AppHost.next(main, 10000);
        // Waits up to 20 s for btn_enviar to become enabled before clicking it.
        AppHost.waitUntil(() -> indiv.findViewById(R.id.btn_enviar).isEnabled(), 20000);
        indiv.findViewById(R.id.btn_enviar).performClick();
        Activity teste = AppHost.next(indiv, 30000);
        TesteFlow.click(teste, "Agendamento");
        // One second of app time lets the Agendamento tab show its attachment icon before it is
        // clicked.
        AppHost.run(1000);
        teste.findViewById(R.id.iv_anexo_icon).performClick();

        Intent view = playDownload(teste);
        // Reads through the content resolver, so the file is opened via the URI handed to the
        // viewer. Only the start of the text is compared.
        try (InputStream in = teste.getContentResolver().openInputStream(view.getData())) {
            assertEquals(true, new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Instruções"));
        }
    }

    /** The device knows text files and has an app that views them. */
    static void installTextViewer() throws Exception {
        // Maps the txt extension to text/plain in the shadow MimeTypeMap. It then registers an
        // activity with a VIEW, DEFAULT, text/plain filter so the package manager can resolve the
        // app's view intent.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        android.content.ComponentName viewer = new android.content.ComponentName("com.example.viewer", "com.example.viewer.View");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // addActivityIfNotPresent lets this helper run more than once in the same run without
        // adding the activity twice.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Plays the DownloadManager for the latest request: fetches its URL into the destination, broadcasts completion; returns the file-opening intent. */
    static Intent playDownload(Activity a) throws Exception {
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Exactly one request must be queued. Index 0 is therefore the app's request.
        assertEquals(1, sdm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(sdm.getRequest(0)); // the shadow numbers downloads from 0
        // The destination path comes from the app's request. mkdirs makes sure its parent
        // directory exists before the file is written.
        java.io.File dest = new java.io.File(request.getDestination().getPath());
        dest.getParentFile().mkdirs();
        // Fetches the request's URL directly and copies every byte into the destination file.
        try (InputStream in = new URL(request.getUri().toString()).openStream(); OutputStream out = new java.io.FileOutputStream(dest)) {
            in.transferTo(out);
        }
        // The status is set before the broadcast, so a status query made by the app on
        // ACTION_DOWNLOAD_COMPLETE already sees success.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppHost.run(300);
        // The app answers completion by starting an activity whose EXTRA_INTENT holds the view
        // intent. That intent's data URI must use the app's FileProvider authority.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertNotNull(open);
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("br.com.lorbeno.qualitystormapp.randon.provider", view.getData().getAuthority());
        return view;
    }
}
