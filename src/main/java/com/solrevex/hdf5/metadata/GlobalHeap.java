package com.solrevex.hdf5.metadata;

import com.solrevex.hdf5.CustomDataOutput;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * A Global Heap (collection) is a container for storing data objects used by a file's data sets.
 *
 * @param <T>
 *            the type of objects this heap stores
 */
public class GlobalHeap<T> {

    /**
     * Metadata size per object referenced in this global heap. The overhead consists of the heap
     * object index, the reference count, a reserved space and the object size.
     */
    public static final byte HEAP_OBJECT_OVERHEAD = 16;

    /**
     * Metadata size per reference, consisting of the object size, the pointer to the global heap
     * and the heap object index.
     */
    public static final byte HEAP_REFERENCE_OVERHEAD = 16;

    /**
     * Minimum size of a global heap.
     */
    public static final int MINIMUM_HEAP_SIZE = 4096;

    /**
     * Signature and version of global heap
     */
    private static final byte[] GCOL_SIG_VERSION = {71, 67, 79, 76, // "GCOL"
            1, // Version
            0, 0, 0 // reserved
    };

    /**
     * Metadata size per global heap. Consists of the signature & version + collection size.
     */
    public static final byte GCOL_OVERHEAD = (byte) (GCOL_SIG_VERSION.length + 8);

    /**
     * A single heap's maximum capacity. Written data of a heap needs to round up to no more than
     * 2147483647 - GCOL_OVERHEAD, which is validated in the {@link #collect(Collection)} method.
     * Furthermore, it cannot exceed the maximum value for an unsigned short, as the heap uses an
     * unsigned short for the index.
     */
    protected static final int MAX_HEAP_CAPACITY = 65535;

    /**
     * A list of hashmaps that contains for every object its index in the heap and the object's
     * size. The objects have to be rounded up to eight bytes for writing as global heap, therefore
     * a second field is required for object size.
     */
    protected List<Map<T, int[]>> values;

    /**
     * The global heap sizes
     */
    protected List<Long> heapSizes = new ArrayList<>();

    /**
     * The length calculator for an object
     */
    private ToIntFunction<T> lengthCalculator;

    /**
     * Must write exactly the number of bytes the length calculator returned for the same object.
     * Padding is added separately.
     */
    private ObjectWriter<T> objectWriter;

    /**
     * The physical address of the first heap
     */
    protected long firstHeapAddress;

    /**
     * Creates a new Global Heap with the given length calculator and object writer.
     *
     * @param lengthCalculator
     *            the calculator for the size of one object
     * @param objectWriter
     *            the writer for one object
     */
    public GlobalHeap(ToIntFunction<T> lengthCalculator, ObjectWriter<T> objectWriter) {
        this.lengthCalculator = lengthCalculator;
        this.objectWriter = objectWriter;
        // Starts with one empty heap of size 0, so collect can always continue the last heap.
        // values and heapSizes stay the same length, one entry per heap.
        this.values = new ArrayList<>();
        this.values.add(new LinkedHashMap<>(MAX_HEAP_CAPACITY));
        this.heapSizes.add(0L);
    }

