package com.solrevex.hdf5.message;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.message.data.DataType;

import java.io.IOException;
import java.util.Arrays;

/**
 * Partial implementation of the fill value message.
 */
public class FillValueMsgV3 implements HeaderMsg{

	/**
	 * Id of this message type.
	 */
	public static final byte FILL_VALUE_ID = 5;
	/**
	 * Default message without a defined fill value.
	 */
	public static final FillValueMsgV3 UNDEFINED = new FillValueMsgV3();

	/**
	 * The current version of this message.
	 */
	private static final byte VERSION = 3;
	/**
	 * Bit 4 marks an undefined fill value and bit 5 a defined one; exactly one of them is written.
	 */
	private static final byte UNDEFINED_MASK = 0x10;
	private static final byte DEFINED_MASK = 0x20;

	/**
	 * The chunk allocation time.
	 */
	public enum SpaceAllocationTime {
		/**
		 * allocate before first write
		 */
		EARLY,
		/**
		 * allocate at first write
		 */
		LATE,
		/**
		 * allocate only when used
		 */
		INCREMENTAL;

		/**
		 * EARLY=1, LATE=2, INCREMENTAL=3, filling the low two flag bits.
		 */
		byte getFlag(){
			return (byte)(ordinal() + 1);
		}
	}

	/**
	 * Fill time.
	 */
	public enum WriteTime{
		/**
		 * write filling values to new chunks when the chunk is allocated
		 */
		ALLOCATION,
		/**
		 * never write filling values to new chunks
		 */
		NEVER,
		USER
	}

	private SpaceAllocationTime allocationTime = SpaceAllocationTime.LATE;
	private WriteTime writeTime = WriteTime.NEVER;
	private boolean defaultDefined = false;
	private int size;
	private byte[] defaultValue;

	private FillValueMsgV3() {
	}

	/**
	 * Keeps the given array without copying; getFillMsg(byte[]) passes a copy in.
	 */
	private FillValueMsgV3(byte[] defaultValue) {
		this.defaultDefined = true;
		this.size = defaultValue.length;
		this.defaultValue = defaultValue;
	}

	@Override
	public byte getMsgID() {
		return FILL_VALUE_ID;
	}

	/**
	 * Returns the flags marking this message as constant and shareable.
	 * @return 65
	 */
	@Override
	public byte getMsgFlags() {
		// CONSTANT_MASK | SHAREABLE_MASK.
		return 0x41;
	}

	/**
	 * Returns the size required to write this fill message.
	 * @return the size of this message, 2 or 6 + value.length
	 */
	@Override
	public int getRawSize() {
		// Version and flags bytes, plus a 4-byte size and the value when it is defined.
		return 2 + (defaultDefined ? (4 + size) : 0);
	}

	/**
	 * Writes the raw version of the message into the given data output.
	 * Precisely, this method writes the message in binary form into {@code out} except {@code msgID, size, flags}
	 * @param out the stream
	 */
	@Override
	public void writeMsgRaw(CustomDataOutput out) throws IOException {
		out.write(VERSION);
		// With the defaults (LATE, NEVER) and a defined value: 2 | (1 << 2) | 0x20 = 0x26; with an
		// undefined value: 0x16.
		out.write(this.allocationTime.getFlag() | (this.writeTime.ordinal() << 2) | (defaultDefined ? DEFINED_MASK : UNDEFINED_MASK));
		if(defaultDefined) {
			out.writeInt(size);
			if (defaultValue != null) {
				out.write(defaultValue);
			} else {
				// getNullDefault leaves defaultValue null, so size zero bytes stand in for it.
				out.writeNulls(size);
			}
		}
	}

	/**
	 * Creates a fill message whose default value consists of zero bytes of the width of the given data type.
	 * @param dataType used to get the elementary types size
	 * @return a fill message
	 */
	public static FillValueMsgV3 getNullDefault(DataType dataType){
		return getNullDefault(dataType.width());
	}

	/**
	 * Returns a fill value message with a defined default value consisting of {@code dtSize} zero bytes.
	 * @param dtSize the size an elementary data type in the file
	 * @return a fill message
	 */
	public static FillValueMsgV3 getNullDefault(int dtSize) {
		FillValueMsgV3 msg = new FillValueMsgV3();
		msg.defaultDefined = true;
		msg.size = dtSize;
		return msg;
	}

	public static FillValueMsgV3 getFillMsg(byte[] fillValue){
		return new FillValueMsgV3(Arrays.copyOf(fillValue, fillValue.length));
	}

	public static FillValueMsgV3 getFillMsg(double fillValue){
		return getFillMsg(Double.doubleToLongBits(fillValue));
	}

	public static FillValueMsgV3 getFillMsg(float fillValue){
		return getFillMsg(Float.floatToIntBits(fillValue));
	}

	public static FillValueMsgV3 getFillMsg(long fillValue){
		return getFillMsg(fillValue, Long.BYTES);
	}

	public static FillValueMsgV3 getFillMsg(int fillValue){
		return getFillMsg(fillValue, Integer.BYTES);
	}

	public static FillValueMsgV3 getFillMsg(short fillValue){
		return getFillMsg(fillValue, Short.BYTES);
	}

	public static FillValueMsgV3 getFillMsg(byte fillValue){
		return getFillMsg(fillValue, Byte.BYTES);
	}

	private static FillValueMsgV3 getFillMsg(long fillValue, int size){
		return new FillValueMsgV3(FillValueMsgV3.toBytes(fillValue, size));
	}

	/**
	 * Little-endian, keeping the low size bytes. For example, toBytes(0x0102, 2) gives {0x02,
	 * 0x01}, and -1 with size 4 gives four 0xFF bytes.
	 */
	static byte[] toBytes(long value, int size){
		byte[] bytes = new byte[size];
		for(int i = 0; i < size; i++){
			bytes[i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
		return bytes;
	}

}
