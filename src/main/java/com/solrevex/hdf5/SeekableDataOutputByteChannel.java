package com.solrevex.hdf5;

/**
 * The output a file is written to, strictly in address order: superblock, headers, heaps, then
 * column data.
 */
public interface SeekableDataOutputByteChannel extends CustomDataOutput {
}
