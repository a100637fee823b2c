package com.solrevex.hdf5.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A collection seen as an array: two are equal, with the same hash code, when their elements are
 * equal in iteration order. The heaps use it as a key to store each distinct array once.
 *
 * @param <T>
 *            the element type
 */
public class CollectionAsArray<T> implements Iterable<T> {

	private final List<T> elements;

	/**
	 * Wraps the elements of the collection in its iteration order.
	 *
	 * @param collection
	 *            the collection
	 */
	public CollectionAsArray(Collection<T> collection) {
		this.elements = new ArrayList<>(collection);
	}

	public int size() {
		return elements.size();
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CollectionAsArray && elements.equals(((CollectionAsArray<?>) obj).elements);
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}
}
