/*
 * Estimates how many bits a positional encoding of a document collection's term sequences would
 * take, by writing codes to an OutputBitStream over a NullOutputStream so that only bit counts are
 * kept. main parses the options, fills the static fields termProcessor, terms, urls and sequence,
 * then builds an EstimatingWriter from global term counts; run must come after that, since it and
 * buildTF read those fields. For each document buildTF maps every word to a term index (or -1) and
 * feeds it to append, then nextDocument closes the document; finally the per-rank bit totals are
 * written to the output file.
 */
package it.unimi.di.archive4j.scratch;

import cern.colt.Sorting;
import cern.colt.function.IntComparator;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import it.unimi.di.archive4j.SequentialBitstreamArchive;
import it.unimi.di.archive4j.tool.Preprocess;
import it.unimi.di.big.mg4j.document.AbstractDocumentSequence;
import it.unimi.di.big.mg4j.document.Document;
import it.unimi.di.big.mg4j.document.DocumentIterator;
import it.unimi.di.big.mg4j.document.DocumentSequence;
import it.unimi.di.big.mg4j.index.TermProcessor;
import it.unimi.dsi.fastutil.ints.Int2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.io.FileLinesCollection;
import it.unimi.dsi.io.NullOutputStream;
import it.unimi.dsi.io.OutputBitStream;
import it.unimi.dsi.io.WordReader;
import it.unimi.dsi.lang.MutableString;
import it.unimi.dsi.lang.ObjectParser;
import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.util.StringMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Estimate bit length for documents and terms using various techniques. */

public class EstimatePositions {

	protected final static Logger LOGGER = LoggerFactory.getLogger( EstimatePositions.class );

	/**
	 * Set once by main; buildTF calls processTerm on each word and turns a false result into the
	 * missing term -1.
	 */
	protected static TermProcessor termProcessor;

	protected static ObjectOpenHashSet<CharSequence> removed;
	/**
	 * Maps a processed word to its term index; main loads it from the stringmap option or from the
	 * preprocessed basename, and buildTF reads it.
	 */
	protected static StringMap<CharSequence> terms;
	/**
	 * Optional URL-to-id map; when it is null, run numbers documents in iteration order instead.
	 */
	protected static StringMap<CharSequence> urls;
	protected static DocumentSequence sequence;

	/**
	 * Charges bit costs to terms by global frequency rank. In one-pass mode each occurrence is
	 * coded at once as the gamma code of its rank; in two-pass mode a document's occurrences are
	 * buffered and, at nextDocument, each distinct term is coded once by its index in a
	 * per-document order with the chosen coding, the cost multiplied by its frequency.
	 */
	protected static class EstimatingWriter {

		final NullOutputStream nos = NullOutputStream.getInstance();
		/**
		 * The bits go nowhere; writtenBits is the only thing read back from this stream.
		 */
		final OutputBitStream obs = new OutputBitStream( nos, 0 );

		/**
		 * term2Rank[t] is the position of term t when terms are sorted by decreasing global count,
		 * so the most frequent term has rank 0.
		 */
		protected final int[] term2Rank;
		/**
		 * Positions of the current document, filled only in two-pass mode and emptied by
		 * nextDocument.
		 */
		private IntArrayList terms = new IntArrayList();
		protected Int2IntLinkedOpenHashMap termsMap = new Int2IntLinkedOpenHashMap();
		private boolean twopass;
		private boolean local;
		/**
		 * Bits charged to each rank, except the last slot, which counts occurrences of the missing
		 * term -1 rather than bits.
		 */
		public int[] counters;
		public int missingTerm;
		/**
		 * Total bits charged so far; in one-pass mode it also follows the stream's running bit
		 * count so that each append can take the difference.
		 */
		public long written = 0;
		/**
		 * Counts only positions with a non-negative term, in both modes.
		 */
		public long words;
			
		/**
		 * Read only in two-pass mode; one-pass appends always write gamma codes.
		 */
		protected SequentialBitstreamArchive.CompressionFlags.Coding coding;
		
		public EstimatingWriter( final long[] counts, boolean twopass, boolean local, SequentialBitstreamArchive.CompressionFlags.Coding coding ) {
			// Local re-sorting is a two-pass variant, so asking for local turns two-pass on.
			this.twopass = twopass || local;
			this.local = local;
			this.coding = coding;
			
			// rank2Term starts as the identity and is sorted by decreasing count; the loop below
			// inverts it into term2Rank. Example: counts {5, 20, 1} give rank2Term {1, 0, 2}, and
			// term2Rank[1]=0, term2Rank[0]=1, term2Rank[2]=2.
			int[] rank2Term = new int[ counts.length ];
			for ( int i = counts.length; i-- != 0; ) rank2Term[ i ] = i;
			
			Sorting.quickSort( rank2Term, 0, rank2Term.length, new IntComparator() {

				public int compare( int a, int b ) {
					return Long.compare( counts[b], counts[a] );
				}
			});
			
			term2Rank = new int[ counts.length ];
			for ( int i = rank2Term.length; i-- != 0; ) term2Rank[ rank2Term[ i ] ] = i;
			
			// A counter for each "rank", plus one for the missing term.
			counters = new int[ counts.length+1 ];
			missingTerm = counts.length;
		}
		
