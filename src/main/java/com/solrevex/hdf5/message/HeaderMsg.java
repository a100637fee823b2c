package com.solrevex.hdf5.message;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.metadata.ObjectHeaderV2;

import java.io.IOException;

/**
 * This interface represents a header message of an HDF-5 file. Implemented Header message types should return
 * the corresponding ID in {@link #getMsgID()} and the corresponding bit masks in {@link #getMsgFlags()}.
 */
public interface HeaderMsg {

	/**
	 * Bit mask for a constant message.
	 */
	byte CONSTANT_MASK = 0b001;

	/**
	 * Bit mask for a shared message.
	 */
	byte SHARED_MASK = 0b010;

	/**
	 * Bit mask for no sharing the message if possible.
	 */
	byte DO_NOT_SHARE_MASK = 0b100;

	/**
	 * Bit mask for failing the file opening if message is not understandable.
	 */
	byte FAIL_MESSAGE_MASK = 0b00_001000;

	/**
	 * Bit mask for failing writing file if message is not understandable.
	 */
	byte ANNOUNCE_UNKNOWN_MASK = 0b00_010000;

	/**
	 * Bit mask for failing the file opening/writing if modified an not understandable
	 */
	byte MODIFIED_UNKNOWN_MASK = 0b00_100000;

	/**
	 * Bit mask for sharable message, implies that object header must be given nfo object header message.
	 */
	byte SHAREABLE_MASK = 0b01_000000;

	/**
	 * Bit mask for an object, that failed due to unknown message.
	 */
	byte FAIL_OBJECT_MASK = (byte) 0b10_000000;

	/**
	 * Returns the message ID that is associated to this message type.
	 *
	 * @return the ID of this message
	 */
	byte getMsgID();

	/**
	 * Returns the byte flags of this message. The flags indicate how to handle not understandable messages.
	 *
	 * @return the flags of this message
	 */
	byte getMsgFlags();

	/**
	 * Returns the size of this message without header information like added checksum, ID, flags.
	 *
	 * @return the size of this message
	 */
	int getRawSize();

	/**
	 * Returns the size of this message without added checksum, includes meta data like ID, flags etc.
	 * Default implementation uses header to check for order tracking.
	 *
	 * @param header
	 *        object header has to be in valid version
	 * @return the size of this message including the meta data
	 */
	default int getTotalSize(ObjectHeaderV2 header) {
		// 4 bytes are message ID (1), size (2) and flags (1), plus 2 for the creation order when
		// the header tracks it. A raw size of 10 becomes 14, or 16 with tracking.
		return 4 + (header.tracksOrder() ? 2 : 0) + getRawSize();
	}

	/**
	 * Writes the raw version of the message into the given data output.
	 * Precisely, this method writes the message in binary form into {@code out} except {@code msgID, size, flags}
	 *
	 * @param out
	 *        the stream
	 * @throws IOException
	 *         iff some error occurs with the data stream
	 */
	void writeMsgRaw(CustomDataOutput out) throws IOException;

	/**
	 * Writes the message with metadata starting with message ID and having the required access to object header.
	 *
	 * @param header
	 *        the calling object header, has to be in valid version
	 * @param out
	 *        stream for writing
	 * @throws IOException
	 *         iff some error occurs with the data stream
	 */
	default void writeMsgWithMD(ObjectHeaderV2 header, CustomDataOutput out) throws IOException {
		out.write(getMsgID());
		// The raw size goes into a 16-bit field, so it must not exceed 0xFFFF.
		out.writeShort(getRawSize());
		out.write(getMsgFlags());
		if (header.tracksOrder()) {
			// The creation order slot is always written as 0.
			out.writeShort(0);
		}
		// This write order must match getTotalSize.
		writeMsgRaw(out);
	}
}
