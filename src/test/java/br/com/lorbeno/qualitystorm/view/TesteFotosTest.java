/*
 * Walks photos through their whole life on the test screen and holds the static helpers that other
 * photo tests call. The long test takes an item photo that the ML solver scores, adds gallery
 * photos, tags, rotates, edits, annotates, draws, duplicates and deletes them, then leaves, syncs
 * and fetches the uploaded bytes back. installCameraApp must run before any camera button is
 * pressed, because it sets up the setting, the temp dir, the free space and the camera app that
 * the capture intent resolves to. playCamera, waitStarted and returnResult stand in for the other
 * apps and activities by reading the shadow's queue of started intents and feeding results back.
 * row, rowOf and popup find the on-screen views that the taps go to.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.FotoViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetFotoImagemREST;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.fragments.TesteFotosFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.util.List;

/**
 * Native graphics give bitmaps real pixels and real JPEG coding, which the ML edge-colour check
 * and the rotated height check read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TesteFotosTest {
    /**
     * Stops the server after each test, even a failing one.
     */
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** Photos of the native camera, scored, tagged, rotated, edited, drawn, deleted, then uploaded. */
    @Test
    public void photosAreTakenEditedAndUploaded() throws Exception {
        AppHost.startServer();
        installCameraApp(true);
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");

        // item Acabamento's camera: the photo goes to the ML solver, whose option is set on the item
        // the thumbnail fetched with get_thumb_item_teste is shown on the item that has one
        assertTrue(rowOf(teste, "Acabamento").findViewById(R.id.iv_thumb).isShown());
        assertEquals(false, rowOf(teste, "Cor").findViewById(R.id.iv_thumb).isShown());
        rowOf(teste, "Acabamento").findViewById(R.id.iv_camera).performClick();
        Activity camera = AppHost.next(teste, 5000);
        // The item photo is 40x20, wider than tall, which the rotation step later turns into
        // 20x40.
        playCamera(camera, 40, 20);
        // The ML solver opens only after the capture result is handled, so the wait here is
        // longer.
        ActivityMlSolver ml = (ActivityMlSolver) AppHost.next(camera, 10000);
        AppHost.waitUntil(() -> ml.findViewById(R.id.ll_ml_solver_acoes).isShown(), 10000);
        // the object found spans the photo: its box is drawn on the photo's right edge as on its left
        ImageView photo = ml.findViewById(R.id.iv_ml_solver_foto);
        // A two-element array lets the polling lambda hand both edge pixels out to the assertions.
        int[] edges = new int[2];
        // The drawable is re-read on each poll. The blank JPEG decodes as black, so a non-black
        // pixel at column 1, half way down, means the box has been drawn.
        AppHost.waitUntil(() -> {
            Bitmap b = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            edges[0] = b.getPixel(1, b.getHeight() / 2);
            edges[1] = b.getPixel(b.getWidth() - 2, b.getHeight() / 2);
            return edges[0] != Color.BLACK;
        }, 10000);
        assertNotEquals(Color.BLACK, edges[0]);
        // The pixel at width - 2 on the same row must match the left edge, which shows the box
        // reaches both sides.
        assertEquals(edges[0], edges[1]);
        ml.findViewById(R.id.bt_ml_solver_aceitar).performClick();
        // Accepting finishes the ML screen, and its result goes to the camera activity that
        // started it, which then finishes too.
        returnResult(camera, ml);
        assertTrue(camera.isFinishing());
        // Only one photo exists so far, so index 0 is the ML photo, and accepting set its item's
        // option.
        Foto first = UserSession.getTesteHelper().getTeste().fotos().get(0);
        assertNotNull(first.resultadoTesteItem().getOpcaoResultadoId());

        // gallery: a second photo with no item, then leave the camera
        TesteFotosFragment gallery = fragment(teste, TesteFotosFragment.class);
        TesteFlow.click(teste, gallery.getTitle());
        gallery.getView().findViewById(R.id.fb_camera).performClick();
        camera = AppHost.next(teste, 5000);
        playCamera(camera, 40, 20);
        // In the gallery flow the camera asks for another capture after each photo, and cancelling
        // that request leaves the camera.
        Intent again = waitCameraIntent(camera);
        shadowOf(camera).receiveResult(again, Activity.RESULT_CANCELED, null);
        AppHost.run(300);
        gallery.update();
        AppHost.waitUntil(() -> gallery.mAdapter.getItemCount() == 2, 5000);
        List<Foto> fotos = UserSession.getTesteHelper().getTeste().fotos();
        assertEquals(2, fotos.size());
        // The order of fotos() is not relied on: the second photo is whichever one has a different
        // local id from the first.
        Foto second = fotos.get(0).getLocalId().equals(first.getLocalId()) ? fotos.get(1) : fotos.get(0);

        // tag the second photo to item Cor
        row(gallery, second).findViewById(R.id.ib_vinculacao).performClick();
        Activity tag = AppHost.next(teste, 5000);
        TesteFlow.click(tag, "Pintura - Cor");
        returnResult(teste, tag);
        // Re-read by local id so the assertion sees the stored tag rather than the earlier object.
        second = Foto.findByLocalId(Foto.class, second.getLocalId());
        assertEquals("Cor", second.resultadoTesteItem().testeItem().getNome());

        // rotate it: 40x20 becomes 20x40
        row(gallery, second).findViewById(R.id.ib_foto_rotacao).performClick();
        second = Foto.findByLocalId(Foto.class, second.getLocalId());
        // Rotation swaps the sides: the 40x20 photo becomes 20 wide and 40 high.
        assertEquals(40, second.getBitmap().getHeight());

        // edit it (the editor hands the image back) and write an observation, from the row's menu
        popup(gallery, second, R.id.menuitem_foto_edicao);
        returnResult(teste, AppHost.next(teste, 5000));
        // After the editor returns, the stored source of the photo is 2.
        assertEquals(Integer.valueOf(2), Foto.findByLocalId(Foto.class, second.getLocalId()).getSource());
        popup(gallery, second, R.id.menuitem_foto_observacao);
        Activity obs = AppHost.next(teste, 5000);
        ((android.widget.EditText) obs.findViewById(R.id.et_observacao_texto)).setText("Risco lateral");
        obs.findViewById(R.id.bt_observacao_salvar).performClick();
        returnResult(teste, obs);
        assertEquals("Risco lateral", Foto.findByLocalId(Foto.class, second.getLocalId()).getObservacao());

        // full screen
        row(gallery, first).findViewById(R.id.image).performClick();
        Activity details = AppHost.next(teste, 5000);
        assertNotNull(((android.widget.ImageView) details.findViewById(R.id.iv_foto_detalhes)).getDrawable());
        details.finish();

        // a drawing becomes a third photo
        gallery.getView().findViewById(R.id.fb_draw).performClick();
        Activity draw = AppHost.next(teste, 5000);
        View canvas = ((ViewGroup) draw.findViewById(R.id.fl_desenho_area)).getChildAt(0);
        // Both events share the down time t. A press at (5,5) and a release at (60,60) make one
        // stroke on the drawing canvas.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 60, 60, 0));
        draw.findViewById(R.id.bt_desenho_salvar).performClick();
        returnResult(teste, draw);
        assertEquals(3, UserSession.getTesteHelper().getTeste().fotos().size());

        // duplicate the second photo (ML photos are read-only), then delete the copy
        gallery.update();
        AppHost.waitUntil(() -> gallery.mAdapter.getItemCount() == 3, 5000);
        row(gallery, second).findViewById(R.id.ib_duplicar).performClick();
        fotos = UserSession.getTesteHelper().getTeste().fotos();
        assertEquals(4, fotos.size());
        // The copy is taken to be the last photo in fotos(), the fourth after duplication.
        row(gallery, fotos.get(3)).findViewById(R.id.ib_foto_apagar).performClick();
        assertEquals(3, UserSession.getTesteHelper().getTeste().fotos().size());

        // leave the test (kept as pending), back on the main screen press sync: the server gets the photo bytes
        long ft = second.getFieldTimestamp();
        leaveAndSync(teste);
        java.io.InputStream[] held = new java.io.InputStream[1];
        // execute returns null until the server holds the photo, so this polls for up to 20 s, and
        // the array carries the stream out of the lambda.
        AppHost.waitUntil(() -> (held[0] = new GetFotoImagemREST().execute(ft)) != null, 20000);
        // Decoding the stream checks that real image bytes came back, not just a response.
        assertNotNull(android.graphics.BitmapFactory.decodeStream(held[0]));
    }

    /** Opens the gallery tab, takes one 30x20 photo with its camera button and leaves the camera; returns the photo. */
    public static Foto galleryPhoto(ActivityTeste teste) throws Exception {
        // The count before the capture is the index the new photo is read from at the end.
        int before = UserSession.getTesteHelper().getTeste().fotos().size();
        TesteFotosFragment gallery = fragment(teste, TesteFotosFragment.class);
        TesteFlow.click(teste, gallery.getTitle());
        gallery.getView().findViewById(R.id.fb_camera).performClick();
        Activity camera = AppHost.next(teste, 5000);
        playCamera(camera, 30, 20);
        // Cancels the camera's follow-up capture request so the camera screen is left.
        shadowOf(camera).receiveResult(waitCameraIntent(camera), Activity.RESULT_CANCELED, null);
        return UserSession.getTesteHelper().getTeste().fotos().get(before);
    }

    /** Leaves the test (kept as pending) and, back on the main screen, presses sync. */
    public static void leaveAndSync(ActivityTeste teste) throws Exception {
        teste.onBackPressed();
        // Back on the test screen keeps the test as pending and finishes the screen. Sync is
        // pressed only after that.
        AppHost.waitUntil(teste::isFinishing, 10000);
        AppHost.returnTo(TesteFlow.main, teste);
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
    }

    /** The device: temp files in the app's cache dir (as Android sets java.io.tmpdir), free space, a camera app. */
    public static void installCameraApp(boolean nativeCamera) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Files the app writes through java.io temp files then go to its cache dir.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // commit() writes at once, so the setting is in place before any camera button reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_camera_native_key), nativeCamera).commit();
        // a device with free space (1 GB of 4 kB blocks) and a camera app
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 262144, 262144, 262144);
        // Registering an activity with an IMAGE_CAPTURE filter in the default category lets the
        // app's capture intent resolve to a camera app.
        ComponentName cam = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cam, filter);
    }

    /** Plays the camera app: writes a JPEG into the Uri it was handed and returns RESULT_OK. */
    public static void playCamera(Activity camera, int width, int height) throws Exception {
        // Takes the capture intent that the camera activity started for a result; its EXTRA_OUTPUT
        // is the Uri to write to.
        Intent capture = waitCameraIntent(camera);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider's "files" root is the app's files dir (opening the Uri needs java.io opened to Robolectric)
        assertEquals("/files/", out.getPath().substring(0, 7));
        try (OutputStream os = new java.io.FileOutputStream(new java.io.File(camera.getFilesDir(), out.getPath().substring(7)))) {
            // A blank bitmap of the asked size is written at JPEG quality 90, which is what the
            // photo screens then decode.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // Gives the result handling 300 ms of looper time to save the photo and start whatever
        // comes next.
        AppHost.run(300);
    }

    public static Intent waitCameraIntent(Activity camera) throws Exception {
        // Matches on the capture action only, skipping any other intent started for a result.
        return waitStarted(camera, i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
    }

    /** The next intent started for a result that matches (the queue is shared by all activities). */
    static Intent waitStarted(Activity from, java.util.function.Predicate<Intent> match) throws Exception {
        // A one-element array lets the polling lambda report the match.
        Intent[] found = new Intent[1];
        AppHost.waitUntil(() -> {
            ShadowActivity.IntentForResult next;
            // Each poll drains the queue until a match is found. Intents that don't match are
            // taken off and dropped, so a helper that needs one of them can no longer see it.
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                found[0] = match.test(next.intent) ? next.intent : null;
            }
            return found[0] != null;
        }, 10000);
        // Reached when 10 s pass without a match, so the test fails here with no intent.
        assertNotNull(found[0]);
        return found[0];
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void returnResult(Activity caller, Activity finished) throws Exception {
        // The result code and data are read only once the finished activity is finishing, so they
        // are the ones it set.
        AppHost.waitUntil(finished::isFinishing, 5000);
        // Sends the finished activity's own start intent back with its result code and data, the
        // way the system would deliver it to the caller.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Gives the caller's result handling 300 ms of looper time.
        AppHost.run(300);
    }

    /** The list row (a direct child of a RecyclerView or list) that shows the text. */
    static View rowOf(Activity a, String text) throws Exception {
        View[] found = new View[1];
        // Polls the whole window for a view showing the text, because rows may still be loading.
        AppHost.waitUntil(() -> (found[0] = TesteFlow.find(a.getWindow().getDecorView(), text)) != null, 10000);
        View v = found[0];
        // Climbs from the matched view to the ancestor that is a direct child of a RecyclerView or
        // AbsListView.
        while (!(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof android.widget.AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The gallery row that shows the photo. */
    static View row(TesteFotosFragment gallery, Foto foto) throws Exception {
        RecyclerView rv = gallery.getView().findViewById(R.id.recyclerView);
        // A fresh layout and 100 ms of looper time bind the rows to the current data. Only
        // attached children are searched, so a photo without a visible row throws.
        rv.requestLayout();
        AppHost.run(100);
        for (int i = 0; i < rv.getChildCount(); i++) {
            FotoViewHolder vh = (FotoViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            if (vh.getData().getLocalId().equals(foto.getLocalId())) {
                return vh.itemView;
            }
        }
        throw new AssertionError("no row for photo " + foto.getLocalId());
    }

    /** Opens the row's options menu and picks the entry. */
    static void popup(TesteFotosFragment gallery, Foto foto, int item) throws Exception {
        row(gallery, foto).findViewById(R.id.ib_popupmenu).performClick();
        // The menu is taken as the latest popup shown, which is the one the row button opened.
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Picks the entry by id without drawing the menu; flags 0.
        menu.getMenu().performIdentifierAction(item, 0);
        AppHost.run(200);
    }

    public static <T extends Fragment> T fragment(ActivityTeste a, Class<T> type) {
        // Returns the first attached fragment of the type, or null when the activity holds none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
