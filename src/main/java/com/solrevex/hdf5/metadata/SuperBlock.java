package com.solrevex.hdf5.metadata;

import com.solrevex.hdf5.BufferedChecksumChannel;
import com.solrevex.hdf5.SeekableDataOutputByteChannel;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The superblock holds information necessary to find the rest of the datastructures of the file
 */
public class SuperBlock {
	/**
	 * These bytes must open the file before any superblock field.
	 */
	private static final byte[] FILE_SIGNATURE = new byte[]{ (byte) 0x89, 0x48, 0x44, 0x46, 0x0D, 0x0A, 0x1A, 0x0A };
	/**
	 * Version 2 with 8-byte offsets and lengths, which matches the writeLong calls below.
	 */
	private static final byte[] SUPERBLOCK_VERSION_SIZES = new byte[]{ 2, 8, 8 };
	/**
	 * 8 signature + 3 version/sizes + 1 flags + 4 * 8 addresses = 44 bytes, plus a 4-byte checksum
	 * = 48.
	 */
	public static final int SUPERBLOCK_SIZE = 48;

	private boolean hasExtension = false;
	private long eof;
	/**
	 * The default puts the root group header directly after the superblock.
	 */
	private long rootGroupAddress = SUPERBLOCK_SIZE;

	/**
	 * Sets whether this superblock has an extension
	 * @param hasExtension {@code true} if there is an extension in this file
	 */
	public void setExtension(boolean hasExtension) {
		this.hasExtension = hasExtension;
	}

	/**
	 * Sets the end-of-file address indicating how large the whole file needs to be
	 * @param eof the end of the file
	 */
	public void setEOF(long eof) {
		this.eof = eof;
	}

	/**
	 * Sets the root group object header address
	 * @param rootGroupAddress the address to set the root group to
	 */
	public void setRootGroup(long rootGroupAddress) {
		this.rootGroupAddress = rootGroupAddress;
	}

	/**
	 * Whether this superblock has an extension
	 * @return {@code true} if there is an extension in this file
	 */
	public boolean hasExtension() {
		return this.hasExtension;
	}

	/**
	 * Returns the end-of-file address indicating how large the whole file is
	 * @return the end of the file
	 */
	public long getEof() {
		return eof;
	}

	/**
	 * Returns the address of the root group
	 * @return the root group address
	 */
	public long getRootGroupAddress() {
		return rootGroupAddress;
	}

	/**
	 * Writes the superblock and a hash to the given output
	 * @param out the channel to write to
	 * @throws IOException if anything goes wrong while writing the block
	 */
	public void writeWithHash(SeekableDataOutputByteChannel out) throws IOException {
		// 4 + 40 is the 44 bytes written by internalWriteWithHash before the checksum.
		BufferedChecksumChannel checksumChannel = new BufferedChecksumChannel(out, 4+40);
		internalWriteWithHash(checksumChannel);
		// Must run after every field is written so the checksum covers all 44 bytes.
		checksumChannel.finishChecksum();
	}

	private void internalWriteWithHash(DataOutput out) throws IOException {
		// write the file signature
		out.write(FILE_SIGNATURE);
		// write superblock version and offset/length sizes
		out.write(SUPERBLOCK_VERSION_SIZES);
		// file consistency flags
		out.write(0);
		// write superblock base address
		out.writeLong(0L);
		// write superblock extension address (if there is an extension)
		out.writeLong(hasExtension ? SUPERBLOCK_SIZE : -1L);
		// write end-of-file address
		out.writeLong(this.eof);
		// write root group object header address
		out.writeLong(this.rootGroupAddress);
	}

	/**
	 * Creates a new superblock with the given EOF address
	 *
	 * @param eof the end of the file
	 * @return a superblock that indicates there are no extensions in the file
	 */
	public static SuperBlock create(long eof) {
		// Leaves the extension off and the root group at SUPERBLOCK_SIZE.
		SuperBlock sb = new SuperBlock();
		sb.setEOF(eof);
		return sb;
	}

	/**
	 * Creates a new superblock with the given EOF address and one extension
	 *
	 * @param eof the end of the file
	 * @param rootGroupAddress the root group header address
	 * @return a superblock that indicates there is an extension in the file
	 */
	public static SuperBlock create(long eof, long rootGroupAddress) {
		SuperBlock sb = new SuperBlock();
		sb.setEOF(eof);
		sb.setExtension(true);
		sb.setRootGroup(rootGroupAddress);
		return sb;
	}
}
