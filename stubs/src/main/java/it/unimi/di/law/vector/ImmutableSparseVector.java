/*
 * Stand-in for the sparse vector class of an outside library that no registry serves: a small
 * working replacement with only the members that 001_archive4j and its README call.
 */
package it.unimi.di.law.vector;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.IntStream;

/** An immutable sparse vector: the coordinates that hold a value, in ascending order. */
public class ImmutableSparseVector implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int[] index;
	private final double[] value;
	private final int size;
	private final int id;

	private ImmutableSparseVector(int[] index, double[] value, int size, int id) {
		this.index = index;
		this.value = value;
		this.size = size;
		this.id = id;
	}

	/**
	 * @param index the coordinates.
	 * @param value the value of each coordinate.
	 * @param size the dimension of the vector.
	 * @param threshold the entries whose value is below it are left out.
	 * @param id the identifier of the vector.
	 */
	public static ImmutableSparseVector getInstance(int[] index, double[] value, int size, double threshold, int id) {
		final int[] kept = IntStream.range(0, index.length).filter(i -> value[i] >= threshold).boxed()
				.sorted(Comparator.comparingInt(i -> index[i])).mapToInt(Integer::intValue).toArray();
		final int[] keptIndex = new int[kept.length];
		final double[] keptValue = new double[kept.length];
		for (int i = 0; i < kept.length; i++) {
			keptIndex[i] = index[kept[i]];
			keptValue[i] = value[kept[i]];
		}
		return new ImmutableSparseVector(keptIndex, keptValue, size, id);
	}

	/** @return the value of the coordinate, 0 where the vector holds none. */
	public double get(int coordinate) {
		final int i = Arrays.binarySearch(index, coordinate);
		return i < 0 ? 0 : value[i];
	}

	/** @return the identifier, the dimension and each coordinate:value pair. */
	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder("#").append(id).append(" [").append(size).append("]");
		for (int i = 0; i < index.length; i++)
			s.append(' ').append(index[i]).append(':').append(value[i]);
		return s.toString();
	}
}
