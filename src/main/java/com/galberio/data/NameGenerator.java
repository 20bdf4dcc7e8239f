package com.galberio.data;

import java.util.HashMap;

/**
 * Hands out new names: base1, base2 and so on for each base.
 */
public class NameGenerator {
	private final HashMap<String, Integer> counts = new HashMap<String, Integer>();

	public String newName(String base) {
		Integer count = counts.get(base);
		int next = count == null ? 1 : count + 1;
		counts.put(base, next);
		return base + next;
	}
}