		public int numberOfPasses() {
			return twopass ? 2 : 1;
		}
		
		/**
		 * Takes one position of the current document; a negative term stands for a word the term
		 * processor rejected.
		 */
		public void append( int term ) throws IOException {
			if ( twopass ) this.terms.add( term );
			else {
				if ( term < 0 ) {
					counters[ missingTerm ]++;
					return;
				}
				// Since obs keeps a running count, the cost of this code is writtenNow minus the
				// previous total; rank 0 costs 1 bit and rank 1 costs 3.
				obs.writeGamma( term2Rank[ term ] );
				final long writtenNow = obs.writtenBits();
				counters[ term2Rank[ term ] ] += writtenNow - written;
				written = writtenNow;
				words++;
			}
		}
		
		/**
		 * Closes the current document; it does the coding in two-pass mode and returns at once in
		 * one-pass mode.
		 */
		public void nextDocument() throws IOException {
			if ( ! twopass ) return;
		
			this.termsMap.clear();
			// An absent key reads as 0, so the first put of a term stores 1; the linked map's
			// first-appearance order is then replaced by one of the sorts below.
			for ( int t: this.terms ) this.termsMap.put( t, this.termsMap.get( t ) + 1 );
			int[] tpTerms = this.termsMap.keySet().toIntArray();
			
			// Both helpers sort tpTerms in place, and a term's index in the result is the number
			// coded for it.
			if ( local ) twoPassLocal( tpTerms );
			else twoPassGlobal( tpTerms );
			
			if ( LOGGER.isDebugEnabled() ) LOGGER.debug( "Writing " + tpTerms.length + " terms covering " + this.terms.size() + "positions" );
			
			// Example with gamma and local order: positions [7, 3, 7, 7] give counts {7:3, 3:1}
			// and order [7, 3]; term 7 costs 1 bit times 3 and term 3 costs 3 bits times 1, so
			// written grows by 6 and words by 4.
			for ( int i = 0; i < tpTerms.length; i++ ) {
				final int freq = this.termsMap.get( tpTerms[ i ] );
				// A negative term adds its occurrence count, not bits, to the missing slot, yet
				// still takes up an index in the order.
				if ( tpTerms[ i ] < 0 ) {
					counters[ missingTerm ] += freq;
					continue;
				}
				// Resetting the counter makes writtenBits below the length of the single code just
				// written.
				obs.writtenBits( 0 );
				switch (coding) {
				case GAMMA: obs.writeGamma( i ); break;
				case DELTA: obs.writeDelta( i ); break;
				case ZETA_2: obs.writeZeta( i, 2 ); break;
				case ZETA_3: obs.writeZeta( i, 3 ); break;
				case ZETA_4: obs.writeZeta( i, 4 ); break;
				case ZETA_5: obs.writeZeta( i, 5 ); break;
				// UNARY selects a minimal binary code over tpTerms.length + 1 values, which covers
				// every index i.
				case UNARY: obs.writeMinimalBinary( i, tpTerms.length+1 ); break;
				case NIBBLE: obs.writeNibble( i ); break;
				case SHIFTED_GAMMA: obs.writeShiftedGamma( i ); break;
				default: break;
				}
				// Every occurrence of the term gets the same code, so its length times the
				// frequency is charged to the term's global rank.
				final int quantity = (int)obs.writtenBits() * freq;
				counters[ term2Rank[ tpTerms[ i ] ] ] += quantity;
				written += quantity;
				words += freq;
			}
			
			this.terms.clear();
		}
		
		/**
		 * Orders by decreasing frequency within the current document, read from termsMap, so the
		 * commonest term gets index 0.
		 */
		protected void twoPassLocal( final int[] tpTerms ) {
			Sorting.quickSort( tpTerms, 0, tpTerms.length, new IntComparator() {
				public int compare( int a, int b ) {
					return termsMap.get( b ) - termsMap.get( a );
				}
			});
		}
		
		/**
		 * Orders by global rank; the missing term -1 compares as rank -1, so it sorts before rank
		 * 0.
		 */
		protected void twoPassGlobal( final int[] tpTerms ) {
			Sorting.quickSort( tpTerms, 0, tpTerms.length, new IntComparator() {
				public int compare( int a, int b ) {
					return (a < 0 ? -1 : term2Rank[ a ]) -
							(b < 0 ? -1: term2Rank[ b ]);
				}
			});
		}
	}

