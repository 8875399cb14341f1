/*
 * Turns image files and streams into size-limited JPEG files. resize first reads only the image
 * bounds and picks a power-of-two sample factor against a side limit taken from the camera-quality
 * preference. It then decodes the pixels and scales and rotates them in one pass by the EXIF
 * orientation, read through a content URI for the file. create writes that bitmap at quality 85,
 * then keeps re-encoding the written file at lower quality while it is larger than MAX_FILE_SIZE.
 * The stream overloads copy their input to a temporary file and reuse the file path, and other
 * helpers draw a View into a bitmap, crop square thumbnails, encode bitmaps to temporary JPEG
 * files and convert between dp and pixels.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.NonNull;

/**
 * Utilitário para geração de imagens.
 */
public class BitmapUtils
{
	/**
	 * Longest side allowed after resizing: getMaxResolution picks RESOLUTION_NORMAL only when the
	 * preference equals RESOLUTION_NORMAL_ARG_PARAM, otherwise this value.
	 */
	private static final int RESOLUTION_HIGH = 3456;
	private static final int RESOLUTION_NORMAL = 2048;
    private static final int RESOLUTION_NORMAL_ARG_PARAM = 1800;

	/**
	 * Width and height in pixels of the center-cropped square made by createThumb.
	 */
	private static final int THUMBNAIL_SIZE = 480;
	/**
	 * Byte limit (1,048,576) above which create re-encodes the output and isLarge answers true.
	 */
	private static final int MAX_FILE_SIZE = 1 * 1024 * 1024;
    private static final int MAX_QUALITY = 100;

    private static int[] SIZES =  {4608, 3264, 2432, 1440};

	/**
	 * Returns a stream over the written output file, or null when decoding or any I/O step fails,
	 * the error only being logged; the caller owns the returned stream and must close it.
	 */
	public static InputStream create(File input, File output) {
		try {
			Bitmap bitmap = resize(input);
			if (bitmap == null) throw new IOException("Unable to decode image: " + input);
			try (OutputStream destinationStream = new FileOutputStream(output))
			{
                // compress closes the file stream through its buffered wrapper and recycles the
                // bitmap, so this bitmap is not usable after this call.
                compress(destinationStream, bitmap, 85);
                QLog.d(BitmapUtils.class, "Processing image (default compression 85q): " + output.toString() + "=" + output.length());
			}

            // Each pass decodes the previous JPEG again and rewrites it at this quality, lowering
            // it by 10 each time (75, 65, 55 and so on) until the file is no larger than
            // MAX_FILE_SIZE.
            int qualityPercent = 75;
            while(output.length() > MAX_FILE_SIZE)
            {
                // The current output is copied aside first because opening a FileOutputStream on
                // output truncates it, and this pass must decode the bytes written by the last
                // one.
                File tempFile = FileUtils.createTempFile();
                FileUtils.copy(output, tempFile);
                FileUtils.touch(output);

                // getBitmap closes this FileInputStream through its buffered wrapper once decoding
                // ends.
                bitmap = getBitmap(new FileInputStream(tempFile));
                try(OutputStream destinationStream = new BufferedOutputStream(new FileOutputStream(output)))
                {
                    compress(destinationStream, bitmap, qualityPercent);
                    qualityPercent += -10;
                }

                QLog.d(BitmapUtils.class, "** Recompressing image (compression " + qualityPercent + "q): " + output.toString() + "=" + output.length());
                bitmap.recycle();
                FileUtils.forceDelete(tempFile);
            }

			return new FileInputStream(output);
		}
		catch (IOException e)
		{
			QLog.e(BitmapUtils.class, e);
		}
		return null;
	}

	/**
	 * Copies the stream to a temp file so the file overload can open the image twice (bounds, then
	 * pixels) and resolve a URI for it; the temp copy is deleted after create returns, including
	 * when it returns null.
	 */
	public static InputStream create(InputStream input, File output) {
		try {
			File sourceFile = FileUtils.createTempFile();
			FileUtils.write(sourceFile, input);

			InputStream inputStream = create(sourceFile, output);
			FileUtils.forceDelete(sourceFile);

			return inputStream;
		} catch (IOException e) {
            QLog.e(BitmapUtils.class, e);
		}
		return null;
	}

