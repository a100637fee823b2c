/*
 * Tests how GlobalHeap collects objects, stores duplicates once, numbers them from 1 and writes
 * 16-byte references made of size or count, heap address and index. It also covers the
 * string-array and double-array heaps and the split into a second heap after 65535 objects. Each
 * case checks that writeHeaps emits totalHeapSize bytes.
 */
package com.solrevex.hdf5.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.hdf5.ByteOutput;
import com.solrevex.hdf5.WriterUtilities;
import com.solrevex.hdf5.example.ExampleTableWriter.Doubles;
import com.solrevex.hdf5.file.DoubleArrayColumnDescriptor.IndexedDoubles;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class GlobalHeapTest {

	private static GlobalHeap<String> stringHeap() {
		return new GlobalHeap<>(WriterUtilities::utf8Length, WriterUtilities::writeUtf8Bytes);
	}

	/** Checks the reference written for the object: size or count, heap address, index. */
	private static void assertReference(GlobalHeap<?> heap, Object object, long... expected) throws IOException {
		ByteOutput out = new ByteOutput();
		// The wildcard heap is cast so that any test object can be passed to writeReference.
		@SuppressWarnings("unchecked")
		GlobalHeap<Object> objects = (GlobalHeap<Object>) heap;
		objects.writeReference(object, out);
		// A reference is read back as a little-endian int, long and int.
		ByteBuffer buffer = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(Arrays.toString(expected),
				Arrays.toString(new long[] { buffer.getInt(), buffer.getLong(), buffer.getInt() }));
	}

	private static void assertWritesTotalSize(GlobalHeap<?> heap) throws IOException {
		ByteOutput out = new ByteOutput();
		heap.writeHeaps(out);
		assertEquals(heap.totalHeapSize(), out.size());
	}

	@Test
	void storesDuplicatesOnceWithIndicesFromOne() throws IOException {
		GlobalHeap<String> heap = stringHeap();
		heap.collect(List.of("a", "\u00e9\u00e9", "a"));
		heap.collect(Arrays.asList("\u00e9\u00e9", null, "c"), "missing");
		heap.setFirstHeapAddress(1000);
		assertEquals(1, heap.heapCount());
		// The sum is a 16-byte heap header plus a 16-byte header for each of the four objects.
		// Each object's data is padded to 8 bytes: 1, 4, 7 and 1 all become 8.
		assertEquals(16 + 4 * 16 + 8 + 8 + 8 + 8, heap.totalHeapSize());
		assertReference(heap, "a", 1, 1000, 1);
		assertReference(heap, "\u00e9\u00e9", 4, 1000, 2);
		assertReference(heap, "missing", 7, 1000, 3);
		assertReference(heap, "c", 1, 1000, 4);
		assertWritesTotalSize(heap);

		StringArrayGlobalHeap arrays = new StringArrayGlobalHeap(heap);
		// The null row is replaced by ["n"]. The table shows that only two objects are stored, so
		// the empty list and the repeated ["a","d"] add none.
		arrays.collectRaw(Arrays.asList(List.of("a", "d"), null, List.of(), List.of("a", "d")), new String[] { "n" });
		arrays.setFirstHeapAddress(5000);
		assertReference(arrays, new CollectionAsArray<>(List.of("a", "d")), 2, 5000, 1);
		assertReference(arrays, new CollectionAsArray<>(List.of("n")), 1, 5000, 2);
		// The data is two 16-byte string references for ["a","d"] and one for ["n"].
		assertEquals(16 + 2 * 16 + 32 + 16, arrays.totalHeapSize());
		assertWritesTotalSize(arrays);
		// The string heap is checked again after the array heap has used it.
		assertWritesTotalSize(heap);

		DoubleArrayGlobalHeap doubles = new DoubleArrayGlobalHeap();
		// The address stays 0 because none is set. Only the three doubles, 24 bytes, occupy the
		// heap.
		doubles.collect(Arrays.asList(new Doubles(1, 2, 3), null, new Doubles(1, 2, 3)), new Doubles());
		assertReference(doubles, new Doubles(1, 2, 3), 3, 0, 1);
		assertEquals(16 + 16 + 24, doubles.totalHeapSize());
		assertWritesTotalSize(doubles);
	}

	@Test
	void opensNextHeapAfter65535Objects() throws IOException {
		GlobalHeap<String> heap = stringHeap();
		// The 65536 strings are one more than a single heap holds.
		heap.collect(IntStream.range(0, 65536).mapToObj(i -> "s" + i).toList());
		heap.setFirstHeapAddress(100);
		long[] addresses = heap.heapAddresses();
		assertEquals(2, heap.heapCount());
		// the second heap holds one 6-byte string: 16 + 6 + 2 padding bytes, after its 16-byte header
		assertEquals(100 + heap.totalHeapSize() - 16 - 24, addresses[1]);
		// The last string is the only object in the second heap, so its index restarts at 1. The
		// one before it is the 65535th in the first heap.
		assertReference(heap, "s65535", 6, addresses[1], 1);
		assertReference(heap, "s65534", 6, 100, 65535);
		assertWritesTotalSize(heap);
	}
}
