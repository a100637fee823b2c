/*
 * Builds the metadata of one HDF5 dataset and writes its object header. The static factories
 * create a DataSet for a column's main values, for a string dictionary, for per-row array values,
 * for key/value annotation pairs or for a numeric column's additional values. Each factory sets
 * the data type, the dataspace, a contiguous layout whose address starts at -1, and an attribute
 * info message. setDataAddress, and setReferenceAddress for placeholder reference attributes,
 * replace those -1 addresses, so they come before writeHeader. getHeader sizes the header by
 * summing the messages, and writeHeader writes the same messages in the same order through a
 * checksummed channel.
 */
package com.solrevex.hdf5.file;

import com.solrevex.hdf5.BufferedChecksumChannel;
import com.solrevex.hdf5.SeekableDataOutputByteChannel;
import com.solrevex.hdf5.WriterUtilities;
import com.solrevex.hdf5.message.AttributeMsgV3;
import com.solrevex.hdf5.message.FillValueMsgV3;
import com.solrevex.hdf5.message.HeaderMsg;
import com.solrevex.hdf5.message.data.DataSpaceMsgV2;
import com.solrevex.hdf5.message.data.DataType;
import com.solrevex.hdf5.message.data.DefaultDataType;
import com.solrevex.hdf5.message.data.FixedStringType;
import com.solrevex.hdf5.message.data.LayoutMsgV3;
import com.solrevex.hdf5.message.info.AttributeInfo;
import com.solrevex.hdf5.metadata.GlobalHeap;
import com.solrevex.hdf5.metadata.ObjectHeaderV2;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This class serves as a container for all meta-data to one data set.
 *
 * The class writes data set header and, if applicable, the attribute "dictionary" for string
 * columns.
 *
 */
public class DataSet implements H5Node {

	/**
	 * Element type of the data; in column datasets its width times the row count gives the
	 * contiguous data size.
	 */
	private DataType dataType;
	private DataSpaceMsgV2 dataSpace;
	private LayoutMsgV3 layout;
	/**
	 * Every dataset carries the undefined fill value message; getHeader counts it and writeHeader
	 * writes it.
	 */
	private HeaderMsg filler = FillValueMsgV3.UNDEFINED;
	private AttributeInfo attInfo;
	/**
	 * A LinkedHashMap keeps insertion order, so getHeader sizes the attributes in the same order
	 * that writeHeader writes them.
	 */
	private Map<String, AttributeMsgV3> attributes = new LinkedHashMap<>();

	/**
	 * Both fields are set only for tiny-dictionary columns; when both are non-null, writeHeader
	 * writes these values inline after the attribute messages.
	 */
	private String missingRep;
	private Collection<String> dictionary;
	/**
	 * Header built by the last getHeader call, reused while the order flags match.
	 */
	private ObjectHeaderV2 header;

	public Map<String, AttributeMsgV3> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	public long getDataSize() {
		return layout.getContiguousSize();
	}

	/**
	 * The layout is created with address -1; this supplies the real position of the data.
	 */
	public void setDataAddress(long contiguousAddress) {
		layout.setContiguousAddress(contiguousAddress);
	}

	/**
	 * Overwrites the "dictionary" or "additional" reference attribute that fromColumnInfo created
	 * with address -1; replacing an existing key keeps its place in the map, so the write order
	 * does not change.
	 */
	public void setReferenceAddress(long address, String key) {
		attributes.put(key, AttributeMsgV3.getReferenceAttribute(key, address));
	}

	@Override
	public ObjectHeaderV2 getHeader(boolean trackOrder, boolean indexOrder) {
		// reuse the header if it was created with the same settings
		if (header != null && header.tracksOrder() == trackOrder && header.indexOrder() == indexOrder)
			return header;
		// Each message's getTotalSize is given this header, so the flags are set before any size
		// is summed.
		header = new ObjectHeaderV2();
		header.indexOrder(indexOrder);
		header.trackOrder(trackOrder);
		// data type, data space, layout and fill value messages
		long chunkSize = (long) dataType.getTotalSize(header) + dataSpace.getTotalSize(header)
				+ layout.getTotalSize(header) + filler.getTotalSize(header);
		// attributes start here
		if (attInfo != null) {
			// Every factory in this class sets attInfo, so the attribute messages are always
			// counted.
			chunkSize += attInfo.getTotalSize(header);
			chunkSize += attributes.values().stream().mapToLong(msg -> msg.getTotalSize(header)).sum();
		}
		header.setHeaderSize(chunkSize);
		return header;
	}

