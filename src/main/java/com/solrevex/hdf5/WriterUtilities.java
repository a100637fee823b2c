package com.solrevex.hdf5;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Utilities for the HDFWriter.
 * 
 *
 */
public enum WriterUtilities {
	/**
	 * An enum with no constants is used only as a holder for static helpers and can never be
	 * instantiated.
	 */
	;

	public static final byte ADDRESS_SIZE = 8;
	/**
	 * Adds up to 4 bytes.
	 */
	public static final byte V2_MSG_MD_SIZE = 1 + 2 + 1;
	public static final byte V2_MSG_CREATION_SIZE = 2;
	private static final char INVALID_WRITE_CHAR = '?';

	/**
	 * Determines the byte size of a UTF8-encoded charsequence.
	 * 
	 * @param sequence
	 *            the sequence
	 * @return the number of bytes the sequence takes in UTF8 encoding
	 */
	public static int utf8Length(final CharSequence sequence) {
		if (sequence == null)
			return 0;

		int count = sequence.length();

		final int len = sequence.length();

		for (int i = 0; i < len; i++) {
			char ch = sequence.charAt(i);
			// A low surrogate reached here is unpaired, since a paired one is skipped at the high
			// surrogate, so its 1 byte is already counted.
			if (ch <= 127 || Character.isLowSurrogate(ch))
				continue;
			else if (ch <= 2047)
				count++;
			else if (Character.isHighSurrogate(ch)) {
				// is there a next char?
				char chLow;
				// For a trailing high surrogate, reusing ch as chLow makes the low-surrogate test
				// fail, so it is counted as an unpaired char.
				if (i == sequence.length() - 1)
					chLow = ch;
				else
					chLow = sequence.charAt(i + 1);
				if (Character.isLowSurrogate(chLow)) {
					// The pair already counts 2 from the initial length, and adding 2 gives 4
					// bytes.
					count += 2;
					i++; // ignore the next Char
				}
			} else {
				count += 2;
			}
		}

		return count;
	}

	/**
	 * Encodes the given sequence into a byte array in UTF-8. Unpaired surrogates are replaced by a
	 * question mark.
	 * 
	 * @param sequence
	 *            the sequence to encode
	 * @return the encoded bytes
	 */
	public static byte[] utf8Bytes(final CharSequence sequence) {
		if (sequence == null)
			return new byte[0];

		// No char produces more than 4 bytes, so this buffer cannot overflow. It is trimmed at the
		// end.
		byte[] b = new byte[sequence.length() * 4];
		int count = 0;

		char ch;
		for (int i = 0; i < sequence.length(); i++) {
			ch = sequence.charAt(i);
			if (ch <= 127) {
				b[count++] = (byte) ch;
				continue;
			} else if (ch <= 2047) {
				// Only the lead byte is written here. The shared line after the branches appends
				// the final continuation byte.
				b[count++] = (byte) (0xC0 | ch >>> 6);
			} else if (Character.isHighSurrogate(ch)) {
				// is there a next char?
				char chLow;
				if (i == sequence.length() - 1)
					chLow = ch;
				else
					chLow = sequence.charAt(i + 1);
				if (!Character.isLowSurrogate(chLow)) {
					b[count++] = INVALID_WRITE_CHAR;
					continue;
				}

				i++; // ignore the next char
				// Subtracting 0xD800 and adding 0x40 (0x10000 >> 10) gives bits 10 and up of the
				// code point. For U+1F600 (D83D DE00) this is 0x3D + 0x40 = 0x7D, and 0x7D << 10 |
				// 0x200 = 0x1F600.
				ch -= 0xD800;
				ch += 0x40;
				b[count++] = (byte) (0xF0 | (ch >>> 8) & 0x07);
				b[count++] = (byte) (0x80 | (ch >>> 2) & 0x3F);
				chLow -= 0xDC00;
				b[count++] = (byte) (0x80 | ((ch & 0x03) << 4) | ((chLow >>> 6) & 0x0F));
				// The last 6 bits come from the low surrogate, written by the shared line below.
				ch = chLow;

			} else if (Character.isLowSurrogate(ch)) {
				b[count++] = INVALID_WRITE_CHAR;
				continue;
			} else {
				b[count++] = (byte) (0xE0 | (ch >> 12));
				b[count++] = (byte) (0x80 | (ch >> 6) & 0x3F);
			}
			b[count++] = (byte) (0x80 | (ch & 0x3F));

		}
		return Arrays.copyOf(b, count);
	}

	/**
	 * Writes the given sequence to the output in UTF-8. Unpaired surrogates are replaced by a
	 * question mark.
	 * 
	 * @param sequence
	 *            the sequence to encode
	 * @param out
	 *            the DataOutput to write the bytes to
	 * @return the number of bytes in the encoding
	 * @throws IOException
	 *             if writing to the DataOutput fails
	 */
	public static int writeUtf8Bytes(final CharSequence sequence, DataOutput out) throws IOException {
		if (sequence == null)
			return 0;

		// Count starts at one byte per char and is raised where a form is longer. A surrogate pair
		// counts 2 from the length plus 2 added, giving 4.
		int count = sequence.length();

		char ch;
		for (int i = 0; i < sequence.length(); i++) {
			ch = sequence.charAt(i);
			if (ch <= 127) {
				out.write(ch);
				continue;
			} else if (ch <= 2047) {
				out.write(0xC0 | ch >>> 6);
			} else if (Character.isHighSurrogate(ch)) {
				// is there a next char?
				char chLow;
				// Reusing the same char makes a trailing high surrogate fail the low-surrogate
				// test.
				if (i == sequence.length() - 1)
					chLow = sequence.charAt(i);
				else
					chLow = sequence.charAt(i + 1);
				if (!Character.isLowSurrogate(chLow)) {
					out.write(INVALID_WRITE_CHAR);
					continue;
				}

				i++; // ignore the next char
				ch -= 0xD800;
				ch += 0x40;
				out.write(0xF0 | (ch >>> 8) & 0x07);
				out.write(0x80 | (ch >>> 2) & 0x3F);
				chLow -= 0xDC00;
				out.write(0x80 | ((ch & 0x03) << 4) | ((chLow >>> 6) & 0x0F));
				count++;
				ch = chLow;
			} else if (Character.isLowSurrogate(ch)) {
				out.write(INVALID_WRITE_CHAR);
				continue;
			} else {
				out.write(0xE0 | (ch >> 12));
				out.write(0x80 | (ch >> 6) & 0x3F);
				count++;
			}
			out.write(0x80 | (ch & 0x3F));
			count++;
		}

		return count;
	}

	/**
	 * Adjusts the length of the UTF8 String to the next multiple of eight.
	 * 
	 * @param sequence
	 *            the String
	 * @return the number of bytes, divisible by 8
	 */
	public static int utf8LengthToEight(final CharSequence sequence) {
		// Pads to a multiple of 8. For example, 13 bytes gives 13 & 7 = 5, and 13 + 8 - 5 = 16.
		if (sequence == null)
			return 0;
		int length = utf8Length(sequence);
		// remainder modulo 8 via a bit mask
		int eightNess = length & 0b111;
		if (eightNess == 0)
			return length;
		else
			return length + 8 - eightNess;
	}
}
