/*
 * Lays out and writes a table as an HDF5 file: each column becomes a dataset linked from a root
 * group, with extra datasets for dictionaries, additional numeric values, per-row referenced
 * arrays and annotations. Writing runs in two passes over one insertion-ordered map of datasets.
 * calculateSizes first assigns every header, heap and data address; write then replays the same
 * order to emit the superblock, root group header, dataset headers, dictionary and annotation
 * data, the three global heaps and finally the column data. Subclasses decide how numeric,
 * category and string values are encoded through the abstract write methods, and may override the
 * protected dataset factories.
 */
package com.solrevex.hdf5.file;

import com.solrevex.hdf5.BufferedOutChannel;
import com.solrevex.hdf5.CustomDataOutput;
import com.solrevex.hdf5.SeekableDataOutputByteChannel;
import com.solrevex.hdf5.WriterUtilities;
import com.solrevex.hdf5.message.data.DefaultDataType;
import com.solrevex.hdf5.metadata.CollectionAsArray;
import com.solrevex.hdf5.metadata.DoubleArrayGlobalHeap;
import com.solrevex.hdf5.metadata.GlobalHeap;
import com.solrevex.hdf5.metadata.ObjectHeaderV2;
import com.solrevex.hdf5.metadata.StringArrayGlobalHeap;
import com.solrevex.hdf5.metadata.SuperBlock;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public abstract class TableWriter {

    /**
     * Attribute names used on datasets and the root group; calculateSizes uses
     * ATTRIBUTE_DICTIONARY and ATTRIBUTE_ADDITIONAL as the names under which a column dataset
     * stores the header address of its companion dataset.
     */
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_ROLE = "role";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_DICTIONARY = "dictionary";
    public static final String ATTRIBUTE_POSITVE_INDEX = "positive_index";
    public static final String ATTRIBUTE_MISSING = "missing";
    public static final String ATTRIBUTE_ADDITIONAL = "additional";
    public static final String ATTRIBUTE_ROWS = "rows";
    public static final String ATTRIBUTE_COLUMNS = "columns";
    /**
     * Link names in the root group are built from these prefixes and the column index, for example
     * "a3" for column 3 and "d3" for its dictionary.
     */
    public static final String COLUMN_LINK_PREFIX = "a";
    public static final String DICTIONARY_LINK_PREFIX = "d";
    public static final String ANNOTATIONS = "annotations";
    /**
     * Suffix for naming the additional dataset, the two suffixes for this and the reference array
     * have to be different
     */
    private static final String ADDITIONAL_COLUMN_SUFFIX = "a";
    /**
     * Row j of column i gets the link "a" + i + "r" + j, for example "a2r0", while the additional
     * dataset of column 2 is "a2a".
     */
    private static final String ADDITIONAL_REFERENCE_COLUMNS = "r";

    /**
     * When true, datasets are built with a null dataspace, only dictionary columns register heap
     * strings, no per-row reference datasets are made and no column data is written.
     */
    private boolean isNullDataSpace;

    protected TableWriter() {
        this(false);
    }

    protected TableWriter(boolean isNullDataSpace) {
        this.isNullDataSpace = isNullDataSpace;
    }

    public boolean isNullDataSpace() {
        return isNullDataSpace;
    }

    /**
     * Writes to a .h5 file
     *
     * @param columnDescriptors
     *            the information about the columns
     * @param annotations
     *            the annotations
     * @param rowCount
     *            the number of rows
     * @param path
     *            the file to write to
     */
    public void write(ColumnDescriptor[] columnDescriptors, Map<String, String> annotations, int rowCount,
                      Map<String, Pair<Class<?>, Object>> additionalRootAttributes, Path path) throws IOException {
        // CREATE with TRUNCATE_EXISTING replaces any existing file, so nothing from an older,
        // longer file remains after the new end; both resources close even if writing throws.
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
             BufferedOutChannel outChannel = new BufferedOutChannel(channel, 64 * 1024)) {
            // Output goes through a 64 KiB buffer; the channel overload flushes it before the try
            // block closes it.
            write(columnDescriptors, annotations, rowCount, additionalRootAttributes, outChannel);
        }
    }

    /**
     * Writes to a .h5 file
     *
     * @param columnDescriptors
     *            the information about the columns
     * @param annotations
     *            the annotations
     * @param rowCount
     *            the number of rows
     * @param outChannel
     *            the channel to write to
     */
    public void write(ColumnDescriptor[] columnDescriptors, Map<String, String> annotations, int rowCount,
                      Map<String, Pair<Class<?>, Object>> additionalRootAttributes, BufferedOutChannel outChannel) throws IOException {
        // One string heap holds variable-length strings and dictionary entries; the string array
        // heap is built on top of it, and double arrays get a separate heap.
        GlobalHeap<String> globalHeap = new GlobalHeap<>(WriterUtilities::utf8Length, WriterUtilities::writeUtf8Bytes);
        StringArrayGlobalHeap globalStringArrayHeap = new StringArrayGlobalHeap(globalHeap);
        GlobalHeap<DoubleArrayColumnDescriptor.IndexedDoubles> globalDoubleArrayHeap = new DoubleArrayGlobalHeap();
        // Insertion order matters: calculateSizes and the header loop below walk this map in the
        // order entries were put, and pair each entry with a column by position.
        Map<String, DataSet> datasets = new LinkedHashMap<>();
        for (int i = 0; i < columnDescriptors.length; i++) {
            // Fixed-length columns store their bytes inline, so only variable-length columns
            // register values in a heap before layout; heap sizes must be known before
            // calculateSizes can place them.
            if (!columnDescriptors[i].useFixedLength()) {
                if (!isNullDataSpace) {
                    if (columnDescriptors[i].getStorageType() == ColumnDescriptor.StorageType.STRING_ARRAY) {
                        ((StringArrayColumnDescriptor) columnDescriptors[i]).registerVarLengths(globalStringArrayHeap);
                    } else if (columnDescriptors[i].getStorageType() == ColumnDescriptor.StorageType.DOUBLE_ARRAY) {
                        ((DoubleArrayColumnDescriptor) columnDescriptors[i]).registerVarLengthsArrays(globalDoubleArrayHeap);
                    } else {
                        columnDescriptors[i].registerVarLengths(globalHeap);
                    }
                } else if (columnDescriptors[i].getStorageType().isDictionary()) {
                    columnDescriptors[i].registerVarLengths(globalHeap);
                }
            }
            ColumnDescriptor info = columnDescriptors[i];
            // The main dataset of every column is always put first, so each column's own entry
            // precedes its companion entries.
            datasets.put(COLUMN_LINK_PREFIX + i,
                    dataSetFromColumnInfo(info, rowCount, isNullDataSpace, globalHeap));
            // At most one kind of companion follows a column: a dictionary, an additional dataset,
            // or one dataset per row for reference-object arrays; this branch order must match the
            // one in calculateSizes and in the header loop.
            if (info.getStorageType() == ColumnDescriptor.StorageType.STRING_DICTIONARY) {
                datasets.put(DICTIONARY_LINK_PREFIX + i, dictionaryFromColumnInfo(info));
            } else if (info.getStorageType() == ColumnDescriptor.StorageType.NUMERIC_WITH_ADDITIONAL) {
                datasets.put(COLUMN_LINK_PREFIX + i + ADDITIONAL_COLUMN_SUFFIX,
                        additionalDataSetFromColumnInfo(info, rowCount, isNullDataSpace));
            } else {
                // For a reference-object array column, each row's array becomes its own dataset;
                // the size iterator yields one size per row, so it must supply at least rowCount
                // values.
                if (!isNullDataSpace && info.getDataType() == DefaultDataType.REFERENCE_OBJECT && info instanceof ArrayColumnDescriptor) {
                    ArrayColumnDescriptor arrayInfo = (ArrayColumnDescriptor) info;
                    PrimitiveIterator.OfInt sizeIterator = arrayInfo.getSizeIterator();
                    for (int j = 0; j < rowCount; j++) {
                        datasets.put(COLUMN_LINK_PREFIX + i + ADDITIONAL_REFERENCE_COLUMNS + j,
                                dataSetForArrayInfo(arrayInfo, sizeIterator.nextInt()));
                    }
                }
            }
        }
        // Annotations are put last, after all column datasets, which is why calculateSizes and the
        // header loop handle them only after the column loop.
        if (annotations != null && !annotations.isEmpty()) {
            datasets.put(ANNOTATIONS, dataSetFromAnnotations(annotations));
        }
        // The root group header is built before layout because its size decides where the first
        // dataset header starts.
        Group rootGroup = Group.tableRootGroup(datasets, rowCount, columnDescriptors.length, additionalRootAttributes);
        ObjectHeaderV2 rootGroupHeader = rootGroup.getHeader(false, false);
        // This call also fills in child, reference, dictionary, annotation and heap addresses as
        // side effects, so it must run before any header is written.
        long[] sizes = calculateSizes(rowCount, columnDescriptors, globalHeap, globalStringArrayHeap,
                globalDoubleArrayHeap, datasets, rootGroup, rootGroupHeader.getTotalSize());
        // sizes[0] is the offset just past all metadata and heaps, where column data begins;
        // adding the column data size gives the file length stored in the superblock.
        long dataStart = sizes[0];
        long totalSize = dataStart + sizes[1];

        // first 48 bytes
        SuperBlock.create(totalSize).writeWithHash(outChannel);
        // metadata
        rootGroup.writeHeader(rootGroupHeader, outChannel);
        // A fresh iterator over the same map replays the order used in calculateSizes, so each
        // header lands at the address already given to it.
        Iterator<DataSet> dataIterator = datasets.values().iterator();
        for (ColumnDescriptor info : columnDescriptors) {
            DataSet set = dataIterator.next();
            // Column data is packed back to back from dataStart in column order, which is the same
            // order writeData later emits it in.
            set.setDataAddress(dataStart);
            dataStart += set.getDataSize();
            // The header is written only after its data address is set, so the address recorded in
            // it is final.
            set.writeHeader(set.getHeader(false, false), outChannel);
            if (info.getStorageType() == ColumnDescriptor.StorageType.STRING_DICTIONARY && info instanceof StringColumnDescriptor) {
                // Dictionary header and data are written together because calculateSizes placed
                // the dictionary data directly after its header inside the metadata area.
                DataSet dictionary = dataIterator.next();
                dictionary.writeHeader(dictionary.getHeader(false, false), outChannel);
                ((StringColumnDescriptor) info).writeDictionaryData(globalHeap, outChannel);
            } else if (info.getStorageType() == ColumnDescriptor.StorageType.NUMERIC_WITH_ADDITIONAL) {
                // The additional dataset's data directly follows its column's data, matching
                // writeNumericData, which writes main values then additional values.
                DataSet additionalSet = dataIterator.next();
                additionalSet.setDataAddress(dataStart);
                dataStart += additionalSet.getDataSize();
                additionalSet.writeHeader(additionalSet.getHeader(false, false), outChannel);
            } else if (!isNullDataSpace && info.getDataType() == DefaultDataType.REFERENCE_OBJECT && info instanceof ArrayColumnDescriptor) {
                // One header per row, with data addresses following the column's own reference
                // data in row order, matching writeReferenceArrayData.
                for (int j = 0; j < rowCount; j++) {
                    DataSet referencedSet = dataIterator.next();
                    referencedSet.setDataAddress(dataStart);
                    dataStart += referencedSet.getDataSize();
                    referencedSet.writeHeader(referencedSet.getHeader(false, false), outChannel);
                }
            }
        }
        if (annotations != null && !annotations.isEmpty()) {
            // The annotations dataset is the last remaining map entry, so the same iterator
            // supplies it.
            writeAnnotations(annotations.entrySet(), dataIterator.next(), outChannel);
        }
        // Heaps are written in the same order calculateSizes assigned their addresses: strings,
        // string arrays, double arrays.
        globalHeap.writeHeaps(outChannel);
        globalStringArrayHeap.writeHeaps(outChannel);
        globalDoubleArrayHeap.writeHeaps(outChannel);
        // With a null dataspace the file ends after the heaps, and the column data size added to
        // totalSize is expected to be zero.
        if (!isNullDataSpace) {
            writeData(columnDescriptors, globalHeap, globalStringArrayHeap, globalDoubleArrayHeap, outChannel);
        }
        // Flushing here pushes the final buffered bytes out even when the caller owns the channel.
        outChannel.flush();
    }

    /**
     * Creates a data set from a column info
     *
     * @param info
     *            the column info
     * @param rowCount
     *            the number of rows
     * @param globalHeap
     *            the global heap to store string in
     * @return the corresponding data set
     */
    protected DataSet dataSetFromColumnInfo(ColumnDescriptor info, int rowCount, boolean isNullDataSpace,
                                            GlobalHeap<String> globalHeap) {
        // Overridable hook; the heap is passed in so string datasets can refer to it.
        return DataSet.fromColumnInfo(info, rowCount, isNullDataSpace, globalHeap);
    }

    /**
     * Creates a data set for an array info
     *
     * @param info
     *            the array info
     * @param size
     *            the size of the array
     * @return the corresponding data set
     */
    protected DataSet dataSetForArrayInfo(ArrayColumnDescriptor info, int size) {
        // Overridable hook that builds the dataset for one row of a reference-object array column,
        // sized to that row's element count.
        return DataSet.datasetForArrayInfo(info, size);
    }

    /**
     * Create a data set of a column dictionary
     *
     * @param info
     *            the column
     * @return the data set
     */
    protected DataSet dictionaryFromColumnInfo(ColumnDescriptor info) {
        return DataSet.dictionaryFromColumnInfo(info);
    }

    /**
     * Overridable hook that builds the dataset holding a numeric column's additional values; its
     * data is placed right after the column's own data.
     */
    protected DataSet additionalDataSetFromColumnInfo(ColumnDescriptor info, int rowCount, boolean isNullDataSpace) {
        return DataSet.additionalFromColumnInfo(info, rowCount, isNullDataSpace);
    }

    /**
     * Creates a data set from the annotations
     *
     * @param annotations
     *            the annotations
     * @return the data set
     */
    protected DataSet dataSetFromAnnotations(Map<String, String> annotations) {
        // Overridable hook that turns the annotation map into one dataset of key and value string
        // pairs.
        return DataSet.fromPairs(annotations);
    }

    /**
     * Writes the annotations
     *
     * @param annotations
     *            the annotations
     * @param set
     *            the data set
     * @param outChannel
     *            the channel writing to
     */
    private void writeAnnotations(Set<Map.Entry<String, String>> annotations, DataSet set, BufferedOutChannel outChannel)
            throws IOException {
        // The header must come first because calculateSizes set the annotation data address
        // directly after it.
        set.writeHeader(set.getHeader(false, false), outChannel);
        // Keys and values share one fixed width, so the data size splits evenly into 2 * entry
        // count strings; for 120 bytes and 3 entries each string gets 120 / 2 / 3 = 20 bytes. The
        // caller only calls this with a non-empty map, so the division never sees zero.
        int maxLength = (int) (set.getDataSize() / 2L / annotations.size());
        for (Map.Entry<String, String> annotation : annotations) {
            // Each entry writes its key then its value, the same pairing the dataset layout
            // assumes.
            writeFixedLengthString(annotation.getKey(), maxLength, outChannel);
            writeFixedLengthString(annotation.getValue(), maxLength, outChannel);
        }
    }

    /**
     * Sets all required addresses in the data sets, root group and heaps and returns the metadata size and
     * the column data size
     *
     */
    private long[] calculateSizes(int rowCount, ColumnDescriptor[] columnDescriptors, GlobalHeap<String> globalHeap,
                                  GlobalHeap<CollectionAsArray<String>> globalStringArrayHeap, GlobalHeap<DoubleArrayColumnDescriptor.IndexedDoubles> globalDoubleArrayHeap,
                                  Map<String, DataSet> datasets, Group rootGroup, long rootGroupHeaderSize) {
        // Layout starts after the 48-byte superblock and the root group header; for a 200-byte
        // root header the first dataset header sits at 248.
        long totalSize = 48L; // superblock
        totalSize += rootGroupHeaderSize;
        // Column data is not part of totalSize because it goes after the heaps; its address is
        // assigned later in write, starting from the returned offset.
        long columnDataSize = 0L; // calculated separately because it is used later
        Iterator<Map.Entry<String, DataSet>> datasetIt = datasets.entrySet().iterator();
        for (ColumnDescriptor info : columnDescriptors) {
            Map.Entry<String, DataSet> datasetEntry = datasetIt.next();
            // Each dataset's child address is its header offset; the offsets stay valid only if
            // header sizes do not change once addresses are filled in, since sizes are read here
            // before addresses are set.
            rootGroup.setChildAddress(datasetEntry.getKey(), totalSize);
            DataSet dataSet = datasetEntry.getValue();
            totalSize += dataSet.getHeader(false, false).getTotalSize();
            columnDataSize += dataSet.getDataSize();
            if (info.getStorageType() == ColumnDescriptor.StorageType.STRING_DICTIONARY) {
                Map.Entry<String, DataSet> dictionarySetEntry = datasetIt.next();
                // The column dataset stores its dictionary's header address under the dictionary
                // attribute; the dictionary's data follows its header right away in the metadata
                // area.
                dataSet.setReferenceAddress(totalSize, ATTRIBUTE_DICTIONARY);
                rootGroup.setChildAddress(dictionarySetEntry.getKey(), totalSize);
                DataSet dictionarySet = dictionarySetEntry.getValue();
                totalSize += dictionarySet.getHeader(false, false).getTotalSize();
                dictionarySet.setDataAddress(totalSize);
                totalSize += dictionarySet.getDataSize();
            } else if (info.getStorageType() == ColumnDescriptor.StorageType.NUMERIC_WITH_ADDITIONAL) {
                Map.Entry<String, DataSet> additionalDataSet = datasetIt.next();
                // The column records the additional dataset's header address, while the additional
                // data itself counts toward the column data placed after the heaps.
                dataSet.setReferenceAddress(totalSize, ATTRIBUTE_ADDITIONAL);
                rootGroup.setChildAddress(additionalDataSet.getKey(), totalSize);
                DataSet additionalSet = additionalDataSet.getValue();
                totalSize += additionalSet.getHeader(false, false).getTotalSize();
                columnDataSize += additionalSet.getDataSize();
            } else if (!isNullDataSpace && info.getDataType() == DefaultDataType.REFERENCE_OBJECT && info instanceof ArrayColumnDescriptor) {
                ArrayColumnDescriptor arrayInfo = (ArrayColumnDescriptor) info;
                // Every per-row dataset's header address is stored in the descriptor so the
                // reference data written later points at it.
                arrayInfo.initStoreReferences(rowCount);
                for (int i = 0; i < rowCount; i++) {
                    Map.Entry<String, DataSet> arrayEntry = datasetIt.next();
                    rootGroup.setChildAddress(arrayEntry.getKey(), totalSize);
                    DataSet additionalSet = arrayEntry.getValue();
                    arrayInfo.storeReference(i, totalSize);
                    totalSize += additionalSet.getHeader(false, false).getTotalSize();
                    columnDataSize += additionalSet.getDataSize();
                }
            }
        }
        // there could be an attribute containing a dataset, example: annotations
        if (datasetIt.hasNext()) {
            Map.Entry<String, DataSet> datasetEntry = datasetIt.next();
            rootGroup.setChildAddress(datasetEntry.getKey(), totalSize);
            DataSet dataSet = datasetEntry.getValue();
            totalSize += dataSet.getHeader(false, false).getTotalSize();
            dataSet.setDataAddress(totalSize);
            totalSize += dataSet.getDataSize();
        }
        // The heaps follow all headers and inline data, each starting where the previous one ends,
        // in the order write emits them.
        globalHeap.setFirstHeapAddress(totalSize);
        totalSize += globalHeap.totalHeapSize();
        globalStringArrayHeap.setFirstHeapAddress(totalSize);
        totalSize += globalStringArrayHeap.totalHeapSize();
        globalDoubleArrayHeap.setFirstHeapAddress(totalSize);
        totalSize += globalDoubleArrayHeap.totalHeapSize();
        // Example: 248 after the root header, one 100-byte column header and empty heaps gives 348
        // as the data start; 800 bytes of column data then make a 1148-byte file.
        return new long[]{totalSize, columnDataSize};
    }

    /**
     * Write the data of all columns
     *
     */
    private void writeData(ColumnDescriptor[] columnDescriptors, GlobalHeap<String> globalHeap,
                           StringArrayGlobalHeap globalStringArrayHeap,
                           GlobalHeap<DoubleArrayColumnDescriptor.IndexedDoubles> globalDoubleArrayHeap,
                           SeekableDataOutputByteChannel channel) throws IOException {
        // The first matching storage test wins, and each column's data is written in column order
        // so it lands at the addresses assigned in write.
        for (ColumnDescriptor columnDescriptor : columnDescriptors) {
            if (columnDescriptor.getStorageType().isNumeric()) {
                // Numeric columns also write their additional values here, right after the main
                // values.
                writeNumericData(channel, columnDescriptor);
            } else if (columnDescriptor.getStorageType().isArray()) {
                writeArrayData(columnDescriptor, globalStringArrayHeap, globalDoubleArrayHeap, channel);
            } else if (columnDescriptor.getStorageType().isDictionary()) {
                writeCategoryData(columnDescriptor, channel);
            } else if (columnDescriptor.useFixedLength()) {
                writeFixedLengthStrings(columnDescriptor, channel);
            } else {
                writeVarLengthStrings(columnDescriptor, globalHeap, channel);
            }
        }
    }

    /**
     * Writes the array data to the channel
     *
     * @param columnInfo
     *            the array column
     * @param globalStringArrayHeap
     *            the String array heap
     * @param globalDoubleArrayHeap
     *            the double array heap
     * @param channel
     *            the channel
     * @throws IOException
     *             if unable to write
     */
    protected void writeArrayData(ColumnDescriptor columnInfo, StringArrayGlobalHeap globalStringArrayHeap,
                                  GlobalHeap<DoubleArrayColumnDescriptor.IndexedDoubles> globalDoubleArrayHeap,
                                  SeekableDataOutputByteChannel channel) throws IOException {
        // Reference-object arrays write references plus plain per-row data; other arrays write
        // heap references only.
        if (columnInfo.getDataType() == DefaultDataType.REFERENCE_OBJECT) {
            writeReferenceArrayData(columnInfo, globalStringArrayHeap, channel);
        } else if (columnInfo.getStorageType() == ColumnDescriptor.StorageType.STRING_ARRAY) {
            writeStringArrayHeapData(columnInfo, globalStringArrayHeap, channel);
        } else {
            writeDoubleArrayHeapData(columnInfo, globalDoubleArrayHeap, channel);
        }
    }

    /**
     * Write the reference data followed by the referenced array data
     *
     * @param columnInfo
     *            the array column
     * @param globalStringArrayHeap
     *            the String array heap
     * @param channel
     *            the channel
     * @throws IOException
     *             if unable to write
     */
    protected void writeReferenceArrayData(ColumnDescriptor columnInfo,
                                           StringArrayGlobalHeap globalStringArrayHeap, SeekableDataOutputByteChannel channel) throws IOException {
        ArrayColumnDescriptor arrayInfo = (ArrayColumnDescriptor) columnInfo;
        // Reference data comes first because the column's own data address precedes those of its
        // per-row datasets.
        arrayInfo.writeReferenceData(channel);
        if (columnInfo.getStorageType() == ColumnDescriptor.StorageType.STRING_ARRAY) {
            // String arrays write inner references into the string array heap, one row after
            // another.
            writeStringArrayDataPlain(columnInfo, globalStringArrayHeap, channel);
        } else {
            writeDoubleArrayData(arrayInfo, channel);
        }
    }

    /**
     * Doubles are written raw, row after row, matching the per-row dataset data addresses set in
     * write.
     */
    protected void writeDoubleArrayData(ArrayColumnDescriptor columnInfo, SeekableDataOutputByteChannel channel) throws IOException {
        DoubleArrayColumnDescriptor arrayColumnDescriptor = (DoubleArrayColumnDescriptor) columnInfo;
        DoubleArrayColumnDescriptor.IndexedDoubles missingWrapper = arrayColumnDescriptor.getDoubleMissingRepresentation();
        for (DoubleArrayColumnDescriptor.IndexedDoubles indexedDoubles : arrayColumnDescriptor.getDoubleValues()) {
            // A null row is written as the descriptor's missing value wrapper, so every row still
            // writes its elements.
            if (indexedDoubles == null) {
                indexedDoubles = missingWrapper;
            }
            for (int k = 0; k < indexedDoubles.size(); k++) {
                channel.writeDouble(indexedDoubles.get(k));
            }
        }
    }

    /**
     * Write the array data to the double array heap
     *
     */
    protected void writeDoubleArrayHeapData(ColumnDescriptor columnInfo,
                                            GlobalHeap<DoubleArrayColumnDescriptor.IndexedDoubles> heap, SeekableDataOutputByteChannel channel)
            throws IOException {
        DoubleArrayColumnDescriptor arrayDescriptor = (DoubleArrayColumnDescriptor) columnInfo;
        DoubleArrayColumnDescriptor.IndexedDoubles missingWrapper = arrayDescriptor.getDoubleMissingRepresentation();
        for (DoubleArrayColumnDescriptor.IndexedDoubles indexedDoubles : arrayDescriptor.getDoubleValues()) {
            // A null row is replaced by the missing wrapper before the size check, so a missing
            // value that has no elements also takes the empty path.
            if (indexedDoubles == null) {
                indexedDoubles = missingWrapper;
            }
            // An empty array writes 16 zero bytes (int, long, int) in place of a heap reference,
            // keeping every row the same width.
            if (indexedDoubles.size() == 0) {
                channel.writeInt(0);
                channel.writeLong(0);
                channel.writeInt(0);
            } else {
                heap.writeReference(indexedDoubles, channel);
            }
        }
    }

    /**
     * Writes string arrays data as inner references of the String array heap
     *
     * @param heap
     *            the String array heap
     * @param channel
     *            the channel
     * @throws IOException
     *             if unable to write
     */
    protected void writeStringArrayDataPlain(ColumnDescriptor columnInfo, StringArrayGlobalHeap heap,
                                             SeekableDataOutputByteChannel channel) throws IOException {
        StringArrayColumnDescriptor arrayColumnDescriptor = (StringArrayColumnDescriptor) columnInfo;
        for (Collection<String> strings : arrayColumnDescriptor.getStringValues()) {
            if (strings == null) {
                // A null row becomes a one-element list holding the missing representation.
                strings = Arrays.asList(arrayColumnDescriptor.getStringMissingRepresentation());
            }
            heap.writeInnerReferences(strings, channel);
        }
    }

    /**
     * Write the array data to the String array heap
     *
     */
    protected void writeStringArrayHeapData(ColumnDescriptor columnInfo, GlobalHeap<CollectionAsArray<String>> heap,
                                            SeekableDataOutputByteChannel channel) throws IOException {
        StringArrayColumnDescriptor arrayColumnDescriptor = (StringArrayColumnDescriptor) columnInfo;
        for (Collection<String> strings : arrayColumnDescriptor.getStringValues()) {
            // A null row is replaced by a one-element list holding the descriptor's missing
            // representation, so it is never empty.
            if (strings == null) {
                strings = Arrays.asList(arrayColumnDescriptor.getStringMissingRepresentation());
            }
            // An empty collection writes 16 zero bytes in place of a heap reference, the same
            // width as a real one.
            if (strings.isEmpty()) {
                channel.writeInt(0);
                channel.writeLong(0);
                channel.writeInt(0);
            } else {
                // The collection is wrapped before the heap looks up its reference.
                heap.writeReference(new CollectionAsArray<>(strings), channel);
            }
        }
    }

    /**
     * Writes the numeric data
     *
     */
    private void writeNumericData(SeekableDataOutputByteChannel channel, ColumnDescriptor columnDescriptor)
            throws IOException {
        // FIXED64 columns are written as long values; every other numeric type goes through
        // writeDoubleData.
        if (columnDescriptor.getDataType() == DefaultDataType.FIXED64) {
            writeLongData(columnDescriptor, channel);
        } else {
            writeDoubleData(columnDescriptor, channel);
        }
        // Additional values must follow the main values to match the addresses assigned in write.
        if (columnDescriptor.getStorageType() == ColumnDescriptor.StorageType.NUMERIC_WITH_ADDITIONAL && columnDescriptor instanceof NumericColumnDescriptor) {
            writeAdditionalData((NumericColumnDescriptor) columnDescriptor, channel);
        }
    }

    /**
     * Writes double data
     *
     */
    protected abstract void writeDoubleData(ColumnDescriptor columnDescriptor, SeekableDataOutputByteChannel channel)
            throws IOException;

    /**
     * Writes long data
     *
     */
    protected abstract void writeLongData(ColumnDescriptor columnDescriptor, SeekableDataOutputByteChannel channel)
            throws IOException;

    /**
     * Writes additional data if any exist
     *
     */
    protected abstract void writeAdditionalData(NumericColumnDescriptor columnDescriptor,
                                                SeekableDataOutputByteChannel channel) throws IOException;

    /**
     * Writes category data
     *
     */
    protected abstract void writeCategoryData(ColumnDescriptor columnDescriptor, SeekableDataOutputByteChannel channel)
            throws IOException;

    /**
     * Write variable length strings, use the globalHeap to store longer strings
     *
     */
    protected abstract void writeVarLengthStrings(ColumnDescriptor columnDescriptor, GlobalHeap<String> heap,
                                                  SeekableDataOutputByteChannel channel) throws IOException;

    protected static void writeVarLengthString(String string, GlobalHeap<String> heap, CustomDataOutput channel)
            throws IOException {
        // The heap's first address is fixed during calculateSizes, so references written here are
        // only valid after layout has run.
        heap.writeReference(string, channel);
    }

    /**
     * Write fixed length strings
     *
     */
    protected abstract void writeFixedLengthStrings(ColumnDescriptor columnDescriptor,
                                                    SeekableDataOutputByteChannel channel) throws IOException;

    /**
     * Write a string of fixed length, it is filled with '\0' if shorter than maxLength
     *
     * @param string
     *            the string to write
     * @param maxLength
     *            the fixed length
     * @param channel
     *            the channel writing to
     * @throws IOException
     *             if unable to write
     */
    protected static void writeFixedLengthString(String string, int maxLength, CustomDataOutput channel)
            throws IOException {
        // The number of UTF-8 bytes written, not the character count, sets the padding; "abc" with
        // maxLength 8 writes 3 bytes then 5 null bytes.
        channel.writeNulls(maxLength - WriterUtilities.writeUtf8Bytes(string, channel));
    }

}
