package com.solrevex.hdf5.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.hdf5.example.ExampleTableWriter.Doubles;
import com.solrevex.hdf5.file.ColumnDescriptor.Hdf5ColumnType;
import com.solrevex.hdf5.file.ColumnDescriptor.StorageType;
import com.solrevex.hdf5.message.data.DefaultDataType;
import com.solrevex.hdf5.message.data.FixedStringType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ColumnDescriptorTest {

	private static StringColumnDescriptor nominal(int dictionarySize, int rows) {
		List<String> dictionary = IntStream.range(0, dictionarySize).mapToObj(i -> "v" + i).toList();
		return new StringColumnDescriptor("n", Hdf5ColumnType.NOMINAL, null, dictionary, dictionary::contains, rows);
	}

	@Test
	void choosesNextMissingRepresentationWhenTaken() {
		assertEquals("  NULL", new StringColumnDescriptor("t", null, Arrays.asList(" NULL", null), 2)
				.getMissingRepresentation());
		List<String> dictionary = List.of(" NULL", "  NULL");
		assertEquals("   NULL", new StringColumnDescriptor("n", Hdf5ColumnType.NOMINAL, null, dictionary,
				dictionary::contains, 5).getMissingRepresentation());

		assertNull(new StringArrayColumnDescriptor("l", null, List.of(List.of("a"))).getStringMissingRepresentation());
		assertArrayEquals(new String[0], new StringArrayColumnDescriptor("l", null, Arrays.asList(List.of("a"), null))
				.getStringMissingRepresentation());
		assertArrayEquals(new String[] { " NULL" }, new StringArrayColumnDescriptor("l", null,
				Arrays.asList(List.of(), null)).getStringMissingRepresentation());
		assertArrayEquals(new String[] { "   NULL" }, new StringArrayColumnDescriptor("l", null,
				Arrays.asList(List.of(), List.of(" NULL"), List.of("  NULL"), null)).getStringMissingRepresentation());
		assertArrayEquals(new String[] { "NULL", "NULL" }, new StringArrayColumnDescriptor("s",
				Arrays.asList(Set.of("NULL"), null), null).getStringMissingRepresentation());

		assertNull(new DoubleArrayColumnDescriptor("d", null, List.of(new Doubles())).getDoubleMissingRepresentation());
		assertArrayEquals(new double[0], new DoubleArrayColumnDescriptor("d", null, Arrays.asList(new Doubles(1), null))
				.getDoubleMissingRepresentation().getInner());
		assertArrayEquals(new double[] { Double.MAX_VALUE }, new DoubleArrayColumnDescriptor("d", null,
				Arrays.asList(new Doubles(), null)).getDoubleMissingRepresentation().getInner());
		assertArrayEquals(new double[] { -Double.MAX_VALUE }, new DoubleArrayColumnDescriptor("d", null,
				Arrays.asList(new Doubles(), new Doubles(Double.MAX_VALUE), null)).getDoubleMissingRepresentation()
				.getInner());
		assertArrayEquals(new double[] { Double.MAX_VALUE, Integer.MIN_VALUE + 1 }, new DoubleArrayColumnDescriptor("d",
				null, Arrays.asList(new Doubles(), new Doubles(Double.MAX_VALUE), new Doubles(-Double.MAX_VALUE),
						new Doubles(Double.MAX_VALUE, Integer.MIN_VALUE), null)).getDoubleMissingRepresentation().getInner());
	}

	@Test
	void choosesStorageAndCategoryWidth() {
		StringColumnDescriptor tiny = nominal(2, 10);
		assertEquals(StorageType.STRING_TINY_DICTIONARY, tiny.getStorageType());
		assertEquals(DefaultDataType.FIXED8, tiny.getDataType());
		assertEquals(StorageType.STRING_DICTIONARY, nominal(3, 10).getStorageType());
		assertEquals(DefaultDataType.FIXED8, nominal(126, 1000).getDataType());
		assertEquals(DefaultDataType.FIXED16, nominal(127, 1000).getDataType());
		assertEquals(DefaultDataType.FIXED16, nominal(32766, 100_000).getDataType());
		assertEquals(DefaultDataType.FIXED32, nominal(32767, 100_000).getDataType());
		assertEquals(StorageType.STRING_DICTIONARY, nominal(126, 126).getStorageType());
		assertEquals(StorageType.STRING_DICTIONARY, nominal(127, -1).getStorageType());
		StringColumnDescriptor raw = nominal(127, 169);
		assertEquals(StorageType.STRING_RAW, raw.getStorageType());
		assertTrue(raw.useFixedLength());
		assertEquals(5, raw.getMaxStringLength());
		assertEquals(5, raw.getDataType().width());
		assertEquals(StorageType.STRING_DICTIONARY, nominal(127, 170).getStorageType());

		List<String> dictionary = List.of("a", "b\u0000");
		assertFalse(new StringColumnDescriptor("n", Hdf5ColumnType.NOMINAL, null, dictionary, dictionary::contains,
				3).useFixedLength());
		StringColumnDescriptor text = new StringColumnDescriptor("t", null, List.of("\u00e9\u00e9\u00e9"), 1);
		assertEquals(6, text.getDataType().width());
		assertTrue(text.getDataType() instanceof FixedStringType);
		assertEquals(DefaultDataType.VLEN_UTF8_STRING, new StringColumnDescriptor("t", null, List.of("a"), -1)
				.getDataType());
		List<String> oneLong = IntStream.range(0, 200).mapToObj(i -> i == 0 ? "x".repeat(10_000) : "y").toList();
		assertEquals(DefaultDataType.VLEN_UTF8_STRING, new StringColumnDescriptor("t", null, oneLong, 200)
				.getDataType());

		assertEquals(DefaultDataType.REFERENCE_OBJECT, new StringArrayColumnDescriptor("s",
				List.of(IntStream.range(0, 2001).mapToObj(i -> "s" + i).collect(Collectors.toSet())),
				null).getDataType());
		assertEquals(DefaultDataType.VLEN_DOUBLE_ARRAY, new DoubleArrayColumnDescriptor("d", null,
				List.of(new Doubles(new double[3000]))).getDataType());
	}

	@Test
	void rejectsWhatItCannotWrite() {
		List<String> dictionary = List.of("a");
		assertThrows(IllegalArgumentException.class, () -> new StringColumnDescriptor("n", Hdf5ColumnType.TEXT, null,
				dictionary, dictionary::contains, 3));
		assertThrows(IllegalArgumentException.class, () -> new StringColumnDescriptor("n", Hdf5ColumnType.NOMINAL, null,
				dictionary, dictionary::contains, StorageType.STRING_TINY_DICTIONARY, false));
		assertThrows(IllegalArgumentException.class, () -> new StringColumnDescriptor("n", Hdf5ColumnType.NOMINAL, null,
				dictionary, dictionary::contains, StorageType.NUMERIC, true));
		assertThrows(IllegalArgumentException.class, () -> DataSet.dictionaryFromColumnInfo(nominal(2, 3)));
	}
}
