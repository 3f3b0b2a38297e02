package it.unimi.di.archive4j;

import java.io.Closeable;

/** A collection of {@linkplain DocumentSummary document summaries} over a set of terms numbered from 0. */
public interface Archive< T extends DocumentSummary > extends Iterable< T >, Closeable {

	/** @return the number of terms. */
	int numberOfTerms();

	/** @return the number of documents. */
	int numberOfDocuments();

	/** @return the number of documents in which the term occurs. */
	int frequency( int term );
}
