package com.solrevex.hdf5;

import java.io.ByteArrayOutputStream;

/**
 * Collects what is written to it, for tests.
 */
public class ByteOutput extends ByteArrayOutputStream implements SeekableDataOutputByteChannel {
}
