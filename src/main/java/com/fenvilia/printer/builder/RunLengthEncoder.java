/*
 * Compresses a 1-bit raster, packed eight pixels per byte row by row, into a stream of printer
 * slice commands. encode walks the image top to bottom in slices, starting at 600 rows for the
 * first and 200 for later ones, and may shorten a slice so it ends at blank rows. Each slice gets
 * a header with width and height, then its run-length encoded bytes from compress, then a closing
 * command. compress measures runs of 0x00 and 0xFF with getCodeCount.
 */
package com.fenvilia.printer.builder;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class RunLengthEncoder {
	private static final String	TAG	= RunLengthEncoder.class.getSimpleName();
	private static byte[]		RLE_COMMAND1;
	private static byte[]		RLE_COMMAND3;
	private static int			FIRST_HEIGHT;
	private static int			HEIGHT;
	static int					BUFFER_CAPACITY;
	private static boolean		orgMode;

	static {
		// Slice header prefix; encode appends the width and the height after it, each as two
		// bytes, low byte first.
		RLE_COMMAND1 = new byte[] { 0x08, (byte) 'C', (byte) 'R', 0, 0, 0, 0, 0 };
		RLE_COMMAND3 = new byte[] { 0x08, (byte) 'C', (byte) 'R', (byte) 0xFF, 0 };
		FIRST_HEIGHT = 600;
		HEIGHT = 200;
		// Output size in bytes when encode allocates its own buffer; more data makes encode throw
		// IllegalArgumentException.
		BUFFER_CAPACITY = 172032;
		// When false, searchPositionForCuttingAvailable may shorten slices; when true, slices keep
		// the planned height.
		orgMode = false;
	}

	public RunLengthEncoder() {
	}

	/**
	 * Data compression. <BR/>
	 * Splits the image into horizontal slices and run-length encodes each slice.
	 * 
	 * @param srcData
	 *            - source image data array
	 * @param imageWidth
	 *            - source image data array width
	 * @param imageHeight
	 *            - source image data array height
	 * @param buffer
	 *            - output buffer, or null to allocate a new one
	 * @return compressed data array when buffer is null, otherwise null (the data is written to buffer).
	 * @throws IllegalArgumentException when the compressed data does not fit the buffer
	 */
	public static byte[] encode(byte[] srcData, int imageWidth, int imageHeight, ByteBuffer buffer) {
		ByteBuffer outputBuffer;
		if (buffer == null) {
			outputBuffer = ByteBuffer.allocate(BUFFER_CAPACITY);
		} else {
			outputBuffer = buffer;
		}
		boolean isFirst = true;
		int srcLineSize = 0;
		int ysize = 0;

		// Bytes per row, rounding up a partial byte: width 385 gives 49, width 384 gives 48.
		if(imageWidth % 8 == 0){
			srcLineSize = imageWidth / 8;
		} else{
			srcLineSize = imageWidth / 8 + 1;
		}
		int slicetmp = FIRST_HEIGHT;
		int offset = 0;

		try {
			while(imageHeight > 0){
				if (imageHeight > slicetmp) {
					outputBuffer.put(RLE_COMMAND1);

					// Width is rounded up to a multiple of 8: 385 becomes 392, written as 0x88
					// then 0x01.
					int wSize = imageWidth % 8 == 0 ? imageWidth : ((imageWidth / 8) + 1) * 8;

					outputBuffer.put((byte) (wSize % 256));
					outputBuffer.put((byte) (wSize / 256));
					
					if(orgMode) {
						outputBuffer.put((byte) (slicetmp % 256));
						outputBuffer.put((byte) (slicetmp / 256));
					} else {
						// Searches at most HEIGHT - 50 = 150 rows up from the slice end; the
						// returned height replaces the planned one.
						slicetmp = searchPositionForCuttingAvailable(srcData, outputBuffer, srcLineSize, offset,
								slicetmp, HEIGHT - 50 );

						outputBuffer.put((byte) (slicetmp % 256));
						outputBuffer.put((byte) (slicetmp / 256));
					}
					
					int blockSize = srcLineSize * slicetmp;
					// ysize is the absolute end index of this slice in srcData, so getCodeCount
					// never counts past it.
					ysize += (blockSize);

					// compress returns exactly blockSize because no run passes ysize, so offset
					// lands on the next slice's first byte.
					offset += compress(srcData, outputBuffer, blockSize, offset, ysize);
					outputBuffer.put(RLE_COMMAND3);

					imageHeight -= slicetmp;
					
					// Only the first slice starts from FIRST_HEIGHT.
					if (isFirst) {
						slicetmp = HEIGHT;
						isFirst = false;
					}
				}else{
					// The remaining rows fit in one slice, so its height is the leftover row
					// count.
					outputBuffer.put(RLE_COMMAND1);

					int wSize = imageWidth % 8 == 0 ? imageWidth : ((imageWidth / 8) + 1) * 8;

					outputBuffer.put((byte) (wSize % 256));
					outputBuffer.put((byte) (wSize / 256));
					outputBuffer.put((byte) (imageHeight % 256));
					outputBuffer.put((byte) (imageHeight / 256));

					ysize += srcLineSize * imageHeight;

					offset += compress(srcData, outputBuffer, srcLineSize * imageHeight, offset, ysize);
					outputBuffer.put(RLE_COMMAND3);
					imageHeight = 0;
				}
			}
		}catch (BufferOverflowException e) {
			throw new IllegalArgumentException("Image is too big for the buffer", e);
		}
		
		// With a caller buffer, data stays in it from its starting position and null is returned.
		if(buffer == null) {
			byte[] result = outputBuffer.array();
			// The backing array is BUFFER_CAPACITY long, so only the written part is copied out.
			result = Arrays.copyOfRange(result, 0, outputBuffer.position());
			return result;
		} 
		return null;
	}

	/**
	 * Writes 0x00 or 0xFF as the byte plus its run length, other bytes as-is: 00 00 00 5A FF
	 * becomes 00 03 5A FF 01, and 300 zero bytes become 00 FF 00 2D.
	 */
	private static int compress(byte[] bmpdata, ByteBuffer outputBuffer,
			int blockSize, int offset, int ysize) {
		int i;
		for (i = 0; i < blockSize; ++i) {
			if (bmpdata[i + offset] == 0x00) {
				byte one = 0;
				int rleCount = getCodeCount(bmpdata, one, offset + i, ysize);
				outputBuffer.put(one);
				outputBuffer.put((byte) rleCount);
				--rleCount;
				// Skips the rest of the run; getCodeCount returns at least 1 here because the
				// current byte matches.
				i += rleCount;
			} else if ((bmpdata[i + offset] & 0xFF) == 0xFF) {
				byte one = (byte) 0xFF;
				int rleCount = getCodeCount(bmpdata, one, offset + i, ysize);
				outputBuffer.put(one);
				outputBuffer.put((byte) rleCount);
				--rleCount;
				i += rleCount;
			} else {
				outputBuffer.put(bmpdata[i + offset]);
			}
		}
		return i;
	}

	// Looks upward from the slice height for rows judged blank, to cut the slice there.
	private static int searchPositionForCuttingAvailable(byte[] buffer,
			ByteBuffer outputBuffer, int srcLineSize, int offset, int skip,
			int searchRows) {
		// Slices no taller than the search range keep their height.
		if (skip <= searchRows) {
			return skip;
		}

		byte extractValue = 0;
		// graph[k] counts consecutive blank rows from zero-based row k toward the slice end;
		// graph[skip] stays 0 as the base.
		byte[] graph = new byte[skip + 1];

		final boolean noneZero = true;
		final boolean zeroData = false;

		// A row is blank only when none of its bytes is set.
		for (int k = skip; k >= skip - searchRows; --k) {
			boolean zeroFlag = zeroData;
			for (int x = srcLineSize; x > 0; --x) {
				// Byte index within row k-1, scanning from the row's last byte.
				int pos = (k - 1) * srcLineSize + offset + x - 1;
				if (buffer[pos] != extractValue) {
					zeroFlag = noneZero;
					break;
				}
			}
			if (k <= skip) {
				if (zeroFlag == zeroData) {
					graph[k - 1] = (byte) (graph[k] + 1);
					// Cuts after row k-1 once three blank rows follow it; the next two tests
					// accept shorter runs only when k is below searchRows + 100 or + 50 and skip
					// is above that limit.
					if (graph[k] >= 3) {
						return k;
					} else if (skip > searchRows + 100 && k < searchRows + 100
							&& graph[k] >= 2) {
						return k;
					} else if (skip > searchRows + 50 && k < searchRows + 50
							&& graph[k] >= 1) {
						return k;
					}
				} else {
					graph[k] = -1;
				}
			}
		}
		// No suitable blank rows, so the slice keeps its full height.
		return skip;
	}

	private static int getCodeCount(byte[] data, byte rleCodeType,
			int pos, int end) {
		if (pos >= end) {
			return 0;
		}
		int count = 0;

		while (pos < end) {
			if (rleCodeType == data[pos]) {
				++count;
			} else {
				break;
			}
			// Capped at 255 so the count fits the single length byte compress writes.
			if (count == 0xFF) {
				break;
			}

			++pos;
		}

		return count;
	}
}
