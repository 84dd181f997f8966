/*
 * Checks ImageHeaderReader.hasAlpha against PNG headers built byte by byte, a non-PNG file,
 * framework assets and missing paths. It also checks EGTBitmapWrapper.getFormat across bitmap
 * configs. Files go to the app's cache directory, so the reader gets real paths.
 */
package org.egret.egretframeworknative.egretjni;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import java.io.*;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderReaderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A PNG of the colour type, with a tRNS chunk or not, written to a file: its path. */
    private String png(int colorType, boolean trns) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
        // With trns false, a tEXt chunk takes the tRNS slot, so the two palette cases differ only
        // in whether tRNS is present.
        String[] types = {"IHDR", "PLTE", trns ? "tRNS" : "tEXt", "IDAT", "IEND"};
        for (String type : types) {
            // Each chunk follows the PNG layout of length, type, data and CRC, with the CRC always
            // written as zero. IHDR describes a 4 by 4 image at bit depth 8 with the given colour
            // type, and every other chunk carries three zero bytes.
            byte[] data = type.equals("IHDR") ? new byte[]{0, 0, 0, 4, 0, 0, 0, 4, 8, (byte) colorType, 0, 0, 0} : new byte[3];
            out.writeInt(data.length);
            out.writeBytes(type);
            out.write(data);
            out.writeInt(0);
        }
        return write(bytes.toByteArray());
    }

    private String write(byte[] data) throws IOException {
        File f = File.createTempFile("img", ".bin", ctx.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getAbsolutePath();
    }

    private static boolean alpha(String path) {
        return new ImageHeaderReader(path).hasAlpha();
    }

    @Test
    public void hasAlpha() throws Exception {
        // The relative names in the second assertion are read as assets, so FileTool gets the
        // asset manager first.
        FileTool.setAssetManager(ctx.getAssets());
        String jpeg = write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16});
        // By PNG colour type, 6 and 4 carry alpha and give true. Palette type 3 gives true only
        // with a tRNS chunk. Type 2 and the jpeg bytes give false.
        assertEquals(Arrays.asList(true, true, true, false, false, false),
                Arrays.asList(alpha(png(6, false)), alpha(png(4, false)), alpha(png(3, true)),
                        alpha(png(3, false)), alpha(png(2, false)), alpha(jpeg)));
        // assets (the framework's images: colour types 6 and 2), a file that is no image, missing ones
        assertEquals(Arrays.asList(true, false, false, false, false),
                Arrays.asList(alpha("images/android-logo-mask.png"), alpha("images/android-logo-shine.png"),
                        alpha("game_code_1.zip"), alpha("missing.png"), alpha(ctx.getCacheDir() + "/missing.png")));
    }

    @Test
    public void bitmapFormat() {
        Bitmap.Config[] configs = {Bitmap.Config.ARGB_8888, Bitmap.Config.RGB_565, Bitmap.Config.ARGB_4444,
                Bitmap.Config.ALPHA_8, Bitmap.Config.RGBA_F16};
        int[] formats = new int[configs.length];
        for (int i = 0; i < configs.length; i++) {
            Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            // Every bitmap starts as ARGB_8888 and is then reconfigured at the same 2 by 2 size.
            b.reconfigure(2, 2, configs[i]);
            formats[i] = new EGTBitmapWrapper(b, null).getFormat();
        }
        // There is one code per config, in the order above; RGBA_F16 gives 0, as a null bitmap
        // does below.
        assertArrayEquals(new int[]{1, 4, 7, 8, 0}, formats);
        assertEquals(0, new EGTBitmapWrapper(null, null).getFormat());
    }
}