    /**
     * Collects all unique objects of the given collection, and keeps them inside the
     * {@link #values} map. The collection is copied to a {@link LinkedHashSet} to maintain the
     * insertion order, so the order of collection will match the output order in the heaps.
     *
     * @param collection
     *            the objects to index inside global heaps.
     */
    public void collect(Collection<T> collection) {
        // The copy drops duplicates, keeps first-occurrence order, and leaves the caller's
        // collection unchanged by the removeIf below.
        collection = new LinkedHashSet<>(collection);
        // remove all values that are stored in existing heaps
        for (Map<T, int[]> set : values) {
            // Objects placed by an earlier call keep their first heap and index.
            collection.removeIf(set::containsKey);
        }

        Map<T, int[]> map = values.get(values.size() - 1);
        long currentSize = heapSizes.get(heapSizes.size() - 1);
        for (T t : collection) {
            // Indices are written as unsigned shorts, so a heap holds at most 65535 objects. The
            // finished heap's size is recorded before a new heap is opened.
            if (map.size() >= MAX_HEAP_CAPACITY) {
                map = new LinkedHashMap<>(MAX_HEAP_CAPACITY);
                values.add(map);
                heapSizes.set(heapSizes.size() - 1, currentSize);
                currentSize = 0;
                heapSizes.add(currentSize);
            }
            // as the collection does not contain duplicates, the size in the map can be used as
            // index; indices cannot be 0, therefore the incremented size is taken as index
            int length = lengthCalculator.applyAsInt(t);
            // Data, padding to 8, and the 16-byte per-object header. Example: length 13 takes 13 +
            // 3 + 16 = 32 bytes.
            int onHeapLength = length + roundToEight(length) + HEAP_OBJECT_OVERHEAD;
            // Opens a new heap when this object would push the heap, including its 16-byte
            // collection header, past Integer.MAX_VALUE.
            if (currentSize + onHeapLength > Integer.MAX_VALUE - GCOL_OVERHEAD) {
                map = new LinkedHashMap<>(MAX_HEAP_CAPACITY);
                values.add(map);
                heapSizes.set(heapSizes.size() - 1, currentSize);
                currentSize = 0;
                heapSizes.add(currentSize);
            }
            // No duplicates reach this point, so map size + 1 gives consecutive indices starting
            // at 1. Index 0 is never used.
            map.put(t, new int[]{map.size() + 1, length});
            currentSize += onHeapLength;
        }
        // Records the running size of the last heap so that a later collect call continues from
        // it.
        heapSizes.set(heapSizes.size() - 1, currentSize);
    }

    /**
     * Collects all unique objects of the given iterable, and keeps them inside the {@link #values}
     * map. Objects that are already stored in a heap are skipped. The order of iteration will
     * match the output order in the heaps. If an object is {@code null}, it is replaced by the
     * replacement object.
     *
     * @param collection
     *            the objects to index inside global heaps.
     * @param nullReplacement
     *            the object to use instead of {@code null}
     */
    public void collect(Iterable<T> collection, T nullReplacement) {
        Map<T, int[]> map = values.get(values.size() - 1);
        long currentSize = heapSizes.get(heapSizes.size() - 1);
        outer: for (T t : collection) {
            // The capacity check runs for every element, before the null replacement and the
            // duplicate lookup.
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
            // skip objects that are already stored in one of the heaps
            for (Map<T, int[]> set : values) {
                if (set.containsKey(t)) {
                    continue outer;
                }
            }
            int length = lengthCalculator.applyAsInt(t);
            int onHeapLength = length + roundToEight(length) + HEAP_OBJECT_OVERHEAD;
            if (currentSize + onHeapLength > Integer.MAX_VALUE - GCOL_OVERHEAD) {
                map = new LinkedHashMap<>(MAX_HEAP_CAPACITY);
                values.add(map);
                heapSizes.set(heapSizes.size() - 1, currentSize);
                currentSize = 0;
                heapSizes.add(currentSize);
            }
            map.put(t, new int[]{map.size() + 1, length});
            currentSize += onHeapLength;
        }
        heapSizes.set(heapSizes.size() - 1, currentSize);
    }

    /**
     * Sets the address of the first global heap
     *
     * @param firstHeapAddress
     *            the first address
     */
    public void setFirstHeapAddress(long firstHeapAddress) {
        this.firstHeapAddress = firstHeapAddress;
    }

    /**
     * Returns if no objects have been stored in this heap.
     *
     * @return {@code true} if empty
     */
    public boolean isEmpty() {
        // Only the first heap is checked. This relies on objects filling the first heap before any
        // other.
        return values.get(0).isEmpty();
    }

    /**
     * Returns the number of global heaps this global heap consists of
     *
     * @return the number of global heaps
     */
    public int heapCount() {
        if (isEmpty()) {
            return 0;
        } else {
            return heapSizes.size();
        }
    }

