/*
 * Writes a small archive whose frequencies give known IDFs, reads back its first document, and
 * checks TFIDFFeaturizer's weights against hand-computed values, both without a cut and with a cut
 * that keeps only the highest-weighted terms.
 */
package it.unimi.di.archive4j;

import static org.junit.Assert.assertEquals;

import it.unimi.di.law.vector.ImmutableSparseVector;

import java.util.Iterator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Four documents over four terms: term 0 is in all of them (IDF 0), term 1 in two (IDF ln 2),
 * term 2 in one (IDF ln 4), term 3 in none. The first document has length 7, term 1 twice and
 * term 2 three times.
 */
public class TFIDFFeaturizerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Archive< ArrayDocumentSummary > archive;
	private ArrayDocumentSummary first;

	@Before
	public void writeArchive() throws Exception {
		archive = new SequentialBitstreamArchive( SequentialBitstreamArchiveTest.write( tmp.getRoot(), 4,
				new ArrayDocumentSummary( 0, null, new int[] { 0, 1, 2 }, new int[] { 1, 2, 3 }, 7 ),
				new ArrayDocumentSummary( 1, null, new int[] { 0, 1 }, new int[] { 1, 1 }, 2 ),
				new ArrayDocumentSummary( 2, null, new int[] { 0 }, new int[] { 2 }, 2 ),
				new ArrayDocumentSummary( 3, null, new int[] { 0 }, new int[] { 1 }, 3 ) ) );
		final Iterator< ArrayDocumentSummary > documents = archive.iterator();
		// Only the first document is read. The featurizer sees it exactly as the archive decodes
		// it.
		first = documents.next();
	}

	@Test
	public void weightsAreCountOverLengthTimesLogOfDocumentsOverFrequency() {
		// Traced: term 1 weighs 2/7·ln(4/2), term 2 weighs 3/7·ln(4/1), and term 0 weighs
		// 1/7·ln(4/4), which is 0.
		final ImmutableSparseVector v = new TFIDFFeaturizer< ArrayDocumentSummary >( archive ).get( first );
		assertEquals( 0, v.get( 0 ), 1E-12 );
		assertEquals( 2. / 7 * Math.log( 2 ), v.get( 1 ), 1E-12 );
		assertEquals( 3. / 7 * Math.log( 4 ), v.get( 2 ), 1E-12 );
		assertEquals( 0, v.get( 3 ), 1E-12 );
	}

	@Test
	public void cutKeepsTheBestTerms() {
		ImmutableSparseVector v = new TFIDFFeaturizer< ArrayDocumentSummary >( archive, 2 ).get( first );
		assertEquals( 2. / 7 * Math.log( 2 ), v.get( 1 ), 1E-12 );
		assertEquals( 3. / 7 * Math.log( 4 ), v.get( 2 ), 1E-12 );
		// Term 2 (3/7·ln 4 ≈ 0.594) outweighs term 1 (2/7·ln 2 ≈ 0.198), so a cut of 1 keeps only
		// term 2 and term 1 reads exactly 0.
		v = new TFIDFFeaturizer< ArrayDocumentSummary >( archive, 1 ).get( first );
		assertEquals( 0, v.get( 1 ), 0 );
		assertEquals( 3. / 7 * Math.log( 4 ), v.get( 2 ), 1E-12 );
	}
}
