package com.solrevex.hdf5.message;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.WriterUtilities;
import com.solrevex.hdf5.message.data.DataSpaceMsgV2;
import com.solrevex.hdf5.message.data.DataType;
import com.solrevex.hdf5.message.data.DefaultDataType;
import com.solrevex.hdf5.message.data.FixedStringType;
import com.solrevex.hdf5.metadata.GlobalHeap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * Implementation of the version 3 attribute message.
 */
public class AttributeMsgV3 implements HeaderMsg {

	/**
	 * the id of this message type
	 */
	public static final byte ATTRIBUTE_MSG_ID = 12;

	/**
	 * the current version of this message
	 */
	public static final byte VERSION = 3;

	/**
	 * Public upper bound on a whole attribute message, kept below the 0xFFFF limit that getRawSize
	 * enforces.
	 */
	public static final int MAXIMUM_MESSAGE_SIZE = 0xFFF0;

	/**
	 * Bytes an inline string attribute needs besides its name and its string bytes;
	 * setData(String, boolean, GlobalHeap) subtracts this and the name length from 0xFFFF to
	 * decide whether the string still fits inline.
	 */
	private static final int CONSTANT_MESSAGE_SPACE = 18 + DataSpaceMsgV2.SCALAR_DS_MSG.getRawSize();

	/* (bit 0) - set if datatype for this attribute is shared
	(bit 1) - set if dataspace for this attribute is shared */
	private static final byte DT_MASK = 1;
	private static final byte DS_MASK = 2;

	/* character encoding of attribute name:
	0 - ASCII character set encoding
	1 - UTF-8 character set encoding */
	private static final byte USE_ASCII = 0;
	private static final byte USE_UTF8 = 1;

	/**
	 * Only DT_MASK and DS_MASK are ever set here, and they are written unchanged as the message
	 * flags byte.
	 */
	private byte flags;
	private String attName;
	private int attNameLength;
	/**
	 * The byte-array and object forms of type, space and data coexist; wherever an object form is
	 * non-null it wins in both the size and the write. The empty-array defaults let .length be
	 * read safely when nothing was set.
	 */
	private byte[] dataType = new byte[0];
	private DataType dataTypeMsg;
	private byte[] dataSpace = new byte[0];
	private DataSpaceMsgV2 dataSpaceMsg;
	private byte[] data = new byte[0];
	private byte charSet;

	/**
	 * When set, this replaces the data array at write time; the size is then taken from type width
	 * times element count, so dataTypeMsg and dataSpaceMsg must both be set.
	 */
	private Consumer<CustomDataOutput> dataWriter= null;

	/**
	 * This class is a message and therefore returns {@link #ATTRIBUTE_MSG_ID}.
	 *
	 * @return the id {@link #ATTRIBUTE_MSG_ID}
	 */
	@Override
	public byte getMsgID() {
		return ATTRIBUTE_MSG_ID;
	}

	/**
	 * No flags to return.
	 *
	 * @return 0 always
	 */
	@Override
	public byte getMsgFlags() {
		return 0;
	}

	public void shareDataType(byte[] sharedMsg){
		// setDataType clears DT_MASK, so the shared bit has to be set after it.
		setDataType(sharedMsg);
		flags |= DT_MASK;
	}

	public void shareDataSpace(byte[] sharedMsg){
		setDataSpace(sharedMsg);
		flags |= DS_MASK;
	}

	/**
	 * The name is written as UTF-8 plus one NUL, and that total must fit the unsigned 16-bit name
	 * size field. A UTF-8 length equal to the char count means every char took one byte, so the
	 * name is marked ASCII.
	 */
	public void setAttName(String name){
		int length = WriterUtilities.utf8Length(name);
		if(length+1 > 0xFFFF){
			throw new IllegalArgumentException("name too long (" + length + "): " + name);
		}
		this.attName = name;
		this.attNameLength = length;
		charSet = length == name.length() ? USE_ASCII : USE_UTF8;
	}

	/**
	 * Sets the datatype of this instance and marks it as not shared. Its raw size must not exceed 65535.
	 *
	 * @param dataType
	 * 		the data type
	 * @throws IllegalArgumentException
	 * 		iff the raw size of {@code dataType} exceeds 65535
	 */
	public void setDataType(DataType dataType) {
		if (dataType.getRawSize() > 0xFFFF) {
			throw new IllegalArgumentException("data type too long: " + dataType.getRawSize());
		}
		this.flags &= ~DT_MASK;
		this.dataTypeMsg = dataType;
	}

