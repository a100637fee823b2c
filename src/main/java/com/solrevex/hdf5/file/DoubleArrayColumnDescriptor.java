/*
 * Describes a column whose cells are arrays of doubles, or null for a missing cell, for writing as
 * variable-length data. The constructor scans the column once. That scan finds the longest array,
 * which can switch the data type to object references, and picks a missing-cell value that no real
 * cell already equals. getSizeIterator and registerVarLengthsArrays iterate the same column again
 * later, so the Iterable must yield the same cells each time it is iterated.
 */
package com.solrevex.hdf5.file;

import com.solrevex.hdf5.message.data.DefaultDataType;
import com.solrevex.hdf5.metadata.GlobalHeap;

import java.util.Iterator;
import java.util.PrimitiveIterator;

public class DoubleArrayColumnDescriptor extends ArrayColumnDescriptor {

    private static final int MAX_LENGTH = 3000;

    /**
     * A cell value seen as a sized, indexed sequence of doubles; subclasses supply their own
     * equality.
     */
    public static abstract class IndexedDoubles {

        public abstract int size();

        public abstract double get(int index);

        @Override
        public abstract boolean equals(Object obj);

        @Override
        public abstract int hashCode();

        /**
         * Compares element by element on raw bit patterns, so NaN matches NaN but 0.0 and -0.0
         * differ; a null or different-length array never matches.
         */
        protected boolean isSame(double[] that) {
            if (that == null) {
                return false;
            }
            int length = size();
            if (that.length != length) {
                return false;
            }
            for (int i = 0; i < length; ++i) {
                if (Double.doubleToLongBits(this.get(i)) != Double.doubleToLongBits(that[i])) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Wraps an array without copying it; equality and hash are by array identity, not content.
     */
    static class DoubleArrayWrapper extends IndexedDoubles {

        private final double[] array;

        DoubleArrayWrapper(double[] array) {
            this.array = array;
        }

        @Override
        public int size() {
            return array.length;
        }

        @Override
        public double get(int index) {
            return array[index];
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof DoubleArrayWrapper) {
                return ((DoubleArrayWrapper) obj).array == array;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return array.hashCode();
        }

        public double[] getInner() {
            return array;
        }
    }

    /**
     * Candidate missing-cell values, tried in this order by getMissingRepresentation.
     */
    private static final DoubleArrayWrapper EMPTY_DOUBLE_ARRAY = new DoubleArrayWrapper(new double[0]);
    private static final DoubleArrayWrapper MAX_DOUBLE_ARRAY = new DoubleArrayWrapper(new double[]{Double.MAX_VALUE});
    private static final DoubleArrayWrapper MINUS_MAX_DOUBLE_ARRAY = new DoubleArrayWrapper(new double[]{-Double.MAX_VALUE});

    private final Iterable<IndexedDoubles> doubleValues;
    /**
     * Stays null when the column has no null cells.
     */
    private DoubleArrayWrapper missingDoubles;

    public DoubleArrayColumnDescriptor(String name, Hdf5ColumnRole role, Iterable<IndexedDoubles> column) {
        super(name, Hdf5ColumnType.REAL_ARRAY, role);
        this.storageType = StorageType.DOUBLE_ARRAY;
        this.dataType = DefaultDataType.VLEN_DOUBLE_ARRAY;
        doubleValues = column;
        // Runs last, after doubleValues is set, and may overwrite dataType set just above.
        scanData(column);
    }

    @Override
    PrimitiveIterator.OfInt getSizeIterator() {
        final Iterator<IndexedDoubles> iterator = doubleValues.iterator();
        return new PrimitiveIterator.OfInt() {
            @Override
            public int nextInt() {
                IndexedDoubles next = iterator.next();
                if (next == null) {
                    // A null cell reports the length of the missing representation; missingDoubles
                    // is non-null here because scanData saw this null.
                    return missingDoubles.size();
                }
                return next.size();
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }
        };
    }

    public Iterable<IndexedDoubles> getDoubleValues() {
        return doubleValues;
    }

    public DoubleArrayWrapper getDoubleMissingRepresentation() {
        return missingDoubles;
    }

    @Override
    public boolean useFixedLength() {
        return false;
    }

    private void scanData(Iterable<IndexedDoubles> column) {
        boolean foundMissing = false;
        boolean foundEmpty = false;
        boolean foundMax = false;
        boolean foundMinusMax = false;
        int maxSize = 0;
        // One pass records the longest length and which candidate missing values already occur as
        // real cells.
        for (IndexedDoubles doubles : column) {
            if (doubles == null) {
                foundMissing = true;
            } else {
                int size = doubles.size();
                if (size > maxSize) {
                    maxSize = size;
                }
                foundEmpty = foundEmpty || size == 0;
                if (size == 1) {
                    // Only single-element cells can collide with the one-element candidates, so
                    // only those are checked.
                    foundMax = foundMax || doubles.get(0) == Double.MAX_VALUE;
                    foundMinusMax = foundMinusMax || doubles.get(0) == -Double.MAX_VALUE;
                }
            }
        }
        // Any cell longer than 3000 elements switches the whole column to object references.
        if (maxSize > MAX_LENGTH) {
            dataType = DefaultDataType.REFERENCE_OBJECT;
        }
        missingDoubles = getMissingRepresentation(column, foundMissing, foundEmpty, foundMax, foundMinusMax);
    }

    private DoubleArrayWrapper getMissingRepresentation(Iterable<IndexedDoubles> column, boolean foundMissing, boolean foundEmpty,
                                                        boolean foundMax, boolean foundMinusMax) {
        // Picks the first candidate no cell already equals; for example, a column that has an
        // empty array but no {MAX_VALUE} cell gets {MAX_VALUE}.
        if (!foundMissing) {
            return null;
        } else if (!foundEmpty) {
            return EMPTY_DOUBLE_ARRAY;
        } else if (!foundMax) {
            return MAX_DOUBLE_ARRAY;
        } else if (!foundMinusMax) {
            return MINUS_MAX_DOUBLE_ARRAY;
        } else {
            // Fallback when all three simpler candidates occur: a two-element array {MAX_VALUE,
            // n}, with n starting at Integer.MIN_VALUE.
            double[] missingRepr = new double[]{Double.MAX_VALUE, Integer.MIN_VALUE};
            while (contains(column, missingRepr)) {
                // Raises the second element by 1.0 and rescans the whole column, so each step
                // costs a full pass; {MAX_VALUE, MIN_VALUE} becomes {MAX_VALUE, MIN_VALUE + 1}.
                missingRepr[1]++;
            }
            return new DoubleArrayWrapper(missingRepr);
        }
    }

    private boolean contains(Iterable<IndexedDoubles> column, double[] missingRepr) {
        for (IndexedDoubles doubles : column) {
            if (doubles == null) {
                continue;
            }
            if (doubles.isSame(missingRepr)) {
                return true;
            }
        }
        return false;
    }

    public void registerVarLengthsArrays(GlobalHeap<IndexedDoubles> heap) {
        // Reference-typed columns skip this heap; the others hand every cell plus the missing
        // value to it.
        if (dataType != DefaultDataType.REFERENCE_OBJECT) {
            heap.collect(doubleValues, missingDoubles);
        }
    }

}
