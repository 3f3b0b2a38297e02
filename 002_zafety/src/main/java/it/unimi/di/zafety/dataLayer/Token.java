package it.unimi.di.zafety.dataLayer;

import java.io.Serializable;

/**
 * A token with its symbolic timestamp: T followed by an index, TA for a time that no longer
 * matters, TN for a token not yet produced.
 */
public class Token implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String symTime;

	public Token(String symTime) {
		this.symTime = symTime;
	}

	public Token(Token t) {
		this(t.symTime);
	}

	public String getSymbolicTime() {
		return symTime;
	}

	public void putSymbolicTime(String symTime) {
		this.symTime = symTime;
	}

	public String toString() {
		return symTime;
	}
}
