/*
 * Fades a view out over a fixed 300 ms, then hands control back to the caller through the end
 * action.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.view.View;

public class ViewHelper {

    private static final long FADE_DURATION_MS = 300;

    /**
     * Fades the view out, then runs onEnd and restores its alpha, so the view shows again at full
     * opacity the next time it is made visible.
     */
    public static void fadeOut(final View view, final Runnable onEnd) {
        view.animate()
                .alpha(0f)
                .setDuration(FADE_DURATION_MS)
                .withEndAction(() -> {
                    if (onEnd != null) {
                        onEnd.run();
                    }
                    // Alpha is reset only after onEnd, so a caller that hides the view there never
                    // shows the reset.
                    view.setAlpha(1f);
                });
    }
}