	/**
	 * Sets the datatype of this instance and marks it as not shared. Its length must not exceed 65535.
	 *
	 * @param dataType
	 * 		the byte data type description
	 * @throws IllegalArgumentException
	 * 		iff {@code dataType.length > 65535}
	 */
	public void setDataType(byte[] dataType) {
		int length = dataType.length;
		if (length > 0xFFFF)
			throw new IllegalArgumentException("data type too long: " + length);
		this.flags &= ~DT_MASK;
		this.dataType = dataType;
	}


	/**
	 * Sets the data space of this instance and marks it as not shared. Its length must not exceed 65535.
	 *
	 * @param dataSpace
	 * 		the byte data space description
	 * @throws IllegalArgumentException
	 * 		iff {@code dataSpace.length > 65535}
	 */
	public void setDataSpace(byte[] dataSpace) {
		int length = dataSpace.length;
		if (length > 0xFFFF) {
			throw new IllegalArgumentException("data space too long: " + length);
		}
		this.flags &= ~DS_MASK;
		this.dataSpace = dataSpace;
	}

	public void setDataSpace(DataSpaceMsgV2 dataSpace) {
		if (dataSpace.getRawSize() > 0xFFFF) {
			throw new IllegalArgumentException("data space too long: " + dataSpace.getRawSize());
		}
		this.flags &= ~DS_MASK;
		this.dataSpaceMsg = dataSpace;
	}

	/**
	 * Sets the data of this instance. Its length must not exceed 65535.
	 *
	 * @param data
	 * 		the data to set
	 * @throws IllegalArgumentException
	 * 		iff {@code data.length > 65535}
	 */
	public void setData(byte[] data) {
		int length = data.length;
		if (length > 0xFFFF) {
			throw new IllegalArgumentException("data too long: " + length);
		}
		this.data = data;
	}

	public void setData(String data, boolean useUTF8) {
		setData(data, useUTF8, null);
	}

	public void setData(String data, boolean useUTF8, GlobalHeap<String> globalHeap){
		byte[] bytes = WriterUtilities.utf8Bytes(data);
		// Strings too long to fit inline go to the global heap as a variable-length string, but
		// only when a heap is given. Without a heap, a long string stays a fixed string, and
		// getRawSize then throws once the total passes 0xFFFF.
		if(globalHeap != null && bytes.length > 0xFFFF - CONSTANT_MESSAGE_SPACE - attNameLength){
			setDataType(DefaultDataType.VLEN_UTF8_STRING);
			setDataSpace(DataSpaceMsgV2.SCALAR_DS_MSG);
			// The string must be collected before the message is written, so that writeReference
			// can resolve it.
			globalHeap.collect(Collections.singletonList(data));
			this.dataWriter = out -> {
				try {
					globalHeap.writeReference(data,out);
				} catch(IOException e){
					// Consumer cannot throw checked exceptions, so the IOException is wrapped here
					// and unwrapped again in writeMsgRaw.
					throw new RuntimeException(e);
				}
			};
		} else {
			setDataType(FixedStringType.getStringType(bytes.length,
					useUTF8 ? FixedStringType.CharSet.UTF8 : FixedStringType.CharSet.ASCII));
			setDataSpace(DataSpaceMsgV2.SCALAR_DS_MSG);
			setData(bytes);
		}
	}

	public DataType getDataType() {
		return dataTypeMsg;
	}

	public int getUncheckedRawSize(){
		// 9 fixed bytes (version, flags, three 16-bit sizes, charset), then the name plus its NUL.
		// For example, the name "ab" gives 9 + 2 + 1 = 12 before type, space and data.
		return 9 + attNameLength + 1 + (dataTypeMsg != null ? dataTypeMsg.getRawSize() : dataType.length) +
				(dataSpaceMsg != null ? dataSpaceMsg.getRawSize() : dataSpace.length) +
				(dataTypeMsg != null && dataSpaceMsg != null ? (int) (dataTypeMsg.width() * dataSpaceMsg.getElementCount()) : data.length);
	}

