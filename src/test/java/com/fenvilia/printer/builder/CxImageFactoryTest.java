/*
 * Tests CxImageFactory.decode, which reads an image file and returns printer bytes. The output is
 * a three-byte alignment prefix followed by either a run-length-encoded one-bit raster or, in gray
 * scale, one byte per pixel. Each test draws a small PNG from character rows in a temporary folder
 * and decodes it with a maximum width, an alignment code and POSPrinter.BitmapOptions. It then
 * compares the bytes whole, or after RunLengthEncoderTest.unpack rebuilds the raster.
 */
package com.fenvilia.printer.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import jpos.POSPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class CxImageFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Writes a PNG whose pixels are given by rows of characters: '#' black, '.' white, else gray.
	private String png(String name, String... rows) throws IOException {
		// The width comes from the first row, so every row should have the same length as the
		// first.
		Bitmap bitmap = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				char c = rows[y].charAt(x);
				bitmap.setPixel(x, y, c == '#' ? Color.BLACK : c == '.' ? Color.WHITE : Color.rgb(100, 100, 100));
			}
		}
		File file = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the exact black, white and gray values reach the decoder.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/**
	 * Starts after the alignment prefix at from, unpacks every slice and returns only the raster
	 * rows, discarding the slice heights.
	 */
	private static byte[] raster(byte[] out, int from) {
		return RunLengthEncoderTest.unpack(out, from, new ArrayList<>());
	}

	private static final String[] PATTERN = {
			"########........",
			"................",
			"################",
			"#.#.#.#.#.#.#.#.",
	};

	@Test
	public void decodeGivesAlignmentThenRunLengthRasterTopLineFirst() throws Exception {
		// Alignment -2 gives the prefix 1b 61 01. The rows pack to ff 00, 00 00, ff ff and aa aa.
		// Runs of 0x00 and 0xff are written as the byte and a count, giving ff 1, 0 3, ff 2, while
		// aa aa stays literal.
		byte[] out = CxImageFactory.decode(png("p.png", PATTERN), 16, -2, new POSPrinter.BitmapOptions());
		assertArrayEquals(new byte[] {0x1b, 0x61, 0x01,
				8, 'C', 'R', 0, 0, 0, 0, 0, 16, 0, 4, 0,
				(byte) 0xFF, 1, 0, 3, (byte) 0xFF, 2, (byte) 0xAA, (byte) 0xAA,
				8, 'C', 'R', (byte) 0xFF, 0}, out);
	}

	@Test
	public void smallerMaxWidthResamples() throws Exception {
		// Every 2x2 block is one color, so halving to width 8 gives the same rows in each resize
		// mode.
		String file = png("r.png",
				"########....####",
				"########....####",
				"..##..##..##..##",
				"..##..##..##..##");
		POSPrinter.BitmapOptions options = new POSPrinter.BitmapOptions();
		for (int mode = 0; mode <= 2; mode++) {
			options.inResizeMode = mode;
			byte[] out = CxImageFactory.decode(file, 8, -1, options);
			assertArrayEquals("mode " + mode, new byte[] {0x1b, 0x61, 0x00}, Arrays.copyOf(out, 3));
			// Row 0 halves to ####..## = 0xF3 and row 2 to .#.#.#.# = 0x55; the height also
			// halves, to 2.
			assertArrayEquals("mode " + mode, new byte[] {(byte) 0xF3, 0x55}, raster(out, 3));
		}
	}

	@Test
	public void grayScaleGivesLightenedLuminanceTopLineFirst() throws Exception {
		POSPrinter.BitmapOptions options = new POSPrinter.BitmapOptions();
		options.inGrayScale = true;
		options.inBrightness = 10;
		byte[] out = CxImageFactory.decode(png("g.png", "#.", "g#"), 2, -3, options);
		// Alignment -3 gives prefix 02, then one byte per pixel: black 0 plus brightness 10 is 10,
		// white stays 255, and gray 100 becomes 110.
		assertArrayEquals(new byte[] {0x1b, 0x61, 0x02, 10, (byte) 255, 110, 10}, out);
	}

	@Test
	public void ditherSetsDotsInProportionToGray() throws Exception {
		// Gray 100 is dark: without dithering every dot is set; dithered, about 100/255 of them stay white.
		String[] gray = new String[16];
		Arrays.fill(gray, "gggggggggggggggggggggggggggggggg");
		String file = png("d.png", gray);
		POSPrinter.BitmapOptions options = new POSPrinter.BitmapOptions();
		for (int method = -1; method <= 6; method++) {
			options.inDitherMethod = method;
			int dots = 0;
			for (byte b : raster(CxImageFactory.decode(file, 32, -1, options), 3)) {
				dots += Integer.bitCount(b & 0xFF);
			}
			// 32 by 16 pixels is 512 dots, so share is the fraction set; 1 - 100/255 is about
			// 0.61.
			double share = dots / 512.0;
			assertTrue("method " + method + ": " + share, method < 0 ? share == 1 : share > 0.55 && share < 0.67);
		}
	}

	@Test
	public void invalidInputThrowsOrGivesNull() throws Exception {
		String file = png("e.png", PATTERN);
		assertThrows(IllegalArgumentException.class,
				() -> CxImageFactory.decode(file + "x", 16, -1, new POSPrinter.BitmapOptions()));
		assertThrows(IllegalArgumentException.class,
				() -> CxImageFactory.decode(file, 16, 0, new POSPrinter.BitmapOptions()));
		// Each row sets one option to a value the decoder must reject: resize mode 3, brightness
		// 256, contrast -101 or dither method 7.
		int[][] bad = {{3, 0, 0, -1}, {0, 256, 0, -1}, {0, 0, -101, -1}, {0, 0, 0, 7}};
		for (int[] b : bad) {
			POSPrinter.BitmapOptions options = new POSPrinter.BitmapOptions();
			options.inResizeMode = b[0];
			options.inBrightness = b[1];
			options.inContrast = b[2];
			options.inDitherMethod = b[3];
			assertThrows(IllegalArgumentException.class, () -> CxImageFactory.decode(file, 8, -1, options));
		}
		// Not an image (Robolectric's legacy graphics otherwise hands back a stand-in bitmap, where a
		// device gives null), and an image whose extension names no known format
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File junk = tmp.newFile("junk.png");
		Files.write(junk.toPath(), new byte[] {1, 2, 3});
		assertNull(CxImageFactory.decode(junk.getPath(), 16, -1, new POSPrinter.BitmapOptions()));
		File unknown = new File(tmp.getRoot(), "e.xyz");
		assertTrue(new File(file).renameTo(unknown));
		// A readable PNG renamed to an unknown extension also gives null.
		assertNull(CxImageFactory.decode(unknown.getPath(), 16, -1, new POSPrinter.BitmapOptions()));
	}
}
