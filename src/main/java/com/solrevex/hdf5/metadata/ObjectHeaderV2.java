package com.solrevex.hdf5.metadata;

import com.solrevex.hdf5.BufferedChecksumChannel;
import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.SeekableDataOutputByteChannel;

import java.io.IOException;

/**
 * The prefix of a version 2 object header. It contains the object header signature, object header
 * flags, time stamps for the object (if requested), maximum # of compact/dense attributes (if
 * requested), and the size of the first chunk of object header messages. The size of the field for
 * the first chunk's size depends on the value of the "size of chunk 0" bits in the object header
 * flags.
 */
public class ObjectHeaderV2 {

    /**
     * Time stamp indexes
     */
    public enum Time {
        /**
         * Ordinals give the write order of the four time fields. Reordering these constants
         * changes the file layout.
         */
        ACCESS, MODIFICATION, CHANGE, BIRTH
    }

    private static final byte[] V2_OHDR_SIG_VERSION = {79, 72, 68, 82, // "OHDR"
            2    // Version (Version 2)
    };

    private static final int FLAG_MASK = 0x3F;

    private static final int C0_SIZE_MASK = 0x3;

    private static final int TRACK_ORDER_MASK = 0x4;

    private static final int INDEX_ORDER_MASK = 0x8;

    private static final int STORE_CHANGES_MASK = 0x10;

    private static final int TIME_MASK = 0x20;

    private byte flags;

    private int[] times;

    private int compactAttributes;

    private int denseAttributes;

    private long chunk0Size;

    public ObjectHeaderV2() {
    }

    /**
     * Sets the size of the field that stores the size of the first "chunk", as power of two.
     *
     * @param c0Size
     *            the size of field
     */
    public void setC0FieldSize(byte c0Size) {
        // Only the two low bits are kept. The field then takes 1 shifted left by those bits: 1, 2,
        // 4 or 8 bytes.
        flags = (byte) ((flags & ~C0_SIZE_MASK) | (c0Size & C0_SIZE_MASK));
    }

    /**
     * Sets the creation order tracked flag for attributes of an object.
     *
     * @param track
     *            if this object's attributes should track their order.
     */
    public void trackOrder(boolean track) {
        if (track) {
            this.flags |= TRACK_ORDER_MASK;
        } else {
            this.flags &= ~TRACK_ORDER_MASK;
        }
    }

    /**
     * Whether the attributes of this object are tracked by their creation order.
     *
     * @return {@code true} if the attributes of this object are tracked by creation order
     */
    public boolean tracksOrder() {
        // AttributeInfo and LinkInfo copy this into their own track bit when they size and write
        // themselves.
        return (flags & TRACK_ORDER_MASK) != 0;
    }

    /**
     * Sets the flag if an index for the attributes of this object should be stored.
     *
     * @param index
     *            if this object's attributes should be indexed
     */
    public void indexOrder(boolean index) {
        if (index) {
            this.flags |= INDEX_ORDER_MASK;
        } else {
            this.flags &= ~INDEX_ORDER_MASK;
        }
    }

    /**
     * Whether the attributes of this object are indexed.
     *
     * @return {@code true} if the attributes of this object are indexed
     */
    public boolean indexOrder() {
        return (flags & INDEX_ORDER_MASK) != 0;
    }

    /**
     * Sets the flag to store the maximum number of compact and the minimum number of dense
     * attributes of this object.
     *
     * @param store
     *            if the limits should be stored
     */
    public void storeChanges(boolean store) {
        if (store) {
            this.flags |= STORE_CHANGES_MASK;
        } else {
            this.flags &= ~STORE_CHANGES_MASK;
        }
    }

    /**
     * Whether the maximum number of compact and the minimum number of dense attributes is stored.
     *
     * @return {@code true} if the limits are stored
     */
    public boolean storesChanges() {
        return (flags & STORE_CHANGES_MASK) != 0;
    }

    /**
     * Sets the flag to store times for this object.
     *
     * @param store
     *            if this object's time stamps should be stored
     */
    public void storeTimes(boolean store) {
        // Does nothing when already in the requested state, so storeTimes(true) keeps times that
        // were already set.
        if ((times != null) == store) {
            return;
        }
        if (store) {
            this.times = new int[4];
            this.flags |= TIME_MASK;
        } else {
            this.times = null;
            this.flags &= ~TIME_MASK;
        }
    }

    /**
     * Whether the times for this object are stored or not.
     *
     * @return {@code true} if the times are stored
     */
    public boolean storesTimes() {
        return times != null;
    }

