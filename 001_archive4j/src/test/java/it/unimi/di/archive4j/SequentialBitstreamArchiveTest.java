/*
 * Round-trips documents through SequentialBitstreamArchive.Writer and reads them back with the
 * archive. It checks that ids, URIs, lengths, term gaps, counts and per-term document frequencies
 * survive, and that iterating twice gives the same documents. The write and describe helpers are
 * static so other tests can build small archives and compare documents as strings.
 */
package it.unimi.di.archive4j;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequentialBitstreamArchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the documents with the archive's own writer and gives the basename. */
	public static String write( final File dir, final int numberOfTerms, final DocumentSummary... documents ) throws Exception {
		final String basename = new File( dir, "archive" ).getPath();
		// The archive can only be read after this block, because close writes the .frequencies
		// file.
		try ( SequentialBitstreamArchive.Writer writer = new SequentialBitstreamArchive.Writer( basename, numberOfTerms ) ) {
			for ( DocumentSummary d : documents ) writer.add( d );
		}
		return basename;
	}

	public static String describe( final DocumentSummary d ) {
		// A null URI prints as "null", and an empty document ends right after the colon.
		final StringBuilder s = new StringBuilder( "#" + d.id() + " " + d.uri() + " " + d.length() + ":" );
		for ( int i = 0; i < d.size(); i++ ) s.append( " " + d.term( i ) + "x" + d.count( i ) );
		return s.toString();
	}

	/** Ids, URIs (null too), term gaps, counts, lengths and empty documents come back as written, at every iteration. */
	@Test
	public void readsBackExactlyWhatWasWritten() throws Exception {
		// With 40 terms, 39 is the highest allowed term. The first document's terms are stored as
		// gaps 3, 0 and 34.
		final String basename = write( tmp.getRoot(), 40,
				new ArrayDocumentSummary( 7, "http://a/", new int[] { 3, 4, 39 }, new int[] { 1, 12, 2 }, 20 ),
				new ArrayDocumentSummary( 0, null, new int[] {}, new int[] {}, 0 ),
				new ArrayDocumentSummary( 1000, "b", new int[] { 0, 39 }, new int[] { 5, 1 }, 6 ) );
		final SequentialBitstreamArchive archive = new SequentialBitstreamArchive( basename );
		assertEquals( 3, archive.numberOfDocuments() );
		assertEquals( 40, archive.numberOfTerms() );
		// These count documents, not occurrences: term 0 is in one document, term 1 in none, and
		// term 39 in two.
		assertEquals( Arrays.asList( 1, 0, 2 ), Arrays.asList( archive.frequency( 0 ), archive.frequency( 1 ), archive.frequency( 39 ) ) );
		// Each call to iterator() reopens the bit stream, so the second pass must start again from
		// the first document.
		for ( int pass = 0; pass < 2; pass++ ) {
			final List< String > documents = new ArrayList< String >();
			for ( ArrayDocumentSummary d : archive ) documents.add( describe( d ) );
			assertEquals( Arrays.asList( "#7 http://a/ 20: 3x1 4x12 39x2", "#0 null 0:", "#1000 b 6: 0x5 39x1" ), documents );
		}
		archive.close();
	}
}