	/**
	 * Word and separator buffers reused by every buildTF call.
	 */
	protected static final MutableString wordString = new MutableString();
	protected static final MutableString nonWordString = new MutableString();

	public static void main( final String[] arg ) throws Exception {
		final SimpleJSAP jsap = new SimpleJSAP( EstimatePositions.class.getName(), "Estimates.",
				new Parameter[] {
						new Switch( "twopass", '2', "two-pass", "Use indirect referral of terms into counting (2-pass parsing)" ),
						new Switch( "local", 'l', "local", "Local count re-sorting." ),
						new FlaggedOption( "coding", JSAP.STRING_PARSER, "UNARY", false, 'c', "coding", 
								"Specify code (unary,gamma,shifted_gamma,nibble,delta,zeta_K) for a given component in the form Component:Coding" ).setAllowMultipleDeclarations( true ),
						new Switch( "sorted", 's', "sorted", "Tells if we are guaranteed that input document are sorted (guarantees random access)" ),
						new FlaggedOption( "stringmap", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'm', "stringmap", "Specify an alternative string map different from preprocessed one (if any)" ),
						new Switch( "ascii", 'A', "ascii", "Make (debugging) output in ASCII format on stdout" ),
						new FlaggedOption( "urlmap", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'u', "urlmap", "The filename for the graph URLs dictionary" ),
						new FlaggedOption( "sequence", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, 'S', "sequence", "The filename for the serialized collection containing documents" ),
						new FlaggedOption( "termprocessor", new ObjectParser( TermProcessor.class, new String[]{ "it.unimi.di.big.mg4j.index", "it.unimi.di.big.mg4j.snowball", "it.unimi.dsi.law.archive" }, new String[]{ "getInstance", "" } ), "it.unimi.di.big.mg4j.index.NullTermProcessor", false, 't', "termprocessor", "The term processor to apply" ),
						new FlaggedOption( "indexedField", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, 'I', "indexed-field", "The field of the document factory that will be indexed" ),
						new Switch( "generate", 'g', "generate", "Generates preprocessing data automatically." ),
						new FlaggedOption( "preprocessed", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'p', "preprocessed", "Preprocessed data basename" ),
						new FlaggedOption( "numberOfDocuments", JSAP.INTEGER_PARSER, JSAP.NO_DEFAULT, false, 'n', "Number of documents in the archive" ),
						new UnflaggedOption( "output", JSAP.STRING_PARSER, true, "The filename for the output  data file" ),
				}		
				);

		final JSAPResult jsapResult = jsap.parse( arg );
		// SimpleJSAP prints help or parse errors itself; messagePrinted then ends the run.
		if ( jsap.messagePrinted() ) return;


		// Exactly one of generate and preprocessed must be given; both or neither logs an error
		// and ends the run.
		if ( jsapResult.userSpecified( "generate" ) && jsapResult.userSpecified( "preprocessed" ) ) {
			LOGGER.error("Options 'generate' and 'input' are complementary.");
			return;
		}

		if ( ! jsapResult.userSpecified( "generate" ) && ! jsapResult.userSpecified( "preprocessed" ) ) {
			LOGGER.error("Either one option between 'generate' and 'input' must be specified.");
			return;
		}
		
		sequence = AbstractDocumentSequence.load( jsapResult.getString( "sequence" ) );
		urls = ! jsapResult.userSpecified( "urlmap" ) ? null : (StringMap<CharSequence>)BinIO.loadObject( jsapResult.getString( "urlmap" ) );
		if ( jsapResult.userSpecified( "removelist" ) ) {
			final FileLinesCollection lines = new FileLinesCollection( jsapResult.getString( "removelist" ), "UTF-8" );
			removed = new ObjectOpenHashSet<CharSequence>( lines.size(), 0.25f );
			for( MutableString s: lines ) removed.add( s.copy() );
		}
		termProcessor = ( TermProcessor )jsapResult.getObject( "termprocessor" );

		// Base name for loading preprocessed files.
		String preprocessBasename;
		if ( jsapResult.userSpecified( "generate" ) ) {
			// Generate preprocessed data under the output name followed by -gpp.
			preprocessBasename = jsapResult.getString( "output" )+"-gpp";
			Preprocess.run( preprocessBasename, sequence, termProcessor, jsapResult.getString( "indexedField" ) );
		} else preprocessBasename = jsapResult.getString( "preprocessed" );
		// The stringmap option overrides basename.terms; its indices must match the counts read
		// below, since append indexes term2Rank with them.
		terms = (StringMap<CharSequence>)BinIO.loadObject( jsapResult.userSpecified( "stringmap" ) ? jsapResult.getString( "stringmap" ) : preprocessBasename + ".terms" );

		allCount = new int[ terms.size() ];

		// The coding is read in any case, and in the form Component:Coding only its part after the
		// colon counts.
		final String coding = jsapResult.getString( "coding" );
		// Example: a coding of positions:zeta_3 keeps zeta_3 and uppercases it to ZETA_3; with no
		// colon indexOf gives -1, so the whole string is used. An unknown name makes valueOf throw
		// IllegalArgumentException. The length of the counts array sets the number of ranks.
		final EstimatingWriter writer = new EstimatingWriter( BinIO.loadLongs( preprocessBasename + ".counts" ), jsapResult.getBoolean( "twopass" ), jsapResult.getBoolean( "local" ), SequentialBitstreamArchive.CompressionFlags.Coding.valueOf( coding.substring( coding.indexOf( ':' ) + 1 ).toUpperCase() ) );

		ProgressLogger pl = new ProgressLogger( LOGGER );

		// Actual pass through the text
		pl.itemsName = "documents";
		pl.logInterval = 10000;
		pl.displayFreeMemory = true;
		
		pl.start("Parsing documents...");
		// fieldIndex gives -1 for an unknown field name, which run rejects.
		run( pl, writer, sequence.factory().fieldIndex( jsapResult.getString( "indexedField" ) ) );
		pl.done();

		sequence.close();

		// Printing bitlength counters on file.
		PrintWriter pw = new PrintWriter( jsapResult.getString("output") );
		// Integer division, so a trailing partial byte is dropped.
		pw.println("Total number of written bytes: " + writer.written / 8 );
		pw.println("Instances for the 'missing' term (over " + writer.words + " words): " + writer.counters[ writer.missingTerm ]);
		pw.println("Counters for single term bits (by frequency-rank descending order) ");
		pw.println("----");
		// The last counter is the missing slot, printed above, so the loop stops one short.
		for (int i = 0; i < writer.counters.length-1; i++) pw.println(i + " " + writer.counters[i]);

		pw.close();

	}