    /**
     * Sets the Unix time, in seconds, value for a time field of this object. This value indicate
     * the number of seconds since January 1, 1970 (UTC).
     *
     * @param timeType
     *            the time field to set
     * @param time
     *            the time as Unix time
     */
    public void setTime(Time timeType, int time) {
        // Setting any time also turns on time storage. The other three fields stay 0.
        if (times == null) {
            this.times = new int[4];
            this.flags |= TIME_MASK;
        }
        times[timeType.ordinal()] = time;
    }

    /**
     * Sets all Unix time, in seconds, values to the given number.
     *
     * @param time
     *            the time as Unix time
     * @see #setTime(Time, int)
     */
    public void setAllTimes(int time) {
        if (times == null) {
            this.times = new int[4];
            this.flags |= TIME_MASK;
        }
        for (int i = 0; i < times.length; i++) {
            times[i] = time;
        }
    }

    /**
     * Sets the maximum number of attributes that are to be stored in an object header for an
     * object, before switching to storing attributes "densely" (with a heap and v2 B-tree index).
     *
     * @param maxCompact
     *            maximum limit for compact attribute storage
     */
    public void setCompact(int maxCompact) {
        // Written as a short, so only the low 16 bits are kept. Setting either limit writes both.
        this.compactAttributes = maxCompact & 0xFFFF;
        this.flags |= STORE_CHANGES_MASK;
    }

    /**
     * Sets the minimum number of attributes that should be stored "densely", in a heap and indexed
     * by a v2 B-tree, after exceeding the limits set for "compact" attributes.
     *
     * @param minDense
     *            minimum limit for dense attribute storage
     */
    public void setDense(int minDense) {
        this.denseAttributes = minDense & 0xFFFF;
        this.flags |= STORE_CHANGES_MASK;
    }

    /**
     * Sets the size of the first "chunk" of object header messages for this object. This method
     * calculates the required length of the first chunk's size field and sets it accordingly.
     *
     * @param size
     *            the size of chunk 0 (#0 objects and messages)
     */
    public void setHeaderSize(long size) {
        chunk0Size = size;
        byte c0FieldSize = 0;
        // Picks the smallest field that holds the size. Example: 200 needs 1 byte, 300 needs 2,
        // and 70000 needs 4.
        if (size >>> 32 != 0) {
            // 8 bytes
            c0FieldSize = 3;
        } else if (size >>> 16 != 0) {
            // 4 bytes
            c0FieldSize = 2;
        } else if (size >>> 8 != 0) {
            // 2 bytes
            c0FieldSize = 1;
        }
        this.flags = (byte) ((flags & ~C0_SIZE_MASK) | (c0FieldSize & C0_SIZE_MASK));
    }

    /**
     * Returns the total size of this object header. The total size also sums up messages, message
     * headers, times, compact and dense properties and required length field of chunk #0.
     *
     * @return the total size of the object header.
     * @see #setHeaderSize(long)
     */
    public long getTotalSize() {
        // 0x20 shifted right by 1 gives 16 bytes of times, and 0x10 shifted right by 2 gives 4
        // bytes of limits. Example: both set and chunk 0 of 300 bytes gives 5 + 1 + 16 + 4 + 2 +
        // 300 + 4 = 332.
        return V2_OHDR_SIG_VERSION.length + 1 // Flags
                + ((flags & TIME_MASK) >>> 1) // Times (four ints)
                + ((flags & STORE_CHANGES_MASK) >>> 2) // * Number of attributes (two shorts)
                + (1 << (flags & C0_SIZE_MASK)) // Message and gap size
                // (as f(flags))
                + chunk0Size + 4; // Checksum
    }



    /**
     * Writes the prefix of this object header to a checksum channel wrapping the given data
     * channel. The checksum is not part of the written data.
     *
     * @param out
     *            the output channel to write to
     * @return the wrapper data channel
     * @throws IOException
     *             when an IO error occurs
     */
    public BufferedChecksumChannel writeWithHash(SeekableDataOutputByteChannel out) throws IOException {
        // The checksum channel covers everything but the trailing 4-byte checksum.
        BufferedChecksumChannel checksumChannel = new BufferedChecksumChannel(out, getTotalSize() - 4);
        internalWriteWithHash(checksumChannel);
        return checksumChannel;
    }

    private void internalWriteWithHash(CustomDataOutput out) throws IOException {
        // The field order must match getTotalSize: signature, flags, times, limits, then chunk 0
        // size.
        out.write(V2_OHDR_SIG_VERSION);
        out.write(flags);
        if (storesTimes()) {
            for (int time : times) {
                out.writeInt(time);
            }
        }
        if (storesChanges()) {
            out.writeShort(compactAttributes);
            out.writeShort(denseAttributes);
        }
        int nBytes = 1 << (flags & C0_SIZE_MASK);
        // The size is written in the field width held by the flags. setHeaderSize keeps that width
        // large enough for chunk0Size.
        out.writeLong(chunk0Size, nBytes);
    }

}
