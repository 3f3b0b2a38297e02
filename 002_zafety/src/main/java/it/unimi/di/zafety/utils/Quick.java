package it.unimi.di.zafety.utils;

import java.util.Arrays;

/**
 * Sorting of timestamp indexes.
 */
public class Quick {

	/**
	 * Sorts the array in place, ascending.
	 */
	public static void sort(Integer[] a) {
		Arrays.sort(a);
	}
}
