/*
 * Subclasses get onSimpleOrientationChanged only when the position changes. The last position is
 * kept per instance and starts as unknown, so the first valid reading always reports.
 */
package br.com.lorbeno.qualitystorm.io.camera;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reduces the sensor's degrees to four device positions and reports each change once:
 * 1 portrait, 2 left side up (90°), 3 upside down (180°), 4 right side up (270°).
 */
public abstract class QsCameraOrientationEventListener extends OrientationEventListener {

    private int mLastOrientation = ORIENTATION_UNKNOWN;

    public QsCameraOrientationEventListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // Unknown readings are dropped without touching the last position.
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        int orientation;
        // Each position spans 90 degrees centred on its angle. For example, 100 falls in [45, 135)
        // and gives 2, while 320 wraps around to 1.
        if (degrees >= 315 || degrees < 45) {
            orientation = 1;
        } else if (degrees < 135) {
            orientation = 2;
        } else if (degrees < 225) {
            orientation = 3;
        } else {
            orientation = 4;
        }
        if (orientation != mLastOrientation) {
            mLastOrientation = orientation;
            onSimpleOrientationChanged(orientation);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);
}
