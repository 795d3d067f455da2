/*
 * Tests BXLUtility's hex conversions, byte and pattern searches, zero-padded range copy, prefix
 * comparison and appending of raw bytes to a file in external storage. The shared DATA holds 0x1C
 * twice, so the searches can tell a first match from a later one.
 */
package com.fenvilia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BXLUtilityTest {
	private static final byte[] DATA = {0x00, (byte) 0xA0, 0x1C, 0x0A, 0x1C};

	@Test
	public void hexRoundTrip() {
		String hex = BXLUtility.toHexString(DATA);
		// Each byte becomes two lowercase hex digits, separated by single spaces.
		assertEquals("00 a0 1c 0a 1c", hex);
		assertArrayEquals(DATA, BXLUtility.stringToBytes(hex));
		// Single-digit tokens and a leading space are accepted.
		assertArrayEquals(new byte[] {1, 2, 0x0C}, BXLUtility.stringToBytes("1 2 c"));
		assertArrayEquals(new byte[] {7}, BXLUtility.stringToBytes(" 7"));
		assertArrayEquals(DATA, BXLUtility.hexStringToByteArray("00A01C0A1C"));
	}

	@Test
	public void searchesAndTheirMissValues() {
		assertEquals(2, BXLUtility.linearSearch(DATA, (byte) 0x1C));
		assertEquals(4, BXLUtility.linearSearch(DATA, 3, DATA.length, (byte) 0x1C));
		assertEquals(-1, BXLUtility.linearSearch(DATA, (byte) 0x7F));
		assertEquals(3, BXLUtility.linearSearch(DATA, new byte[] {0x0A, 0x1C}));
		// A miss on the whole array returns ~DATA.length, that is -6. A miss in the range 0 to 3
		// returns ~3, that is -4.
		assertEquals(~DATA.length, BXLUtility.linearSearch(DATA, new byte[] {0x1C, 0x1C}));
		assertEquals(~3, BXLUtility.linearSearch(DATA, 0, 3, new byte[] {0x0A}));
		// Past the end the window is zero-padded: a 3-byte copy of a 1-byte tail
		assertArrayEquals(new byte[] {0x1C, 0x00, 0x00}, BXLUtility.copyOfRange(DATA, 4, 7));
		// With a count of 2, only the first two bytes are compared, so the differing third byte
		// does not matter.
		assertTrue(BXLUtility.equals(DATA, new byte[] {0x00, (byte) 0xA0, 0x7F}, 2));
		assertFalse(BXLUtility.equals(DATA, new byte[] {0x00, (byte) 0xA0}));
	}

	@Test
	public void saveBinaryAppendsToOneFileInExternalStorage() throws Exception {
		BXLUtility.saveBinary(new byte[] {0x01, 0x02});
		BXLUtility.saveBinary(new byte[] {0x03});
		File saved = new File(Environment.getExternalStorageDirectory(), "bxl_sdk.bin");
		// The second call appends to the same file instead of replacing it.
		assertArrayEquals(new byte[] {0x01, 0x02, 0x03}, Files.readAllBytes(saved.toPath()));
	}
}
