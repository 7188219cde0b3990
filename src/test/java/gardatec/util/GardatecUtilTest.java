package gardatec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calvanor.sprite.TestApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GardatecUtilTest
{
	/**
	 * A 3x2 image with a red pixel at (0,0), a blue one at (2,1), and black elsewhere, written
	 * with ImageIO.
	 */
	static byte[] Png() throws Exception
	{
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xff0000);
		image.setRGB(2, 1, 0x0000ff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void bugAndCrashReportsAreCollectedAndSent() throws Exception
	{
		TestApp.Launch();
		jnibugreport.Post("the screen stays black", true);
		// The assertion message is the received report itself, so a mismatch shows the whole text.
		assertTrue(talk.TalkServer.Reports().get(0), talk.TalkServer.Reports().get(0).startsWith(
			"report: report=the screen stays black\nversionName=1.0.0\nversionCode=1\nandroid="));

		String crash = jnicrashreport.SharedInstance().Collect(new RuntimeException("boom", new IllegalStateException("no frame")));
		jniutil.Report("crash", crash);
		// Reports keeps the order of arrival: index 0 is the bug report posted above, and index 1
		// is this crash report.
		String sent = talk.TalkServer.Reports().get(1);
		assertTrue(sent, sent.startsWith("crash: versionName=1.0.0\nversionCode=1\n"));
		assertTrue(sent, sent.contains("\nMODEL=") && sent.contains("RuntimeException: boom") && sent.contains("IllegalStateException: no frame"));
	}

	@Test
	public void imagesDecodeFromBytesAndFromBottomUpBgrRows() throws Exception
	{
		Bitmap png = ((jniimage)jniimage.DecodeByteArray(Png())).GetBitmap();
		assertEquals(3, png.getWidth());
		assertEquals(2, png.getHeight());
		assertEquals(Color.RED, png.getPixel(0, 0));
		assertEquals(Color.BLUE, png.getPixel(2, 1));

		// two rows of two BGR pixels, the bottom row first
		byte[] rgb = { 0, 0, (byte)0xff, 0, (byte)0xff, 0, (byte)0xff, 0, 0, 0, 0, 0 };
		// Bytes 0-2 are (B0,G0,R255), which is red at (0,1). Bytes 3-5 are green at (1,1). Bytes
		// 6-8 have B=255, which is blue at the top row's (0,0). Bytes 9-11 are zero, which is
		// black at (1,0).
		Bitmap bitmap = ((jniimage)jniimage.DecodeRgbArray(2, 2, rgb)).GetBitmap();
		assertEquals(Color.RED, bitmap.getPixel(0, 1));
		assertEquals(Color.GREEN, bitmap.getPixel(1, 1));
		assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
		assertEquals(Color.BLACK, bitmap.getPixel(1, 0));
	}

	@Test
	public void versionsCompareNumericPartsWithMissingPartsAsZero()
	{
		// Parts compare as numbers, so 9 < 10. A plain string comparison would put "9" after "10".
		assertTrue(jniutil.EqualsVersion("1.2.9", "1.2.10") < 0);
		// A missing third part counts as 0, so "1.2" equals "1.2.0" and is below "1.2.1".
		assertEquals(0, jniutil.EqualsVersion("1.2", "1.2.0"));
		assertTrue(jniutil.EqualsVersion("1.2", "1.2.1") < 0);
		assertTrue(jniutil.EqualsVersion("1.0.0", "") >= 0);
	}
}
