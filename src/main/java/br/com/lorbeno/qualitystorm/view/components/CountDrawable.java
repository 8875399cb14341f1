/*
 * Draws a numeric badge scaled to its own bounds. setCount stores the text, decides once whether
 * anything will show and requests a redraw. draw places a filled circle near the top-right corner
 * and centres the text in it. Counts longer than two characters are drawn as "99+".
 */
package br.com.lorbeno.qualitystorm.view.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Badge layer for a menu icon: a red circle in the top-right corner holding the count in white.
 * Nothing is drawn while the count is empty or "0".
 */
public class CountDrawable extends Drawable {

    private final Paint mBadgePaint;
    private final Paint mTextPaint;
    private final Rect mTextRect = new Rect();
    /**
     * Never null, because setCount maps null to an empty string.
     */
    private String mCount = "";
    /**
     * Worked out in setCount, so draw can return early without comparing strings on every frame.
     */
    private boolean mWillDraw;

    public CountDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBadgePaint.setColor(Color.RED);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(10 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(String count) {
        mCount = count != null ? count : "";
        mWillDraw = !mCount.isEmpty() && !mCount.equals("0");
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mWillDraw) {
            return;
        }
        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        // The radius is a quarter of the larger side. For 24×24 bounds, the radius is 6 and the
        // centre is (24-6-1+5, 6-5) = (22, 1), drawn with radius 11.5.
        float radius = ((Math.max(width, height) / 2)) / 2;
        float centerX = width - radius - 1 + 5;
        float centerY = radius - 5;
        // Three or more characters get a circle one pixel wider, to fit "99+".
        if (mCount.length() <= 2) {
            canvas.drawCircle(centerX, centerY, radius + 5.5f, mBadgePaint);
        } else {
            canvas.drawCircle(centerX, centerY, radius + 6.5f, mBadgePaint);
        }

        // Only the height of the measured text is used, to lower the baseline by half of it so the
        // glyphs sit centred on centerY.
        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTextRect);
        float textHeight = mTextRect.bottom - mTextRect.top;
        float textY = centerY + (textHeight / 2f);
        if (mCount.length() > 2) {
            canvas.drawText("99+", centerX, textY, mTextPaint);
        } else {
            canvas.drawText(mCount, centerX, textY, mTextPaint);
        }
    }

    /**
     * Alpha and colour filters are ignored. The paints keep their fixed colours.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reports UNKNOWN, as the badge only partly covers its bounds.
        return PixelFormat.UNKNOWN;
    }
}
