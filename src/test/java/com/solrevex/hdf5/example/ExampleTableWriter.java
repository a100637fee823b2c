/*
 * Supplies the callbacks that write each column's rows for the library's TableWriter. A column
 * registered with add has its rows stored under its descriptor. When the library later calls a
 * write method with that column and the output, the rows are looked up and written in row order.
 * Array columns are not registered: their descriptors are built straight from their row lists.
 * Both main and the tests build the same fourteen columns through exampleColumns, so files written
 * in different ways can be compared byte for byte.
 */
package com.solrevex.hdf5.example;

import com.solrevex.hdf5.SeekableDataOutputByteChannel;
import com.solrevex.hdf5.file.ColumnDescriptor;
import com.solrevex.hdf5.file.ColumnDescriptor.Hdf5ColumnRole;
import com.solrevex.hdf5.file.ColumnDescriptor.Hdf5ColumnType;
import com.solrevex.hdf5.file.DoubleArrayColumnDescriptor;
import com.solrevex.hdf5.file.NumericColumnDescriptor;
import com.solrevex.hdf5.file.StringArrayColumnDescriptor;
import com.solrevex.hdf5.file.StringColumnDescriptor;
import com.solrevex.hdf5.file.TableWriter;
import com.solrevex.hdf5.metadata.GlobalHeap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The caller's part of writing a table: keeps each column's rows in memory and writes them when
 * the library asks. {@link #main} writes an example table with a column of every kind.
 */
public class ExampleTableWriter extends TableWriter {

	/**
	 * Row count of the example table; tests use it when writing and when checking the last row,
	 * index 129.
	 */
	public static final int ROWS = 130;

	/** double[] for reals and integers, long[] for times, String[] for nominal and text columns */
	private final Map<ColumnDescriptor, Object> rows = new HashMap<>();
	/**
	 * Nanosecond parts, filled only through the three-argument add and read by writeAdditionalData
	 * with the same descriptor as key.
	 */
	private final Map<ColumnDescriptor, int[]> nanos = new HashMap<>();

	public ExampleTableWriter(boolean isNullDataSpace) {
		super(isNullDataSpace);
	}

	/**
	 * Keeps the rows of a column: a double[], long[] or String[] (null for missing).
	 */
	public <D extends ColumnDescriptor> D add(D column, Object columnRows) {
		// Returns the descriptor it was given, so a column can be created, registered and placed
		// in the column array in one expression. Rows of the wrong array type fail only later,
		// with a ClassCastException in the matching write method.
		rows.put(column, columnRows);
		return column;
	}

	public NumericColumnDescriptor add(NumericColumnDescriptor column, long[] columnRows, int[] columnNanos) {
		// Both maps are keyed by the same descriptor, so writeLongData and writeAdditionalData
		// each find their own half of the column.
		nanos.put(column, columnNanos);
		return add(column, columnRows);
	}

	@Override
	protected void writeDoubleData(ColumnDescriptor column, SeekableDataOutputByteChannel channel) throws IOException {
		for (double value : (double[]) rows.get(column)) {
			channel.writeDouble(value);
		}
	}

	@Override
	protected void writeLongData(ColumnDescriptor column, SeekableDataOutputByteChannel channel) throws IOException {
		// writeLong(long) writes all 8 bytes, lowest first; writeInt below writes 4.
		for (long value : (long[]) rows.get(column)) {
			channel.writeLong(value);
		}
	}

	@Override
	protected void writeAdditionalData(NumericColumnDescriptor column, SeekableDataOutputByteChannel channel)
			throws IOException {
		for (int value : nanos.get(column)) {
			channel.writeInt(value);
		}
	}

	/**
	 * Writes 1 + the value's position in the dictionary, or 0 for a missing value, in the width of
	 * the column's data type.
	 */
	@Override
	protected void writeCategoryData(ColumnDescriptor column, SeekableDataOutputByteChannel channel) throws IOException {
		// Copies the dictionary into a list so that indexOf gives each value's position. With red,
		// green and blue, rows 0 to 3 (null, green, blue, red) become 0, 2, 3, 1.
		List<String> dictionary = new ArrayList<>(((StringColumnDescriptor) column).getDictionaryValues());
		for (String value : (String[]) rows.get(column)) {
			// writeLong keeps only the low width bytes, so with a one-byte type the code 3 becomes
			// the single byte 0x03.
			channel.writeLong(value == null ? 0 : dictionary.indexOf(value) + 1, column.getDataType().width());
		}
	}

	@Override
	protected void writeVarLengthStrings(ColumnDescriptor column, GlobalHeap<String> heap,
			SeekableDataOutputByteChannel channel) throws IOException {
		for (String value : (String[]) rows.get(column)) {
			// A missing row is written as the column's missing representation instead of null; the
			// tests read it back as " NULL".
			writeVarLengthString(value == null ? column.getMissingRepresentation() : value, heap, channel);
		}
	}

	@Override
	protected void writeFixedLengthStrings(ColumnDescriptor column, SeekableDataOutputByteChannel channel)
			throws IOException {
		for (String value : (String[]) rows.get(column)) {
			// Each string is written into a field of the column's maximum string length.
			writeFixedLengthString(value == null ? column.getMissingRepresentation() : value,
					column.getMaxStringLength(), channel);
		}
	}

	/**
	 * The caller's double arrays, equal when their values are.
	 */
	public static class Doubles extends DoubleArrayColumnDescriptor.IndexedDoubles {

		/**
		 * The caller's array is stored as given, not copied.
		 */
		private final double[] values;

		public Doubles(double... values) {
			this.values = values;
		}

		@Override
		public int size() {
			return values.length;
		}

		@Override
		public double get(int index) {
			return values[index];
		}

		@Override
		public boolean equals(Object obj) {
			// equals and hashCode both depend only on the values, so two rows with the same
			// contents are equal and hash alike.
			return obj instanceof Doubles && Arrays.equals(values, ((Doubles) obj).values);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(values);
		}
	}

	/**
	 * Writes the example table to the file given as the argument.
	 */
	public static void main(String[] args) throws IOException {
		ExampleTableWriter writer = new ExampleTableWriter(false);
		// args[0] is the output path; without an argument this throws
		// ArrayIndexOutOfBoundsException.
		writer.write(writer.exampleColumns(), exampleAnnotations(), ROWS, exampleRootAttributes(), Path.of(args[0]));
	}

	public static Map<String, String> exampleAnnotations() {
		// Insertion order is kept, and the annotations test expects author before description.
		Map<String, String> annotations = new LinkedHashMap<>();
		annotations.put("author", "example");
		annotations.put("description", "a column of every kind");
		return annotations;
	}

	public static Map<String, Pair<Class<?>, Object>> exampleRootAttributes() {
		Map<String, Pair<Class<?>, Object>> attributes = new LinkedHashMap<>();
		// Each attribute pairs its Java type with its value.
		attributes.put("source", Pair.of(String.class, "ExampleTableWriter"));
		return attributes;
	}

	/**
	 * The example table: a column of every kind, every tenth row missing where a column can miss.
	 */
	public ColumnDescriptor[] exampleColumns() {
		List<String> colors = List.of("red", "green", "blue");
		List<String> answers = List.of("yes", "no");
		List<String> ids = IntStream.range(0, ROWS).mapToObj(i -> "id-" + i).toList();
		List<List<String>> tags = new ArrayList<>();
		List<Set<String>> words = new ArrayList<>();
		List<DoubleArrayColumnDescriptor.IndexedDoubles> arrays = new ArrayList<>();
		for (int i = 0; i < ROWS; i++) {
			// Rows 0, 10, ..., 120 are missing: 13 of the 130 rows.
			boolean missing = i % 10 == 0;
			// Row 1 is an empty list, so the column has an empty row as well as missing ones. Row
			// 129 gives t1 and x, because 129 % 4 = 1.
			tags.add(missing ? null : i % 10 == 1 ? List.of() : List.of("t" + i % 4, "x"));
			words.add(missing ? null : Set.of("w" + i % 3));
			arrays.add(missing ? null : new Doubles(i, i / 2.0));
		}
		List<List<String>> tokens = new ArrayList<>(tags);
		// Row 1 of tokens becomes 130 ids times 16 suffixes = 2080 strings, the last being
		// id-129.15.
		tokens.set(1, ids.stream().flatMap(id -> IntStream.range(0, 16).mapToObj(k -> id + "." + k)).toList());
		List<DoubleArrayColumnDescriptor.IndexedDoubles> signal = new ArrayList<>(arrays);
		// Row 1 of signal holds 3001 values, k / 8 for k from 0 to 3000, ending at 375.
		signal.set(1, new Doubles(IntStream.range(0, 3001).mapToDouble(k -> k / 8.0).toArray()));

		String[] comments = IntStream.range(0, ROWS)
				.mapToObj(i -> i % 10 == 0 ? null : "row " + i + " \u00e9\u20ac\ud83d\ude00").toArray(String[]::new);
		// Missing rows are NaN; row 129 is 129 / 4 = 32.25.
		NumericColumnDescriptor real = add(new NumericColumnDescriptor("length", Hdf5ColumnType.REAL, null, false),
				IntStream.range(0, ROWS).mapToDouble(i -> i % 10 == 0 ? Double.NaN : i / 4.0).toArray());
		real.addAdditionalAttribute("unit", String.class, "m");
		// The position in this array gives each column's data set name in the file (length is a0,
		// moment is a4, tokens is a12), and the tests rely on this order.
		return new ColumnDescriptor[] { real,
				add(new NumericColumnDescriptor("count", Hdf5ColumnType.INTEGER, Hdf5ColumnRole.WEIGHT, false),
						IntStream.range(0, ROWS).mapToDouble(i -> i * 3).toArray()),
				add(new NumericColumnDescriptor("duration", Hdf5ColumnType.TIME, null, false),
						IntStream.range(0, ROWS).mapToLong(i -> i * 1000L).toArray()),
				add(new NumericColumnDescriptor("day", Hdf5ColumnType.DATE_TIME, null, false),
						IntStream.range(0, ROWS).mapToLong(i -> 1_700_000_000_000L + i * 86_400_000L).toArray()),
				add(new NumericColumnDescriptor("moment", Hdf5ColumnType.DATE_TIME, null, true),
						IntStream.range(0, ROWS).mapToLong(i -> 1_700_000_000L + i).toArray(),
						IntStream.range(0, ROWS).map(i -> i * 1001).toArray()),
				add(new StringColumnDescriptor("color", Hdf5ColumnType.NOMINAL, Hdf5ColumnRole.LABEL, colors,
						colors::contains, ROWS), IntStream.range(0, ROWS)
						.mapToObj(i -> i % 10 == 0 ? null : colors.get(i % 3)).toArray(String[]::new)),
				add(new StringColumnDescriptor("answer", Hdf5ColumnType.NOMINAL, null, answers, answers::contains,
						ROWS), IntStream.range(0, ROWS)
						.mapToObj(i -> i % 10 == 0 ? null : answers.get(i % 2)).toArray(String[]::new)),
				add(new StringColumnDescriptor("id", Hdf5ColumnType.NOMINAL, Hdf5ColumnRole.ID, ids, ids::contains,
						ROWS), ids.toArray(String[]::new)),
				add(new StringColumnDescriptor("comment", null, Arrays.asList(comments), ROWS), comments),
				new StringArrayColumnDescriptor("tags", null, tags),
				new StringArrayColumnDescriptor("words", words, null),
				new DoubleArrayColumnDescriptor("values", null, arrays),
				new StringArrayColumnDescriptor("tokens", null, tokens),
				new DoubleArrayColumnDescriptor("signal", null, signal) };
	}
}
