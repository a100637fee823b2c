package com.solrevex.hdf5;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A {@link DataOutput} for HDF5 structures. HDF5 is little-endian, so every multi-byte value is
 * written with its lowest byte first. Implementations only need the two single and bulk byte
 * writes.
 */
public interface CustomDataOutput extends DataOutput {

	/**
	 * Writes the given number of zero bytes.
	 *
	 * @param count
	 *            the number of zero bytes
	 * @throws IOException
	 *             if writing fails
	 */
	default void writeNulls(int count) throws IOException {
		write(new byte[count]);
	}

	/**
	 * Writes the low {@code nBytes} bytes of the value, lowest byte first. For example, 0x0102 with
	 * 2 bytes gives {0x02, 0x01}.
	 *
	 * @param value
	 *            the value to write
	 * @param nBytes
	 *            the number of bytes, 1 to 8
	 * @throws IOException
	 *             if writing fails
	 */
	default void writeLong(long value, int nBytes) throws IOException {
		for (int i = 0; i < nBytes; i++) {
			write((int) (value >>> (8 * i)));
		}
	}

	@Override
	default void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	default void writeBoolean(boolean v) throws IOException {
		write(v ? 1 : 0);
	}

	@Override
	default void writeByte(int v) throws IOException {
		write(v);
	}

	@Override
	default void writeShort(int v) throws IOException {
		writeLong(v, 2);
	}

	@Override
	default void writeChar(int v) throws IOException {
		writeLong(v, 2);
	}

	@Override
	default void writeInt(int v) throws IOException {
		writeLong(v, 4);
	}

	@Override
	default void writeLong(long v) throws IOException {
		writeLong(v, 8);
	}

	@Override
	default void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	@Override
	default void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	@Override
	default void writeBytes(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			write(s.charAt(i));
		}
	}

	@Override
	default void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i));
		}
	}

	/**
	 * Not supported: HDF5 strings are written with {@link WriterUtilities#writeUtf8Bytes}.
	 */
	@Override
	default void writeUTF(String s) {
		throw new UnsupportedOperationException();
	}
}