	/**
	 * @throws java.lang.IllegalArgumentException
	 * 		iff the total size exceeds 65535
	 * @return the size iff total size is smaller or equal to 65535
	 */
	@Override
	public int getRawSize() {
		int rawSize = getUncheckedRawSize();
		if (rawSize > 0xFFFF) {
			throw new IllegalArgumentException("total attribute message size too long: " + rawSize);
		}
		return rawSize;
	}

	/**
	 * The write order must match getUncheckedRawSize field by field, because the header size is
	 * written before this body.
	 */
	@Override
	public void writeMsgRaw(CustomDataOutput out) throws IOException {
		//version
		out.write(VERSION);
		//flags
		out.write(flags);
		//size attributes
		out.writeShort(attNameLength + 1);
		if(dataTypeMsg != null){
			out.writeShort(dataTypeMsg.getRawSize());
		} else {
			out.writeShort(dataType.length);
		}
		if(dataSpaceMsg != null){
			out.writeShort(dataSpaceMsg.getRawSize());
		} else {
			out.writeShort(dataSpace.length);
		}
		//charEncoding
		out.write(charSet);
		//attribute name
		WriterUtilities.writeUtf8Bytes(attName, out);
		// The NUL terminator counted in attNameLength + 1.
		out.write(0);
		//data type
		if(dataTypeMsg != null){
			dataTypeMsg.writeMsgRaw(out);
		} else {
			out.write(dataType);
		}
		//data space
		if(dataSpaceMsg != null){
			dataSpaceMsg.writeMsgRaw(out);
		} else {
			out.write(dataSpace);
		}
		//data
		if(dataWriter != null){
			try {
				dataWriter.accept(out);
			} catch(RuntimeException e){
				// Restores the IOException that the dataWriter lambdas wrapped.
				if(e.getCause() instanceof IOException){
					throw (IOException) e.getCause();
				}
				throw e;
			}
		} else {
            out.write(data);
        }
	}

	/**
	 * A reference is stored as an 8-byte little-endian address.
	 */
	public static AttributeMsgV3 getReferenceAttribute(String name, long refAddress){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setAttName(name);
		msg.setDataType(DefaultDataType.REFERENCE_OBJECT);
		msg.setDataSpace(DataSpaceMsgV2.SCALAR_DS_MSG);
		byte[] bytes = new byte[8];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putLong(refAddress);
		msg.setData(bytes);
		return msg;
	}

	/**
	 * Picks the narrowest fixed type whose range holds the value. Because the bytes are
	 * little-endian two's complement, keeping only the first width bytes preserves the value. The
	 * upper bounds are exclusive, so 127 gets FIXED16.
	 */
	public static AttributeMsgV3 getMinimalAttribute(String name, long value){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setAttName(name);
		DataType dt = DefaultDataType.FIXED64;
		if(value >= -128 && value < 127){
			dt = DefaultDataType.FIXED8;
		} else if(value >= -32768 && value < 32767){
			dt = DefaultDataType.FIXED16;
		} else if(value >= -2147483648 && value < 2147483647){
			dt = DefaultDataType.FIXED32;
		}
		msg.setDataType(dt);
		msg.setDataSpace(DataSpaceMsgV2.SCALAR_DS_MSG);
		byte[] bytes = new byte[8];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
		msg.setData(Arrays.copyOf(bytes, dt.width()));
		return msg;
	}

	public static AttributeMsgV3 getAttribute(String name, long[] values){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setAttName(name);
		msg.setDataType(DefaultDataType.FIXED64);
		msg.setDataSpace(DataSpaceMsgV2.getFixedArrayDSMsg(values.length));
		// 8 little-endian bytes per element; an empty array yields empty data with a zero-element
		// dataspace.
		byte[] data = new byte[8 * values.length];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer().put(values);
		msg.setData(data);
		return msg;
	}

	public static AttributeMsgV3 getAttribute(String name, double[] values){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setAttName(name);
		msg.setDataType(DefaultDataType.FLOAT64);
		msg.setDataSpace(DataSpaceMsgV2.getFixedArrayDSMsg(values.length));
		byte[] data = new byte[8 * values.length];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().put(values);
		msg.setData(data);
		return msg;
	}

