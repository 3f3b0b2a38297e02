package it.unimi.di.archive4j;

/** The summary of a document: the terms it contains, in ascending order, with their counts. */
public interface DocumentSummary {

	/** @return the identifier of the document. */
	int id();

	/** @return the URI of the document, or null. */
	CharSequence uri();

	/** @return the number of distinct terms of the document. */
	int size();

	/** @return the <code>i</code>-th term of the document; terms are in ascending order. */
	int term(int i);

	/** @return the number of occurrences of the <code>i</code>-th term. */
	int count(int i);

	/** @return the number of word positions of the document, also those of words that are not terms. */
	int length();
}
