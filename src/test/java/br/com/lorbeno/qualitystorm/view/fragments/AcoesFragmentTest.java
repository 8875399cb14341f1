/*
 * Robolectric tests for the main screen's actions tab: choosing a process, reading a serial by QR
 * code as JSON or plain text, manual entry, and OCR through QsCameraX. Each path ends at
 * ActivityIndividualizador carrying process id 2. Public static helpers select tabs, lay lists
 * out, tap rows, walk the process picker and answer the barcode scanner's intent. The OCR test
 * uses reflection to reach the analyser that QsCameraX set on its CameraX ImageAnalysis, and feeds
 * it one proxy frame on that analyser's executor. After each test the session is signed out and
 * the server stopped.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.media.Image;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Acao;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.io.camera.QsCameraX;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.ActivityProcessos;
import br.com.lorbeno.qualitystorm.view.ActivityTesteCameraXTest;

import com.google.mlkit.vision.text.TextRecognition;
import com.hootsuite.nachos.NachoTextView;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcoesFragmentTest {
    @After
    public void stopServer() {
        UserSession.signOut(); // the app's statics outlive a test within one JVM
        AppHost.stopServer();
    }

    /**
     * Returns the first attached fragment of the type, or null; the activity must be a
     * FragmentActivity.
     */
    public static <F extends Fragment> F fragment(Activity activity, Class<F> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Shows the main screen's tab holding the given fragment, as a tap on its tab does; returns the fragment. */
    public static <F extends Fragment> F showTab(Activity main, Class<F> type) throws Exception {
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.viewpager);
        // Every page holding the type is selected in turn, so with several the last one stays
        // current. The 100 ms lets the pager attach the page's fragment.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (type.isInstance(((FragmentAdapter) pager.getAdapter()).getItem(i))) {
                pager.setCurrentItem(i);
                AppHost.run(100);
            }
        }
        return fragment(main, type);
    }

    /** Lays the fragment's list out as on a screen and returns the rows it shows. */
    public static List<Object> shown(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // An exact 1080x20000 measure and layout make the RecyclerView bind rows as on a screen;
        // the tall height keeps long lists bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A position with no bound holder adds null, so the list's size is the adapter count
            // even when some rows are not shown.
            rows.add(holder == null ? null : ((SimpleViewHolder<?>) holder).getData());
        }
        return rows;
    }

    /** Waits for the row at the given position of the fragment's list and returns its view, laid out. */
    public static View rowView(Fragment fragment, int position) throws Exception {
        // Waits until the adapter has more than position items, lets the looper run, then lays out
        // again so the holder at position is bound.
        AppHost.waitUntil(() -> shown(fragment).size() > position, 10000);
        AppHost.run(100);
        shown(fragment);
        return ((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at the given position of the fragment's list, as a user would. */
    public static void tapRow(Fragment fragment, int position, int clickableId) throws Exception {
        View row = rowView(fragment, position);
        (clickableId == 0 ? row : row.findViewById(clickableId)).performClick();
        AppHost.run(100);
    }

    /** Chooses Montagem - Final in the process picker from the actions tab; returns the screen it leads to. */
    public static Activity pickProcess(Activity main, Fragment acoes) throws Exception {
        // The action constant is used as the row position in the actions list.
        tapRow(acoes, Acao.ACAO_ALTERAR_PROCESSO, R.id.ln_layout);
        Activity picker = AppHost.next(main, 5000);
        assertEquals(ActivityProcessos.class, picker.getClass());
        ProcessosListFragment list = fragment(picker, ProcessosListFragment.class);
        // The first tap opens Montagem's child list rather than choosing it, and the wait below
        // confirms the single child row is shown.
        tapRow(list, 0, R.id.ln_layout); // Montagem has a child: drill down
        AppHost.waitUntil(() -> shown(list).size() == 1 && "Montagem - Final".equals(((Linha) shown(list).get(0)).getNome()), 5000);
        tapRow(list, 0, R.id.ln_layout);
        // Choosing a leaf process finishes the picker with a result, which is then handed to the
        // main screen.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return AppHost.next(main, 5000);
    }

    /** Plays the scanner app: hands back the scanned text for the scan the screen started. */
    public static void scan(Activity main, String text) throws Exception {
        // Takes the next started activity, which must be the scanner, and answers it with the text
        // in SCAN_RESULT.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void processPickerDrillsDownAndOpensIndividualizadorForIt() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        Activity indiv = pickProcess(main, fragment(main, AcoesFragment.class));
        assertEquals(ActivityIndividualizador.class, indiv.getClass());
        // Choosing Montagem - Final makes process 2 the session's current process.
        assertEquals(2, UserSession.getCurrentProcesso().getId().intValue());
    }

    @Test
    public void qrJsonFormFillsProcessProductLotAndTags() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        tapRow(fragment(main, AcoesFragment.class), Acao.ACAO_LEITURA_CODBARRAS, R.id.ln_layout);
        // The JSON carries process 2, a serial with spaces around it, a lot, and two tags, of
        // which only the first has a nome.
        scan(main, "{\"linha_id\":2,\"individualizador\":\" SN-9 \",\"agregador\":\"L7\",\"tags\":[{\"nome\":\"Cliente A\"},{\"x\":1}]}");
        Activity indiv = AppHost.next(main, 5000);
        assertEquals(ActivityIndividualizador.class, indiv.getClass());
        Intent in = indiv.getIntent();
        assertEquals(2, in.getIntExtra(ActivityIndividualizador.EXTRA_PROCESSO_ID, 0));
        // The serial arrives trimmed of its surrounding spaces.
        assertEquals("SN-9", in.getStringExtra(ActivityIndividualizador.EXTRA_INDIVIDUALIZADOR));
        assertEquals("L7", in.getStringExtra(ActivityIndividualizador.EXTRA_AGREGADOR));
        // Only the tag with a nome is kept, giving the one-element list.
        assertEquals(Arrays.asList("Cliente A"), in.getSerializableExtra(ActivityIndividualizador.EXTRA_TAGS));
        assertEquals(2, UserSession.getCurrentProcesso().getId().intValue());
        // a tag handed in is one chip, though the field also cuts typed text at spaces
        NachoTextView tags = indiv.findViewById(R.id.tv_tags);
        AppHost.waitUntil(() -> !tags.getAllChips().isEmpty(), 10000);
        assertEquals("[Cliente A]", tags.getAllChips().toString());
    }

    @Test
    public void withAChosenProcessManualPlainQrAndOcrOpenIndividualizador() throws Exception {
        // The back camera is set up before login, so QsCameraX can bind to it later.
        ActivityTesteCameraXTest.deviceWithBackCamera();
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        AcoesFragment acoes = fragment(main, AcoesFragment.class);
        tapRow(acoes, Acao.ACAO_LEITURA_MANUAL, R.id.ln_layout); // no process yet: the picker comes first
        Activity picker = AppHost.next(main, 5000);
        assertEquals(ActivityProcessos.class, picker.getClass());
        picker.onBackPressed(); // leaves without choosing
        // Leaving the picker gives no data, and the result goes back to the main screen before a
        // process is picked properly.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), null);
        pickProcess(main, acoes);

        tapRow(acoes, Acao.ACAO_LEITURA_MANUAL, R.id.ln_layout);
        // Once a process is chosen, manual entry opens ActivityIndividualizador directly.
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityIndividualizador.class.getName(), manual.getComponent().getClassName());

        tapRow(acoes, Acao.ACAO_LEITURA_CODBARRAS, R.id.ln_layout);
        scan(main, "SN-77");
        Intent plain = shadowOf(main).getNextStartedActivity();
        assertEquals("SN-77", plain.getStringExtra(ActivityIndividualizador.EXTRA_INDIVIDUALIZADOR));
        // A plain scan carries the text as the serial together with the chosen process.
        assertEquals(2, plain.getIntExtra(ActivityIndividualizador.EXTRA_PROCESSO_ID, 0));

        tapRow(acoes, Acao.ACAO_LEITURA_OCR, R.id.ln_layout);
        // QsCameraX runs on the back camera; one frame reaches its analyser, the OCR stand-in reads two lines
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(QsCameraX.class.getName(), camera.getComponent().getClassName());
        // The QsCameraX screen for the started intent comes from ActivityTesteCameraXTest.bound.
        QsCameraX cx = ActivityTesteCameraXTest.bound(camera).get();
        // The text is set before the frame is sent, so the analyser reads these two lines.
        TextRecognition.setRecognizedTextForTesting("LOTE 7\nSN-1002");
        AtomicBoolean closed = new AtomicBoolean();
        frame(cx, closed);
        RecyclerView lines = cx.findViewById(R.id.rv_ocr);
        // Waits for both lines and for the frame to be closed, either of which may come last.
        AppHost.waitUntil(() -> lines.getAdapter().getItemCount() == 2 && closed.get(), 5000);
        assertTrue(closed.get()); // the frame goes back to the camera once read, or no other would come
        lines.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lines.layout(0, 0, 1080, 1920);
        lines.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ln_layout).performClick();
        assertEquals("SN-1002", ((TextView) cx.findViewById(R.id.tv_ocr)).getText().toString());
        cx.findViewById(R.id.fb_capture).performClick(); // no picture asked for: it returns the chosen line
        // The camera screen's result goes back to the main screen with the same start intent, and
        // the main screen then opens ActivityIndividualizador.
        shadowOf(main).receiveResult(camera, shadowOf(cx).getResultCode(), shadowOf(cx).getResultIntent());
        Activity indiv = AppHost.next(main, 5000);
        assertEquals(ActivityIndividualizador.class, indiv.getClass());
        assertEquals("SN-1002", indiv.getIntent().getStringExtra(ActivityIndividualizador.EXTRA_INDIVIDUALIZADOR));
        assertEquals(2, indiv.getIntent().getIntExtra(ActivityIndividualizador.EXTRA_PROCESSO_ID, 0));
    }

    /** Plays the device's camera: one frame to the analyser QsCameraX set on the ImageAnalysis it bound, on its executor. */
    private static void frame(QsCameraX cx, AtomicBoolean closed) throws Exception {
        // The chain follows CameraX's private fields by name. It goes from QsCameraX's mCamera to
        // the bound ImageAnalysis, then to its analyser holder, whose superclass keeps the
        // subscribed analyser and the executor it runs on.
        LifecycleCamera camera = (LifecycleCamera) field(cx, QsCameraX.class, "mCamera");
        Object set = field(camera.getUseCases().stream().filter(ImageAnalysis.class::isInstance).findFirst().get(),
                ImageAnalysis.class, "mImageAnalysisAbstractAnalyzer");
        ImageAnalysis.Analyzer analyser = (ImageAnalysis.Analyzer) field(set, set.getClass().getSuperclass(), "mSubscribedAnalyzer");
        Executor executor = (Executor) field(set, set.getClass().getSuperclass(), "mUserExecutor");
        // A 640x480 YUV_420_888 image with no planes, whose close does nothing; the proxy below
        // records the close instead.
        Image image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return 640; }
            public int getHeight() { return 480; }
            public long getTimestamp() { return 1; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[0]; }
            public void close() { }
        };
        // the members the analyser touches: the image, its info's rotation, close
        Object proxy = Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[] {ImageProxy.class, ImageInfo.class}, (p, m, args) -> {
            switch (m.getName()) {
                case "getImage": return image;
                case "getImageInfo": return p;
                case "getRotationDegrees": return 90;
                case "close": closed.set(true); return null;
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
        // The frame runs on the analyser's own executor, as CameraX would deliver it.
        executor.execute(() -> analyser.analyze((ImageProxy) proxy));
    }

    private static Object field(Object of, Class<?> in, String name) throws Exception {
        // Reads a declared field of the given class, so a field defined on a superclass needs that
        // superclass passed as in.
        Field f = in.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }
}
