/*
 * Describes a string column for writing, either as a dictionary of distinct values or as raw
 * strings. Each constructor picks a storage type and a data type, which is an 8, 16 or 32-bit
 * dictionary index or a fixed-length or variable-length UTF-8 string. It also picks a
 * missing-value string that occurs in no value by prepending spaces to " NULL". useFixedLength
 * compares the space of fixed-length strings with an estimate of global heap space and records the
 * longest entry. registerVarLengths and writeDictionaryData both put the missing value first, then
 * the dictionary.
 */
package com.solrevex.hdf5.file;

import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.WriterUtilities;
import com.solrevex.hdf5.message.AttributeMsgV3;
import com.solrevex.hdf5.message.data.DefaultDataType;
import com.solrevex.hdf5.message.data.FixedStringType;
import com.solrevex.hdf5.metadata.GlobalHeap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Contains the information needed to write a string column to a file: its name, column type, role,
 * storage type, data type and the missing representation. For dictionary mapped columns it also
 * holds the dictionary values.
 */
public class StringColumnDescriptor extends ColumnDescriptor {

	/**
	 * The only storage types the explicit-storage constructor accepts.
	 */
	private static final Set<StorageType> STRING_STORAGE_TYPES = new HashSet<>(Arrays.asList(StorageType.STRING_DICTIONARY, StorageType.STRING_RAW, StorageType.STRING_TINY_DICTIONARY));
	private static final int MINIMUM_DICTIONARY_SIZE = 126; // dictionaries up to this size are never stored raw
	private static final double MAXIMUM_DICTIONARY_THRESHOLD = 0.75; // some heuristic
	private static final String MISSING_REPRESENTATION = " NULL"; // avoid collisions with user strings
	/**
	 * Fixed length is used while its total size is at most ten times the estimated heap space.
	 */
	private static final int HEURISTIC_FACTOR = 10;

	/**
	 * Set by a constructor; when false, strings go through the global heap.
	 */
	private boolean useFixedLength;
	private int maxEntryLength;
	private String missingRepresentation;

	/**
	 * Null for the raw-column constructor, which sets columnValues instead.
	 */
	private Collection<String> dictionaryValues;

	private Iterable<String> columnValues;

	/**
	 * Creates a dictionary based column with the given storage type.
	 */
	public StringColumnDescriptor(String name, Hdf5ColumnType columnType,
			Hdf5ColumnRole role, Collection<String> dictionary, Predicate<String> containedInDictionary,
			StorageType storageType, boolean useFixedLength) {
		super(name, columnType, role);
		checkCompatible(columnType);
		checkStringStorageType(storageType, useFixedLength);
		this.storageType = storageType;
		this.dictionaryValues = dictionary;
		this.dataType = DefaultDataType.FIXED32;
		int dictionarySize = dictionary.size();
		// Computed before calculateMaxLength, which starts from this string's length.
		this.missingRepresentation = calculateMissingRepresentation(containedInDictionary);
		if (useFixedLength) {
			maxEntryLength = calculateMaxLength(dictionary);
			this.useFixedLength = true;
		}
		if (storageType == StorageType.STRING_RAW) {
			this.dataType = useFixedLength ? FixedStringType.getStringType(maxEntryLength) : DefaultDataType.VLEN_UTF8_STRING;
		} else if (storageType == StorageType.STRING_TINY_DICTIONARY) {
			dataType = DefaultDataType.FIXED8;
		} else if (dictionarySize < 127) {
			this.dataType = DefaultDataType.FIXED8;
		} else if (dictionarySize < 32767) {
			this.dataType = DefaultDataType.FIXED16;
		}
	}

	public StringColumnDescriptor(String name, Hdf5ColumnType columnType,
			Hdf5ColumnRole role, Collection<String> dictionary, Predicate<String> containedInDictionary, int numberOfRows) {
		super(name, columnType, role);
		checkCompatible(columnType);
		this.dictionaryValues = dictionary;
		this.dataType = DefaultDataType.FIXED32;
		this.storageType = StorageType.STRING_DICTIONARY;
		int dictionarySize = dictionary.size();
		this.missingRepresentation = calculateMissingRepresentation(containedInDictionary);
		// Also records maxEntryLength, which the raw branch below needs.
		useFixedLength = useFixedLength(dictionary);
		// Raw storage when the dictionary is large and nearly as large as the row count; with 1000
		// rows, 800 distinct values (over 126 and over 750) switch to raw. A negative row count
		// disables this.
		if (numberOfRows >= 0 && dictionarySize > MINIMUM_DICTIONARY_SIZE && dictionarySize > MAXIMUM_DICTIONARY_THRESHOLD * numberOfRows) {
			storageType = StorageType.STRING_RAW;
			this.dataType = useFixedLength ? FixedStringType.getStringType(maxEntryLength) : DefaultDataType.VLEN_UTF8_STRING;
		} else if (dictionarySize <= 2) {
			dataType = DefaultDataType.FIXED8;
			storageType = StorageType.STRING_TINY_DICTIONARY;
			// Built from this partly set-up descriptor, so dictionary, missing value and
			// useFixedLength must already be set.
			AttributeMsgV3 tinyDictionary = DataSet.createTinyDictionaryMessage(this);
			if (tinyDictionary.getUncheckedRawSize() > AttributeMsgV3.MAXIMUM_MESSAGE_SIZE) {
				// Falls back to a normal dictionary when the attribute would be too large; the
				// FIXED8 type still fits at most two entries.
				storageType = StorageType.STRING_DICTIONARY;
			}
		} else if (dictionarySize < 127) {
			this.dataType = DefaultDataType.FIXED8;
		} else if (dictionarySize < 32767) {
			this.dataType = DefaultDataType.FIXED16;
		}
	}

