package com.solrevex.hdf5.file;

import static com.solrevex.hdf5.example.ExampleTableWriter.ROWS;
import static com.solrevex.hdf5.example.ExampleTableWriter.exampleAnnotations;
import static com.solrevex.hdf5.example.ExampleTableWriter.exampleRootAttributes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.hdf5.BufferedOutChannel;
import com.solrevex.hdf5.example.ExampleTableWriter;
import com.solrevex.hdf5.file.ColumnDescriptor.Hdf5ColumnType;
import com.solrevex.hdf5.file.ColumnDescriptor.StorageType;

import io.jhdf.HdfFile;
import io.jhdf.api.Attribute;
import io.jhdf.api.Dataset;
import io.jhdf.api.Node;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes tables through the example caller and reads them back with jhdf, which also verifies
 * every checksum.
 */
class TableWriterTest {

	@TempDir
	static Path dir;
	static Path examplePath;
	static HdfFile example;

	@BeforeAll
	static void writeExample() throws IOException {
		examplePath = dir.resolve("example.h5");
		ExampleTableWriter writer = new ExampleTableWriter(false);
		writer.write(writer.exampleColumns(), exampleAnnotations(), ROWS, exampleRootAttributes(), examplePath);
		// Opened once and shared by every test, so no test may close it.
		example = new HdfFile(examplePath);
	}

	@AfterAll
	static void close() {
		example.close();
	}

	private static Object data(String path) {
		// getData returns an Object whose array type depends on the data set, so callers cast it
		// to double[], long[], String[] or Object[].
		return example.getDatasetByPath(path).getData();
	}

	private static Object attribute(String path, String name) {
		return example.getByPath(path).getAttribute(name).getData();
	}

	private static HdfFile write(ExampleTableWriter writer, int rows, Map<String, Pair<Class<?>, Object>> rootAttributes,
			ColumnDescriptor... columns) throws IOException {
		// createTempFile gives each call a distinct name in the shared directory.
		Path path = Files.createTempFile(dir, "table", ".h5");
		writer.write(columns, null, rows, rootAttributes, path);
		return new HdfFile(path);
	}

	@Test
	void writesTableToFile() {
		assertEquals(ROWS, example.getAttribute("rows").getData());
		// 14 is the number of descriptors exampleColumns returns.
		assertEquals(14, example.getAttribute("columns").getData());
		assertEquals("ExampleTableWriter", example.getAttribute("source").getData());
		assertEquals("length", attribute("a0", "name"));
		assertEquals("Real", attribute("a0", "type"));
		assertEquals("m", attribute("a0", "unit"));
		// The real column was built with a null role, so it gets no role attribute at all.
		assertNull(example.getByPath("a0").getAttribute("role"));
		assertEquals("WEIGHT", attribute("a1", "role"));
		assertEquals("Date-Time", attribute("a3", "type"));
		assertEquals("Text-List", attribute("a9", "type"));
		for (int i = 0; i < 14; i++) {
			assertTrue(example.getChildren().containsKey("a" + i));
		}
	}

