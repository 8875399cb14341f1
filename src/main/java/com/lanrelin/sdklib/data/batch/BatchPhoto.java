/*
 * Holds one photo attached to a batch: its description, comment, position, modified value, a
 * thumbnail built at construction and, when asked, the encoded image bytes. The constructor
 * decodes the bytes into a thumbnail whose longer side is THUMBNAIL_SIZE. The getters and setters
 * read and write the fields under one shared lock.
 */
package com.lanrelin.sdklib.data.batch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;

public class BatchPhoto {
    private String mDescription;
    private String mComment;
    private Bitmap mThumbNail;
    private int mModified;
    private byte[] mImage;
    private int mPosition;

    /**
     * Guards every getter and setter below; the constructor sets the fields without taking it.
     */
    private Object mLock = new Object();

    public static int THUMBNAIL_SIZE = 128;

    public BatchPhoto(String description, String comment, byte[] image, int position, int dateTime, boolean cacheImage)
    {
        mDescription = description;
        mComment = comment;
        mModified = dateTime;
        mPosition = position;

        // The thumbnail is built from the bytes even when they are not cached, so an uncached
        // photo still has a preview while getData returns null.
        generateThumbnail(image);

        if (cacheImage)
            mImage = image;
        else
            mImage = null;
    }

    private void generateThumbnail(byte[] data)
    {
        if (data != null)
        {
            int sampleSize = 1;

            BitmapFactory.Options bi = new BitmapFactory.Options();
            bi.inJustDecodeBounds = true;
            // This first pass reads only the image size and allocates no pixels, so the sample
            // size can be chosen before the real decode.
            BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, bi);

            // Example: a 1024x768 image halves to 512x384, then 256x192, then stops because 96
            // would fall below 128, giving a sample size of 4. Bytes that cannot be decoded leave
            // both sizes at -1, so the loop never runs and the sample size stays 1.
            int scaleW = bi.outWidth;
            int scaleH = bi.outHeight;

            // halve the dimensions while both stay at least THUMBNAIL_SIZE
            for (sampleSize = 1; scaleW > 1 && scaleH > 1; scaleW /= 2, scaleH /= 2, sampleSize *= 2) {
                if (scaleW / 2 < THUMBNAIL_SIZE) {
                    break;
                }
                if (scaleH / 2 < THUMBNAIL_SIZE) {
                    break;
                }
            }

            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inSampleSize = sampleSize;
            Bitmap thumbnail = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, bo);
            if (thumbnail == null)
            {
                // Bytes that cannot be decoded get the same 8x8 placeholder as a null image.
                mThumbNail = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
                return;
            }

            // Scales the sampled bitmap so its longer side is THUMBNAIL_SIZE. The roughly 256x192
            // decode from the example becomes 128x96, and a square image takes the else branch and
            // becomes 128x128.
            int width, height;
            if (thumbnail.getWidth() > thumbnail.getHeight())
            {
                width = THUMBNAIL_SIZE;
                height = (int)((width / (double) thumbnail.getWidth()) * thumbnail.getHeight());
            }
            else
            {
                height = THUMBNAIL_SIZE;
                width = (int)((height / (double) thumbnail.getHeight()) * thumbnail.getWidth());
            }

            mThumbNail = Bitmap.createScaledBitmap(thumbnail, width, height, true);
        }
        else
        {
            // A null image gets an 8x8 placeholder, so every path through this method leaves
            // mThumbNail set.
            mThumbNail = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
        }
    }

    public int getModified()
    {
        synchronized (mLock)
        {
            return mModified;
        }
    }

    public void setModified(int modified)
    {
        synchronized (mLock)
        {
            mModified = modified;
        }
    }

    public String getDescription()
    {
        synchronized (mLock)
        {
            return mDescription;
        }
    }

    public String getComment()
    {
        synchronized (mLock)
        {
            return mComment;
        }
    }

    public void setComment(String comment)
    {
        synchronized (mLock)
        {
            mComment = comment;
        }
    }

    public Bitmap getThumbNail()
    {
        synchronized (mLock)
        {
            // Hands back a bitmap created from the stored thumbnail rather than the field itself.
            return mThumbNail != null ? Bitmap.createBitmap(mThumbNail) : null;
        }
    }

    public byte[] getData()
    {
        synchronized (mLock) {
            // Returns a clone, so changing the returned array leaves the stored bytes untouched;
            // it is null when the image was not cached.
            return mImage != null ? mImage.clone() : null;
        }
    }

    public int getPosition()
    {
        synchronized (mLock) {
            return mPosition;
        }
    }

    public void setPosition(int position)
    {
        synchronized (mLock) {
            mPosition = position;
        }
    }
}
