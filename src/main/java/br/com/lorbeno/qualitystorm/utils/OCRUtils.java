/*
 * Recognizes text in images by two routes. The ML Kit route is asynchronous: mlRecognize starts a
 * task, reports to an OCRListener and returns the Task, and mlRecognizeFromUri and the CameraX
 * analyzer feed images into it. The Play services vision route in mlRecognizeFromBitmap is
 * synchronous and returns text blocks sorted by position. Each call creates its own recognizer and
 * frees it afterwards, so none is kept between calls.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;
import android.util.SparseArray;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.NonNull;

public class OCRUtils {

    /**
     * onOcrCaptureStarted comes before processing begins. It is followed by onOcrCaptureFinished
     * with the text split into lines plus the raw ML Kit result, or by onOcrCaptureFailed with the
     * error.
     */
    public interface OCRListener {
        void onOcrCaptureStarted();
        void onOcrCaptureFinished(List<String> resultText, Text result);
        void onOcrCaptureFailed(Exception e);
    }

    /**
     * Holds a text with its bounding rectangle; as a non-static inner class it needs an OCRUtils
     * instance to create.
     */
    public class OCRTextBlock {
        private String text;
        private Rect boundingBlock;

        public void setBoundingBlock(Rect boundingBlock) {
            this.boundingBlock = boundingBlock;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBlock() {
            return boundingBlock;
        }
    }

    /**
     * If the image cannot be read from the URI, the error is logged, null is returned and the
     * listener is never called.
     */
    public static Task<Text> mlRecognizeFromUri(Uri uri, OCRListener listener){
        try {
            return mlRecognize(InputImage.fromFilePath(AppBase.getInstance(), uri), listener);
        } catch (IOException e) {
            QLog.e(OCRUtils.class, e);
        }
        return null;
    }

    /**
     * A new ML Kit client is created per call and closed by the completion listener, which runs
     * after both success and failure. The finished callback is skipped when the recognized text is
     * null, and the task is returned so callers can attach more listeners.
     */
    public static Task<Text> mlRecognize(InputImage image, OCRListener listener){
        final TextRecognizer textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        if(textRecognizer!=null) {
            if(listener!=null) listener.onOcrCaptureStarted();
            return textRecognizer.process(image)
                    .addOnSuccessListener(result -> {
                        String resultText = mlProcessText(result);
                        if (listener != null && resultText != null) {
                            final String[] lines = StringUtils.getLines(resultText);
                            listener.onOcrCaptureFinished(Arrays.asList(lines), result);
                        }
                    })
                    .addOnFailureListener(e -> {
                        if(listener!=null) listener.onOcrCaptureFailed(e);
                    })
                    .addOnCompleteListener(t -> textRecognizer.close());
        }
        return null;
    }

    /**
     * Returns the full recognized text string of the result.
     */
    private static String mlProcessText(Text texts) {
        String resultText = texts.getText();

        for (Text.TextBlock block: texts.getTextBlocks()) {
            block.getText();
            block.getCornerPoints();
            block.getBoundingBox();
            for (Text.Line line: block.getLines()) {
                line.getText();
                line.getCornerPoints();
                line.getBoundingBox();
                for (Text.Element element: line.getElements()) {
                    element.getText();
                    element.getCornerPoints();
                    element.getBoundingBox();
                }
            }
        }
        return resultText;
    }

    /**
     * Returns null when the vision recognizer is not operational, otherwise one string per text
     * block. The finally block releases the recognizer, including on the null return.
     */
    public static String[] mlRecognizeFromBitmap(Bitmap bmp, Context ctx) {
        List<String> ocr_text = new LinkedList<>();
        final com.google.android.gms.vision.text.TextRecognizer textRecognizer =
                new com.google.android.gms.vision.text.TextRecognizer.Builder(AppBase.getInstance()).build();
        try {
            if (textRecognizer.isOperational()) {
                final Frame frame = new Frame.Builder().setBitmap(bmp).build();
                final SparseArray<TextBlock> textBlocks = textRecognizer.detect(frame);
                final List<TextBlock> sortedTextBlocks = new ArrayList<>();

                for (int i = 0; i < textBlocks.size(); i++) {
                    final TextBlock textBlock = textBlocks.valueAt(i);
                    sortedTextBlocks.add(textBlock);
                }

                // top to bottom, then left to right
                Collections.sort(sortedTextBlocks, (o1, o2) -> {
                    // Example: blocks with (top, left) of (10, 50), (10, 5) and (3, 90) sort as
                    // (3, 90), (10, 5), (10, 50). Left decides only when tops are exactly equal,
                    // so a one-pixel difference in top already sets the order.
                    final int diffOfTops = o1.getBoundingBox().top - o2.getBoundingBox().top;
                    final int diffOfLefts = o1.getBoundingBox().left - o2.getBoundingBox().left;
                    if (diffOfTops != 0) {
                        return diffOfTops;
                    }
                    return diffOfLefts;
                });

                for (TextBlock textBlock : sortedTextBlocks) {
                    // Blocks without a value are dropped, so the array can be shorter than the
                    // number of detected blocks.
                    if (textBlock != null && textBlock.getValue() != null) {
                        ocr_text.add(textBlock.getValue());
                    }
                }
            } else {
                return null;
            }
        } finally {
            textRecognizer.release();
        }
       return ocr_text.toArray(new String[0]);
    }

    /**
     * A CameraX analyzer that sends each frame to mlRecognize with the current listener while
     * enabled, and setEnabled(false) pauses recognition without unbinding it.
     */
    public static class OCRImageAnalyser implements ImageAnalysis.Analyzer {
        @NonNull private OCRListener ocrListener;
        private boolean enabled = true;

        public OCRImageAnalyser(@NonNull OCRListener ocrListener) {
            this.ocrListener = ocrListener;
        }

        @NonNull
        public OCRListener getOcrListener() {
            return ocrListener;
        }

        public void setOcrListener(@NonNull OCRListener ocrListener) {
            this.ocrListener = ocrListener;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override @androidx.camera.core.ExperimentalGetImage
        synchronized public void analyze(ImageProxy imageProxy) {
            // When enabled, the frame and proxy are closed only once recognition completes, since
            // closing hands the buffer back to CameraX. A disabled analyzer closes the proxy at
            // once so frames keep flowing.
            if(enabled) {
                Image frame = imageProxy.getImage();
                if(frame != null) {
                    InputImage image = InputImage.fromMediaImage(frame, imageProxy.getImageInfo().getRotationDegrees());
                    final Task<Text> task = mlRecognize(image, ocrListener);
                    task.addOnCompleteListener(task1 -> {
                        frame.close();
                        imageProxy.close();
                    });
                }
            } else {
                imageProxy.close();
            }
        }
    }

}
