package com.solrevex.hdf5.message.info;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.message.HeaderMsg;
import com.solrevex.hdf5.metadata.ObjectHeaderV2;

import java.io.IOException;

/**
 * Stores fractal heap & v2 'B-tree' information for link storage when the group is storing many
 * links.
 */
public class LinkInfo implements HeaderMsg {

    public static final byte LINK_INFO_ID = 2;

    public static final int MAX_INDEX = 2;

    /**
     * Version #0
     */
    private static final byte LINK_INFO_VERSION = 0;

    private static final int TRACK_ORDER_MASK = 1;

    private static final int INDEX_ORDER_MASK = 2;

    private byte flags;

    /**
     * Written as a full 8-byte value when bit 0 is set.
     */
    private long maxIndex;

    /**
     * -1 writes all bits set, which HDF5 reads as an undefined address.
     */
    private long fractalHeap = -1;

    private long nameIndex = -1;

    private long creationOrderIndex = -1;

    /**
     * Instances come only from getCompactIndexedAndTracked.
     */
    private LinkInfo() {
    }

    @Override
    public byte getMsgID() {
        return LINK_INFO_ID;
    }

    @Override
    public byte getMsgFlags() {
        return CONSTANT_MASK;
    }

    /**
     * Sets the maximum creation index value of the links and marks the creation order as tracked.
     *
     * @param maxIndex
     *            the creation index
     */
    public void setMaxIndex(long maxIndex) {
        this.maxIndex = maxIndex;
        flags |= TRACK_ORDER_MASK;
    }

    /**
     * Sets the address of a v2 B-tree that is indexed by the order of creation of the links in the
     * fractal heap.
     *
     * @param creationOrderIndex
     *            the b-tree address
     */
    public void setCreationOrderIndex(long creationOrderIndex) {
        this.creationOrderIndex = creationOrderIndex;
        flags |= INDEX_ORDER_MASK;
    }

    @Override
    public int getTotalSize(ObjectHeaderV2 header) {
        // The track bit temporarily follows the header so that the computed size matches
        // writeMsgWithMD. The stored flags are restored afterwards.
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
        // Bit 0 shifted left by 3 adds 8 bytes for the max index. The index test is true only when
        // bit 1 is set. Example: flags 3 gives 2 + 8 + 16 + 8 = 34.
        return 2 + ((flags & TRACK_ORDER_MASK) << 3) + 8 + 8 // fractal heap and name index
                + ((flags & INDEX_ORDER_MASK) > 1 ? 8 : 0); // creation order index (if present)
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
        out.write(LINK_INFO_VERSION);
        out.write(flags);
        // The presence tests here must match getRawSize, or the declared message size and the
        // written bytes differ.
        if ((flags & TRACK_ORDER_MASK) == TRACK_ORDER_MASK) {
            out.writeLong(maxIndex);
        }
        out.writeLong(fractalHeap);
        out.writeLong(nameIndex);
        if ((flags & INDEX_ORDER_MASK) == INDEX_ORDER_MASK) {
            out.writeLong(creationOrderIndex);
        }
    }

    /**
     * Creates a link info that tracks and indexes the creation order of its links.
     *
     * @param maxLinks
     *            the maximum creation index
     * @return the new link info
     */
    public static LinkInfo getCompactIndexedAndTracked(long maxLinks) {
        LinkInfo linkInfo = new LinkInfo();
        // Both bits are set, so the max index and the creation order address are written. The
        // addresses keep -1 until they are set.
        linkInfo.flags = TRACK_ORDER_MASK | INDEX_ORDER_MASK;
        linkInfo.maxIndex = maxLinks;
        return linkInfo;
    }

}
