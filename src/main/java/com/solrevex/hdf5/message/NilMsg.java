package com.solrevex.hdf5.message;

import com.solrevex.hdf5.CustomDataOutput;

import java.io.IOException;

/**
 * Creates a nil message, i.e., a message that the parser has to ignore.
 */
public class NilMsg implements HeaderMsg{

	/**
	 * The ID of this message.
	 */
	public static final int NIL_ID = 0;

	private int size;

	/**
	 * Instances come only from getNil, which rejects negative sizes.
	 */
	private NilMsg(int size) {
		this.size = size;
	}

	/**
	 * Returns {@link #NIL_ID} stating that is is a nil message.
	 *
	 * @return the ID of nil messages
	 */
	@Override
	public byte getMsgID() {
		return NIL_ID;
	}

	/**
	 * Returns 1.
	 *
	 * @return the value for {@link #CONSTANT_MASK}
	 */
	@Override
	public byte getMsgFlags() {
		return CONSTANT_MASK;
	}

	@Override
	public int getRawSize() {
		return size;
	}

	@Override
	public void writeMsgRaw(CustomDataOutput out) throws IOException {
		out.writeNulls(size);
	}

	/**
	 * Returns a nil message that outputs {@code size} NULL bytes.
	 * @param size the raw size of this message
	 * @return full nil message
	 */
	public static NilMsg getNil(int size){
		// Zero is allowed and gives a message with an empty body.
		if(size < 0){
			throw new IllegalArgumentException("Only values between 0 and 9223372036854775807 allowed");
		}
		return new NilMsg(size);
	}
}
