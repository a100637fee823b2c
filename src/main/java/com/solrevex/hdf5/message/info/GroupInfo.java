package com.solrevex.hdf5.message.info;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.message.HeaderMsg;

import java.io.IOException;

/**
 * This message stores information to control the storage of links in a group.
 */
public class GroupInfo implements HeaderMsg {

    public static final byte GROUP_INFO_ID = 10;

    /**
     * Version #0
     */
    public static final int VERSION = 0;

    /**
     * The default group info data.
     */
    public static final GroupInfo DEFAULT_GROUP_INFO = new GroupInfo() {

        @Override
        public void setFlags(byte flags) {
            // the default group info cannot be changed
        }

        @Override
        public void setPhaseChange(int phaseChange, int index) {
            // the default group info cannot be changed
        }

        @Override
        public void setEntryInfo(int entryInfo, int index) {
            // the default group info cannot be changed
        }

    };

    private static final int FLAG_MASK = 3;

    private static final int PHASE_CHANGE_MASK = 1;

    private static final int ENTRY_INFO_MASK = 2;

    private byte flags;

    private int[] phaseChange;

    private int[] entryInfo;

    /**
     * Creates an empty group info object.
     */
    public GroupInfo() {
    }

    @Override
    public byte getMsgID() {
        return GROUP_INFO_ID;
    }

    @Override
    public byte getMsgFlags() {
        return CONSTANT_MASK;
    }

    /**
     * Sets the group info flags to the given value.
     *
     * @param flags
     *            the new flags
     */
    public void setFlags(byte flags) {
        // Bits above the two optional-part flags are dropped.
        this.flags = (byte) (flags & FLAG_MASK);
        boolean storesPC = (flags & PHASE_CHANGE_MASK) != 0;
        boolean storesEI = (flags & ENTRY_INFO_MASK) != 0;
        // An array is created or dropped only when its presence disagrees with the new flag. When
        // the flag stays set, the values already stored are kept.
        if (storesPC == (phaseChange == null)) {
            phaseChange = storesPC ? new int[2] : null;
        }
        if (storesEI == (entryInfo == null)) {
            entryInfo = storesEI ? new int[2] : null;
        }
    }

    /**
     * Sets either the maximum number of links to store as compact or the number of links to store
     * as dense after exceeding the maximum.
     *
     * @param phaseChange
     *            the limits for the switching between dense and compact storage
     * @param index
     *            the index of this phase change value. 0 is the maximum number of links to store in
     *            a group using compact storage. 1 is the minimum number of links to store in a
     *            group using dense storage
     */
    public void setPhaseChange(int phaseChange, int index) {
        if (this.phaseChange == null) {
            this.phaseChange = new int[2];
            // Storing a value makes the phase change part present. The flag and the non-null array
            // must stay in step, because size uses the flag and writing uses the array.
            flags |= PHASE_CHANGE_MASK;
        }
        // Only index 0 or 1 is valid. Any other index throws ArrayIndexOutOfBoundsException. The
        // value is kept as an unsigned short.
        this.phaseChange[index] = phaseChange & 0xFFFF;
    }

    /**
     * Sets one of the estimated entry information values of the group.
     *
     * @param entryInfo
     *            the estimated value
     * @param index
     *            can be 0 or 1 to set the estimated number of entries or the estimated length of
     *            the entry names, respectively
     */
    public void setEntryInfo(int entryInfo, int index) {
        if (this.entryInfo == null) {
            this.entryInfo = new int[2];
            flags |= ENTRY_INFO_MASK;
        }
        // Same rules as the phase change: index 0 or 1, low 16 bits kept.
        this.entryInfo[index] = entryInfo & 0xFFFF;
    }

    @Override
    public int getRawSize() {
        // each of the optional parts consists of two shorts
        return 2 + ((flags & PHASE_CHANGE_MASK) << 2) + ((flags & ENTRY_INFO_MASK) << 1);
    }

    @Override
    public void writeMsgRaw(CustomDataOutput out) throws IOException {
        out.write(VERSION);
        out.write(flags);
        // Phase change values are written before entry info. A null array means its flag is clear,
        // so nothing is written for it.
        if (phaseChange != null) {
            for (int pc : phaseChange) {
                out.writeShort(pc);
            }
        }
        if (entryInfo != null) {
            for (int ei : entryInfo) {
                out.writeShort(ei);
            }
        }
    }
}
