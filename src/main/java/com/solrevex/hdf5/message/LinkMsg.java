package com.solrevex.hdf5.message;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.WriterUtilities;

import java.io.IOException;

import org.apache.commons.codec.binary.StringUtils;

/**
 * Implementation block version 1 of an link message.
 */
public class LinkMsg implements HeaderMsg {

	/**
	 * The ID of this message type.
	 */
	public static final byte LINK_MSG_ID = 6;

	/**
	 * The current version of this message block.
	 */
	private static final byte VERSION = 1;

	/* 0b00000_000
	 *      (1) If creation order field is present
	 *     (2) If link type field is present
	 *    (4) If link name character set field is present
	 *  00 - 1 byte size of link name,
	 *  01 - 2 byte ,
	 *  10 - 4 byte,
	 *  11 - 8 byte */
	private static final byte FLAG_MASK = 0b000_11111;
	/**
	 * Bits 0-1 choose the name-length field width as 1 << value bytes.
	 */
	private static final byte LENGTH_LINK_NAME_MASK = 0b11;
	/**
	 * Bit 2: an 8-byte creation order field is present.
	 */
	private static final byte CREATION_ORDER_MASK = 0b100;
	/**
	 * Bit 3: a link type byte is present.
	 */
	private static final byte LT_MASK = 0b1000;
	/**
	 * Bit 4: a charset byte is present.
	 */
	private static final byte LNCS_MASK = 0b10000;

	/* 0 Hard link
	 * 1 Soft link
	 * 64 External link
	 * 64-255 User-defined link */
	private static final byte HARD_LINK = 0;
	private static final byte SOFT_LINK = 1;
	private static final byte EXTERNAL_LINK = 64;


	/* 0 - ASCII character set encoding
	 * 1 - UTF-8 character set encoding */
	private static final byte USE_ASCII = 0;
	private static final byte USE_UTF8 = 1;


	// default values
	private byte flags = 0b11; // 8 byte link name size
	private byte linkType = HARD_LINK; // no link type field

	//creationOrder
	private long creationOrder;

	//charSet
	private byte charSet;

	//link name
	private String linkName = "";
	private int linkNameLength;

	//link Info
	private String linkInfo;
	private int linkInfoLength;

	// hard link
	private long hardLinkAddress = -1;

	/**
	 * Returns the ID of this type of message, here {@link #LINK_MSG_ID}.
	 *
	 * @return the ID of this message
	 */
	@Override
	public byte getMsgID() {
		return LINK_MSG_ID;
	}

	/**
	 * Returns 0. For more options see the HDF5 specs.
	 *
	 * @return 0
	 */
	@Override
	public byte getMsgFlags() {
		return 0;
	}

	public void setHardLink(long address){
		if(linkType != HARD_LINK){
			flags &= ~LT_MASK;
			linkType = HARD_LINK;
			this.linkInfo = null;
		}
		this.hardLinkAddress = address;
	}

	public void setSoftLink(String name) {
		flags |= LT_MASK;
		linkType = SOFT_LINK;
		int nameLength = WriterUtilities.utf8Length(name);
		if(nameLength > 0xFFFF){
			throw new IllegalArgumentException("soft link name to long (" + nameLength + ": " + name);
		}
		this.linkInfoLength = nameLength;
		this.linkInfo = name;
	}

	public void setExternalLink(String fileName, String objectPath) {
		flags |= LT_MASK;
		linkType = EXTERNAL_LINK;
		byte[] fileBytes = WriterUtilities.utf8Bytes(fileName);
		byte[] objectBytes = WriterUtilities.utf8Bytes(objectPath);
		long length = 1 + 2 + fileBytes.length + objectBytes.length;
		if(length > 0xFFFF){
			throw new IllegalArgumentException("external link file/object to long (" + length + ": "
					+ fileName + ", " + objectPath);
		}
		this.linkInfoLength = (int) length;
		// 1 + 2 in the length counts the three NULs around and between the names. For example,
		// "a.h5" and "/x" give 3 + 4 + 2 = 9.
		this.linkInfo = (char) 0 + fileName + (char) 0 + objectPath + (char) 0;
	}

	public void setCreationOrder(long creationOrder) {
		this.creationOrder = creationOrder;
		flags |= CREATION_ORDER_MASK;
	}

	public void setLinkName(String name) {
		// Names of only ASCII letters and digits, including the empty name, are written as ASCII;
		// anything else as UTF-8.
		setLinkName(name, !name.matches("[a-zA-Z0-9]*"), true);
	}

	public void setLinkName(String name, boolean useUTF8, boolean calcSize) {
		this.linkName = name;
		if(useUTF8){
			charSet = USE_UTF8;
			flags |= LNCS_MASK;
		} else {
			charSet = USE_ASCII;
			flags &= ~LNCS_MASK;
		}
		int length = useUTF8 ? WriterUtilities.utf8Length(name) : StringUtils.getBytesUsAscii(name).length;
		this.linkNameLength = length;
		if(calcSize) {
			byte lln = 0;
			// Under 256 gives a 1-byte field, under 65536 a 2-byte field, otherwise 4 bytes. Code
			// 3 (8 bytes) only comes from calcSize == false. A length of 300 gets 2 bytes.
			if (length >>> 16 != 0) {
				lln = 2;
			} else if (length >>> 8 != 0) {
				lln = 1;
			}
			flags = (byte) ((flags & ~LENGTH_LINK_NAME_MASK) | lln);
		} else {
			flags |= LENGTH_LINK_NAME_MASK;
		}
	}


	@Override
	public int getRawSize() {
		// (flags & 4) << 1 is 8 exactly when a creation order is present. For example, a hard link
		// named "data" in ASCII gives 2 + 1 + 4 + 8 = 15.
		return 2 + (linkType != HARD_LINK ? 1 : 0) + ((flags & CREATION_ORDER_MASK) << 1) +
				(charSet == USE_UTF8 ? 1 : 0) + (1 << (flags & LENGTH_LINK_NAME_MASK)) +
				linkNameLength + (linkType == HARD_LINK ? 8 : 2 + linkInfoLength);
	}

	@Override
	public void writeMsgRaw(CustomDataOutput out) throws IOException {
		out.write(VERSION);
		out.write(flags);
		if(linkType != HARD_LINK){
			out.write(linkType);
		}
		if((flags & CREATION_ORDER_MASK) != 0){
			out.writeLong(creationOrder);
		}
		// Tied to LNCS_MASK: setLinkName sets charSet and that bit together.
		if(charSet == USE_UTF8){
			//link name character set
			out.write(charSet);
		}
		int nBytes = 1 << (flags & LENGTH_LINK_NAME_MASK);
		out.writeLong(linkNameLength, nBytes);
		// write link name
		if(charSet == USE_UTF8){
			WriterUtilities.writeUtf8Bytes(linkName, out);
		} else {
			out.write(StringUtils.getBytesUsAscii(linkName));
		}
		if(linkType == HARD_LINK){
			out.writeLong(hardLinkAddress);
		} else {
			out.writeShort(linkInfoLength);
			WriterUtilities.writeUtf8Bytes(linkInfo, out);
		}
	}

	public static LinkMsg createLink(String name){
		LinkMsg msg = new LinkMsg();
		msg.setLinkName(name);
		return msg;
	}
}
