/*
 * Reads media files from a path, either to make a thumbnail of a set size or to learn a picture's
 * dimensions without decoding its pixels.
 */
package cn.com.milania.magnitymx.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Decoding helpers for the media files: thumbnails and picture sizes.
 */
public class BitmapUtilities {

    /**
     * A thumbnail of width x height: the picture decoded at the smallest sample that still covers
     * that size, or the first frame of a video; null when neither can be read.
     */
    public static Bitmap getBitmapThumbnail(String path, int width, int height) {
        BitmapFactory.Options bo = new BitmapFactory.Options();
        // The first pass reads only the width and height. For a file that is not a picture they
        // stay at -1.
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bo);
        // Example: a 4000x3000 photo for a 200x200 thumbnail gives min(20, 15) = 15, which the
        // decoder rounds down to 8, so it decodes at 500x375. An unreadable size gives 0 here, and
        // the max makes it 1.
        bo.inSampleSize = Math.max(Math.min(bo.outWidth / Math.max(width, 1), bo.outHeight / Math.max(height, 1)), 1);
        bo.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, bo);
        if (bitmap == null) {
            // If the picture decode fails, the file is tried as a video.
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        // A width or height of 0 or less returns the whole decoded bitmap, uncropped.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // The bitmap is scaled and centre-cropped to exactly width x height, and the decoded input
        // is recycled.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * The picture's width and height, or null when it is not a readable picture.
     */
    public static Point getBitmapSize(String path) {
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bo);
        if (bo.outWidth <= 0 || bo.outHeight <= 0) {
            return null;
        }
        return new Point(bo.outWidth, bo.outHeight);
    }
}
