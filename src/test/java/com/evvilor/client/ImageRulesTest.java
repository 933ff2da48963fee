/*
 * Checks ProfilePhotoCodec and ChatImages with bytes made inside the test: zero-filled buffers for
 * the size limits, hand-built PNGs for the header and decode cases, and MediaTest pictures for
 * real photos. Native graphics mode lets the cropped bitmap's pixels be read back. failure turns a
 * thrown exception into its message, so each rule is checked by the text the user would see.
 */
package com.evvilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.evvilor.host.TalqRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The size, signature and message rules of chat images and profile photos. */
@RunWith(TalqRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRulesTest {
    /**
     * Lets the lambdas throw checked exceptions.
     */
    interface Work { void run() throws Exception; }

    /**
     * Returns null when the work succeeds, otherwise the message of the exception it threw.
     */
    static String failure(Work work) {
        try { work.run(); return null; } catch (Exception failed) { return failed.getMessage(); }
    }

    /**
     * Lays out a PNG chunk: a four-byte data length, the type and data, then a CRC-32 over type
     * and data; 13 bytes of IHDR data give a 25-byte chunk.
     */
    static byte[] chunk(String type, byte[] data) {
        ByteBuffer body = ByteBuffer.allocate(4 + data.length).put(type.getBytes()).put(data);
        CRC32 crc = new CRC32();
        crc.update(body.array());
        return ByteBuffer.allocate(12 + data.length).putInt(data.length).put(body.array()).putInt((int) crc.getValue()).array();
    }

    /** A black one-bit PNG of the size; with empty pixel data it is a header alone. */
    static byte[] png(int width, int height, boolean pixels) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Header fields are width and height, then bit depth 1 with the remaining fields zero,
        // matching the one-bit image described above.
        out.write(chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {1, 0, 0, 0, 0}).array()));
        if (pixels) {
            java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
            try (java.util.zip.DeflaterOutputStream deflate = new java.util.zip.DeflaterOutputStream(packed)) {
                // Each scanline is a filter byte plus one bit per pixel rounded up to whole bytes,
                // so width 8000 gives 1001 bytes; all zeros make every pixel black.
                byte[] row = new byte[1 + (width + 7) / 8];
                for (int y = 0; y < height; y++) deflate.write(row);
            }
            out.write(chunk("IDAT", packed.toByteArray()));
            out.write(chunk("IEND", new byte[0]));
        }
        return out.toByteArray();
    }

    @Test public void profilePhotosAreCheckedThenCentreCroppedTo256() throws Exception {
        // One byte over 20 MB is refused and exactly 20 MB is read in full, so the limit is
        // inclusive.
        assertEquals("Choose a photo up to 20 MB", failure(() -> ProfilePhotoCodec.read(new ByteArrayInputStream(new byte[20 * 1024 * 1024 + 1]))));
        assertEquals(20 * 1024 * 1024, ProfilePhotoCodec.read(new ByteArrayInputStream(new byte[20 * 1024 * 1024])).length);
        assertEquals("Choose a JPG or PNG profile photo", failure(() -> ProfilePhotoCodec.prepare(MediaTest.picture("gif", 10, 10))));
        // A header with no pixel data cannot decode, and an 8000 by 8000 image is refused as too
        // large even though its compressed data is small.
        assertEquals("Photo could not be decoded", failure(() -> ProfilePhotoCodec.prepare(png(4, 4, false))));
        assertEquals("Choose a smaller photo", failure(() -> ProfilePhotoCodec.prepare(png(8000, 8000, true))));

        // A 600 by 300 picture comes back as a 256 by 256 JPEG, with the left and right halves
        // kept on either side of the centre.
        byte[] prepared = ProfilePhotoCodec.prepare(MediaTest.picture("jpg", 600, 300));
        assertEquals("image/jpeg", ChatImages.mime(prepared));
        Bitmap photo = BitmapFactory.decodeByteArray(prepared, 0, prepared.length);
        assertEquals(256, photo.getWidth());
        assertEquals(256, photo.getHeight());
        assertTrue("left of centre is red", Color.red(photo.getPixel(60, 128)) > 200 && Color.blue(photo.getPixel(60, 128)) < 60);
        assertTrue("right of centre is blue", Color.blue(photo.getPixel(196, 128)) > 200 && Color.red(photo.getPixel(196, 128)) < 60);
    }

    @Test public void chatImagesAreCheckedBySizeAndSignature() throws Exception {
        // The same inclusive limit holds at MAX_BYTES, and an empty stream has its own error.
        assertEquals("Choose an image up to 5 MB", failure(() -> ChatImages.read(new ByteArrayInputStream(new byte[ChatImages.MAX_BYTES + 1]))));
        assertEquals(ChatImages.MAX_BYTES, ChatImages.read(new ByteArrayInputStream(new byte[ChatImages.MAX_BYTES])).length);
        assertEquals("This image is empty", failure(() -> ChatImages.read(new ByteArrayInputStream(new byte[0]))));
        // mime reads only the leading signature: a PNG header alone is enough, three JPEG bytes
        // suffice, GIF87a is recognised, and other text such as GIF88a or an SVG gives null.
        assertEquals("image/png", ChatImages.mime(png(1, 1, false)));
        assertEquals("image/jpeg", ChatImages.mime(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff}));
        assertEquals("image/gif", ChatImages.mime("GIF87a".getBytes()));
        assertNull(ChatImages.mime("GIF88a".getBytes()));
        assertNull(ChatImages.mime("<svg/>".getBytes()));
    }
}
