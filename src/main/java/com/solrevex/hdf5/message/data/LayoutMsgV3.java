/*
 * Builds the data layout header message in version 3 form, either for contiguous storage with an
 * address and size or for another layout given as raw property bytes. getRawSize and writeMsgRaw
 * follow the same layout branch, so the reported size matches what is written.
 */
package com.solrevex.hdf5.message.data;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.message.HeaderMsg;

import java.io.IOException;

/**
 * Represents a data layout message. Contains either address and size of contiguous data
 * or raw layout properties.
 *
 */
public class LayoutMsgV3 implements HeaderMsg {

    public static final byte DLAYOUT_ID = 0x08;
    /**
     * Version byte, layout byte, eight-byte address and eight-byte size: 1 + 1 + 8 + 8 = 18.
     */
    public final static int CONTIGUOUS_SIZE = 18;

    private final static byte VERSION = 3;
    private static final byte LAYOUT_COMPACT = 0;
    private static final byte LAYOUT_CONTIGUOUS = 1;
    private static final byte LAYOUT_CHUNKED = 2;

    private byte[] properties;
    private byte layout;
    private long contiguousAddress = -1L;
    private long contiguousSize = -1L;

    public LayoutMsgV3(long contiguousAddress, long contiguousSize) {
        this.contiguousAddress = contiguousAddress;
        this.contiguousSize = contiguousSize;
        this.layout = LAYOUT_CONTIGUOUS;
    }

    public LayoutMsgV3(byte layout, byte[] properties) {
        this.layout = layout;
        // The caller's array is kept as is, not copied.
        this.properties = properties;
    }

    public long getContiguousSize() {
        return contiguousSize;
    }

    /**
     * Lets the address be filled in after construction; writeMsgRaw writes whatever value is set
     * here.
     */
    public void setContiguousAddress(long contiguousAddress) {
        this.contiguousAddress = contiguousAddress;
    }

    @Override
    public byte getMsgID() {
        return DLAYOUT_ID;
    }

    @Override
    public byte getMsgFlags() {
        return CONSTANT_MASK;
    }

    @Override
    public int getRawSize() {
        switch (layout) {
            case LAYOUT_CONTIGUOUS:
                return CONTIGUOUS_SIZE;
            case LAYOUT_COMPACT:
            case LAYOUT_CHUNKED:
                // Two header bytes plus the property bytes, or just two when none were given.
                return 2 + (properties != null ? properties.length : 0);
            default:
                return 0;
        }
    }

    @Override
    public void writeMsgRaw(CustomDataOutput out) throws IOException {
        out.write(VERSION);    //version
        out.write(layout);
        if (layout == LAYOUT_CONTIGUOUS) {
            out.writeLong(contiguousAddress);
            out.writeLong(contiguousSize);
        } else if (properties != null) {
            out.write(properties);
        }
    }
}
