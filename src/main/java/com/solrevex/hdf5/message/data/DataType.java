/*
 * Defines the data type header message: the shared class constants, the message id and flags, and
 * a factory for arbitrary types described by their raw header fields. Implementations supply
 * width, raw size and serialization, and getLength defaults to the raw size.
 */
package com.solrevex.hdf5.message.data;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.message.HeaderMsg;

import java.io.IOException;
import java.util.Arrays;

/**
 * Represents a HDF5 data type message
 *
 */
public interface DataType extends HeaderMsg {


    byte VLEN_DT_SIZE = 16;

    byte DTYPE_ID = 0x03;

    byte FIXED_POINT_TYPE = 0x10;
    byte FLOAT_TYPE = 0x11;
    byte TIME_TYPE = 0x12;
    byte STRING_TYPE = 0x13;
    byte BIT_FIELD_TYPE = 0x14;
    byte OPAQUE_TYPE = 0x15;
    byte COMPOUND_V1_TYPE = 0x16;
    byte COMPOUND_V2_TYPE = 0x26;
    byte COMPOUND_V3_TYPE = 0x36;

    byte REFERENCE_TYPE = 0x17;
    byte ENUMERATION_V1_TYPE = 0x18;
    byte ENUMERATION_V2_TYPE = 0x28;
    byte ENUMERATION_V3_TYPE = 0x38;
    byte VLEN_TYPE = 0x19;
    byte ARRAY_V2_TYPE = 0x2A;
    byte ARRAY_V3_TYPE = 0x3A;

    /**
     * Element width in bytes as declared by the type; createGeneric returns its size argument
     * unchanged.
     */
    int width();

    @Override
    default byte getMsgID() {
        return DTYPE_ID;
    }

    @Override
    default byte getMsgFlags() {
        return 65;
    }

    default long getLength() {
        return getRawSize();
    }

    static DataType createGeneric(byte classAndVersion, byte[] bitField, int size, byte[] properties) {
        // The upper nibble is the version and the lower nibble the class; for 0x13 this gives
        // version 1 and class 3.
        byte version = (byte) ((classAndVersion & 0xF0) >>> 4);
        if (version < 1 || version > 3) {
            throw new IllegalArgumentException("invalid version; must be 1, 2 or 3, but was " + version);
        }
        if ((classAndVersion & 0x0F) > 10) {
            throw new IllegalArgumentException("invalid class; must be between 0 and 10, but was " + (classAndVersion & 0x0F));
        }
        if (bitField == null || bitField.length != 3) {
            throw new IllegalArgumentException("invalid bitfield");
        }
        // The copies keep the returned type independent of later changes to the caller's arrays;
        // an empty properties array is treated like none.
        byte[] bf = Arrays.copyOf(bitField, bitField.length);
        byte[] props;
        if (properties == null || properties.length <= 0) {
            props = null;
        } else {
            props = Arrays.copyOf(properties, properties.length);
        }
        return new DataType() {
            @Override
            public int getRawSize() {
                // One class-and-version byte, three bit field bytes and a four-byte size give the
                // fixed 8.
                return 8 + (props != null ? props.length : 0);
            }

            @Override
            public void writeMsgRaw(CustomDataOutput out) throws IOException {
                out.write(classAndVersion);
                out.write(bf);
                out.writeInt(size);
                if (props != null) {
                    out.write(props);
                }
            }

            @Override
            public int width() {
                return size;
            }
        };
    }
}
