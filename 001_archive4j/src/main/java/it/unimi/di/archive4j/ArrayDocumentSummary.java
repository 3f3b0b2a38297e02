package it.unimi.di.archive4j;

/** A {@link DocumentSummary} backed by arrays. */
public class ArrayDocumentSummary implements DocumentSummary {

	private final int id;
	private final CharSequence uri;
	private final int[] terms;
	private final int[] counts;
	private final int length;

	/**
	 * @param id the identifier of the document.
	 * @param uri the URI of the document, or null.
	 * @param terms the terms of the document, in ascending order.
	 * @param counts the number of occurrences of each term.
	 * @param length the number of word positions of the document.
	 */
	public ArrayDocumentSummary(final int id, final CharSequence uri, final int[] terms, final int[] counts, final int length) {
		this.id = id;
		this.uri = uri;
		this.terms = terms;
		this.counts = counts;
		this.length = length;
	}

	public int id() {
		return id;
	}

	public CharSequence uri() {
		return uri;
	}

	public int size() {
		return terms.length;
	}

	public int term( final int i ) {
		return terms[ i ];
	}

	public int count( final int i ) {
		return counts[ i ];
	}

	public int length() {
		return length;
	}
}
