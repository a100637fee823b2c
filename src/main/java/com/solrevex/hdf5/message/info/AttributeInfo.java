package com.solrevex.hdf5.message.info;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.message.HeaderMsg;
import com.solrevex.hdf5.metadata.ObjectHeaderV2;

import java.io.IOException;

/**
 * Stores information about the attributes of a data set.
 */
public class AttributeInfo implements HeaderMsg {

    /**
     * Message type number written in the message header; the serialized layout below must match
     * the one this type denotes.
     */
    public static final byte ATTRIBUTE_INFO_ID = 0x15;

    public static final byte VERSION = 0;

    public static final byte MAX_INDEX = 2;

    private static final int FLAG_MASK = 3;

    private static final int TRACK_ORDER_MASK = 1;

    private static final int INDEX_ORDER_MASK = 2;

    private byte flags;

    private int maxIndex;

    private long fractalHeap = -1;

    private long nameIndex = -1;

    private long creationOrderIndex = -1;

    /**
     * Creates an kind of attribute info.
     */
    public AttributeInfo() {

    }

    @Override
    public byte getMsgID() {
        return ATTRIBUTE_INFO_ID;
    }

    @Override
    public byte getMsgFlags() {
        return 0;
    }

    /**
     * Sets the flags to the given value.
     *
     * @param flags
     *            the new flags to store
     */
    public void setFlags(byte flags) {
        // Only the two low bits carry meaning here: bit 0 stores the max creation index and bit 1
        // stores the creation order index address.
        this.flags = (byte) (flags & FLAG_MASK);
    }

    /**
     * Sets the maximum creation index of all the attributes in this attribute info.
     *
     * @param maxIndex
     *            the maximum index
     */
    public void setMaxIndex(int maxIndex) {
        // Written as a short, so only the low 16 bits are kept. Setting it also turns on bit 0 so
        // the value is written.
        this.maxIndex = maxIndex & 0xFFFF;
        this.flags |= TRACK_ORDER_MASK;
    }

    /**
     * Sets the address of the fractal heap that stores the attributes of this object.
     *
     * @param fractalHeap
     *            the fractal heap address
     */
    public void setFractalHeap(long fractalHeap) {
        this.fractalHeap = fractalHeap;
    }

    /**
     * Sets the address of a v2 B-tree that is indexed by the name of the attributes in the fractal
     * heap.
     *
     * @param nameAddress
     *            the b-tree address
     */
    public void setNameAddress(long nameAddress) {
        this.nameIndex = nameAddress;
    }

    /**
     * Sets the address of a v2 B-tree that is indexed by the order of creation for the attributes
     * in the fractal heap.
     *
     * @param creationOrderAddress
     *            the b-tree address
     */
    public void setCreationOrderAddress(long creationOrderAddress) {
        this.creationOrderIndex = creationOrderAddress;
        // Turning on bit 1 makes the creation order address part of the written message and adds 8
        // bytes to the raw size.
        this.flags |= INDEX_ORDER_MASK;
    }

    @Override
    public int getTotalSize(ObjectHeaderV2 header) {
        // The track bit is forced to match the header so that the size matches what writeMsgWithMD
        // writes. The stored flags are restored afterwards, so the header decides only for this
        // call.
        byte oldFlag = flags;
        if (header.tracksOrder()) {
            flags |= TRACK_ORDER_MASK;
        } else {
            flags &= ~TRACK_ORDER_MASK;
        }
        int sizeForHeader = HeaderMsg.super.getTotalSize(header);
        flags = oldFlag;
        return sizeForHeader;
    }

    @Override
    public int getRawSize() {
        // Version and flags take 2 bytes, the max index takes 2 when bit 0 is set, two addresses
        // take 16, and a third takes 8 when bit 1 is set. Flags are kept within 0..3, so flags > 1
        // means bit 1 is set. Example: flags 3 gives 2 + 2 + 16 + 8 = 28.
        return 2 + ((flags & TRACK_ORDER_MASK) << 1) + 16 + (flags > 1 ? 8 : 0);
    }

    @Override
    public void writeMsgWithMD(ObjectHeaderV2 header, CustomDataOutput out) throws IOException {
        byte oldFlag = flags;
        if (header.tracksOrder()) {
            flags |= TRACK_ORDER_MASK;
        } else {
            flags &= ~TRACK_ORDER_MASK;
        }
        HeaderMsg.super.writeMsgWithMD(header, out);
        flags = oldFlag;
    }

    @Override
    public void writeMsgRaw(CustomDataOutput out) throws IOException {
        out.write(VERSION);
        out.write(flags);
        // With flags kept in 0..3, values 1 and 3 are exactly those with bit 0 set. This must
        // agree with getRawSize.
        if (flags == 1 || flags == 3) {
            out.writeShort(maxIndex);
        }
        out.writeLong(fractalHeap);
        out.writeLong(nameIndex);
        if (flags > 1) {
            out.writeLong(creationOrderIndex);
        }
    }

}
