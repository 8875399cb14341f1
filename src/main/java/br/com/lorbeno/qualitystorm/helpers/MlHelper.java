/*
 * Sends a photo to a remote detection service and paints the detected objects over it. solve makes
 * the call and yields its result, or null on failure. drawMlDetection takes that result off the UI
 * thread and builds a copy of its bitmap with one colored box and one numbered label per object.
 * It then hands the new image to an ImageView on the UI thread. Colors come from each object's
 * result option, and coordinates are fractions of the image size scaled to pixels.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.communication.PostFotoMlREST;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.MlFoto;
import br.com.lorbeno.qualitystorm.database.entities.MlFotoObject;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.CompletableFuture;

public class MlHelper {

    /**
     * Runs syncFotoMlCall on the calling thread. Any exception is logged and turned into null, so
     * callers need only a null check.
     */
    public static MlFoto solve(Foto foto) {
        MlFoto mlFoto;
        try {
            mlFoto = new PostFotoMlREST().syncFotoMlCall(foto);
        } catch (Exception e) {
            QLog.e(MlHelper.class, e);
            mlFoto = null;
        }
        return mlFoto;
    }

    public static void drawMlDetection(AppCompatActivity act, final ImageView mImageView, MlFoto mlFoto) {
        // When there is no result or no detected object, nothing is drawn and the ImageView keeps
        // its current image.
        if ((mlFoto == null) || (mlFoto.countFotoObjects() <= 0)) return;

        // Drawing runs on CompletableFuture's default background executor. Only setImageDrawable
        // is posted back, because views may only be touched on the UI thread.
        CompletableFuture.runAsync(() -> {
            Bitmap photoBitmap = mlFoto.getBitmap();
            // RGB_565 stores 2 bytes per pixel and no alpha. The photo is drawn onto it first so
            // that boxes and labels land on top.
            Bitmap bitmap = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            //
            // ----------------------------------------------------------------------------------------------------------
            // Obtem largura e a altura da imagem
            // ----------------------------------------------------------------------------------------------------------
            Integer width = photoBitmap.getWidth();
            Integer height = photoBitmap.getHeight();
            //
            // ----------------------------------------------------------------------------------------------------------
            // Desenha a imagem e todos os elementos
            // ----------------------------------------------------------------------------------------------------------
            canvas.drawBitmap(photoBitmap, 0f, 0f, null);
            //
            // ----------------------------------------------------------------------------------------------------------
            // Desenhar no canvas todos os 'objetos ML' descobertos
            // ----------------------------------------------------------------------------------------------------------
            int labelIndex = 1;
            for (MlFotoObject mlFotoObject : mlFoto.mlFotoObjects()) {
                drawBoundingBox(canvas, width, height, mlFotoObject);
                drawText(labelIndex, canvas, width, height, mlFotoObject);
                labelIndex++;
            }
            //
            // ----------------------------------------------------------------------------------------------------------
            // Libera o bitmap original e setta o bitmap com os boundingBox
            // ----------------------------------------------------------------------------------------------------------
            photoBitmap.recycle();
            act.runOnUiThread(() -> mImageView.setImageDrawable(new BitmapDrawable(act.getResources(), bitmap)));
        });
    }

    private static void drawBoundingBox(Canvas canvas, int width, int height, MlFotoObject mlFotoObject) {
        Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setColor(getBoundingBoxColor(mlFotoObject.opcaoResultado()));
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(8.0f);

        // Constrói o boundingBox baseado no percentual retornado
        Integer x1 = (int) (mlFotoObject.getX1() * width);
        Integer y1 = (int) (mlFotoObject.getY1() * height);
        Integer x2 = (int) (mlFotoObject.getX2() * width);
        Integer y2 = (int) (mlFotoObject.getY2() * height);

        RectF boundingBox = new RectF(x1, y1, x2, y2);
        canvas.drawRoundRect(boundingBox, 5f, 5f, boxPaint);
    }

    private static void drawText(int labelIndex, Canvas canvas, int width, int height, MlFotoObject mlFotoObject) {
        Float confidence = mlFotoObject.getConfidence();
        String labelText = mlFotoObject.getResultLabel();
        if ((confidence == null) || (TextUtils.isEmpty(labelText))) return;
        String text = String.format("#%d - %s", labelIndex, labelText);

        // Draw the label text
        Integer x1 = (int) (mlFotoObject.getX1() * width);
        // The text baseline sits 30 px above the box's top edge. For example, y1 = 0.1 on a
        // 1000-px-high photo puts the box top at 100 and the baseline at 70.
        Integer y1 = (int) (mlFotoObject.getY1() * height) - 30;

        Paint boxPaint = new Paint();
        boxPaint.setColor(getBoundingBoxColor(mlFotoObject.opcaoResultado()));
        boxPaint.setTextSize(60);

        Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
        boxPaint.getFontMetrics(fontMetrics);

        // Fills a background in the box color behind the text. FontMetrics.top is negative (above
        // the baseline), so the rectangle runs from ascent to descent with 5 px padding, and its
        // width is the measured text width plus padding. The text is then drawn over it in black.
        canvas.drawRect(x1 - 5,
                y1 + fontMetrics.top - 5,
                x1 + boxPaint.measureText(text) + 5,
                y1 + fontMetrics.bottom + 5,
                boxPaint);
        boxPaint.setColor(Color.BLACK);
        canvas.drawText(text,
                x1,
                y1,
                boxPaint);
    }

    /**
     * The checks run in a fixed order, so an option with several flags takes the first match:
     * isAprova, then isAprovaRessalvas, then isReprova, then isNeutra. No option, or no flag set,
     * gives black.
     */
    private static int getBoundingBoxColor(OpcaoResultado opcao) {
        if (opcao == null) return Color.BLACK;

        if (opcao.isAprova()) return Color.GREEN;
        if (opcao.isAprovaRessalvas()) return Color.YELLOW;
        if (opcao.isReprova()) return Color.RED;
        if (opcao.isNeutra()) return Color.BLUE;

        return Color.BLACK;
    }
}
