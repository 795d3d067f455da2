package com.fenvilia.cximage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image for the printer: decoded with android.graphics and kept as one luminance value
 * (0 black to 255 white) per pixel. Rows are kept bottom-up, as in a device-independent bitmap:
 * row 0 is the bottom line until {@link #flip()} is called.
 */
public final class CxImage {

	// Error-diffusion kernels for dither methods 0 and 2 to 6: the divisor, then (dx, dy, weight)
	// triples. Method 1 is ordered dithering with the Bayer matrix below.
	private static final int[][] KERNELS = {
		{16, 1, 0, 7, -1, 1, 3, 0, 1, 5, 1, 1, 1},	// Floyd-Steinberg
		null,
		{32, 1, 0, 8, 2, 0, 4, -2, 1, 2, -1, 1, 4, 0, 1, 8, 1, 1, 4, 2, 1, 2},	// Burkes
		{42, 1, 0, 8, 2, 0, 4, -2, 1, 2, -1, 1, 4, 0, 1, 8, 1, 1, 4, 2, 1, 2,
			-2, 2, 1, -1, 2, 2, 0, 2, 4, 1, 2, 2, 2, 2, 1},	// Stucki
		{48, 1, 0, 7, 2, 0, 5, -2, 1, 3, -1, 1, 5, 0, 1, 7, 1, 1, 5, 2, 1, 3,
			-2, 2, 1, -1, 2, 3, 0, 2, 5, 1, 2, 3, 2, 2, 1},	// Jarvis-Judice-Ninke
		{32, 1, 0, 5, 2, 0, 3, -2, 1, 2, -1, 1, 4, 0, 1, 5, 1, 1, 4, 2, 1, 2,
			-1, 2, 2, 0, 2, 3, 1, 2, 2},	// Sierra
		{200, 2, 0, 32, -3, 1, 12, -1, 1, 26, 1, 1, 30, 3, 1, 16, -2, 2, 12, 0, 2, 26, 2, 2, 12,
			-3, 3, 5, -1, 3, 12, 1, 3, 12, 3, 3, 5},	// Stevenson-Arce
	};
	/**
	 * Bayer 4x4 threshold matrix, indexed by (y & 3) * 4 + (x & 3). It holds each value 0 to 15
	 * once.
	 */
	private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

	/**
	 * Luminance 0 to 255 per pixel, row-major, bottom row first until flip. It is null until a
	 * load succeeds and again after destroy.
	 */
	private int[] pixels;
	private int width;
	private int height;
	/**
	 * 24 after load and 1 after dither or a successful decreaseBpp. resample, light and negative
	 * leave it as it is.
	 */
	private int bpp;

	/**
	 * Decodes an image file. Fails for a type of -1 (unknown format) and for a file that cannot
	 * be decoded; transparent pixels are laid over white.
	 */
	public boolean load(String path, int type) {
		// Cleared first, so a failed load leaves isValid false rather than keeping the previous
		// image.
		destroy();
		Bitmap bitmap = type == -1 ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return false;
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		bitmap.recycle();
		pixels = new int[argb.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = argb[y * width + x];
				// The weights sum to 1000, so white (255, 255, 255) gives 255 and black gives 0.
				int lum = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
				// Unsigned shift, so alpha is 0 to 255 and never negative for opaque pixels.
				int alpha = c >>> 24;
				// Source line y goes to row height - 1 - y. Blending over white: alpha 0 gives
				// 255, and lum 0 at alpha 128 gives 255 * 127 / 255 = 127.
				pixels[(height - 1 - y) * width + x] = (lum * alpha + 255 * (255 - alpha)) / 255;
			}
		}
		bpp = 24;
		return true;
	}

	public boolean isValid() {
		return pixels != null;
	}

	/** Turns the image upside down. */
	public void flip() {
		int[] row = new int[width];
		// With an odd height the middle row stays in place.
		for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
			System.arraycopy(pixels, top * width, row, 0, width);
			System.arraycopy(pixels, bottom * width, pixels, top * width, width);
			System.arraycopy(row, 0, pixels, bottom * width, width);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Scales to newWidth x newHeight: mode 0 bilinear, 1 nearest pixel, 2 bicubic. */
	public void resample(int newWidth, int newHeight, int mode) {
		int[] out = new int[newWidth * newHeight];
		for (int y = 0; y < newHeight; y++) {
			for (int x = 0; x < newWidth; x++) {
				// Centre of the new pixel in source coordinates
				double sx = (x + 0.5) * width / newWidth - 0.5;
				// The rows use the same mapping: halving 100 rows to 50 maps y 0 to sy 0.5, midway
				// between rows 0 and 1.
				double sy = (y + 0.5) * height / newHeight - 0.5;
				double v;
				if (mode == 1) {
					v = at((int) Math.floor(sx + 0.5), (int) Math.floor(sy + 0.5));
				}
				else {
					int x0 = (int) Math.floor(sx);
					int y0 = (int) Math.floor(sy);
					// Any mode other than 0 and 1 takes the bicubic path. That path uses a 4x4
					// neighbourhood (i from -1 to 2) instead of 2x2.
					int r = mode == 0 ? 1 : 2;
					v = 0;
					double sum = 0;
					for (int j = 1 - r; j <= r; j++) {
						for (int i = 1 - r; i <= r; i++) {
							double w = weight(sx - (x0 + i), mode) * weight(sy - (y0 + j), mode);
							v += w * at(x0 + i, y0 + j);
							sum += w;
						}
					}
					// Dividing by the total weight keeps flat areas at their value even if the
					// weights do not sum to exactly 1.
					v /= sum;
				}
				// Catmull-Rom weights can be negative, so the result may fall below 0 or above
				// 255; hence the clamp.
				out[y * newWidth + x] = clamp((int) Math.round(v));
			}
		}
		pixels = out;
		width = newWidth;
		height = newHeight;
	}

	// Filter weight at distance d: triangle for bilinear, Catmull-Rom for bicubic
	private static double weight(double d, int mode) {
		d = Math.abs(d);
		if (mode == 0) {
			return Math.max(0, 1 - d);
		}
		return d < 1 ? 1.5 * d * d * d - 2.5 * d * d + 1
				: d < 2 ? -0.5 * d * d * d + 2.5 * d * d - 4 * d + 2 : 0;
	}

	// Pixel at (x, y), edges repeated
	private int at(int x, int y) {
		// Coordinates are clamped, so taps past the border read the edge pixel.
		return pixels[Math.min(Math.max(y, 0), height - 1) * width + Math.min(Math.max(x, 0), width - 1)];
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/** Brightness -255 to 255 is added; contrast -100 to 100 scales the distance from mid-gray. */
	public void light(int brightness, int contrast) {
		for (int i = 0; i < pixels.length; i++) {
			// Integer division truncates toward zero: contrast 50 turns 200 into 72 * 150 / 100 +
			// 128 = 236, before brightness. Contrast -100 gives 128 + brightness everywhere.
			pixels[i] = clamp((pixels[i] - 128) * (100 + contrast) / 100 + 128 + brightness);
		}
	}

	public void negative() {
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 255 - pixels[i];
		}
	}

	public int getBpp() {
		return bpp;
	}

	/**
	 * Reduces the image to 1 bit per pixel (the only depth supported), by threshold or, with
	 * errorDiffusion, Floyd-Steinberg. palette: null for the default black and white palette (the
	 * only one supported); clrImportant, the count of important colours, does not change the pixels.
	 */
	public boolean decreaseBpp(int bpp, boolean errorDiffusion, int[] palette, int clrImportant) {
		// Refuses before touching anything, so the pixels and bpp stay as they were.
		if (bpp != 1 || palette != null) {
			return false;
		}
		if (errorDiffusion) {
			return dither(0);
		}
		for (int i = 0; i < pixels.length; i++) {
			// 128 and above become white.
			pixels[i] = pixels[i] < 128 ? 0 : 255;
		}
		this.bpp = 1;
		return true;
	}

	/**
	 * Reduces the image to 1 bit per pixel: 0 Floyd-Steinberg, 1 ordered (Bayer), 2 Burkes,
	 * 3 Stucki, 4 Jarvis-Judice-Ninke, 5 Sierra, 6 Stevenson-Arce.
	 */
	public boolean dither(int method) {
		// KERNELS has seven entries, so methods 0 to 6 are accepted.
		if (method < 0 || method >= KERNELS.length) {
			return false;
		}
		int[] k = KERNELS[method];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int old = pixels[y * width + x];
				// In ordered mode a pixel is white when old exceeds BAYER * 16 + 8, so the
				// thresholds run from 8 to 248.
				int bit = k == null ? (old * 16 > BAYER[(y & 3) * 4 + (x & 3)] * 256 + 128 ? 255 : 0)
						: (old < 128 ? 0 : 255);
				pixels[y * width + x] = bit;
				// The error is spread over the next pixels in this row and the rows after it.
				for (int t = 1; k != null && t < k.length; t += 3) {
					int nx = x + k[t];
					int ny = y + k[t + 1];
					if (nx >= 0 && nx < width && ny < height) {
						// No kernel has a negative dy, so the error only reaches pixels not yet
						// visited. They may leave 0 to 255 here and are thresholded when reached.
						// An error of 127 with weight 7/16 adds 55.
						pixels[ny * width + nx] += (old - bit) * k[t + 2] / k[0];
					}
				}
			}
		}
		bpp = 1;
		return true;
	}

	/** Row i from the bottom (the top after flip), one bit a pixel, most significant first. */
	public byte[] getBits(int i) {
		// Rounded up to whole bytes: width 10 gives 2 bytes, and the unused low bits of the last
		// byte stay 0.
		byte[] row = new byte[(width + 7) / 8];
		for (int x = 0; x < width; x++) {
			if (pixels[i * width + x] >= 128) {
				// Set bits mark light pixels: x 9 sets 0x40 in byte 1.
				row[x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return row;
	}

	/** One luminance byte a pixel, rows in getBits' order. */
	public byte[] grayScale() {
		byte[] data = new byte[pixels.length];
		for (int i = 0; i < data.length; i++) {
			// Values 128 to 255 become negative bytes, so readers must treat them as unsigned.
			data[i] = (byte) pixels[i];
		}
		return data;
	}

	public void destroy() {
		pixels = null;
		width = 0;
		height = 0;
		bpp = 0;
	}
}
