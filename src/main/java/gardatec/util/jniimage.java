/*
 * Wraps a Bitmap decoded from a byte array passed as Object, either raw 3-byte pixels with rows
 * flipped through GetRGBPixels2 or an encoded image, and returns the wrapper as Object.
 */
package gardatec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class jniimage {
	private Bitmap m_bmp = null;
	
	public Bitmap GetBitmap() {
		return m_bmp;
	}
	
	public static Object DecodeRgbArray(int width, int height, Object data) {
		jniimage inst = new jniimage();
		// data must be a byte[], or the cast throws ClassCastException; it needs at least
		// width*height*3 bytes.
		final byte[] bytes = (byte[]) data;
		assert(bytes != null);
		inst.m_bmp = jniimageutil.PixelsToBitmap(jniimageutil.GetRGBPixels2(bytes, width, height, 3), width, height);
		return inst;
	}
	
	public static Object DecodeByteArray(Object data) {
		jniimage inst = new jniimage();
		final byte[] bytes = (byte[]) data;
		assert(bytes != null);
		inst.m_bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// On failure the wrapper is still returned with a null bitmap, so callers must check
		// GetBitmap.
		if (inst.m_bmp == null) jnilog.Error("decode failed");
		return inst;
	}
}
