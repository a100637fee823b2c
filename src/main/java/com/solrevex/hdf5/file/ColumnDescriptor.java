package com.solrevex.hdf5.file;

import com.solrevex.hdf5.message.data.DataType;
import com.solrevex.hdf5.message.data.DefaultDataType;
import com.solrevex.hdf5.metadata.GlobalHeap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.WordUtils;

/**
 * The general class collecting column information like the type, the missing representation and the
 * name.
 *
 */
public abstract class ColumnDescriptor {

	/**
	 * how a column is stored.
	 */
	public enum StorageType {
		NUMERIC, NUMERIC_WITH_ADDITIONAL, STRING_DICTIONARY, STRING_TINY_DICTIONARY, STRING_RAW, STRING_ARRAY, DOUBLE_ARRAY;

		public boolean isDictionary() {
			return this == STRING_DICTIONARY || this == STRING_TINY_DICTIONARY;
		}

		public boolean isNumeric() {
			return this == NUMERIC || this == NUMERIC_WITH_ADDITIONAL;
		}

		public boolean isArray() {
			return this == DOUBLE_ARRAY || this == STRING_ARRAY;
		}
	}

	/**
	 * used column types.
	 */
	public enum Hdf5ColumnType {
		REAL, INTEGER, NOMINAL, TIME, DATE_TIME, TEXT, TEXT_LIST, TEXT_SET, REAL_ARRAY;

		// e.g. DATE_TIME is shown as "Date-Time"
		private final String displayName = WordUtils.capitalizeFully(super.toString(), new char[] { '_' })
				.replace('_', '-');

		@Override
		public String toString() {
			return displayName;
		}

		/**
		 * Matches display names such as "Date-Time", not constant names. Returns null when nothing
		 * matches.
		 */
		public static Hdf5ColumnType fromString(String name) {
			return Arrays.stream(Hdf5ColumnType.values()).filter(v -> v.toString().equals(name)).findFirst()
					.orElse(null);
		}
	}

	/**
	 * used column roles.
	 */
	public enum Hdf5ColumnRole {
		BATCH, CLUSTER, ENCODING, ID, INTERPRETATION, LABEL, METADATA, OUTLIER, PREDICTION, SCORE, SOURCE, WEIGHT;
	}

	private String name;
	private Hdf5ColumnRole role;

	private Hdf5ColumnType columnType;

	/**
	 * Insertion order is kept, and DataSet writes the attributes in this order. Re-adding a key
	 * replaces its value but keeps its position.
	 */
	private Map<String, Pair<Class<?>, Object>> furtherAttributes = new LinkedHashMap<>();

	/**
	 * Defaults that subclasses may overwrite.
	 */
	protected DataType dataType = DefaultDataType.FLOAT64;
	protected StorageType storageType;

	/**
	 * Create ColumnDescriptor with name, type and role.
	 *
	 * @param name
	 *            The name of the attribute
	 * @param columnType
	 *            The column type of the attribute
	 * @param role
	 *            The role of the attribute
	 */
	protected ColumnDescriptor(String name, Hdf5ColumnType columnType, Hdf5ColumnRole role) {
		this.name = name;
		this.role = role;
		this.columnType = columnType;
		this.storageType = StorageType.NUMERIC;
	}

	/**
	 * Returns the name of the column.
	 *
	 * @return the name of the column as a {@link String}
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the role of the column.
	 *
	 * @return the role of the column as a {@link Hdf5ColumnRole}
	 */
	public Hdf5ColumnRole getRole() {
		return role;
	}

	/**
	 * Returns the type of the column.
	 *
	 * @return the type of the column as a {@link Hdf5ColumnType}
	 */
	public Hdf5ColumnType getColumnType() {
		return columnType;
	}

	/**
	 * Returns the data type.
	 * 
	 * @return the {@link DataType} object for this column
	 */
	public DataType getDataType() {
		return dataType;
	}

	/**
	 * Returns the storage type.
	 * 
	 * @return the {@link StorageType}
	 */
	public StorageType getStorageType() {
		return storageType;
	}

	/**
	 * Adds a further attribute to be written with the column.
	 * 
	 * @param key
	 *            the name of the attribute
	 * @param type
	 *            the class of the value
	 * @param value
	 *            the value object
	 */
	public void addAdditionalAttribute(String key, Class<?> type, Object value) {
		furtherAttributes.put(key, new ImmutablePair<>(type, value));
	}

	/**
	 * Gets the list of additional attributes.
	 * 
	 * @return the attributes
	 */
	public Map<String, Pair<Class<?>, Object>> getAdditionalAttributes() {
		return furtherAttributes;
	}

	/**
	 * Whether the column uses a fixed length representation.
	 *
	 * @return true if the attribute uses a fixed length representation
	 */
	public boolean useFixedLength() {
		return true;
	}

	/**
	 * Returns the missing representation for the attribute. Not supported unless overridden in sub
	 * classes.
	 *
	 * @return the missing String
	 */
	public String getMissingRepresentation() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the maximum string length for an attribute. Not supported unless overridden in sub
	 * classes.
	 *
	 * @return the maximum string length
	 */
	public int getMaxStringLength() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Register the variable length strings in the heap.
	 * 
	 * @param heap
	 *            the heap to register the strings in
	 */
	public void registerVarLengths(GlobalHeap<String> heap) {
		throw new UnsupportedOperationException();
	}
}
