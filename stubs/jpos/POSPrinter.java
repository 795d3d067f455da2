/*
 * Stand-in for the JavaPOS POSPrinter control, which no registry serves: only the bitmap options
 * that CxImageFactory reads.
 */
package jpos;

public class POSPrinter {
	public static class BitmapOptions {
		public int inResizeMode;
		public int inBrightness;
		public int inContrast;
		public boolean inGrayScale;
		public int inDitherMethod = -1;
	}
}
