package com.solrevex.hdf5.file;

import com.solrevex.hdf5.CustomDataOutput;

import java.io.IOException;
import java.util.PrimitiveIterator;

/**
 * Abstract superclass for array column descriptors.
 *
 * <p>
 * The class stores the references to the per-row array data and writes them out.
 */
abstract class ArrayColumnDescriptor extends ColumnDescriptor {

	private long[] references;

	/**
	 * Create ColumnDescriptor with name, type and role.
	 *
	 * @param name
	 *            The name of the attribute
	 * @param arrayType
	 *            The column type of the array
	 * @param role
	 *            The role of the attribute
	 */
	ArrayColumnDescriptor(String name, ColumnDescriptor.Hdf5ColumnType arrayType, ColumnDescriptor.Hdf5ColumnRole role) {
		super(name, arrayType, role);
	}

	/**
	 * Must be called before storeReference. Indexes run from 0 to numberOfRows - 1.
	 */
	void initStoreReferences(int numberOfRows) {
		this.references = new long[numberOfRows];
	}

	void storeReference(int index, long reference) {
		references[index] = reference;
	}

	abstract PrimitiveIterator.OfInt getSizeIterator();

	/**
	 * Writes one long per row in row order, then releases the array. A second write or store needs
	 * initStoreReferences again.
	 */
	public void writeReferenceData(CustomDataOutput output) throws IOException {
		for (long reference : references) {
			output.writeLong(reference);
		}
		references = null;
	}
}
