/*
 * Shared steps that other tests call to reach a test screen. openIndividualizador logs in and
 * hands over to pick. pick taps the first Ações option, walks the process picker by names, and
 * delivers the picker's result to the main screen so it opens ActivityIndividualizador. submit
 * fills product and lot and waits for ActivityTeste. The static fields carry the screens between
 * calls, so pick and leavePaused need a login first.
 */
package br.com.lorbeno.qualitystorm.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.host.AppHost;

/**
 * Reusable flow: from the app's start, signs in, picks a process in the Ações tab's process
 * picker, types product and lot on the identification screen and presses submit.
 */
public final class TesteFlow {
    /** The main screen reached by the last login. */
    public static Activity main;
    /** The identification screen of the last openTeste. */
    public static ActivityIndividualizador individualizador;

    /**
     * Only static helpers; no instances are made.
     */
    private TesteFlow() {
    }

    /** Logs in as inspetor and opens ActivityIndividualizador for the process reached by the names in path (parent first). */
    public static ActivityIndividualizador openIndividualizador(String... path) throws Exception {
        main = AppHost.login("inspetor", "1234");
        return pick(path);
    }

    /** From the main screen already reached (main), picks the process again and opens ActivityIndividualizador. */
    public static ActivityIndividualizador pick(String... path) throws Exception {
        // Index 0 of arrayAcaoOptionNames is the option whose text is tapped to open the process
        // picker.
        click(main, main.getResources().getStringArray(R.array.arrayAcaoOptionNames)[0]);
        Activity processos = next(ActivityProcessos.class, main, 5000);
        for (String name : path) {
            click(processos, name);
        }
        // Robolectric does not hand a finished activity's result back on its own. The request main
        // started for a result, plus the picker's result code and intent, are delivered to main
        // here.
        org.robolectric.Shadows.shadowOf(main).receiveResult(
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent,
                org.robolectric.Shadows.shadowOf(processos).getResultCode(),
                org.robolectric.Shadows.shadowOf(processos).getResultIntent());
        return next(ActivityIndividualizador.class, main, 5000);
    }

    /** Logs in, picks the process, types product and lot, submits; returns the ActivityTeste of the new test. */
    public static ActivityTeste openTeste(String produto, String lote, String... path) throws Exception {
        return submit(openIndividualizador(path), produto, lote);
    }

    /** On the identification screen, waits for the form, types product and lot and presses submit; returns the ActivityTeste. */
    public static ActivityTeste submit(ActivityIndividualizador indiv, String produto, String lote) throws Exception {
        individualizador = indiv;
        // The wait's result is ignored, so on timeout the steps go on and fail later at the click
        // or at next.
        AppHost.waitUntil(() -> indiv.findViewById(R.id.llIndividualizador).isShown() && indiv.findViewById(R.id.btn_enviar).isEnabled(), 20000);
        type(indiv, produto, lote);
        indiv.findViewById(R.id.btn_enviar).performClick();
        return next(ActivityTeste.class, indiv, 30000);
    }

    /** Follows started activities until one of the given type (others the app starts meanwhile are passed over); null if none. */
    public static <T extends Activity> T next(Class<T> type, Activity from, long timeoutMillis) throws Exception {
        // One deadline covers the whole loop, and each call gets only the time left, at least 1
        // ms. With 5000 ms and an unrelated screen after 1200 ms, the next call gets about 3800
        // ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        Activity next;
        do {
            next = AppHost.next(from, Math.max(1, end - System.currentTimeMillis()));
        } while (next != null && !type.isInstance(next));
        // type.cast(null) returns null, so a timeout yields null rather than an exception.
        return type.cast(next);
    }

    /** Types product and lot into whichever field (free text or predefined autocomplete) the process shows. */
    public static void type(ActivityIndividualizador indiv, String produto, String lote) {
        field(indiv, R.id.et_individualizador, R.id.sp_individualizador).setText(produto);
        // A null lot is typed as an empty string.
        field(indiv, R.id.et_agregador, R.id.sp_agregador).setText(lote == null ? "" : lote);
    }

    private static TextView field(Activity a, int text, int auto) {
        TextView t = a.findViewById(text);
        // The choice is made per field: if the free-text view is not shown, the autocomplete view
        // with the other id is filled.
        return t.isShown() ? t : a.findViewById(auto);
    }

    /** Waits for a shown view with the text, then clicks it or its nearest clickable parent, as a user taps a row. */
    public static void click(Activity a, String text) throws Exception {
        click(a.getWindow().getDecorView(), text);
    }

    /** The same within a view tree (a dialog's window, a list). */
    public static void click(View root, String text) throws Exception {
        View[] found = new View[1];
        // The one-element array lets the lambda pass the match out. If nothing appears within ten
        // seconds, found[0] stays null.
        AppHost.waitUntil(() -> (found[0] = find(root, text)) != null, 10000);
        View v = found[0];
        // Climbs the parents until a clickable view is found, as a list row handles the tap rather
        // than its text. With none, the text view itself is clicked.
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        (v != null ? v : found[0]).performClick();
        // Running the looper for 200 ms lets the click's effects happen before the caller goes on.
        AppHost.run(200);
    }

    /** The shown TextView whose text is the given text, or null. */
    public static TextView find(View v, String text) {
        // A hidden view and its whole subtree are skipped, unlike LoginTest.shows, so text on a
        // screen behind another is not matched.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Back on the test screen: saved as pending, "pause" answered to the time-log question; returns to the main screen. */
    public static void leavePaused(ActivityTeste teste) throws Exception {
        teste.onBackPressed();
        // The looper runs 300 ms so the question dialog is showing before it is read.
        AppHost.run(300);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(teste::isFinishing, 5000);
        // Brings the stored main screen back once the test screen has finished.
        AppHost.returnTo(main, teste);
    }
}
