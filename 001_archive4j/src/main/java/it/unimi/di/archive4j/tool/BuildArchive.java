/*
 * Builds an archive in two passes over a serialized MG4J document sequence. Preprocess reads the
 * chosen field of every document and writes the term numbering; main then reads the sequence again
 * and hands one summary per document, with its term counts, to SequentialBitstreamArchive.Writer.
 * The same term processor is used in both passes, so every word kept in the second pass finds the
 * number Preprocess gave it.
 */
package it.unimi.di.archive4j.tool;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.UnflaggedOption;

import it.unimi.di.archive4j.ArrayDocumentSummary;
import it.unimi.di.archive4j.SequentialBitstreamArchive;
import it.unimi.di.big.mg4j.document.AbstractDocumentSequence;
import it.unimi.di.big.mg4j.document.Document;
import it.unimi.di.big.mg4j.document.DocumentIterator;
import it.unimi.di.big.mg4j.document.DocumentSequence;
import it.unimi.di.big.mg4j.index.TermProcessor;
import it.unimi.dsi.fastutil.ints.Int2IntRBTreeMap;
import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.io.WordReader;
import it.unimi.dsi.lang.MutableString;
import it.unimi.dsi.lang.ObjectParser;
import it.unimi.dsi.util.StringMap;

import java.io.Reader;

/**
 * Builds a {@link SequentialBitstreamArchive} from a serialized document sequence: the terms are
 * numbered by {@link Preprocess}, whose <code>.terms</code> and <code>.counts</code> files are
 * written with the same basename, and document <var>i</var> of the sequence gets id <var>i</var>
 * and keeps its URI.
 */
public class BuildArchive {

	@SuppressWarnings("unchecked")
	public static void main( final String[] arg ) throws Exception {
		final SimpleJSAP jsap = new SimpleJSAP( BuildArchive.class.getName(), "Builds an archive from a document sequence.",
				new Parameter[] {
						new FlaggedOption( "sequence", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, 'S', "sequence", "The filename for the serialized collection containing documents" ),
						new FlaggedOption( "termprocessor", new ObjectParser( TermProcessor.class, new String[]{ "it.unimi.di.big.mg4j.index", "it.unimi.di.big.mg4j.snowball", "it.unimi.dsi.law.archive" }, new String[]{ "getInstance", "" } ), "it.unimi.di.big.mg4j.index.NullTermProcessor", false, 't', "termprocessor", "The term processor to apply" ),
						new FlaggedOption( "indexedField", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, 'I', "indexed-field", "The field of the document factory that will be indexed" ),
						new UnflaggedOption( "basename", JSAP.STRING_PARSER, true, "The basename of the archive" ),
				}
				);

		final JSAPResult jsapResult = jsap.parse( arg );
		// SimpleJSAP has already printed help or a parse error, so the tool stops without touching
		// any file.
		if ( jsap.messagePrinted() ) return;

		final String basename = jsapResult.getString( "basename" );
		final String field = jsapResult.getString( "indexedField" );
		final TermProcessor termProcessor = (TermProcessor)jsapResult.getObject( "termprocessor" );
		final DocumentSequence sequence = AbstractDocumentSequence.load( jsapResult.getString( "sequence" ) );
		Preprocess.run( basename, sequence, termProcessor, field );
		// Reads back the map Preprocess has just written. Its size bounds every term number and
		// sizes the writer's frequency table.
		final StringMap< CharSequence > terms = (StringMap< CharSequence >)BinIO.loadObject( basename + ".terms" );
		final int fieldIndex = sequence.factory().fieldIndex( field );

		final SequentialBitstreamArchive.Writer writer = new SequentialBitstreamArchive.Writer( basename, terms.size() );
		// A sorted map, so keySet() yields the terms in ascending order, as Writer.add requires,
		// and values() yields the counts in the same order. A term seen for the first time reads 0
		// from get, so put stores 1.
		final Int2IntRBTreeMap counts = new Int2IntRBTreeMap();
		final MutableString word = new MutableString(), nonWord = new MutableString();
		final DocumentIterator documents = sequence.iterator();
		int id = 0;
		for ( Document d; ( d = documents.nextDocument() ) != null; d.close() ) {
			// Every non-empty word takes a position; only the words the term processor keeps are terms.
			int length = 0;
			counts.clear();
			final WordReader wordReader = d.wordReader( fieldIndex );
			wordReader.setReader( (Reader)d.content( fieldIndex ) );
			while ( wordReader.next( word, nonWord ) ) {
				if ( word.length() == 0 ) continue;
				length++;
				// The lookup comes after processTerm, in the same order Preprocess uses, so the
				// key matches the form Preprocess stored.
				if ( termProcessor.processTerm( word ) ) {
					final int term = (int)terms.getLong( word );
					counts.put( term, counts.get( term ) + 1 );
				}
			}
			// Ids follow the iteration order from 0. For "the cat sat on the mat" this gives terms
			// 0 to 4 with counts 2,1,1,1,1 and length 6.
			writer.add( new ArrayDocumentSummary( id++, d.uri(), counts.keySet().toIntArray(), counts.values().toIntArray(), length ) );
		}
		documents.close();
		// Closing the writer writes the .frequencies file, so the archive cannot be opened before
		// this call.
		writer.close();
		sequence.close();
	}
}
