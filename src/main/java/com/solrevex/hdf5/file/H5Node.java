/*
 * Interface for HDF5 groups and datasets: getHeader sizes an object header, which writeHeader then
 * writes.
 */
package com.solrevex.hdf5.file;

import com.solrevex.hdf5.SeekableDataOutputByteChannel;
import com.solrevex.hdf5.metadata.ObjectHeaderV2;

import java.io.IOException;

/**
 * General interface for writing hdf5 groups and datasets.
 */
public interface H5Node {

	public ObjectHeaderV2 getHeader(boolean trackCreationOrder, boolean trackAttributeCreationOrder);

	public void writeHeader(ObjectHeaderV2 header, SeekableDataOutputByteChannel out) throws IOException;
}
