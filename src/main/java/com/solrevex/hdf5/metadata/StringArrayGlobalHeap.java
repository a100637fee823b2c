package com.solrevex.hdf5.metadata;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A global heap that can calculate addresses for collections of references to another global heap (in this case
 * optimized for arrays of strings) to their respective inner references while writing them all as {@link CollectionAsArray}
 * heap objects (so that they use 16 byte slots per object).
 */
public class StringArrayGlobalHeap extends GlobalHeap<CollectionAsArray<String>> {

	private final GlobalHeap<String> childHeap;

	/**
	 * Creates a new global heap that can calculate addresses for collections of references to its children (in this
	 * case the string references)
	 * @param childHeap the heap that contains the actual strings
	 */
	public StringArrayGlobalHeap(GlobalHeap<String> childHeap) {
		// The write lambda captures the constructor argument rather than the field, because the
		// field cannot be read before super returns.
		super(StringArrayGlobalHeap::calculateLength,
				(t, o) -> StringArrayGlobalHeap.write(t, childHeap, o));
		this.childHeap = childHeap;
	}

	private static int calculateLength(CollectionAsArray<String> collection) {
		// Each element takes a 16-byte reference slot, so three strings give 48 bytes.
		return HEAP_REFERENCE_OVERHEAD * collection.size();
	}

	private static void write(CollectionAsArray<String> collection, GlobalHeap<String> childHeap, DataOutput out) throws IOException {
		for (String string : collection) {
			childHeap.writeReference(string, out);
		}
	}

	/**
	 * Collects all given array objects to write them later on. Automatically inserts them into different global heaps
	 * when they are full.
	 * Collections that are {@code null} are replaced by the given {@code nullReplacement}, which is also forwarded to
	 * the collection of the {@link StringArrayGlobalHeap#childHeap}.
	 * @param collection the values that should be collected
	 * @param nullReplacement the replacement for null values in the collections (forwarded to child heap)
	 */
	public void collectRaw(Iterable<? extends Collection<String>> collection, String[] nullReplacement) {
		Map<CollectionAsArray<String>, int[]> map = values.get(values.size() - 1);
		long currentSize = heapSizes.get(heapSizes.size() - 1);
		for (Collection<String> t : collection) {
			// check if a new heap is needed
			if (map.size() >= MAX_HEAP_CAPACITY) {
				map = new LinkedHashMap<>(MAX_HEAP_CAPACITY);
				values.add(map);
				// currentSize is tracked locally, so the finished heap's size is stored before
				// starting the next one.
				heapSizes.set(heapSizes.size() - 1, currentSize);
				currentSize = 0;
				heapSizes.add(currentSize);
			}
			// replace null with the given replacement
			if (t == null) {
				t = Arrays.asList(nullReplacement);
			}
			// never write empty arrays
			if (t.isEmpty()) {
				continue;
			}
			// wrap into our special wrapper
			CollectionAsArray<String> array = new CollectionAsArray<>(t);
			// check for duplicates
			boolean shouldContinue = false;
			// Duplicates are searched across all heaps, so each distinct array is stored once, and
			// only new arrays reach the child heap.
			for (Map<CollectionAsArray<String>, int[]> set : values) {
				if (set.containsKey(array)) {
					shouldContinue = true;
					break;
				}
			}
			if (shouldContinue) continue;
			// set up the string array references
			childHeap.collect(t);
			// check if a new heap is necessary because of the raw data size
			int length = calculateLength(array);
			int onHeapLength = length + roundToEight(length) + HEAP_OBJECT_OVERHEAD;
			// A heap's size plus GCOL_OVERHEAD must stay within int range.
			if (currentSize + onHeapLength > Integer.MAX_VALUE - GCOL_OVERHEAD) {
				map = new LinkedHashMap<>(MAX_HEAP_CAPACITY);
				values.add(map);
				heapSizes.set(heapSizes.size() - 1, currentSize);
				currentSize = 0;
				heapSizes.add(currentSize);
			}
			// add new reference if not already here
			map.put(array, new int[]{map.size() + 1, length});
			currentSize += onHeapLength;
		}
		// Stores the size of the last heap, which the loop only kept in currentSize.
		heapSizes.set(heapSizes.size() - 1, currentSize);
	}

	@Override
	public void writeReference(CollectionAsArray<String> t, DataOutput out) throws IOException {
		// Each heap's address is the previous one plus its size and GCOL_OVERHEAD. Sizes 100 and
		// 200 put the third heap at first + 300 + 2 * GCOL_OVERHEAD.
		long address = firstHeapAddress;
		int i = 0;
		for (Map<CollectionAsArray<String>, int[]> map : values) {
			int[] indexAndSize = map.get(t);
			if (indexAndSize != null) {
				// Writes 4 + 8 + 4 = 16 bytes: element count, heap address, 1-based object index.
				out.writeInt(t.size());
				out.writeLong(address);
				out.writeInt(indexAndSize[0]);
				break;
			} else {
				address += heapSizes.get(i++) + GCOL_OVERHEAD;
			}
		}
	}

	/**
	 * Collects all inner references of the given arrays to write them later on.
	 * Collections that are {@code null} are replaced by the given {@code nullReplacement}, which is forwarded to
	 * the collection of the {@link StringArrayGlobalHeap#childHeap}.
	 * @param collection the values that should be collected
	 * @param nullReplacement the replacement for null values in the collections (forwarded to child heap)
	 */
	public void collectInner(Iterable<? extends Collection<String>> collection, String[] nullReplacement) {
		for (Collection<String> t : collection) {
			// Uses the same null replacement as collectRaw, so the child heap knows every string
			// that will be referenced.
			if (t == null) {
				t = Arrays.asList(nullReplacement);
			}
			childHeap.collect(t);
		}
	}

	/**
	 * Writes the inner references of the given array.
	 * @param data the element to find references for
	 * @param out the output to write to
	 * @throws IOException if there is an error writing data
	 */
	public void writeInnerReferences(Collection<String> data, DataOutput out) throws IOException {
		for (String next : data) {
			childHeap.writeReference(next, out);
		}
	}
}