	/**
	 * Reads words until the reader is exhausted, passing each non-empty one to the writer as a
	 * term index; it does not call nextDocument, so run must.
	 */
	protected static final void buildTF( final WordReader wordReader, final EstimatingWriter writer ) throws IOException {
		final TermProcessor termProcessor = EstimatePositions.termProcessor;
		final StringMap<CharSequence> terms = EstimatePositions.terms;
		final MutableString word = wordString;
		final MutableString nonWord = nonWordString;
		int len = 0;

		while( wordReader.next( word, nonWord ) ) {
			// Empty words add no position.
			if ( word.length() == 0 ) continue;
			len++;
			// processTerm may rewrite word in place; a false result becomes the missing term -1,
			// so the position is still recorded.
			if ( !termProcessor.processTerm( word ) ) {
				writer.append( -1 );
				continue;
			}
			// Pass the term index to the writer.
			writer.append( (int)terms.getLong( word ) );
		}
	}

	protected static int[] allCount;

	/**
	 * Walks the sequence once, giving each document an id either from urls by URI or from a
	 * running counter, and feeds the given field's words through buildTF and then nextDocument; pl
	 * may be null.
	 */
	public static void run( final ProgressLogger pl, final EstimatingWriter writer, final int field ) throws Exception {

		final DocumentIterator dIterator = sequence.iterator();
		Document d;

		int docId;


		// map to rank documents coming from the uri file
		int urlId = 0;
		if ( field == -1 ) throw new IllegalArgumentException();

		while ( ( d = dIterator.nextDocument() ) != null ) {

			// Without a URL map, ids are 0, 1, 2 and so on in iteration order and are never
			// negative.
			docId = (int)( urls != null ? urls.getLong( d.uri() ) : urlId++ );   // Proper id.

			// Only a URL map can give a negative id here; such documents are closed and add
			// nothing to the counters.
			if ( docId < 0 ) {
				// the id is not valid -> skip
				LOGGER.info( "Skipping document with unknown id for uri : " + d.uri() );
				d.close();
				continue;
			}
			LOGGER.debug("Indexing field " + field + " from " + d.uri() );

			// Scan document and take into account all parsed positions of the given field.
			WordReader wReader = d.wordReader( field );
			wReader.setReader( (Reader)d.content( field ) );
			buildTF( wReader, writer );
			// Must follow buildTF for each document so that two-pass buffers are coded one
			// document at a time.
			writer.nextDocument();
			if ( pl != null ) pl.lightUpdate();
			d.close();
		}
	}
}
