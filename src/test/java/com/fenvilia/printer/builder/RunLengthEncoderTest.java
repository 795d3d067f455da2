package com.fenvilia.printer.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RunLengthEncoderTest {

	/** Reads the slices from out[from..]: adds each slice's height to heights, returns the rows. */
	static byte[] unpack(byte[] out, int from, List<Integer> heights) {
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		int p = from;
		while (p < out.length) {
			// Every slice opens with this fixed 8-byte prefix, then the width in pixels and the
			// height, both little-endian.
			assertArrayEquals(new byte[] {8, 'C', 'R', 0, 0, 0, 0, 0}, Arrays.copyOfRange(out, p, p + 8));
			// The width is stored in pixels; 16, 0 gives 2 bytes a row.
			int lineSize = ((out[p + 8] & 0xFF) + (out[p + 9] & 0xFF) * 256) / 8;
			int h = (out[p + 10] & 0xFF) + (out[p + 11] & 0xFF) * 256;
			heights.add(h);
			p += 12;
			int end = rows.size() + lineSize * h;
			while (rows.size() < end) {
				byte b = out[p++];
				// Only 00 and ff are run-coded, each followed by a count from 1 to 255; any other
				// byte stands for itself.
				if (b == 0 || b == (byte) 0xFF) {
					int n = out[p++] & 0xFF;
					assertTrue("empty run", n > 0);
					for (int i = 0; i < n; i++) {
						rows.write(b);
					}
				} else {
					rows.write(b);
				}
			}
			// A run must end within its own slice.
			assertEquals("slice overrun", end, rows.size());
			assertArrayEquals(new byte[] {8, 'C', 'R', (byte) 0xFF, 0}, Arrays.copyOfRange(out, p, p + 5));
			p += 5;
		}
		return rows.toByteArray();
	}

	@Test
	public void tallImageIsCutIntoSlicesAndLongRunsAreSplit() {
		// 16 pixels wide, 1000 rows: the first 200 rows blank (420 zero bytes with the next blank band, more than one run
		// holds), then mixed rows with a blank band every 50 rows.
		byte[] src = new byte[2 * 1000];
		for (int r = 200; r < 1000; r++) {
			if (r % 50 >= 10) {
				src[2 * r] = (byte) r;
				src[2 * r + 1] = (byte) (r * 3);
			}
		}
		byte[] out = RunLengthEncoder.encode(src, 16, 1000, null);

		List<Integer> heights = new ArrayList<>();
		assertArrayEquals(src, unpack(out, 0, heights));
		// No slice holds more than 600 rows, so 1000 rows need at least two.
		assertTrue(heights.toString(), heights.size() > 1 && heights.get(0) <= 600);
		assertEquals(1000, heights.stream().mapToInt(Integer::intValue).sum());
		// The blank start is written as a full run of 255 zero bytes, then the rest.
		assertArrayEquals(new byte[] {0, (byte) 0xFF, 0, (byte) 165}, Arrays.copyOfRange(out, 12, 16));
	}

	@Test
	public void rowsInkedInTheirFirstByteAreNotCutAndTooMuchDataThrows() {
		// 16 pixels wide, every row inked in its first byte only: no blank row to cut at
		byte[] src = new byte[2 * 700];
		for (int r = 0; r < 700; r++) {
			src[2 * r] = (byte) 0xAA;
		}
		List<Integer> heights = new ArrayList<>();
		assertArrayEquals(src, unpack(RunLengthEncoder.encode(src, 16, 700, null), 0, heights));
		// With no blank row to cut at, the cut falls at 600 rows.
		assertEquals(List.of(600, 100), heights);

		// No runs to compress: 576 pixels by 2500 rows is more than the buffer holds
		byte[] noisy = new byte[72 * 2500];
		Arrays.fill(noisy, (byte) 0x55);
		assertThrows(IllegalArgumentException.class, () -> RunLengthEncoder.encode(noisy, 576, 2500, null));
	}
}
