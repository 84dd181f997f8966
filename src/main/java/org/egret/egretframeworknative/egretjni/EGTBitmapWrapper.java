package org.egret.egretframeworknative.egretjni;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class EGTBitmapWrapper {
    /**
     * 8 bits per pixel, using only alpha values. Very nice with the shaders
     * to apply lighting/colors
     */
    public static final int ANDROID_BITMAP_FORMAT_A_8 = 8;
    /**
     * 16 bits per pixel, each component has 4 bits.
     */
    public static final int ANDROID_BITMAP_FORMAT_RGBA_4444 = 7;
    /**
     * 16 bits per pixel,red and blue components has 5 bits, green component has
     * 6 bits. No alpha channel.
     */
    public static final int ANDROID_BITMAP_FORMAT_RGB_565 = 4;
    /**
     * 32 bits per pixel. Each component has 8 bits. Full quality if we have the
     * alpha channel. E.g. PNG images with alpha channel can be used in the best
     * way.
     */
    public static final int BITMAP_FORMAT_RGBA_8888 = 1;
    /**
     * Unknow format
     */
    public static final int BITMAP_FORMAT_UNKNOW = 0;
    /**
     * Parallel to formatTypes: index i of this array maps to formatTypes[i]. Both arrays must keep
     * the same length and order.
     */
    private static final Bitmap.Config[] configarray = new Bitmap.Config[]{Bitmap.Config.ARGB_8888, Bitmap.Config.RGB_565, Bitmap.Config.ARGB_4444, Bitmap.Config.ALPHA_8};
    /**
     * For example, RGB_565 sits at index 1 and maps to 4.
     */
    private static final int[] formatTypes = new int[]{BITMAP_FORMAT_RGBA_8888, ANDROID_BITMAP_FORMAT_RGB_565, ANDROID_BITMAP_FORMAT_RGBA_4444, ANDROID_BITMAP_FORMAT_A_8};
    private Bitmap _bitmap;
    private BitmapFactory.Options _options;

    public EGTBitmapWrapper(Bitmap bitmap, BitmapFactory.Options options) {
        this._bitmap = bitmap;
        this._options = options;
    }

    public Bitmap getBitmap() {
        return this._bitmap;
    }

    /**
     * Returns 0, the unknown format, when there is no bitmap, the config is null, or the config is
     * not listed in configarray.
     */
    public int getFormat() {

        if (this._bitmap != null) {


            Bitmap.Config config = this._bitmap.getConfig();


            if (config == null) {
                return BITMAP_FORMAT_UNKNOW;
            }
            // Stops after the last configarray entry, so an unlisted config falls through to 0.
            for (int i = 0; ; i++) {


                if (i >= configarray.length) {
                    break;
                }

                if (config.equals(configarray[i])) {
                    return formatTypes[i];
                }
            }
        }
        return BITMAP_FORMAT_UNKNOW;
    }

    /**
     * 0 when no bitmap is wrapped; the same applies to getWidth.
     */
    public int getHeight() {
        if (this._bitmap == null) {
            return 0;
        }
        return this._bitmap.getHeight();
    }

    public int getWidth() {
        if (this._bitmap == null) {
            return 0;
        }
        return this._bitmap.getWidth();
    }
}