	@Test
	void writesSameBytesToCallersChannel() throws IOException {
		Path path = dir.resolve("channel.h5");
		ExampleTableWriter writer = new ExampleTableWriter(false);
		try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE); BufferedOutChannel out = new BufferedOutChannel(channel, 100)) {
			// Writes the same table through a caller's BufferedOutChannel with a 100-byte buffer,
			// far smaller than the file, so the buffer is flushed many times. The byte comparison
			// then shows that the path and channel forms of write produce identical files.
			writer.write(writer.exampleColumns(), exampleAnnotations(), ROWS, exampleRootAttributes(), out);
		}
		assertArrayEquals(Files.readAllBytes(examplePath), Files.readAllBytes(path));
	}

	@Test
	void writesRealAndIntegerColumnsAsDoubles() {
		double[] reals = (double[]) data("a0");
		assertEquals(ROWS, reals.length);
		// Row 0 was missing and was stored as NaN.
		assertTrue(Double.isNaN(reals[0]));
		assertEquals(32.25, reals[129]);
		// Row 129 of the integer column is 129 * 3 = 387, read back as a double.
		assertEquals(387.0, ((double[]) data("a1"))[129]);
		// 300 million rows of 8 bytes are more bytes than an int holds
		assertEquals(2_400_000_000L, DataSet.fromColumnInfo(
				new NumericColumnDescriptor("many", Hdf5ColumnType.REAL, null, false), 300_000_000).getDataSize());
	}

	@Test
	void writesTimeAndDateTimeColumnsAsLongs() {
		assertEquals(129_000L, ((long[]) data("a2"))[129]);
		assertEquals(1_700_000_000_000L + 129 * 86_400_000L, ((long[]) data("a3"))[129]);
	}

	@Test
	void writesNanosecondsToAdditionalDataset() {
		assertEquals(1_700_000_129L, ((long[]) data("a4"))[129]);
		// 129 * 1001 = 129129, stored as a 32-bit int in the separate data set a4a.
		assertEquals(129 * 1001, ((int[]) data("a4a"))[129]);
		// The additional attribute holds the file address of a4a, which is how a reader gets from
		// the column to its nanoseconds.
		assertEquals(example.getByPath("a4a").getAddress(), attribute("a4", "additional"));
	}

	@Test
	void writesNominalColumnWithDictionary() throws IOException {
		// Row codes 0, 2, 3, 1 stand for null, green, blue and red. d5 holds " NULL" at index 0,
		// so code k reads as dictionary entry k and 0 reads as missing.
		assertArrayEquals(new byte[] { 0, 2, 3, 1 }, Arrays.copyOf((byte[]) data("a5"), 4));
		assertArrayEquals(new String[] { " NULL", "red", "green", "blue" }, (String[]) data("d5"));
		assertEquals(example.getByPath("d5").getAddress(), attribute("a5", "dictionary"));

		List<String> dictionary = List.of("a", "b", "c");
		ExampleTableWriter writer = new ExampleTableWriter(false);
		// Forces STRING_DICTIONARY storage for a two-row table; "c" is position 2 + 1 = 3 and null
		// is 0.
		StringColumnDescriptor column = writer.add(new StringColumnDescriptor("v", Hdf5ColumnType.NOMINAL, null,
				dictionary, dictionary::contains, StorageType.STRING_DICTIONARY, false), new String[] { "c", null });
		try (HdfFile file = write(writer, 2, null, column)) {
			assertArrayEquals(new String[] { " NULL", "a", "b", "c" }, (String[]) file.getDatasetByPath("d0").getData());
			assertArrayEquals(new byte[] { 3, 0 }, (byte[]) file.getDatasetByPath("a0").getData());
		}
	}

	@Test
	void writesTinyDictionaryInline() {
		// The tiny dictionary is stored as an attribute of the column, not as a data set. Rows 0
		// to 2 (null, no, yes) give codes 0, 2, 1.
		assertArrayEquals(new String[] { " NULL", "yes", "no" }, (String[]) attribute("a6", "dictionary"));
		assertArrayEquals(new byte[] { 0, 2, 1 }, Arrays.copyOf((byte[]) data("a6"), 3));
	}

	@Test
	void writesNominalColumnRaw() {
		// The id column has one dictionary value per row and is read back as plain strings, not
		// codes.
		String[] ids = (String[]) data("a7");
		assertEquals("id-0", ids[0]);
		assertEquals("id-129", ids[129]);
	}

	@Test
	void writesTextColumnWithFixedOrVariableLength() throws IOException {
		String[] comments = (String[]) data("a8");
		// The missing attribute records the string that stands for a missing row.
		assertEquals(" NULL", attribute("a8", "missing"));
		assertEquals(" NULL", comments[0]);
		assertEquals("row 129 \u00e9\u20ac\ud83d\ude00", comments[129]);

		ExampleTableWriter writer = new ExampleTableWriter(false);
		String[] values = { "x", null, "x", "\u00fc" };
		// A row count of -1 yields the variable-length type, as in ColumnDescriptorTest, and the
		// null row reads back as the missing string.
		StringColumnDescriptor column = writer.add(new StringColumnDescriptor("t", null, Arrays.asList(values), -1), values);
		try (HdfFile file = write(writer, 4, null, column)) {
			Dataset dataset = file.getDatasetByPath("a0");
			assertTrue(dataset.isVariableLength());
			assertArrayEquals(new String[] { "x", " NULL", "x", "\u00fc" }, (String[]) dataset.getData());
		}
	}

	@Test
	void writesTextListAndTextSetColumns() {
		Object[] tags = (Object[]) data("a9");
		assertArrayEquals(new String[] { " NULL" }, (String[]) attribute("a9", "missing"));
		// Row 0 (missing) reads as the one-element missing list and row 1 as a real empty list, so
		// the two stay distinct.
		assertArrayEquals(new String[] { " NULL" }, (String[]) tags[0]);
		assertArrayEquals(new String[0], (String[]) tags[1]);
		assertArrayEquals(new String[] { "t1", "x" }, (String[]) tags[129]);
		Object[] words = (Object[]) data("a10");
		// Missing set rows read as two equal strings, which no real set row can contain, since a
		// set's elements are distinct.
		assertArrayEquals(new String[] { "NULL", "NULL" }, (String[]) words[0]);
		assertArrayEquals(new String[] { "w0" }, (String[]) words[129]);
	}

	@Test
	void writesRealArrayColumn() {
		Object[] values = (Object[]) data("a11");
		// The missing row comes back empty, because no real row of this column is empty.
		assertArrayEquals(new double[0], (double[]) values[0]);
		assertArrayEquals(new double[] { 129, 64.5 }, (double[]) values[129]);
	}

	@Test
	void writesVeryLongArraysAsReferencedDatasets() {
		// Each row of this column is a long file address; row 1 points to its own data set, a12r1.
		long[] tokens = (long[]) data("a12");
		assertEquals(example.getByPath("a12r1").getAddress(), tokens[1]);
		String[] longRow = (String[]) data("a12r1");
		assertEquals(2080, longRow.length);
		assertEquals("id-129.15", longRow[2079]);
		// Short rows get referenced data sets too: a12r0 holds the missing list.
		assertArrayEquals(new String[] { " NULL" }, (String[]) data("a12r0"));
		assertArrayEquals(new String[] { "t1", "x" }, (String[]) data("a12r129"));

		long[] signal = (long[]) data("a13");
		assertEquals(example.getByPath("a13r129").getAddress(), signal[129]);
		// Index 3000 of the long row is 3000 / 8 = 375.
		assertEquals(3000 / 8.0, ((double[]) data("a13r1"))[3000]);
		assertArrayEquals(new double[0], (double[]) data("a13r0"));
		assertArrayEquals(new double[] { 129, 64.5 }, (double[]) data("a13r129"));
	}

	@Test
	void writesAnnotations() {
		// Each annotation becomes a key and value row, in the map's insertion order.
		assertArrayEquals(new String[][] { { "author", "example" }, { "description", "a column of every kind" } },
				(String[][]) data("annotations"));
	}

	@Test
	void writesAttributesOfEverySupportedType() throws IOException {
		String longText = "x".repeat(70_000);
		Map<String, Pair<Class<?>, Object>> attributes = new LinkedHashMap<>();
		attributes.put("string", Pair.of(String.class, "\u00e9t\u00e9"));
		attributes.put("int", Pair.of(int.class, -7));
		attributes.put("byte", Pair.of(byte.class, (byte) 127));
		attributes.put("short", Pair.of(short.class, (short) 300));
		attributes.put("long", Pair.of(long.class, 1L << 40));
		attributes.put("longs", Pair.of(long[].class, new long[] { 1, -2 }));
		attributes.put("doubles", Pair.of(double[].class, new double[] { 0.5, -1 }));
		attributes.put("double", Pair.of(double.class, 2.5));
		ExampleTableWriter writer = new ExampleTableWriter(false);
		NumericColumnDescriptor column = writer.add(
				new NumericColumnDescriptor("n", Hdf5ColumnType.REAL, null, false), new double[] { 1 });
		// The same attributes go on both the root and the column, so the loop below checks both
		// nodes alike.
		attributes.forEach((key, value) -> column.addAdditionalAttribute(key, value.getLeft(), value.getRight()));
		column.addAdditionalAttribute("long text", String.class, longText);
		try (HdfFile file = write(writer, 1, attributes, column)) {
			for (Node node : List.of(file, file.getByPath("a0"))) {
				Map<String, Attribute> read = node.getAttributes();
				assertEquals("\u00e9t\u00e9", read.get("string").getData());
				assertEquals(-7, read.get("int").getData());
				assertEquals(127, ((Number) read.get("byte").getData()).intValue());
				assertEquals((short) 300, read.get("short").getData());
				assertEquals(1L << 40, read.get("long").getData());
				assertArrayEquals(new long[] { 1, -2 }, (long[]) read.get("longs").getData());
				assertArrayEquals(new double[] { 0.5, -1 }, (double[]) read.get("doubles").getData());
				assertEquals(2.5, read.get("double").getData());
			}
			// The 70,000-character text attribute is checked on the column only.
			assertEquals(longText, file.getByPath("a0").getAttribute("long text").getData());
		}

		// The column accepts the float attribute here; the rejection is expected only when the
		// table is written.
		column.addAdditionalAttribute("float", float.class, 1f);
		assertThrows(IllegalArgumentException.class, () -> write(writer, 1, null, column));
	}

	@Test
	void writesSchemaOnly() throws IOException {
		Path path = dir.resolve("schema.h5");
		// true gives every column data set size 0, while dictionaries, attributes and annotations
		// still carry their contents.
		ExampleTableWriter writer = new ExampleTableWriter(true);
		writer.write(writer.exampleColumns(), exampleAnnotations(), ROWS, exampleRootAttributes(), path);
		try (HdfFile file = new HdfFile(path)) {
			for (int i = 0; i < 14; i++) {
				assertEquals(0, file.getDatasetByPath("a" + i).getSize());
			}
			assertEquals(0, file.getDatasetByPath("a4a").getSize());
			assertArrayEquals(new String[] { " NULL", "red", "green", "blue" },
					(String[]) file.getDatasetByPath("d5").getData());
			assertArrayEquals(new String[] { " NULL", "yes", "no" }, (String[]) file.getByPath("a6")
					.getAttribute("dictionary").getData());
			assertEquals(Set.of("rows", "columns", "source"), file.getAttributes().keySet());
			assertArrayEquals((String[][]) data("annotations"), (String[][]) file.getDatasetByPath("annotations").getData());
			// 17 is the 14 column data sets plus a4a, d5 and annotations, so no referenced row
			// data sets exist in this file.
			assertEquals(17, file.getChildren().size());
		}
	}
}