    /**
     * Returns the addresses of the global heaps this object consists of
     *
     * @return the global heap addresses
     */
    public long[] heapAddresses() {
        if (isEmpty()) {
            return new long[0];
        } else {
            long[] addresses = new long[heapSizes.size()];
            addresses[0] = firstHeapAddress;
            for (int i = 1; i < addresses.length; i++) {
                // Example: first heap at 1000 with 4000 data bytes, so the second heap starts at
                // 1000 + 16 + 4000 = 5016.
                addresses[i] = addresses[i - 1] + GCOL_OVERHEAD + heapSizes.get(i - 1);
            }
            return addresses;
        }
    }

    /**
     * Returns the total size of all heaps this global heap consists of, including overheads of the
     * global heap.
     *
     * @return the size of all heaps
     */
    public long totalHeapSize() {
        // Each heap adds 16 header bytes to its data. Example: data sizes 4000 and 96 give 32 +
        // 4096 = 4128.
        return isEmpty() ? 0 : GCOL_OVERHEAD * (long) heapSizes.size() + heapSizes.stream().mapToLong(l -> l).sum();
    }

    /**
     * Writes a reference to the given object to the given writer, e.g. a data set. The reference
     * consists of the size of the object, the heap address of the global heap that contains the
     * object, and the object index in the heap.
     *
     * @param t
     *            the object to get a reference to
     * @param out
     *            the output to write the reference to
     * @throws IOException
     *             when an IO error occurs
     */
    public void writeReference(T t, DataOutput out) throws IOException {
        long address = firstHeapAddress;
        int i = 0;
        for (Map<T, int[]> map : values) {
            int[] indexAndSize = map.get(t);
            if (indexAndSize != null) {
                // 4-byte size, 8-byte heap address and 4-byte index, 16 bytes in total
                // (HEAP_REFERENCE_OVERHEAD). Nothing is written when t is in no heap.
                out.writeInt(indexAndSize[1]);
                out.writeLong(address);
                out.writeInt(indexAndSize[0]);
                return;
            }
            // Heaps are laid out back to back in the same order as values, just as in
            // heapAddresses.
            address += heapSizes.get(i++) + GCOL_OVERHEAD;
        }
    }

    /**
     * Writes all objects and their indices to the given output stream. The data needs to be
     * rounded up to a multiple of 8 bytes on overflow.
     *
     * @param out
     *            the output
     * @throws IOException
     *             when an IO error occurs
     */
    public void writeHeaps(CustomDataOutput out) throws IOException {
        if (isEmpty()) {
            return;
        }
        int i = 0;
        for (Map<T, int[]> map : values) {
            out.write(GCOL_SIG_VERSION);
            // The collection size includes its own 16-byte header.
            out.writeLong(heapSizes.get(i++) + GCOL_OVERHEAD);
            for (Map.Entry<T, int[]> entry : map.entrySet()) {
                T object = entry.getKey();
                int[] indexAndSize = entry.getValue();
                // 2-byte index, 6 zero bytes and 8-byte size make up the 16 bytes of
                // HEAP_OBJECT_OVERHEAD.
                out.writeShort(indexAndSize[0]);        // Index in Heap (as short value, due to limit of 65535)
                out.writeNulls(6);                // Reference count and reserved space
                out.writeLong(indexAndSize[1]);        // The object's size until padding
                objectWriter.write(object, out);
                // The same padding as in collect, so the written bytes match the recorded heap
                // sizes.
                out.writeNulls(roundToEight(indexAndSize[1]));
            }
        }
    }

    /**
     * Returns the number of nulls required to round the given value up to a multiple of eight
     * (8:0, 7:1, 6:2, ..., 2:6, 1:7)
     *
     * @param base
     *            the value to round to a multiple of eight
     * @return the nulls to round up
     */
    protected static int roundToEight(long base) {
        // Example: 13 & 7 = 5, and 8 - 5 = 3 nulls. For 16, 8 & 7 = 0 nulls.
        return (8 - (int) (base & 0x7)) & 0x7;
    }

    /**
     * Interface which defines instances that can write objects of type {@code T} to an output.
     *
     * @param <T>
     *            the type of objects that can be written
     */
    public interface ObjectWriter<T> {

        /**
         * Writes the object to the given output stream
         *
         * @param t
         *            the object to write
         * @param out
         *            the output stream
         * @throws IOException
         *             when an IO error occurs
         */
        void write(T t, CustomDataOutput out) throws IOException;
    }

}
