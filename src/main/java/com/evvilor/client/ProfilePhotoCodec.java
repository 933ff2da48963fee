/*
 * Turns a picked photo into the stored profile image in two steps. read drains a stream into
 * memory under a 20 MB cap. prepare then checks the type and dimensions, decodes at a reduced
 * sample size, centre-crops and scales to 256 by 256, and encodes JPEG at quality 88. Every
 * failure is an IOException whose message is ready to show.
 */
package com.evvilor.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a chosen profile photo and prepares the 256x256 JPEG that the server stores. Every
 * failure carries one of the messages that ProfilePhotos shows as it is.
 */
final class ProfilePhotoCodec {
    static final int MAX_BYTES = 20 * 1024 * 1024;
    /** Larger sources are refused before any pixel memory is allocated. */
    static final long MAX_PIXELS = 50_000_000L;
    static final int SIZE = 256;

    private ProfilePhotoCodec() { }

    static byte[] read(InputStream input) throws IOException {
        // A null stream fails with the same message as an undecodable photo.
        if (input == null) throw new IOException("Photo could not be decoded");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            // The check runs before writing, so the buffer never grows past MAX_BYTES; a stream of
            // exactly 20 MB passes.
            if (output.size() + length > MAX_BYTES) throw new IOException("Choose a photo up to 20 MB");
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    /** Accepts JPEG or PNG by signature and returns a centre-cropped 256x256 JPEG. */
    static byte[] prepare(byte[] source) throws IOException {
        String type = ChatImages.mime(source);
        if (!"image/jpeg".equals(type) && !"image/png".equals(type))
            throw new IOException("Choose a JPG or PNG profile photo");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the dimensions are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Photo could not be decoded");
        // The long cast keeps width times height from overflowing int.
        if ((long) bounds.outWidth * bounds.outHeight > MAX_PIXELS) throw new IOException("Choose a smaller photo");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halves while the shorter side stays at least 512, so the crop keeps its detail.
        while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= SIZE * 2) options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (decoded == null) throw new IOException("Photo could not be decoded");
        try {
            int side = Math.min(decoded.getWidth(), decoded.getHeight());
            // Picks the largest centred square: for 1000 by 750, side is 750, left is 125 and top
            // is 0.
            int left = (decoded.getWidth() - side) / 2, top = (decoded.getHeight() - side) / 2;
            Bitmap square = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            new Canvas(square).drawBitmap(decoded, new Rect(left, top, left + side, top + side),
                    new Rect(0, 0, SIZE, SIZE), new Paint(Paint.FILTER_BITMAP_FLAG));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!square.compress(Bitmap.CompressFormat.JPEG, 88, jpeg)) throw new IOException("Photo could not be prepared");
            return jpeg.toByteArray();
        } catch (RuntimeException failed) {
            throw new IOException("Photo could not be prepared");
        }
    }
}
