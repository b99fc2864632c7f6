package com.lorranix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide options that fill the image view and crop the photo keeping its anchor in sight. The
 * anchor is the one ProjectUtil.createAnchoredCrop works out from the listing's photo anchor:
 * 0 top left, 2 top right, 4 bottom right, 6 bottom left (clockwise from the top left corner,
 * odd numbers being the sides between) and 8 the centre.
 */
public class ImageLoadOptions extends RequestOptions {

    public ImageLoadOptions(Context context, int anchor) {
        transform(new AnchoredCrop(anchor));
    }

    static class AnchoredCrop extends BitmapTransformation {
        private static final String ID = "com.lorranix.android.util.ImageLoadOptions.AnchoredCrop";
        /** Share of the overflow cut from the left (x) and the top (y), by anchor. */
        private static final float[] X = {0f, 0.5f, 1f, 1f, 1f, 0.5f, 0f, 0f, 0.5f};
        private static final float[] Y = {0f, 0f, 0f, 0.5f, 1f, 1f, 1f, 0.5f, 0.5f};

        private final int anchor;

        AnchoredCrop(int anchor) {
            this.anchor = anchor;
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            int width = toTransform.getWidth();
            int height = toTransform.getHeight();
            if (width == outWidth && height == outHeight) {
                return toTransform;
            }
            float scale;
            float dx = 0;
            float dy = 0;
            if (width * outHeight > outWidth * height) {
                scale = (float) outHeight / height;
                dx = (outWidth - width * scale) * X[anchor];
            } else {
                scale = (float) outWidth / width;
                dy = (outHeight - height * scale) * Y[anchor];
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

            Bitmap result = pool.get(outWidth, outHeight, toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
            TransformationUtils.setAlpha(toTransform, result);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(toTransform, matrix, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.setBitmap(null);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AnchoredCrop && ((AnchoredCrop) o).anchor == anchor;
        }

        @Override
        public int hashCode() {
            return ID.hashCode() * 31 + anchor;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(ByteBuffer.allocate(4).putInt(anchor).array());
        }
    }
}
