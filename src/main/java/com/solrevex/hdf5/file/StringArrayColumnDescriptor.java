/*
 * Describes a column whose cells are lists or sets of strings, or null for missing, for writing as
 * variable-length data. Each constructor scans the column once to find the largest cell and the
 * missing-cell value. A cell larger than 2000 elements switches the data type to object
 * references, and registerVarLengths hands the values to the heap in a way that depends on that
 * type. The column is iterated again later, so the Iterable must be re-iterable.
 */
package com.solrevex.hdf5.file;

import com.solrevex.hdf5.message.data.DefaultDataType;
import com.solrevex.hdf5.metadata.StringArrayGlobalHeap;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.PrimitiveIterator;
import java.util.Set;

public class StringArrayColumnDescriptor extends ArrayColumnDescriptor {

    private static final int MAX_LENGTH = 2000;

    private static final String NULL = "NULL";

    /**
     * Two equal strings can never be the content of a Set, so this array cannot clash with a real
     * set cell.
     */
    private static final String[] MISSING_SET_STRINGS = new String[]{NULL, NULL};

    /**
     * A leading space keeps it apart from the plain word NULL.
     */
    private static final String MISSING_REPRESENTATION = " " + NULL;
    private static final String[] MISSING_REPR_ARRAY = new String[]{MISSING_REPRESENTATION};
    private static final String[] EMPTY_STRING_ARRAY = new String[]{};

    private final Iterable<? extends Collection<String>> stringValues;

    private String[] missingStrings;

    public StringArrayColumnDescriptor(String name, Hdf5ColumnRole role, Iterable<List<String>> column) {
        super(name, Hdf5ColumnType.TEXT_LIST, role);
        this.storageType = StorageType.STRING_ARRAY;
        this.dataType = DefaultDataType.VLEN_STRING_ARRAY;
        missingStrings = null;
        stringValues = column;
        scanLists(column);
    }

    /**
     * Parameters come in a different order from the list constructor because both Iterable types
     * erase to the same type and would otherwise clash.
     */
    public StringArrayColumnDescriptor(String name, Iterable<Set<String>> column, Hdf5ColumnRole role) {
        super(name, Hdf5ColumnType.TEXT_SET, role);
        this.storageType = StorageType.STRING_ARRAY;
        this.dataType = DefaultDataType.VLEN_STRING_ARRAY;
        missingStrings = null;
        stringValues = column;
        scanSets(column);
    }

    public Iterable<? extends Collection<String>> getStringValues() {
        return stringValues;
    }

    public String[] getStringMissingRepresentation() {
        return missingStrings;
    }

    @Override
    PrimitiveIterator.OfInt getSizeIterator() {
        final Iterator<? extends Collection<String>> iterator = stringValues.iterator();
        return new PrimitiveIterator.OfInt() {
            @Override
            public int nextInt() {
                Collection<String> next = iterator.next();
                if (next == null) {
                    // missingStrings is non-null here because the scan saw this null cell.
                    return missingStrings.length;
                }
                return next.size();
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }
        };
    }

    @Override
    public boolean useFixedLength() {
        return false;
    }

    public void registerVarLengths(StringArrayGlobalHeap heap) {
        // Chooses the heap method by whether the scan found a cell over 2000 elements.
        if (dataType == DefaultDataType.REFERENCE_OBJECT) {
            heap.collectInner(stringValues, missingStrings);
        } else {
            heap.collectRaw(stringValues, missingStrings);
        }
    }

    private void scanLists(Iterable<List<String>> column) {
        int maxSize = 0;
        boolean foundMissing = false;
        boolean foundEmpty = false;
        boolean foundSingle = false;
        for (List<String> strings : column) {
            if (strings == null) {
                foundMissing = true;
            } else {
                foundEmpty = foundEmpty || strings.isEmpty();
                int size = strings.size();
                // Only a one-element list equal to " NULL" would collide with the second missing
                // candidate.
                foundSingle = foundSingle || (size == 1 && MISSING_REPRESENTATION.equals(strings.get(0)));
                if (size > maxSize) {
                    maxSize = size;
                }
            }
        }
        // missingStrings stays null when no cell is null.
        if (foundMissing) {
            missingStrings = calculateMissing(column, foundEmpty, foundSingle);
        }
        if (maxSize > MAX_LENGTH) {
            dataType = DefaultDataType.REFERENCE_OBJECT;
        }
    }

    private void scanSets(Iterable<Set<String>> column) {
        int maxSize = 0;
        boolean foundMissing = false;
        for (Set<String> strings : column) {
            if (strings == null) {
                foundMissing = true;
            } else {
                int length = strings.size();
                if (length > maxSize) {
                    maxSize = length;
                }
            }
        }
        if (maxSize > MAX_LENGTH) {
            dataType = DefaultDataType.REFERENCE_OBJECT;
        }
        if (foundMissing) {
            // Set cells always use the duplicate-string array, so no collision scan is needed.
            missingStrings = MISSING_SET_STRINGS;
        }
    }

    private String[] calculateMissing(Iterable<List<String>> column, boolean foundEmpty, boolean foundSingle) {
        // An empty array is used when no list is empty; otherwise [" NULL"]. If that
        // single-element list also occurs, leading spaces are added.
        if (!foundEmpty) {
            return EMPTY_STRING_ARRAY;
        }
        if (!foundSingle) {
            return MISSING_REPR_ARRAY;
        } else {
            String missingRepr = " " + MISSING_REPRESENTATION;
            // Tries "  NULL", then "   NULL", and so on, rescanning the column each time until no
            // one-element list matches.
            while (containsSingle(column, missingRepr)) {
                missingRepr = " " + missingRepr;
            }
            return new String[]{missingRepr};
        }
    }

    private boolean containsSingle(Iterable<List<String>> column, String missingRepr) {
        for (List<String> strings : column) {
            if (strings == null) {
                continue;
            }
            if (strings.size() == 1 && missingRepr.equals(strings.get(0))) {
                return true;
            }
        }
        return false;
    }

}
