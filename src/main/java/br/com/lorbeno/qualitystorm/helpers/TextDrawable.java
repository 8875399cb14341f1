/*
 * Renders a fixed string as a Drawable. The Builder collects context, text, colour, size in sp and
 * a dark flag. The private constructor turns them into a configured Paint and an intrinsic size
 * measured from the text. draw only positions the text within the current bounds, and alpha or
 * colour filter changes go to that Paint and trigger a redraw.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws a label's icon text (a symbol or short text) centred in its bounds, in one colour.
 */
public class TextDrawable extends Drawable {

    private final String mText;
    private final Paint mPaint;
    private final int mWidth;
    private final int mHeight;

    private TextDrawable(Builder builder) {
        // A null icon becomes an empty string, so measureText and drawText never receive null.
        mText = builder.mIcon != null ? builder.mIcon : "";
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The dark flag overrides any colour set on the builder.
        mPaint.setColor(builder.mDark ? Builder.DARK_COLOR : builder.mColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Size is converted from sp to pixels with the display metrics, so it follows the font
        // scale. The default 24 sp becomes 24 times the scaled density in pixels.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.mTextSize,
                builder.mContext.getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // Width comes from the measured text and height from ascent to descent. Both are rounded
        // up so the glyphs are not clipped.
        mWidth = (int) Math.ceil(mPaint.measureText(mText));
        mHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the glyph box. With ascent -20 and descent 6, the baseline sits 7 px below
        // the centre.
        float y = bounds.exactCenterY() - (mPaint.descent() + mPaint.ascent()) / 2f;
        canvas.drawText(mText, bounds.exactCenterX(), y, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always TRANSLUCENT, because only the glyphs are painted and the rest of the bounds stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    public static class Builder {
        /** The translucent black used for dark text on light label colours. */
        static final int DARK_COLOR = Color.parseColor("#95000000");

        private final Context mContext;
        private final String mIcon;
        private int mColor = Color.WHITE;
        private int mTextSize = 24;
        private boolean mDark;

        public Builder(Context context, String icon) {
            mContext = context;
            mIcon = icon;
        }

        public Builder setColor(int color) {
            mColor = color;
            return this;
        }

        /** Text size in sp. */
        public Builder setTextSize(int textSize) {
            mTextSize = textSize;
            return this;
        }

        /** Dark text instead of the colour set, for light backgrounds. */
        public Builder setDark(boolean dark) {
            mDark = dark;
            return this;
        }

        public TextDrawable build() {
            return new TextDrawable(this);
        }
    }
}
