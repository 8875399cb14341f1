// Stand-in for the Toasty library (es.dmoral.toasty, not served here): coloured toasts with an icon.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int ERROR_COLOR = Color.parseColor("#D32F2F");
    private static final int INFO_COLOR = Color.parseColor("#3F51B5");
    private static final int WARNING_COLOR = Color.parseColor("#FFA900");
    private static final int NORMAL_COLOR = Color.parseColor("#353A3E");

    public static Toast success(Context context, CharSequence message, int duration) {
        return custom(context, message, SUCCESS_COLOR, true, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return custom(context, message, ERROR_COLOR, true, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return custom(context, message, INFO_COLOR, true, duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return custom(context, message, WARNING_COLOR, true, duration);
    }

    /** A plain grey toast without an icon. */
    public static Toast normal(Context context, CharSequence message, int duration) {
        return custom(context, message, NORMAL_COLOR, false, duration);
    }

    /**
     * Builds a toast whose view is a rounded bar in the given colour holding the message in white,
     * after a white dot icon when withIcon is set.
     */
    private static Toast custom(Context context, CharSequence message, int color, boolean withIcon, int duration) {
        Toast toast = Toast.makeText(context, message, duration);

        int pad = dp(context, 12);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(context, 24));
        layout.setBackground(background);

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Every type gets the same white dot here, whereas the library draws a different icon for
        // success, error, info and warning.
        if (withIcon) {
            GradientDrawable icon = new GradientDrawable();
            icon.setShape(GradientDrawable.OVAL);
            icon.setColor(Color.WHITE);
            int size = dp(context, 16);
            icon.setSize(size, size);
            text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            text.setCompoundDrawablePadding(pad / 2);
        }
        layout.addView(text);

        toast.setView(layout);
        return toast;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
