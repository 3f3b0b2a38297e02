package it.unimi.di.archive4j;

import java.io.Serializable;

/**
 * Computes a feature vector of a document with respect to an {@linkplain Archive archive}. It keeps
 * what it needs of the archive, not the archive itself, so that it can be serialized.
 */
public abstract class AbstractFeaturizer< T extends DocumentSummary, V > implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The number of documents of the archive. */
	protected final int numberOfDocuments;

	public AbstractFeaturizer( final Archive< ? extends T > archive ) {
		numberOfDocuments = archive.numberOfDocuments();
	}

	/** @return the feature vector of the given document summary. */
	public abstract V get( Object o );
}
