package com.solrevex.hdf5;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Collects the next bytes of a checksummed HDF5 structure (superblock, object header) and writes
 * them, followed by their checksum, to the underlying output. The checksum is Jenkins' lookup3
 * hashlittle with initial value 0, written little-endian.
 */
public class BufferedChecksumChannel implements CustomDataOutput, Closeable {

	private final SeekableDataOutputByteChannel out;
	private final ByteBuffer buffer;

	/**
	 * Creates a channel that collects the next {@code length} bytes.
	 *
	 * @param out
	 *            the output the bytes and their checksum go to
	 * @param length
	 *            the number of bytes covered by the checksum
	 */
	public BufferedChecksumChannel(SeekableDataOutputByteChannel out, long length) {
		this.out = out;
		this.buffer = ByteBuffer.allocate(Math.toIntExact(length));
	}

	@Override
	public void write(int b) {
		buffer.put((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		buffer.put(b, off, len);
	}

	/**
	 * Writes the collected bytes and their 4-byte checksum to the output.
	 *
	 * @throws IOException
	 *             if writing fails
	 */
	public void finishChecksum() throws IOException {
		byte[] bytes = buffer.array();
		out.write(bytes);
		out.writeInt(hash(bytes));
	}

	@Override
	public void close() throws IOException {
		finishChecksum();
	}

	/**
	 * Jenkins' lookup3 hashlittle of the whole array with initial value 0.
	 */
	static int hash(byte[] key) {
		int length = key.length;
		int a = 0xdeadbeef + length;
		int b = a;
		int c = a;
		int offset = 0;
		for (; length > 12; length -= 12, offset += 12) {
			a += littleInt(key, offset, 4);
			b += littleInt(key, offset + 4, 4);
			c += littleInt(key, offset + 8, 4);
			// mix
			a -= c; a ^= Integer.rotateLeft(c, 4); c += b;
			b -= a; b ^= Integer.rotateLeft(a, 6); a += c;
			c -= b; c ^= Integer.rotateLeft(b, 8); b += a;
			a -= c; a ^= Integer.rotateLeft(c, 16); c += b;
			b -= a; b ^= Integer.rotateLeft(a, 19); a += c;
			c -= b; c ^= Integer.rotateLeft(b, 4); b += a;
		}
		if (length == 0) {
			return c;
		}
		// the last 1 to 12 bytes, missing bytes count as zero
		a += littleInt(key, offset, Math.min(length, 4));
		b += littleInt(key, offset + 4, Math.min(length - 4, 4));
		c += littleInt(key, offset + 8, length - 8);
		// final
		c ^= b; c -= Integer.rotateLeft(b, 14);
		a ^= c; a -= Integer.rotateLeft(c, 11);
		b ^= a; b -= Integer.rotateLeft(a, 25);
		c ^= b; c -= Integer.rotateLeft(b, 16);
		a ^= c; a -= Integer.rotateLeft(c, 4);
		b ^= a; b -= Integer.rotateLeft(a, 14);
		c ^= b; c -= Integer.rotateLeft(b, 24);
		return c;
	}

	/**
	 * Reads up to 4 bytes from the offset as a little-endian int; a count of 0 or less gives 0.
	 */
	private static int littleInt(byte[] key, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value |= (key[offset + i] & 0xFF) << (8 * i);
		}
		return value;
	}
}
