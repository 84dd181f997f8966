/*
 * Reads the start of an image, from a filesystem path when it begins with "/" and from the app's
 * assets otherwise, to tell PNG from JPEG and to decide whether the image carries alpha. The
 * constructor records the path, checks that it can be opened, detects the format from the leading
 * signature bytes and then fills the fields. For PNG it opens a fresh stream, reads width, height,
 * bit depth and color type from the header chunk, and for indexed color walks the chunks looking
 * for a transparency chunk. JPEG is always marked opaque. Each check opens and closes its own
 * stream.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageHeaderReader {
	String path;
	boolean valid;

    int bitDepth;

    int colorType;

    boolean alpha;

    /**
     * 1 = opaque, 0 otherwise
     */
    int transparency = 0;
    int width;
    int height;

    /**
     * Holds the cached detection result: 0 means not detected or not recognized, 1 PNG and 2 JPEG.
     * Once it is nonzero, isPng and isJpeg answer from it without reopening the file.
     */
    private int format = 0;

    public ImageHeaderReader(String imagePath) {
        load(imagePath);
    }

    /**
     * Expects the stream to be just past the 8-byte signature. It reads the first chunk's length,
     * skips its 4-byte type, and reads width and height as big-endian ints and then the bit depth
     * and color type bytes. It then skips the 3 remaining header bytes and the 4-byte CRC, which
     * leaves the stream at the next chunk's length field.
     */
    private void readPngHeader(DataInputStream in) throws IOException {
        readChunkLength(in);
        in.skip(4);
        width = in.readInt();
        height = in.readInt();
        bitDepth = in.readByte();
        colorType = in.readByte();
        in.skip(3);
        in.skip(4);
    }

    private void load(String imagePath) {
        path = imagePath;
        // valid must be set before parse, because detectFormat returns early when the file cannot
        // be opened and leaves format at 0.
        valid = exists();
        parse();
    }

    private boolean isPng() {
        if (format != 0) {
            return format == 1;
        }

        try {
            DataInputStream is = openStream();
            if (null == is) {
                return false;
            }
            // Nine bytes are requested but only the first eight are compared, so any file shorter
            // than nine bytes is rejected.
            byte data[] = new byte[9];
            int len = is.read(data);
            is.close();

            if (len < data.length) {
                return false;
            }

            byte png[] = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D,
                    0x0A, 0x1A, 0x0A};
            for (int i = 0; i < 8; i++) {
                if (data[i] != png[i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Handles one chunk per call and recurses for the next one. Each chunk is a 4-byte length, a
     * 4-byte type, the data and a 4-byte CRC. For example, a "PLTE" chunk of length 12 skips 12
     * bytes and then 4 bytes before the next call. Reaching end of stream at a length or type
     * field returns false.
     */
    private boolean findTransparencyChunk(DataInputStream in) throws IOException {
        long chunkLen = readChunkLength(in);
        if (chunkLen == -1) {
            return false;
        }

        byte[] typeBytes = new byte[4];
        if (in.read(typeBytes) == -1) {
            return false;
        }

        String chunkType = new String(typeBytes);
        if (chunkType.equals("tRNS")) {
            in.skip(chunkLen);
            in.skip(4);
            return true;
        }

        in.skip(chunkLen);
        in.skip(4);
        return findTransparencyChunk(in);
    }

    /**
     * Turns end of stream into -1 instead of an exception, which lets the chunk walk stop cleanly
     * after the last chunk.
     */
    private long readChunkLength(DataInputStream in) throws IOException {
        try {
            return in.readInt();
        } catch (EOFException eof) {
            return -1;
        }
    }

    private boolean isJpeg() {
        if (format != 0) {
            return format == 2;
        }

        try {
            DataInputStream is = openStream();
            if (null == is) {
                return false;
            }
            // Five bytes must be readable, although only the two-byte start marker FF D8 is
            // compared.
            byte data[] = new byte[5];
            int len = is.read(data);
            is.close();

            if (len < data.length) {
                return false;
            }

            byte jpg[] = new byte[]{(byte) 0xff, (byte) 0xd8};
            for (int i = 0; i < 2; i++) {
                if (data[i] != jpg[i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean exists() {
    	// A leading "/" selects the filesystem. Any other path is opened as an asset name, and an
    	// asset that fails to open counts as missing.
    	if (path.startsWith("/")) {
    		File f = new File(path);
			return f.isFile() && f.exists();
    	} else {
			AssetManager amgr = FileTool.getAssetManager();
			
			try {
				InputStream st = amgr.open(path);
				if (st != null) {
					st.close();
					return true;
				}
			} catch (Exception e) {
			}

			return false;
    	}
    }

    /**
     * The caller owns the returned stream and must close it. Opening an absent file or asset
     * throws IOException rather than returning null.
     */
    private DataInputStream openStream() throws IOException {
    	InputStream is;

    	if (path.startsWith("/")) {
    		is = new FileInputStream(new File(path));
    	} else {
			AssetManager amgr = FileTool.getAssetManager();
    		is = amgr.open(path);
    	}

        if (is != null) {
            return new DataInputStream(is);
        } else {
            return null;
        }
    }

    private void detectFormat() {
        if (!valid) {
            return;
        }

        // PNG is tested first, and the JPEG test only runs when the PNG test fails.
        if (isPng()) {
            format = 1;
        } else if (isJpeg()) {
            format = 2;
        } else {
            return;
        }
    }

    private void parse() {
        detectFormat();

        // An unrecognized format leaves alpha false and transparency 0.
        switch (format) {
            case 1:
                readPngChunks();
                break;
            case 2:
                setOpaque();
        }
    }

    private void readPngChunks() {
        // The stream is closed even when a truncated header or chunk makes reading throw.
        try (DataInputStream in = openStream()) {
            if (null == in) {
                return;
            }

            // Skips the 8-byte PNG signature that isPng already checked.
            in.skip(8);

            readPngHeader(in);
            // Color type 3 is indexed color, which has alpha only when a tRNS chunk is present.
            // Types 4 and 6 always carry an alpha channel. Any other type leaves the defaults
            // unchanged.
            if (colorType == 3) {
                if (!findTransparencyChunk(in)) {
                    transparency = 1;
                } else {
                    alpha = true;
                    transparency = 0;
                }
            } else if (colorType == 4 || colorType == 6) {
                alpha = true;
                transparency = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setOpaque() {
        transparency = 1;
        alpha = false;
    }

    public boolean hasAlpha() {
        return alpha;
    }
}