	/**
	 * globalHeap must be non-null. Every string is collected up front, and at write time only its
	 * heap reference is written, so the data array stays empty.
	 */
	public static AttributeMsgV3 getAttribute(String name, String[] values, GlobalHeap<String> globalHeap){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setAttName(name);
		msg.setDataType(DefaultDataType.VLEN_UTF8_STRING);
		msg.setDataSpace(DataSpaceMsgV2.getFixedArrayDSMsg(values.length));
		globalHeap.collect(Arrays.asList(values));
		msg.dataWriter = out -> {
			try {
				for(String datum : values){
					globalHeap.writeReference(datum, out);
				}
			} catch (IOException e){
				throw new RuntimeException(e);
			}
		};
		return msg;
	}

	public static AttributeMsgV3 getAttribute(String name, String data, GlobalHeap<String> globalHeap){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setAttName(name);
		msg.setData(data, true, globalHeap);
		return msg;
	}

	public static AttributeMsgV3 getAttribute(String name, String data) {
		return getAttribute(name, data, true);
	}

	public static AttributeMsgV3 getAttribute(String name, String data, boolean useUTF8){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setAttName(name);
		msg.setData(data, useUTF8);
		return msg;
	}

	/**
	 * setData(byte[]) does not depend on the name, so the order of the setters here does not
	 * matter.
	 */
	public static AttributeMsgV3 getAttribute(String name, long data){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setData(FillValueMsgV3.toBytes(data, 8));
		msg.setDataType(DefaultDataType.FIXED64);
		msg.setDataSpace(DataSpaceMsgV2.SCALAR_DS_MSG);
		msg.setAttName(name);
		return msg;
	}

	public static AttributeMsgV3 getAttribute(String name, double data){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setData(FillValueMsgV3.toBytes(Double.doubleToLongBits(data), 8));
		msg.setDataType(DefaultDataType.FLOAT64);
		msg.setDataSpace(DataSpaceMsgV2.SCALAR_DS_MSG);
		msg.setAttName(name);
		return msg;
	}

	public static AttributeMsgV3 getAttribute(String name, int data){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setData(FillValueMsgV3.toBytes(data, 4));
		msg.setDataType(DefaultDataType.FIXED32);
		msg.setDataSpace(DataSpaceMsgV2.SCALAR_DS_MSG);
		msg.setAttName(name);
		return msg;
	}

	public static AttributeMsgV3 getAttribute(String name, short data){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setData(FillValueMsgV3.toBytes(data, 2));
		msg.setDataType(DefaultDataType.FIXED16);
		msg.setDataSpace(DataSpaceMsgV2.SCALAR_DS_MSG);
		msg.setAttName(name);
		return msg;
	}

	/**
	 * A null data argument for a primitive type fails on unboxing, and a mismatched object fails
	 * on the cast. A byte always ends up FIXED8 through getMinimalAttribute. A null heap makes
	 * Strings fixed inline strings.
	 */
	public static AttributeMsgV3 getAttributeForClass(String name, Class<?> type, Object data, GlobalHeap<String> heap) {
		if(String.class == type){
			return AttributeMsgV3.getAttribute(name, (String) data, heap);
		} else if(int.class == type){
			return AttributeMsgV3.getAttribute(name, (int) data);
		} else if(byte.class == type){
			return AttributeMsgV3.getMinimalAttribute(name, (byte) data);
		} else if(short.class == type){
			return AttributeMsgV3.getAttribute(name, (short) data);
		} else if(long.class == type){
			return AttributeMsgV3.getAttribute(name, (long) data);
		} else if(long[].class == type){
			return AttributeMsgV3.getAttribute(name, (long[]) data);
		} else if(double[].class == type){
			return AttributeMsgV3.getAttribute(name, (double[]) data);
		} else if(double.class == type){
			return AttributeMsgV3.getAttribute(name, (double) data);
		}
		throw new IllegalArgumentException("unsupported type");
	}

	public static AttributeMsgV3 getAttributeForClass(String name, Class<?> type, Object data){
		return getAttributeForClass(name, type, data, null);
	}

	/**
	 * A zero-length string type with a null dataspace, so the attribute carries no data bytes.
	 */
	public static AttributeMsgV3 getMarkerAttribute(String name){
		AttributeMsgV3 msg = new AttributeMsgV3();
		msg.setAttName(name);
		msg.setDataType(FixedStringType.getStringType(0));
		msg.setDataSpace(DataSpaceMsgV2.NULL_DS_MSG);
		return msg;
	}
}
