/*
 * Thin wrapper that gives Toasty.normal a neutral name. The returned Toast still has to be shown
 * by the caller.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.content.Context;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class ToastyHelper {

    /**
     * A neutral (grey, no icon) toast, beside Toasty's success, error, info and warning ones.
     */
    public static Toast neutral(Context context, String message, int duration) {
        return Toasty.normal(context, message, duration);
    }
}
