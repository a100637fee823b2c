/*
 * Checks the UTF-8 helpers against Java's own encoder on the same strings: the byte array, the
 * computed length, the bytes written to an output along with the count returned, and the length
 * rounded up to a multiple of eight.
 */
package com.solrevex.hdf5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class WriterUtilitiesTest {

	@Test
	void encodesLikeJavasUtf8Encoder() throws IOException {
		// 1-, 2-, 3- and 4-byte characters, and unpaired surrogates (low, high before a letter,
		// trailing high), which Java's encoder also turns into '?'
		for (String text : new String[] { "", "rows", "\u00e9\u07ff", "\u0800\u20ac\uffff", "a\ud83d\ude00b\udbff\udfff",
				"x\ude00y", "\ud83dz", "end\ud83d" }) {
			byte[] expected = text.getBytes(StandardCharsets.UTF_8);
			assertArrayEquals(expected, WriterUtilities.utf8Bytes(text), text);
			assertEquals(expected.length, WriterUtilities.utf8Length(text), text);
			ByteOutput out = new ByteOutput();
			assertEquals(expected.length, WriterUtilities.writeUtf8Bytes(text, out), text);
			assertArrayEquals(expected, out.toByteArray(), text);
			// Rounding example: 5 bytes give (5 + 7) / 8 * 8 = 8, and the empty string gives 0.
			assertEquals((expected.length + 7) / 8 * 8, WriterUtilities.utf8LengthToEight(text), text);
		}
	}
}
