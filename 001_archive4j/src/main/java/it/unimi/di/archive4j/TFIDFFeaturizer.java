package it.unimi.di.archive4j;

import cern.colt.Sorting;

import it.unimi.di.law.vector.ImmutableSparseVector;

/** An {@link it.unimi.di.archive4j.AbstractFeaturizer} that at {@link #get(Object)} computes
 *  the TF-IDF representation of a document with respect to a given {@linkplain it.unimi.di.archive4j.Archive archive}. */

public class TFIDFFeaturizer< T extends DocumentSummary > extends AbstractFeaturizer< T, ImmutableSparseVector > {
	/**
	 * The fixed serialization identifier lets serialized featurizers still be read after
	 * compatible changes to this class.
	 */
	private static final long serialVersionUID = 1992L;
	
	/** The multiplier constant not depending on the document frequencies. */
	protected final double[] idfPart;
	/** The number of terms of the archive. */
	private final int totalTerms;
	/** How many terms keep. */
	private int cutAt;
	
	/** Create a new TF-IDF featurizer, binding it to a given archive.
	 * 
	 * @param archive the archive.
	 * @param cutAt the maximum number of terms of interest, by TF-IDF score.
	 */
	public TFIDFFeaturizer(final Archive< ? extends T > archive, final int cutAt ) {
		super( archive );
		// Terms with zero archive frequency keep an IDF of 0, so they always get weight 0. The f >
		// 0 test avoids dividing by zero.
		idfPart = new double[ totalTerms = archive.numberOfTerms() ];
		this.cutAt = cutAt;
		for ( int i = 0; i < totalTerms; i++ ) {
			final int f = archive.frequency( i );
			// For example, 1000 documents with f = 10 give log(100) ≈ 4.605.
			if ( f > 0 ) idfPart[ i ] = Math.log( (double)numberOfDocuments / f );
		}
	}
	
	/** Create a new TF-IDF featurizer, binding it to a given archive.
	 * 
	 * @param archive the archive.
	 * @see #TFIDFFeaturizer(Archive, int).
	 */
	public TFIDFFeaturizer(final Archive< ? extends T > archive ) {
		this( archive, Integer.MAX_VALUE );
	}
	
	@Override
	public ImmutableSparseVector get( final Object o ) {
		final T summary = (T)o;
		final int nTerms = summary.size();
		final double[] scores = new double[ nTerms ];
		final double[] sortedScores = new double[ nTerms ];
		final int[] terms = new int[ nTerms ];
		final int totalOccurrences = summary.length();
		// Each weight is the term frequency normalised by document length. For example, count 3 in
		// a document of length 100 with IDF 4.605 gives 0.138.
		for ( int i = 0; i < nTerms; i++ ) {
			final int term = summary.term( i );
			final int count = summary.count( i );
			terms[ i ] = term;
			/* The weight is just the TF-IDF. */
			scores[ i ] = sortedScores[ i ] = (double) count / totalOccurrences * idfPart[ term ];
		}
		
		double threshold = 0;
		// Integer.MAX_VALUE means no cut. With no cut, or with no more terms than cutAt, the
		// threshold stays 0.
		if ( cutAt < nTerms && cutAt < Integer.MAX_VALUE ) {
			// Only the copy is sorted, so scores[i] stays paired with terms[i].
			Sorting.mergeSort( sortedScores, 0, sortedScores.length );
			threshold = sortedScores[ sortedScores.length - cutAt ];
		}
		return ImmutableSparseVector.getInstance( terms, scores, totalTerms, threshold, summary.id() );
	}
}