	/**
	 * Creates a text column that stores the given values raw.
	 */
	public StringColumnDescriptor(String name, Hdf5ColumnRole role, Iterable<String> column, int numberOfRows) {
		super(name, Hdf5ColumnType.TEXT, role);
		// Scans the whole column, once per candidate.
		this.missingRepresentation = calculateMissingRepresentation(column);
		storageType = StorageType.STRING_RAW;
		// A negative row count forces variable-length strings without scanning sizes.
		useFixedLength = numberOfRows >= 0 && useFixedLength(column, numberOfRows);
		this.dataType = useFixedLength ? FixedStringType.getStringType(maxEntryLength) : DefaultDataType.VLEN_UTF8_STRING;
		columnValues = column;
	}

	private void checkCompatible(Hdf5ColumnType columnType) {
		if (!Hdf5ColumnType.NOMINAL.equals(columnType)) {
			throw new IllegalArgumentException("not a column type for String values: " + columnType);
		}
	}

	private void checkStringStorageType(StorageType storageType, boolean useFixedLength) {
		if (!STRING_STORAGE_TYPES.contains(storageType)) {
			throw new IllegalArgumentException("not a string storage type: " + storageType);
		}
		if (storageType == StorageType.STRING_TINY_DICTIONARY && !useFixedLength) {
			throw new IllegalArgumentException("tiny dictionary only supported with fixed length");
		}
	}

	protected boolean useFixedLength(Collection<String> values) {
		return useFixedLength(values, values.size());
	}

	protected boolean useFixedLength(Iterable<String> values, int valueCount) {
		// The missing value takes part in both the maximum length and the heap estimate.
		int maxLength = missingRepresentation == null ? 0 : missingRepresentation.length();
		long sumOfEightLengths = WriterUtilities.utf8LengthToEight(missingRepresentation);
		for (String value : values) {
			if (value != null && !value.isEmpty()) {
				// A value ending in a NUL character rules out fixed length; maxEntryLength is then
				// left unchanged.
				if (value.charAt(value.length() - 1) == 0) { // no fixed length if trailing zero
					return false;
				}
				int length = WriterUtilities.utf8Length(value);
				if (length > maxLength) {
					maxLength = length;
				}
				// length rounded up to a multiple of eight
				sumOfEightLengths += length + ((8 - (length & 7)) & 7);
			}
		}
		// Works out to (valueCount + 1) / 2, rounded down; 9 values give 5 collections.
		int gcolCount = (int) (((valueCount + 1L) << 15) / 65536);
		this.maxEntryLength = maxLength;
		// if gcol size exceeds 65536 you create a new gcol
		// add 32 bytes per entry
		long globalHeapSpace = GlobalHeap.GCOL_OVERHEAD * gcolCount + 32l * valueCount + sumOfEightLengths;

		// Null and empty values add nothing to the byte sum but still count in valueCount on both
		// sides.
		return (long)maxLength * valueCount <= HEURISTIC_FACTOR * globalHeapSpace;
	}

	protected int calculateMaxLength(Collection<String> values) {
		// Starts from the missing value's character count; the dictionary values are measured in
		// UTF-8 bytes.
		int maxLength = missingRepresentation.length();

		for (String value : values) {
			int length = WriterUtilities.utf8Length(value);
			if (length > maxLength) {
				maxLength = length;
			}
		}

		return maxLength;
	}

	/**
	 * @param inverseMapping mapping that returns true if the given string already maps to any string.
	 */
	private String calculateMissingRepresentation(Predicate<String> inverseMapping) {
		String missingRepresentation = MISSING_REPRESENTATION;
		// Prepends spaces until the predicate rejects the candidate: " NULL", "  NULL", and so on.
		while (inverseMapping.test(missingRepresentation)) {
			missingRepresentation = " " + missingRepresentation;
		}
		return missingRepresentation;
	}

	private String calculateMissingRepresentation(Iterable<String> iterable) {
		String missingRepres = MISSING_REPRESENTATION;
		while (contains(iterable, missingRepres)) {
			missingRepres = " " + missingRepres;
		}
		return missingRepres;
	}

	private boolean contains(Iterable<String> iterable, String value) {
		for (String s : iterable) {
			// Calling equals on the candidate keeps null cells from causing an exception.
			if (value.equals(s)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean useFixedLength() {
		return useFixedLength;
	}

	@Override
	public int getMaxStringLength() {
		return maxEntryLength;
	}

	@Override
	public void registerVarLengths(GlobalHeap<String> heap) {
		// Dictionary columns add the missing value, then the dictionary; raw fixed-length columns
		// add nothing.
		if (getDictionaryValues() != null) {
			heap.collect(Collections.singleton(getMissingRepresentation()));
			heap.collect(getDictionaryValues());
		} else if (columnValues != null && !useFixedLength){
			heap.collect(columnValues, this.missingRepresentation);
		}
	}

	public int getDictionarySize() {
		// Only valid for dictionary descriptors; dictionaryValues is null for raw columns.
		return dictionaryValues.size();
	}

	public Collection<String> getDictionaryValues() {
		return dictionaryValues;
	}

	@Override
	public String getMissingRepresentation() {
		return missingRepresentation;
	}

	public void writeDictionaryData(GlobalHeap<String> heap, CustomDataOutput output) throws IOException {
		GlobalHeap.ObjectWriter<String> writer = useFixedLength
				? (text, out) -> out.writeNulls(maxEntryLength - WriterUtilities.writeUtf8Bytes(text, out))
				: heap::writeReference;

		// The missing value is written before every dictionary entry, in the same order
		// registerVarLengths collected them.
		writer.write(getMissingRepresentation(), output);
		for (String value : getDictionaryValues()) {
			writer.write(value, output);
		}
	}

}
