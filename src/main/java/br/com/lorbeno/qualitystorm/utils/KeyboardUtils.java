/*
 * Shows and hides the soft keyboard and reports its visibility to a single listener. Registration
 * adds a global layout listener that compares the root view height with the visible window frame.
 * It updates a shared static flag and calls the listener only when the state changes. All state is
 * static, so one registration is active at a time, and unregister drops the callback and removes
 * the layout listener.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    private static KeyboardListener mKbListener;
    private static ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private static View mView;
    /**
     * Last known visibility, shared by the show and dismiss helpers and the layout listener so
     * repeated layouts in the same state do not call the listener again.
     */
    private static boolean isKeyboardShowing = false;

    public static void dismissKeyboard(Context ctx, View view){
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // The flag is set here only while no listener is registered, so a registered layout
        // listener still reports the change when the measured state differs from it.
        if (mKbListener == null) isKeyboardShowing = false;
    }

    public static void showKeyboard(Context ctx, View view){
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles, so calling this while the keyboard is already up hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        if (mKbListener == null) isKeyboardShowing = true;
    }


    public static void registerListener(final View view, KeyboardListener listener) {
        mKbListener = listener;
        mView = view;
        onGlobalLayoutListener = () -> {
            //r will be populated with the coordinates of your view that area still visible.
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);

            // Root height minus the visible frame's bottom is the part covered by the keyboard.
            // Example: with root 2000 px and visible bottom 1200, the difference of 800 exceeds
            // the 300 px threshold, so the keyboard counts as shown, while a 100 px bar stays
            // below it.
            int heightDiff = view.getRootView().getHeight() - r.bottom;
            Log.d(KeyboardUtils.class.getName(), "keypadHeight = " + heightDiff);

            if (heightDiff > view.getRootView().getHeight()*0.15) { // if more than 15% of the root height, its probably a keyboard...
                if(!isKeyboardShowing){
                    isKeyboardShowing = true;
                    onKeyboardVisibilityChanged(true);
                }
            } else {
                if(isKeyboardShowing){
                    isKeyboardShowing = false;
                    onKeyboardVisibilityChanged(false);
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

    }

    /**
     * Clearing the callback first means a layout pass still running reports nothing.
     */
    public static void unregister(){
        mKbListener = null;
        if(mView != null && onGlobalLayoutListener != null)
            mView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    private static void onKeyboardVisibilityChanged(boolean opened) {
        if (mKbListener != null) {
            mKbListener.onKeyboardVisibilityChanged(opened);
        }
    }

    public interface KeyboardListener {
        void onKeyboardVisibilityChanged(boolean opened);
    }
}
