package com.fenvilia.printer.builder;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class FarsiBuilderTest {

	@Test
	public void mixedLineComesOutInPrintOrderWithJoinedForms() {
		// "رسید POS 25 تومان": receipt, a Latin word and digits, then the currency
		byte[] line = FarsiBuilder.UnicodeToIran("\u0631\u0633\u06CC\u062F POS 25 \u062A\u0648\u0645\u0627\u0646");
		assertArrayEquals(new byte[] {
				// تومان from its last letter: final noon, alef after a joining letter, initial meem, waw, initial teh
				(byte) 0xF6, (byte) 0x91, (byte) 0xF5, (byte) 0xF8, (byte) 0x97,
				// the Latin and digit run keeps its own left-to-right order
				' ', 'P', 'O', 'S', ' ', '2', '5', ' ',
				// رسید from its last letter: dal, medial yeh, initial seen, reh
				(byte) 0xA2, (byte) 0xFE, (byte) 0xA8, (byte) 0xA4}, line);
	}

	@Test
	public void pehJoinsHehEndsAWordAndLongLinesKeepTheirRuns() {
		// "خانه پاسخ": final heh after noon before the space, alef after peh in its joined form
		assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xA8, (byte) 0x91, (byte) 0x95, ' ',
				(byte) 0xFA, (byte) 0xF7, (byte) 0x91, (byte) 0xA1},
				FarsiBuilder.UnicodeToIran("\u062E\u0627\u0646\u0647 \u067E\u0627\u0633\u062E"));

		// A digit run that starts past index 255
		byte[] expected = new byte[302];
		// Reversed for printing, the digits lead and each of the 300 reh becomes 0xA4, the same
		// byte reh gets at the end of رسید above.
		Arrays.fill(expected, (byte) 0xA4);
		expected[0] = '2';
		expected[1] = '5';
		assertArrayEquals(expected, FarsiBuilder.UnicodeToIran("\u0631".repeat(300) + "25"));
	}
}
