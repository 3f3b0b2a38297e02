package it.unimi.di.zafety.algebra;

/**
 * The root class of all algebraic elements.
 *
 */

public abstract class AlgebElement {

    /**
     * Returns a string representation of the object.
     * @return  a string representation of the object.
     */
	@Override
	public abstract String toString();
}
