/*
 * Writes each text through a checksum channel into an in-memory ByteOutput and compares the output
 * with the text followed by its expected checksum, lowest byte first. The try block matters,
 * because closing the channel is what writes the bytes and the checksum.
 */
package com.solrevex.hdf5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The checksums of the written files are verified by jhdf in TableWriterTest; these are the
 * published lookup3 test values.
 */
class BufferedChecksumChannelTest {

	@Test
	void appendsLookup3Checksum() throws IOException {
		// With no bytes, hash skips both the loop and the tail and returns its start value
		// 0xdeadbeef + 0 unchanged.
		assertChecksum("", 0xdeadbeef);
		assertChecksum("Four score and seven years ago", 0x17770551);
	}

	private static void assertChecksum(String text, int checksum) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		ByteOutput out = new ByteOutput();
		try (BufferedChecksumChannel channel = new BufferedChecksumChannel(out, bytes.length)) {
			channel.write(bytes);
		}
		byte[] expected = Arrays.copyOf(bytes, bytes.length + 4);
		ByteBuffer.wrap(expected, bytes.length, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(checksum);
		assertArrayEquals(expected, out.toByteArray());
	}
}