	@Override
	public void writeHeader(ObjectHeaderV2 header, SeekableDataOutputByteChannel out) throws IOException {
		// The channel comes from the header and is closed after the last message; the messages
		// must follow the same order as the sum in getHeader.
		try (BufferedChecksumChannel checksumChannel = header.writeWithHash(out)) {
			dataType.writeMsgWithMD(header, checksumChannel);
			dataSpace.writeMsgWithMD(header, checksumChannel);
			layout.writeMsgWithMD(header, checksumChannel);
			filler.writeMsgWithMD(header, checksumChannel);
			attInfo.writeMsgWithMD(header, checksumChannel);
			for (AttributeMsgV3 msg : attributes.values())
				msg.writeMsgWithMD(header, checksumChannel);
			// The values follow the last attribute message; for tiny dictionaries fromColumnInfo
			// puts "dictionary" as the last attribute, so these bytes come right after it.
			if (missingRep != null && dictionary != null) {
				// values of the tiny dictionary, each padded to the fixed string width
				int dtLength = attributes.get("dictionary").getDataType().width();
				// The missing value fills the first slot and the dictionary values the rest, 1 +
				// dictionary size entries, matching the dataspace from
				// createTinyDictionaryMessage. Each entry is padded to the string width: with
				// width 8, "abc" writes 3 bytes plus 5 nulls, and a null value writes 0 bytes plus
				// 8 nulls.
				int length = WriterUtilities.writeUtf8Bytes(missingRep, checksumChannel);
				checksumChannel.writeNulls(dtLength - length);
				for (String value : dictionary) {
					length = WriterUtilities.writeUtf8Bytes(value, checksumChannel);
					checksumChannel.writeNulls(dtLength - length);
				}
			}
		}
	}

	/**
	 * Creates the data set for the given column.
	 */
	public static DataSet fromColumnInfo(ColumnDescriptor info, int rows) {
		return fromColumnInfo(info, rows, false);
	}

	/**
	 * With nullDS set, the dataspace is the null message and the data size is 0.
	 */
	public static DataSet fromColumnInfo(ColumnDescriptor info, int rows, boolean nullDS) {
		return fromColumnInfo(info, rows, nullDS, null);
	}

