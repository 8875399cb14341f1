/*
 * Builds long-duration Material Snackbars whose background color shows the message's severity.
 * Each public method only picks a color resource and hands off to build. The Snackbar is returned
 * without being shown, so callers must call show() themselves.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import br.com.lorbeno.qualitystorm.R;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarHelper {

    public static Snackbar message(Context context, View view, String msg) {
        return build(context, view, msg, R.color.qs_black);
    }

    public static Snackbar info(Context context, View view, String msg) {
        return build(context, view, msg, R.color.qs_blue);
    }

    public static Snackbar warning(Context context, View view, String msg) {
        return build(context, view, msg, R.color.qs_yellow);
    }

    public static Snackbar error(Context context, View view, String msg) {
        return build(context, view, msg, R.color.qs_red);
    }

    public static Snackbar success(Context context, View view, String msg) {
        return build(context, view, msg, R.color.qs_green);
    }

    /*
     * ========================================================================
     * Internals
     * ========================================================================
     */
    private static Snackbar build(Context context, View view, String msg, int resColor) {
        // Snackbar.make searches up the hierarchy from the given view for a suitable parent, so
        // any view inside the screen can be passed.
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        // The color resource id is resolved against the given context to an actual color before
        // the background is set.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, resColor));
        return snackbar;
    }
}
