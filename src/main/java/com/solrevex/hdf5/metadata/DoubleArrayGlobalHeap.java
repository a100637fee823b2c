package com.solrevex.hdf5.metadata;

import com.solrevex.hdf5.file.DoubleArrayColumnDescriptor.IndexedDoubles;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Special Global Heap for double arrays. Empty double arrays are not stored in the heap, and
 * references contain the number of doubles instead of the number of bytes.
 */
public class DoubleArrayGlobalHeap extends GlobalHeap<IndexedDoubles> {

    /**
     * Creates a new heap.
     */
    public DoubleArrayGlobalHeap() {
        // Each object's length and writer are fixed here. They have to agree byte for byte, since
        // heap sizes are computed before writing.
        super(DoubleArrayGlobalHeap::calculateLength, DoubleArrayGlobalHeap::write);
    }

    /**
     * Calculates the required size for the given double array
     * 
     * @param array
     *            the double array
     * @return the size
     */
    private static int calculateLength(IndexedDoubles array) {
        // 8 bytes per double. Example: 3 doubles take 24 bytes.
        return 8 * array.size();
    }

    /**
     * Writes the double array to the data output.
     *
     * @param array
     *            the double array
     * @param out
     *            the output stream
     */
    private static void write(IndexedDoubles array, DataOutput out) throws IOException {
        for (int i = 0; i < array.size(); i++) {
            out.writeDouble(array.get(i));
        }
    }

    @Override
    public void collect(Iterable<IndexedDoubles> collection, IndexedDoubles nullReplacement) {
        Map<IndexedDoubles, int[]> map = values.get(values.size() - 1);
        long currentSize = heapSizes.get(heapSizes.size() - 1);
        outer: for (IndexedDoubles t : collection) {
            if (map.size() >= MAX_HEAP_CAPACITY) {
                map = new LinkedHashMap<>(MAX_HEAP_CAPACITY);
                values.add(map);
                heapSizes.set(heapSizes.size() - 1, currentSize);
                currentSize = 0;
                heapSizes.add(currentSize);
            }
            if (t == null) {
                t = nullReplacement;
            }
            // Empty arrays, including an empty null replacement, get no heap entry at all.
            if (t.size() == 0) {
                // empty double arrays are continued, as no entry will be in
                // the heap
                continue;
            }
            // skip arrays that are already stored in one of the heaps
            for (Map<IndexedDoubles, int[]> set : values) {
                if (set.containsKey(t)) {
                    continue outer;
                }
            }
            int length = calculateLength(t);
            // Lengths are multiples of 8, so padding is always 0 here. Example: 3 doubles take 24
            // + 0 + 16 = 40 bytes.
            int onHeapLength = length + roundToEight(length) + HEAP_OBJECT_OVERHEAD;
            if (currentSize + onHeapLength > Integer.MAX_VALUE - GCOL_OVERHEAD) {
                map = new LinkedHashMap<>(MAX_HEAP_CAPACITY);
                values.add(map);
                heapSizes.set(heapSizes.size() - 1, currentSize);
                currentSize = 0;
                heapSizes.add(currentSize);
            }
            // Indices start at 1 within each heap.
            map.put(t, new int[]{map.size() + 1, length});
            currentSize += onHeapLength;
        }
        heapSizes.set(heapSizes.size() - 1, currentSize);
    }

    @Override
    public void writeReference(IndexedDoubles t, DataOutput out) throws IOException {
        long address = firstHeapAddress;
        int i = 0;
        for (Map<IndexedDoubles, int[]> map : values) {
            int[] indexAndSize = map.get(t);
            if (indexAndSize != null) {
                // Unlike the base class, the reference stores the number of doubles, not bytes.
                // Example: 3 doubles give 3 rather than 24.
                out.writeInt(t.size());
                out.writeLong(address);
                out.writeInt(indexAndSize[0]);
                return;
            }
            // The next heap starts right after this one: its data size plus the 16-byte collection
            // header.
            address += heapSizes.get(i++) + GCOL_OVERHEAD;
        }
    }
}