	public static DataSet fromColumnInfo(ColumnDescriptor info, int rows, boolean nullDS,
			GlobalHeap<String> globalHeap) {
		// stringInfo stays null for other descriptors, and the string storage cases below read it,
		// so they need a StringColumnDescriptor.
		StringColumnDescriptor stringInfo = null;
		if (info instanceof StringColumnDescriptor)
			stringInfo = (StringColumnDescriptor) info;
		DataSet dataSet = new DataSet();
		dataSet.dataType = info.getDataType();
		dataSet.dataSpace = nullDS ? DataSpaceMsgV2.NULL_DS_MSG : DataSpaceMsgV2.getFixedArrayDSMsg(rows);
		// The long cast comes before the multiply: a width of 8 and 1000 rows gives 8000 bytes.
		long contiguousSize = nullDS ? 0 : (long) dataSet.dataType.width() * rows;
		dataSet.layout = new LayoutMsgV3(-1, contiguousSize);
		// custom attributes for rapid miner
		dataSet.attributes.put("name", AttributeMsgV3.getAttribute("name", info.getName(), globalHeap));
		// The role attribute is left out when the role is null; the type attribute is always
		// added.
		if (info.getRole() != null) {
			dataSet.attributes.put("role", AttributeMsgV3.getAttribute("role", info.getRole().toString()));
		}
		// must always be created:
		dataSet.attributes.put("type", AttributeMsgV3.getAttribute("type", info.getColumnType().toString()));
		// Additional attributes are added after the built-in ones; an equal key replaces the
		// earlier value in place.
		for (Map.Entry<String, Pair<Class<?>, Object>> entry : info.getAdditionalAttributes().entrySet()) {
			String key = entry.getKey();
			Pair<Class<?>, Object> value = entry.getValue();
			dataSet.attributes.put(key, AttributeMsgV3.getAttributeForClass(key, value.getLeft(), value.getRight(),
					globalHeap));
		}
		// Arrow cases do not fall through, and NUMERIC has no case, so it adds no attribute.
		switch (info.getStorageType()) {
			case STRING_RAW -> {
				// hand off the default missing value
				String missingRepresentation = stringInfo.getMissingRepresentation();
				if (missingRepresentation != null)
					dataSet.attributes.put("missing",
							AttributeMsgV3.getAttribute("missing", missingRepresentation));
			}
			case STRING_DICTIONARY -> {
				// placeholder address, set later
				dataSet.attributes.put("dictionary", AttributeMsgV3.getReferenceAttribute("dictionary", -1));
			}
			case STRING_TINY_DICTIONARY -> {
				AttributeMsgV3 attMsg = createTinyDictionaryMessage(stringInfo);
				dataSet.attributes.put("dictionary", attMsg);
				// missing representation and dictionary values are written with the header
				dataSet.missingRep = stringInfo.getMissingRepresentation();
				dataSet.dictionary = stringInfo.getDictionaryValues();
			}
			case STRING_ARRAY -> {
				StringArrayColumnDescriptor arrayInfo = (StringArrayColumnDescriptor) info;
				// hand off the default missing value
				String[] missing = arrayInfo.getStringMissingRepresentation();
				if (missing != null)
					dataSet.attributes.put("missing", AttributeMsgV3.getAttribute("missing", missing, globalHeap));
			}
			case DOUBLE_ARRAY -> {
				DoubleArrayColumnDescriptor arrayInfo = (DoubleArrayColumnDescriptor) info;
				// hand off the default missing value
				DoubleArrayColumnDescriptor.DoubleArrayWrapper missing = arrayInfo.getDoubleMissingRepresentation();
				if (missing != null)
					dataSet.attributes.put("missing", AttributeMsgV3.getAttribute("missing", missing.getInner()));
			}
			case NUMERIC_WITH_ADDITIONAL -> {
				// placeholder address, set later
				dataSet.attributes.put("additional", AttributeMsgV3.getReferenceAttribute("additional", -1));
			}
		}
		// The maximum attribute index equals the number of attributes collected above.
		dataSet.attInfo = new AttributeInfo();
		dataSet.attInfo.setMaxIndex(dataSet.attributes.size());
		return dataSet;
	}

	public static AttributeMsgV3 createTinyDictionaryMessage(StringColumnDescriptor stringInfo) {
		AttributeMsgV3 attMsg = new AttributeMsgV3();
		attMsg.setAttName("dictionary");
		// Every entry has the maximum string length as its fixed width; the dataspace holds one
		// slot for the missing value plus one for each dictionary value.
		attMsg.setDataType(FixedStringType.getStringType(stringInfo.getMaxStringLength()));
		attMsg.setDataSpace(DataSpaceMsgV2.getFixedArrayDSMsg(1L + stringInfo.getDictionarySize()));
		return attMsg;
	}

	public static DataSet dictionaryFromColumnInfo(ColumnDescriptor dictionaryInfo) {
		if (dictionaryInfo.getStorageType() != ColumnDescriptor.StorageType.STRING_DICTIONARY)
			throw new IllegalArgumentException("no dictionary dataset specified in the column info");
		if (!(dictionaryInfo instanceof StringColumnDescriptor))
			throw new IllegalArgumentException("Only string column info for dictionary data set");
		StringColumnDescriptor info = (StringColumnDescriptor) dictionaryInfo;
		DataSet dataSet = new DataSet();
		dataSet.dataType = info.useFixedLength() ? FixedStringType.getStringType(info.getMaxStringLength())
				: DefaultDataType.VLEN_UTF8_STRING;
		// One more entry than the dictionary size: 3 values with fixed length 5 give 4 entries and
		// a layout of 20 bytes.
		long mappingCount = info.getDictionarySize() + 1L;
		dataSet.dataSpace = DataSpaceMsgV2.getFixedArrayDSMsg(mappingCount);
		// fixed length strings or 16 byte variable length references
		long layoutSize = mappingCount * (info.useFixedLength() ? info.getMaxStringLength() : DataType.VLEN_DT_SIZE);
		dataSet.layout = new LayoutMsgV3(-1, layoutSize);
		dataSet.attInfo = new AttributeInfo();
		return dataSet;
	}

