/*
 * Replaces the stock AppBarLayout behavior with one that refuses every drag. The drag callback
 * always answers false, so the app bar cannot be pulled by touching it; the callback is installed
 * in the attribute constructor used when the behavior is inflated from a layout.
 */
package br.com.lorbeno.qualitystorm.view.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.AppBarLayout;

public class FixedAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixedAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDragCallback(new DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }
        });
    }
}
