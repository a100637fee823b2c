package com.solrevex.hdf5.file;

import com.solrevex.hdf5.message.data.DataType;
import com.solrevex.hdf5.message.data.DefaultDataType;

/**
 * A numeric column. Reals and integers are stored as 64-bit floats, times and date-times as 64-bit
 * integers. A date-time that keeps its nanoseconds has an additional data set of 32-bit integers.
 */
public class NumericColumnDescriptor extends ColumnDescriptor {

	private DataType additionalType;

	/**
	 * Creates a numeric column.
	 *
	 * @param name
	 *            the name of the column
	 * @param columnType
	 *            REAL, INTEGER, TIME or DATE_TIME
	 * @param role
	 *            the role of the column, may be null
	 * @param withNanoseconds
	 *            whether a date-time column keeps its nanoseconds in an additional data set
	 */
	public NumericColumnDescriptor(String name, Hdf5ColumnType columnType, Hdf5ColumnRole role,
			boolean withNanoseconds) {
		super(name, columnType, role);
		if (columnType == Hdf5ColumnType.TIME || columnType == Hdf5ColumnType.DATE_TIME) {
			dataType = DefaultDataType.FIXED64;
		}
		if (withNanoseconds) {
			storageType = StorageType.NUMERIC_WITH_ADDITIONAL;
			additionalType = DefaultDataType.FIXED32;
		}
	}

	/**
	 * Returns the data type of the additional data set.
	 *
	 * @return the additional type, or null without an additional data set
	 */
	public DataType getAdditionalType() {
		return additionalType;
	}
}