	public static DataSet datasetForArrayInfo(ArrayColumnDescriptor arrayInfo, int length) {
		DataSet dataSet = new DataSet();
		// Only DOUBLE_ARRAY gets doubles; every other storage type gets variable-length strings.
		dataSet.dataType = arrayInfo.getStorageType() == ColumnDescriptor.StorageType.DOUBLE_ARRAY
				? DefaultDataType.FLOAT64 : DefaultDataType.VLEN_UTF8_STRING;
		dataSet.dataSpace = DataSpaceMsgV2.getFixedArrayDSMsg(length);
		// doubles, or 16 byte variable length references for strings
		long layoutSize = (long) length * (arrayInfo.getStorageType() == ColumnDescriptor.StorageType.DOUBLE_ARRAY
				? DefaultDataType.FLOAT64.width() : DataType.VLEN_DT_SIZE);
		dataSet.layout = new LayoutMsgV3(-1, layoutSize);
		dataSet.attInfo = new AttributeInfo();
		return dataSet;
	}

	public static DataSet fromPairs(Map<String, String> annotations) {
		DataSet dataSet = new DataSet();
		int size = annotations.size();
		int maxLength = 0;
		// The shared fixed string width is the longest UTF-8 byte length over all keys and values.
		for (Map.Entry<String, String> annotation : annotations.entrySet()) {
			int length = WriterUtilities.utf8Length(annotation.getKey());
			if (length > maxLength)
				maxLength = length;
			length = WriterUtilities.utf8Length(annotation.getValue());
			if (length > maxLength)
				maxLength = length;
		}
		dataSet.dataType = FixedStringType.getStringType(maxLength);
		// a pair consists of key and value, taking up two spots in the dataspace
		// maximum and actual size are both two times as big
		dataSet.dataSpace = DataSpaceMsgV2.getSimpleDSMsg(new long[] { size, 2 }, new long[] { size, 2 });
		// For the map {"id" = "alpha"}, maxLength is 5 and size is 1, giving 5 × 1 × 2 = 10 bytes;
		// an empty map gives 0.
		dataSet.layout = new LayoutMsgV3(-1, maxLength * size * 2);
		dataSet.attInfo = new AttributeInfo();
		return dataSet;
	}

	/**
	 * Creates the additional data set for the given column.
	 */
	public static DataSet additionalFromColumnInfo(ColumnDescriptor info, int rows) {
		return additionalFromColumnInfo(info, rows, false);
	}

	public static DataSet additionalFromColumnInfo(ColumnDescriptor info, int rows, boolean nullDS) {
		// Only NUMERIC_WITH_ADDITIONAL columns backed by a NumericColumnDescriptor have an
		// additional dataset.
		if (info.getStorageType() != ColumnDescriptor.StorageType.NUMERIC_WITH_ADDITIONAL)
			throw new IllegalArgumentException("no additional dataset specified in the column info");
		if (!(info instanceof NumericColumnDescriptor))
			throw new IllegalArgumentException("Only date time column info for additional data set for now");
		NumericColumnDescriptor dateInfo = (NumericColumnDescriptor) info;
		DataSet dataSet = new DataSet();
		// The element type is the descriptor's additional type, not its main data type.
		dataSet.dataType = dateInfo.getAdditionalType();
		dataSet.dataSpace = nullDS ? DataSpaceMsgV2.NULL_DS_MSG : DataSpaceMsgV2.getFixedArrayDSMsg(rows);
		long layoutSize = nullDS ? 0 : (long) dataSet.dataType.width() * rows;
		dataSet.layout = new LayoutMsgV3(-1, layoutSize);
		dataSet.attInfo = new AttributeInfo();
		return dataSet;
	}
}
