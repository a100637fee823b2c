/*
 * Provides prebuilt data type messages whose serialized form is a fixed byte array held by each
 * constant. Compound types are built by appending the full bytes of their base types. Width,
 * length and writing all read from that array.
 */
package com.solrevex.hdf5.message.data;

import com.solrevex.hdf5.CustomDataOutput;

import java.io.IOException;
import java.util.Arrays;

/**
 * Default data types
 *
 */
public enum DefaultDataType implements DataType {

    FLOAT64(new byte[]{0x11, 0x20, 0x3F, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x40, 0x00, 0x34, 0x0B, 0x00, 0x34, (byte) 0xFF, 0x03, 0x00, 0x00}),
    UFIXED8(new byte[]{0x10, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00}),
    FIXED8(new byte[]{0x10, 0x08, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00}),
    FIXED16(new byte[]{0x10, 0x08, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x10, 0x00}),
    FIXED32(new byte[]{0x10, 0x08, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x20, 0x00}),
    FIXED64(new byte[]{0x10, 0x08, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x40, 0x00}),
    /**
     * A base type must be declared above the constant that uses it, because enum constants are
     * created in order. VLEN_UTF8_STRING ends up 8 + 12 = 20 bytes, and VLEN_STRING_ARRAY, which
     * nests it, ends up 8 + 20 = 28.
     */
    VLEN_UTF8_STRING(new byte[]{0x19, 0x01, 0x01, 0x00, 0x10, 0x00, 0x00, 0x00}, UFIXED8),
    VLEN_DOUBLE_ARRAY(new byte[]{0x19, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00}, FLOAT64),
    VLEN_STRING_ARRAY(new byte[]{0x19, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00}, VLEN_UTF8_STRING),
    REFERENCE_OBJECT(new byte[]{0x17, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00});

    private final long length;
    private final byte[] bytes;

    DefaultDataType(byte[] bytes) {
        this.bytes = bytes;
        this.length = bytes.length;
    }

    DefaultDataType(byte[] bytes, DefaultDataType... subtypes) {
        long totalLength = bytes.length;
        if (subtypes != null) {
            for (DefaultDataType subtype : subtypes) {
                // Grows the array to hold the subtype and copies the subtype's bytes after what is
                // already there, so several subtypes are laid out in argument order.
                bytes = Arrays.copyOf(bytes, (int) (totalLength + subtype.getLength()));
                System.arraycopy(subtype.bytes, 0, bytes, (int) totalLength, (int) subtype.getLength());
                totalLength = bytes.length;
            }
        }
        this.bytes = bytes;
        this.length = bytes.length;
    }

    @Override
    public int width() {
        // The first byte is compared with the class constants; for the four listed classes the
        // byte at index 4 is returned, otherwise -1.
        switch (bytes[0]) {
            case FIXED_POINT_TYPE:
            case FLOAT_TYPE:
            case VLEN_TYPE:
            case REFERENCE_TYPE:
                return bytes[4];
        }
        return -1;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public int getRawSize() {
        return (int) getLength();
    }

    @Override
    public void writeMsgRaw(CustomDataOutput out) throws IOException {
        out.write(bytes);
    }
}
