package it.unimi.di.zafety.dataLayer;

import java.io.Serializable;

/**
 * A named element of a TB net. Elements of the same class are equal when their names are, so
 * copies of a place (out of a TokWPlace, or out of a .graph file read back) match the original.
 */
public abstract class NetElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public NetElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && name.equals(((NetElement) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
