package it.unimi.di.zafety.dataLayer;

import java.util.ArrayList;

/**
 * A place of a TB net with the tokens of its initial marking.
 */
public class Place extends NetNode {

	private static final long serialVersionUID = 1L;

	private final ArrayList<Token> tokens = new ArrayList<Token>();

	public Place(String name) {
		this(name, (short) -1);
	}

	public Place(String name, short zone) {
		super(name, zone);
	}

	/**
	 * A copy with its own list of copied tokens.
	 */
	public Place(Place p) {
		this(p.getName(), p.getZone());
		for (Token t : p.tokens)
			tokens.add(new Token(t));
	}

	public ArrayList<Token> getTokens() {
		return tokens;
	}

	public void removeAllTokens() {
		tokens.clear();
	}
}
