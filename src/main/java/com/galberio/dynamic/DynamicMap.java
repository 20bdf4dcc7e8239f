package com.galberio.dynamic;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A map, in insertion order, that registers its readers and notifies its dependents on every
 * change. The key, value and entry views are read-only.
 */
public class DynamicMap<K, V> extends DynamicValue implements Map<K, V> {
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

	public DynamicMap(DynamicParent parent, String name) {
		super(parent, name);
	}

	/** @return the live map without registering a dependency. */
	public Map<K, V> getStatic() {
		return map;
	}

	public int size() {
		registerDerivedValue();
		return map.size();
	}

	public boolean isEmpty() {
		registerDerivedValue();
		return map.isEmpty();
	}

	public boolean containsKey(Object key) {
		registerDerivedValue();
		return map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		registerDerivedValue();
		return map.containsValue(value);
	}

	public V get(Object key) {
		registerDerivedValue();
		return map.get(key);
	}

	public Set<K> keySet() {
		registerDerivedValue();
		return Collections.unmodifiableSet(map.keySet());
	}

	public Collection<V> values() {
		registerDerivedValue();
		return Collections.unmodifiableCollection(map.values());
	}

	public Set<Map.Entry<K, V>> entrySet() {
		registerDerivedValue();
		return Collections.unmodifiableMap(map).entrySet();
	}

	public V put(K key, V value) {
		V old = map.put(key, value);
		updateDerivedValues();
		return old;
	}

	public V remove(Object key) {
		if (!map.containsKey(key)) {
			return null;
		}
		V old = map.remove(key);
		updateDerivedValues();
		return old;
	}

	public void putAll(Map<? extends K, ? extends V> m) {
		map.putAll(m);
		updateDerivedValues();
	}

	/** Copies the entries of the properties (without their defaults). */
	@SuppressWarnings("unchecked")
	public void putAll(Properties properties) {
		putAll((Map<? extends K, ? extends V>) (Map<?, ?>) properties);
	}

	public void clear() {
		if (!map.isEmpty()) {
			map.clear();
			updateDerivedValues();
		}
	}
}
