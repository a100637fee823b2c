/*
 * Builds the header message that gives a data set's shape and writes it in version 2 form.
 * Instances come only from the shared scalar and null constants or from the static factories,
 * which validate and copy the dimension arrays. getRawSize and writeMsgRaw must agree: four header
 * bytes, then eight bytes per dimension, doubled when maximum sizes are present.
 */
package com.solrevex.hdf5.message.data;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.message.HeaderMsg;

import java.io.IOException;
import java.util.Arrays;

/**
 * Represents a HDF5 data space message with version 2
 *
 */
public class DataSpaceMsgV2 implements HeaderMsg {

    public static final byte DSPACE_ID = 0x01;

    /**
     * Scalar and null messages keep the empty dimension array, so they serialize as the four
     * header bytes only.
     */
    public static final DataSpaceMsgV2 SCALAR_DS_MSG = new DataSpaceMsgV2((byte) Type.SCALAR.ordinal());
    public static final DataSpaceMsgV2 NULL_DS_MSG = new DataSpaceMsgV2((byte) Type.NULL.ordinal());

    public enum Type {
        SCALAR, SIMPLE, NULL
    }

    private static final int MAX_DIM_MASK = 0x01;
    private static final byte DSPACE_VERSION = 2;
    private byte flags;  //(bit 0: 0 = no max dim sizes, 1 = has max dim sizes)

    /**
     * Holds the ordinal of Type; getType and getElementCount map it back through Type.values().
     */
    private byte type;
    private long[] dimSizes = new long[0];
    private long[] dimMaxSizes;

    private DataSpaceMsgV2(byte type) {
        this.type = type;
    }

    @Override
    public byte getMsgID() {
        return DSPACE_ID;
    }

    @Override
    public byte getMsgFlags() {
        return 65;
    }

    @Override
    public int getRawSize() {
        // Example: dims {3,4} with max dims gives 4 + 2*16 = 36 bytes; without them, 4 + 2*8 = 20.
        return 4 + dimSizes.length * (8 << (flags & MAX_DIM_MASK)); //flags & MAX_DIM_MASK is 0 or 1; so shifting is 8 or 16
    }

    public long getElementCount() {
        switch (Type.values()[type]) {
            case SCALAR:
                return 1L;
            case NULL:
                return 0L;
            case SIMPLE:
                // Product of all dimensions, e.g. {3,4} gives 12; any zero dimension gives 0.
                return Arrays.stream(dimSizes).reduce(1L, (a, b) -> a * b);
            default:
                return 0L;
        }
    }

    @Override
    public void writeMsgRaw(CustomDataOutput out) throws IOException {
        out.write(DSPACE_VERSION);    //version
        out.write(dimSizes.length);    //dimensionality
        out.write(flags & MAX_DIM_MASK);    //has max dim sizes?
        out.write(type);
        if (dimSizes.length > 0) {
            for (long dimSize : dimSizes) {
                out.writeLong(dimSize);
            }
            // Max sizes follow all current sizes, in the same dimension order.
            if (dimMaxSizes != null) {
                for (long dimSize : dimMaxSizes) {
                    out.writeLong(dimSize);
                }
            }
        }
    }

    public Type getType() {
        return Type.values()[type];
    }

    public static DataSpaceMsgV2 getFixedArrayDSMsg(long size) {
        return getArrayDSMsg(size, size);
    }

    public static DataSpaceMsgV2 getArrayDSMsg(long size, long maxSize) {
        // A maxSize smaller than size drops the maximum, so getArrayDSMsg(5, 3) writes no max
        // sizes and leaves the flag bit clear.
        return getSimpleDSMsg(new long[]{size}, maxSize >= size ? new long[]{maxSize} : null);
    }

    public static DataSpaceMsgV2 getSimpleDSMsg(long[] dims, long[] maxDims) {
        if (dims == null || dims.length == 0) {
            throw new IllegalArgumentException("dimensions need to be specified");
        } else if (dims.length > 0xFF) {
            throw new IllegalArgumentException("too many dimensions; may at most be 255");
        }
        DataSpaceMsgV2 dsMsg = new DataSpaceMsgV2((byte) Type.SIMPLE.ordinal());
        if (maxDims != null) {
            if (maxDims.length != dims.length) {
                throw new IllegalArgumentException("dims and max dims don't match. Expected " + dims.length + " for max dims length, but was " + maxDims.length);
            }
            dsMsg.flags = MAX_DIM_MASK;
            dsMsg.dimMaxSizes = Arrays.copyOf(maxDims, maxDims.length);
        }
        dsMsg.dimSizes = Arrays.copyOf(dims, dims.length);
        return dsMsg;
    }
}