    public static boolean isLarge(File input) throws IOException {
        return isLarge(new FileInputStream(input));
    }

	/**
	 * Compares InputStream.available(), the byte count the stream reports it can supply without
	 * blocking, with MAX_FILE_SIZE.
	 */
	public static boolean isLarge(InputStream input) throws IOException {
		return input.available() > MAX_FILE_SIZE;
	}

	/**
	 * Measures the view at exactly the screen's pixel width and height and lays it out before
	 * drawing; without measure and layout the view would have no size and the bitmap could not be
	 * created at the right dimensions.
	 */
	public static Bitmap create(Context context, View inputView)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int spec = View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY);
		int spec2 = View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY);

		inputView.measure(spec, spec2);
		inputView.layout(0, 0, inputView.getMeasuredWidth(),
                inputView.getMeasuredHeight());

		Bitmap b = Bitmap.createBitmap(
                inputView.getMeasuredWidth(), inputView.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		inputView.draw(c);
		return b;
	}

    /**
     * Decodes the whole stream at full resolution (sample size 1); the stream is closed when the
     * try block ends, and I/O errors are logged with the result left null.
     */
    public static Bitmap getBitmap(InputStream input) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        try(BufferedInputStream buffer = new BufferedInputStream(input)) {
            bitmap = BitmapFactory.decodeStream(buffer, null, options);
            QLog.d(BitmapUtils.class, "width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
        } catch (IOException e) {
            QLog.e(BitmapUtils.class, e);
        }
        return bitmap;
    }

    /**
     * Decodes the stream fully, lets ThumbnailUtils center-crop and scale it to THUMBNAIL_SIZE
     * square, writes it as JPEG at quality 100 and returns a stream over the output file, or null
     * after logging an I/O error.
     */
    public static InputStream createThumb(InputStream input, File output) {
        try(BufferedInputStream in = new BufferedInputStream(input))
        {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            try(OutputStream fileOut = new FileOutputStream(output))
            {
                compress(fileOut, thumbnail, MAX_QUALITY);
            }
            return new FileInputStream(output);
        } catch (IOException e) {
            QLog.e(BitmapUtils.class, e);
        }
        return null;
    }


	/**
	 * Rotates the top-left width by height region of src by rotationAngle degrees with filtering;
	 * returns null for a null src or when createBitmap throws, the error being logged.
	 */
	public static Bitmap createBitmap(Bitmap src, int width, int height, int rotationAngle) {
		if(src == null) return null;
		Bitmap dst = null;
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationAngle);

			// rotate the Bitmap
			dst = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);

		} catch (Exception e) {
			QLog.e(BitmapUtils.class, e);
		}
		return dst;
	}

	/**
	 * Maps the EXIF orientation tag to the clockwise angle that shows the image upright; a missing
	 * tag reads as 1 (normal), and mirrored or transposed orientations fall to the default 0.
	 */
	private static int getFixingRotateAngle(Uri photoUri) throws IOException {
		AppBase ctx = AppBase.getInstance();
        try (InputStream stream = ctx.getContentResolver().openInputStream(photoUri)) {
            ExifInterface ei = new ExifInterface(stream);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
	}


	/**
	 * Encodes at full quality into a new temp file and returns it, or null if no temp file could
	 * be created.
	 */
	public static File compress(Bitmap inputBitmap) throws IOException
	{
		return compress(inputBitmap, 100);
	}

	/**
	 * Encoding errors are logged rather than thrown, so the returned file can be empty or
	 * incomplete.
	 */
	private static File compress(Bitmap inputBitmap, int quality) throws IOException
	{
		File tempFile = FileUtils.createTempFile();
		if(tempFile == null) return tempFile;

		try(FileOutputStream fos = new FileOutputStream(tempFile); BufferedOutputStream bos = new BufferedOutputStream(fos))
		{
            inputBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            bos.flush();
		}
		catch (IOException e)
		{
            QLog.e(BitmapUtils.class, e);
		}

		return tempFile;
	}

    /**
     * Closing the buffered wrapper also closes outputStream, and the bitmap is recycled right
     * after encoding, so callers must not reuse either.
     */
    private static void compress(@NonNull OutputStream outputStream, Bitmap inputBitmap, int quality) throws IOException
	{
        try (BufferedOutputStream bos = new BufferedOutputStream(outputStream)) {
            inputBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            inputBitmap.recycle();
            bos.flush();
        }
	}

	/**
	 * Reads the file twice, bounds first to choose the sample factor and then the pixels, with the
	 * EXIF rotation looked up in between; returns null when the pixel decode gives nothing or an
	 * I/O error occurs.
	 */
	public static Bitmap resize(File input) {

		// Read only the image bounds

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		try (FileInputStream fis = new FileInputStream(input)) {
            BitmapFactory.decodeStream(fis, null, bmOptions);
		} catch (FileNotFoundException e) {
			QLog.e(BitmapUtils.class, e);
		} catch (IOException e) {
			QLog.e(BitmapUtils.class, e);
		}

        // When no URI is obtained or the EXIF data can't be read, the angle stays 0 and the image
        // is kept as stored.
        Uri uri = FileUtils.getUriForFile(AppBase.getInstance(), input);
        int rotationAngle = 0;
        if (uri != null) {
            try {
                rotationAngle = BitmapUtils.getFixingRotateAngle(uri);
            } catch (IOException e) {
                QLog.e(BitmapUtils.class, e);
            }
        }
        int size = getMaxResolution();
		int factor = calculateSampleFactor(bmOptions, size, size);

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = factor;

        Bitmap b = null;
		try (FileInputStream fis = new FileInputStream(input))
        {
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
			if (bitmap == null) return null;
			b = scaleBitmap(bitmap, size, rotationAngle);
			// The decoded bitmap can be freed here because every branch of scaleBitmap produces a
			// separate bitmap, either transformed or copied.
			bitmap.recycle();
			QLog.d(BitmapUtils.class, "width=" + b.getWidth() + ", height=" + b.getHeight());
		} catch (FileNotFoundException e) {
			QLog.e(BitmapUtils.class, e);
		} catch (IOException e) {
			QLog.e(BitmapUtils.class, e);
		}
		return b;
	}

	/**
	 * Returns a power of two for inSampleSize: 1 when the image already fits, otherwise doubled
	 * while both half-dimensions divided by the factor still exceed the request. Example:
	 * 9000x6000 against 2048 gives halves 4500x3000, 3000 > 2048 and 4500 > 2048 so factor becomes
	 * 2, then 1500 fails, so 2 is returned; 4000x3000 gives halves 2000x1500 and stays at 1.
	 */
	private static int calculateSampleFactor(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int factor = 1;

		if (height > requestedHeight || width > requestedWidth) {

			// Half of the raw height and width
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			while((heightRatio / factor) > requestedHeight && (widthRatio / factor) > requestedWidth) {
                factor *= 2;
            }
		}
		return factor;
	}

	/**
	 * Only the exact preference value 1800 selects 2048; any other value selects 3456.
	 */
	private static int getMaxResolution() {
        return AppPreferences.getCameraPictureQuality() == RESOLUTION_NORMAL_ARG_PARAM ? RESOLUTION_NORMAL : RESOLUTION_HIGH;
	}

	/**
	 * Scales so the longer side equals size, keeping the aspect ratio, and rotates in the same
	 * matrix pass: 4500x3000 with size 2048 gives ratio 2048/4500, about 0.455, so roughly
	 * 2048x1365. With no scaling or rotation it returns a mutable copy, so the caller may recycle
	 * the input.
	 */
	private static Bitmap scaleBitmap(Bitmap bitmap, int size, int rotationAngle) {
		if(Math.max(bitmap.getHeight(), bitmap.getWidth()) > size) {
			float ratio = (Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight()));
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);
			matrix.postRotate(rotationAngle);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} else if (rotationAngle != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationAngle);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} else {
			bitmap = bitmap.copy(bitmap.getConfig(), true);
		}
		return bitmap;
	}

	/**
	 * densityDpi divided by 160 (DENSITY_DEFAULT) is the scale from dp to pixels; at 480 dpi, 10
	 * dp becomes 30 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
}
