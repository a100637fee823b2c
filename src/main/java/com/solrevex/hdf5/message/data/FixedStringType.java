package com.solrevex.hdf5.message.data;

import com.solrevex.hdf5.CustomDataOutput;

import java.io.IOException;

/**
 * Describes a fixed string data type. By default, the string is encoded as an UTF8
 * byte array, with null padding to always have this fixed length.
 *
 */
public class FixedStringType implements DataType {

    public enum Padding {
        NULL_TERMINATE, NULL_PAD, SPACE_PAD
    }

    public enum CharSet {
        ASCII, UTF8
    }

    public static final byte STRING_TYPE_SIZE = 8;

    private Padding paddingType = Padding.NULL_PAD;
    private CharSet charSet = CharSet.UTF8;
    private int stringLength;

    private FixedStringType(int stringLength) {
        this.stringLength = stringLength;
    }


    @Override
    public void writeMsgRaw(CustomDataOutput out) throws IOException {

        out.write(STRING_TYPE);  //first 4 bits is version, which is 1, next 4 bits is class, which is 3 for string
        // Padding goes in the low 4 bits and the charset from bit 4 up. For example, NULL_PAD with
        // UTF8 gives 1 | (1 << 4) = 0x11. Reordering either enum changes the output.
        out.write(paddingType.ordinal() | (charSet.ordinal() << 4));    //remaining 24 bits are used to describe complex type
        // Together with the previous byte this completes the 3 bitfield bytes. The total is 1 + 1
        // + 2 + 4 = 8 = STRING_TYPE_SIZE.
        out.writeShort(0);
        out.writeInt(stringLength);
    }

    @Override
    public int width() {
        return stringLength;
    }

    @Override
    public int getRawSize() {
        return STRING_TYPE_SIZE;
    }

    public static FixedStringType getStringType(int size) {
        // The cast picks the CharSet overload for the null argument.
        return getStringType(size, (CharSet) null);
    }

    public static FixedStringType getStringType(int size, Padding padding) {
        return getStringType(size, padding, null);
    }

    public static FixedStringType getStringType(int size, CharSet charSet) {
        return getStringType(size, null, charSet);
    }

    /**
     * A null padding or charset keeps the defaults, NULL_PAD and UTF8.
     */
    public static FixedStringType getStringType(int size, FixedStringType.Padding padding, FixedStringType.CharSet charSet) {
        FixedStringType stringType = new FixedStringType(size);
        if (padding != null) {
            stringType.paddingType = padding;
        }
        if (charSet != null) {
            stringType.charSet = charSet;
        }
        return stringType;
    }

}
