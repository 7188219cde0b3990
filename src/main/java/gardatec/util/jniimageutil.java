/*
 * Converts little-endian integers and packed 3-byte pixels into ARGB ints and Android bitmaps, and
 * writes bitmaps to PNG files.
 */
package gardatec.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class jniimageutil {
	/**
	 * Little-endian: bytes[base] is the low byte, so 01 02 03 04 gives 0x04030201.
	 */
	public static int ToInt32(final byte[] bytes, int base) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value += (bytes[i + base] & 0xff) << 8 * i;
		}
		return value;
	}
	
	/**
	 * Same order over three bytes; the result fits in 24 bits and is never negative.
	 */
	public static int ToInt24(final byte[] bytes, int base) {
		int value = 0;
		for (int i = 0; i < 3; i++) {
			value += (bytes[i + base] & 0xff) << 8 * i;
		}
		return value;
	}
	
	/**
	 * Maps format 1 to 4, formats 2 and 3 to 3, format 4 to 2, and any other value to 0.
	 */
	public static int ToSize(int format) {
		return format == 1 ? 4 : (format == 2 ? 3 : (format == 4 ? 2 : (format == 3 ? 3 : 0)));
	}
	
	public static int[] GetRGBPixels(byte[] bytes, int width, int height, int size) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < width * height; i++) {
			// Adding 0xff000000 sets full alpha; the first byte lands in blue, so bytes 10 20 30
			// give 0xff302010, with red 0x30.
			pixels[i] = 0xff000000 + ToInt24(bytes, 3 * i);
		}
		return pixels;
	}
	
	// rows are stored bottom-up, so they are flipped while converting
	public static int[] GetRGBPixels2(byte[] bytes, int width, int height, int size) {
		// bytes must hold at least 3*width*height values, or the read throws
		// ArrayIndexOutOfBoundsException.
		int[] pixels = new int[width * height];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Source row i goes to row height - i - 1: with height 4, row 0 becomes row 3.
				pixels[(height - i - 1) * width + j] = 0xff000000 + ToInt24(bytes, 3 * (i * width + j));
			}
		}
		return pixels;
	}
	
	public static Bitmap PixelsToBitmap(int[] pixels, int width, int height) {
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
	
	public static void BitmapToPng(Bitmap bitmap, String fullpath) {
		int quality = 85;
		File file = new File(fullpath);
		try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
                fos.flush();
            } finally {
                fos.close();
            }
		} catch (FileNotFoundException e) {
	            e.printStackTrace();
		} catch (IOException e) {
	            e.printStackTrace();
		}		
	}
}
