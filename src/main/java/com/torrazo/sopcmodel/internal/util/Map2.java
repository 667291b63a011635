package com.torrazo.sopcmodel.internal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A map keyed by a pair of keys, which keeps its pairs in the order they were first put. Null keys
 * are allowed.
 */
public class Map2<K1, K2, V> {

	/**
	 * One pair of keys and its value.
	 */
	public static class Entry2<K1, K2, V> {
		private final K1 key1;
		private final K2 key2;
		private V value;

		private Entry2(K1 key1, K2 key2, V value) {
			this.key1 = key1;
			this.key2 = key2;
			this.value = value;
		}

		public K1 getKey1() {
			return key1;
		}

		public K2 getKey2() {
			return key2;
		}

		public V getValue() {
			return value;
		}
	}

	private final List<Entry2<K1, K2, V>> entries = new ArrayList<Entry2<K1, K2, V>>();

	/**
	 * @return the value of the pair, or null if the pair was never put
	 */
	public V get(K1 key1, K2 key2) {
		Entry2<K1, K2, V> entry = find(key1, key2);
		return (entry == null) ? null : entry.value;
	}

	/**
	 * Sets the value of the pair; an existing pair keeps its place and gets the new value.
	 */
	public void put(K1 key1, K2 key2, V value) {
		Entry2<K1, K2, V> entry = find(key1, key2);
		if (entry == null) {
			entries.add(new Entry2<K1, K2, V>(key1, key2, value));
		} else {
			entry.value = value;
		}
	}

	/**
	 * @return a new list of the entries, in the order their pairs were first put
	 */
	public List<Entry2<K1, K2, V>> entries() {
		return new ArrayList<Entry2<K1, K2, V>>(entries);
	}

	private Entry2<K1, K2, V> find(K1 key1, K2 key2) {
		for (Entry2<K1, K2, V> entry : entries) {
			if (Objects.equals(entry.key1, key1) && Objects.equals(entry.key2, key2)) {
				return entry;
			}
		}
		return null;
	}
}
