package it.unimi.di.zafety.algebra;

/**
 * This enum represents possible relation operators in constraints.
 */
public enum RELOP {
	/**
	 * Bits GT=1, EQ=2, LT=4 combine: GTE=3, NEQ=5, LTE=6, NONE=7.
	 */
	FLSE(0), GT(1), EQ(2), GTE(3), LT(4), NEQ(5), LTE(6), NONE(7);

	private int bits;

	RELOP(int b) {
		bits = b;
	}

	public int bits() {
		return bits;
	}

	public void set(int b) {
		bits = b;
	}
}
