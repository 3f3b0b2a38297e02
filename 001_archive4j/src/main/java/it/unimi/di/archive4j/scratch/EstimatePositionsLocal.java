/*
 * Estimates, from an existing SequentialBitstreamArchive, the bits a per-document coding of
 * positions would take: within each document the terms are sorted by decreasing count and every
 * occurrence costs the code length of its term's index in that order. main sets coding and sizes
 * counters before looping over the archive, since processSummary reads them; processSummary adds
 * to the static counters, written and bitlengths. Results go to two files, one with bits per term
 * id and one with bits per document.
 */
package it.unimi.di.archive4j.scratch;

import cern.colt.GenericSorting;
import cern.colt.Swapper;
import cern.colt.function.IntComparator;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.UnflaggedOption;

import it.unimi.di.archive4j.ArchiveLoader;
import it.unimi.di.archive4j.ArrayDocumentSummary;
import it.unimi.di.archive4j.SequentialBitstreamArchive;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.io.NullOutputStream;
import it.unimi.dsi.io.OutputBitStream;
import it.unimi.dsi.logging.ProgressLogger;

import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Estimate bit length for documents and terms using various techniques. */

public class EstimatePositionsLocal {

	protected final static Logger LOGGER = LoggerFactory.getLogger( EstimatePositionsLocal.class );

	static NullOutputStream nos = NullOutputStream.getInstance();
	/**
	 * Only bit counts are read back from this stream; the sink discards the bits.
	 */
	static OutputBitStream obs = new OutputBitStream( nos, 0 );
		
	protected static SequentialBitstreamArchive.CompressionFlags.Coding coding;
	/**
	 * Bits per term id, not rank, with a final slot for the empty-position entry.
	 */
	static long[] counters;
	static long written = 0;
	/**
	 * Bits spent on each document, in archive order.
	 */
	static IntArrayList bitlengths = new IntArrayList();
	
	/**
	 * Adds one document's cost to the static totals and appends it to bitlengths.
	 */
	public static void processSummary( final ArrayDocumentSummary s ) throws IOException {
		int size = s.size();
		int filled = 0;
		
		// See below.
		int[] tpTerms = new int[ size + 1 ];
		// The extra slot at index size holds the positions not covered by any listed term.
		int[] tpCounts = new int[ size + 1 ];

		for ( int i = 0; i < size; i++ ) {
			tpTerms[ i ] = s.term( i );
			tpCounts[ i ] = s.count( i );
			filled += tpCounts[ i ];	
		}
		// Term for empty positions
		tpTerms[ size ] = -1;
		// Example: two terms with counts 3 and 1 in a document of length 6 leave 2 empty
		// positions.
		tpCounts[ size ] = s.length() - filled;
		
		// Sort terms by decreasing count
		GenericSorting.quickSort(
				0, tpTerms.length,
				new IntComparator() {	
					public int compare( int a, int b ) {
						return tpCounts[ b ] - tpCounts[ a ];
					}
				},
				new Swapper() {
					// Swapping both arrays together keeps each term beside its count while the
					// comparator reads counts.
					public void swap( int a, int b ) {
						int t;
						t = tpTerms[ a ]; tpTerms[ a ] = tpTerms[ b ]; tpTerms[ b ] = t;
						t = tpCounts[ a ]; tpCounts[ a ] = tpCounts[ b ]; tpCounts[ b ] = t;
					}
				}
		);
			
		// Continuing the example with GAMMA: counts sorted to 3, 2, 1 cost 1×3, 3×2 and 3×1 bits,
		// so this document adds 12 to written and to bitlengths.
		final long writtenBefore = written;
		for ( int i = 0; i < tpTerms.length; i++ ) {
			// Resetting makes writtenBits the length of the one code written for index i.
			obs.writtenBits( 0 );
			switch ( coding ) {
			case GAMMA: obs.writeGamma( i ); break;
			case DELTA: obs.writeDelta( i ); break;
			case ZETA_2: obs.writeZeta( i, 2 ); break;
			case ZETA_3: obs.writeZeta( i, 3 ); break;
			case ZETA_4: obs.writeZeta( i, 4 ); break;
			case ZETA_5: obs.writeZeta( i, 5 ); break;
			// UNARY selects minimal binary over size+1 values, exactly the indices 0 to size; any
			// other unlisted name throws.
			case UNARY: obs.writeMinimalBinary( i, size+1 ); break;
			case NIBBLE: obs.writeNibble( i ); break;
			case SHIFTED_GAMMA: obs.writeShiftedGamma( i ); break;
			default: throw new RuntimeException( "Invalid value!" );
			}
			final int quantity = (int)obs.writtenBits() * tpCounts[ i ];
			// The -1 entry is charged to the last slot; a zero count adds nothing.
			counters[ tpTerms[ i ] < 0 ? counters.length-1 : tpTerms[ i ] ] += quantity;
			written += quantity;
		}
		bitlengths.add( (int)(written - writtenBefore) );
	}
	
	public static void main( final String[] arg ) throws Exception {
		final SimpleJSAP jsap = new SimpleJSAP( EstimatePositions.class.getName(), "Estimates.",
				new Parameter[] {
						new FlaggedOption( "coding", JSAP.STRING_PARSER, "UNARY", false, 'c', "coding", 
								"Specify code -- use UNARY for Minimal Binary" ),
						new FlaggedOption( "archive", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'A', "archive", "Base archive" ),
						new UnflaggedOption( "output", JSAP.STRING_PARSER, true, "The filename for the output  data file" ),
				}		
				);

		final JSAPResult jsapResult = jsap.parse( arg );
		if ( jsap.messagePrinted() ) return;

		ProgressLogger pl = new ProgressLogger( LOGGER );

		SequentialBitstreamArchive archive = (SequentialBitstreamArchive)ArchiveLoader.getInstance( jsapResult.getString( "archive" ) );
		counters = new long[ archive.numberOfTerms() + 1 ];
		// The option value is taken whole and uppercased, with no Component: prefix stripped.
		coding = SequentialBitstreamArchive.CompressionFlags.Coding.valueOf( jsapResult.getString( "coding" ).toUpperCase() );				

		// Actual pass through the archive
		pl.itemsName = "documents";
		pl.logInterval = 10000;
		pl.displayFreeMemory = true;
		pl.expectedUpdates = archive.numberOfDocuments();
		pl.start("Reading documents...");
		for ( final ArrayDocumentSummary summary : archive ) {
			processSummary( summary );
			pl.lightUpdate();
		}
		
		pl.done();
		archive.close();

		// Printing bitlength counters on file.
		PrintWriter pw = new PrintWriter( jsapResult.getString("output") + ".byterms.txt" );
		// Integer division drops a trailing partial byte; the last counter is reported on its own
		// line, so the loop below stops before it.
		pw.println("Total number of written bytes: " + written / 8 );
		pw.println("Instances for the 'missing' term " + counters[ counters.length-1 ]);
		pw.println("Counters for single term bits ");
		pw.println("----");
		for (int i = 0; i < counters.length-1; i++) pw.println(i + " " + counters[i]);

		pw.close();
		
		pw = new PrintWriter( jsapResult.getString("output") + ".bydoc.txt" );
		pw.println( "Bitlength of each document" );
		for ( final int len: bitlengths ) pw.println( len );
		pw.close();
	}
}
