package it.unimi.di.archive4j.tool;

import it.unimi.di.big.mg4j.document.Document;
import it.unimi.di.big.mg4j.document.DocumentIterator;
import it.unimi.di.big.mg4j.document.DocumentSequence;
import it.unimi.di.big.mg4j.index.TermProcessor;
import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.io.WordReader;
import it.unimi.dsi.lang.MutableString;
import it.unimi.dsi.util.LiterallySignedStringMap;

import java.io.IOException;
import java.io.Reader;

/** Numbers the terms of a document sequence and counts their occurrences. */
public class Preprocess {

	private Preprocess() {}

	/**
	 * Reads the given field of every document once, and writes <var>basename</var><code>.terms</code>,
	 * a serialized {@link it.unimi.dsi.util.StringMap} from each term to its number (-1 for a word
	 * it does not hold), numbered in order of first occurrence, and <var>basename</var><code>.counts</code>,
	 * the occurrences of each term as {@linkplain BinIO#storeLongs(long[], CharSequence) longs}. Empty
	 * words are skipped, and so are the words that the term processor rejects. The sequence is left open.
	 */
	public static void run( final String basename, final DocumentSequence sequence, final TermProcessor termProcessor, final String field ) throws IOException {
		final int fieldIndex = sequence.factory().fieldIndex( field );
		if ( fieldIndex == -1 ) throw new IllegalArgumentException( "Unknown field " + field );
		final Object2LongOpenHashMap< MutableString > termIds = new Object2LongOpenHashMap< MutableString >();
		termIds.defaultReturnValue( -1 );
		final ObjectArrayList< MutableString > termList = new ObjectArrayList< MutableString >();
		final LongArrayList counts = new LongArrayList();
		final MutableString word = new MutableString(), nonWord = new MutableString();

		final DocumentIterator documents = sequence.iterator();
		for ( Document d; ( d = documents.nextDocument() ) != null; d.close() ) {
			final WordReader wordReader = d.wordReader( fieldIndex );
			wordReader.setReader( (Reader)d.content( fieldIndex ) );
			while ( wordReader.next( word, nonWord ) ) {
				if ( word.length() == 0 || ! termProcessor.processTerm( word ) ) continue;
				int id = (int)termIds.getLong( word );
				if ( id == -1 ) {
					termIds.put( word.copy(), id = termList.size() );
					termList.add( word.copy() );
					counts.add( 0 );
				}
				counts.set( id, counts.getLong( id ) + 1 );
			}
		}
		documents.close();

		final LiterallySignedStringMap terms = new LiterallySignedStringMap( termIds, termList );
		terms.defaultReturnValue( -1 );
		BinIO.storeObject( terms, basename + ".terms" );
		BinIO.storeLongs( counts.toLongArray(), basename + ".counts" );
	}
}
