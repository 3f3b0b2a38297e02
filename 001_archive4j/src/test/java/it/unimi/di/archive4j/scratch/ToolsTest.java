/*
 * Runs the command-line tools end to end on tiny texts in a temporary folder and compares their
 * files and output with counts worked out by hand. The collection helper writes each text to its
 * own file and serializes an MG4J file-set collection over them. The build helper feeds that
 * collection to BuildArchive, and dump captures what DumpArchive prints. Bit counts follow γ
 * lengths: 1 bit for 0, 3 bits for 1 and 2, 5 bits for 3 to 6, and 7 bits for 7 to 14.
 */
package it.unimi.di.archive4j.scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.unimi.di.archive4j.Archive;
import it.unimi.di.archive4j.ArchiveLoader;
import it.unimi.di.archive4j.ArrayDocumentSummary;
import it.unimi.di.archive4j.DocumentSummary;
import it.unimi.di.archive4j.SequentialBitstreamArchive;
import it.unimi.di.archive4j.SequentialBitstreamArchiveTest;
import it.unimi.di.archive4j.tool.BuildArchive;
import it.unimi.di.big.mg4j.document.FileSetDocumentCollection;
import it.unimi.di.big.mg4j.document.IdentityDocumentFactory;
import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.lang.MutableString;
import it.unimi.dsi.util.StringMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Three documents: "the" 4 times, "cat" twice, seven other words once; 13 words in all. */
	static final String[] TEXTS = { "the cat sat on the mat", "the dog and the cat", "a bird" };

	String path( final String name ) {
		return new File( tmp.getRoot(), name ).getPath();
	}

	List< String > lines( final String name ) throws Exception {
		return Files.readAllLines( new File( path( name ) ).toPath() );
	}

	/** Writes each text to a file of its own and serializes their sequence as the README does. */
	String collection( final String name, final String... texts ) throws Exception {
		// The factory, the encoding property and the output name go first; the text files are
		// appended after them as the documents.
		final List< String > args = new ArrayList< String >( Arrays.asList( "-f", IdentityDocumentFactory.class.getName(), "-p", "encoding=UTF-8", path( name ) ) );
		for ( int i = 0; i < texts.length; i++ ) {
			final File file = new File( path( name + "-" + i + ".txt" ) );
			Files.write( file.toPath(), texts[ i ].getBytes( StandardCharsets.UTF_8 ) );
			args.add( file.getPath() );
		}
		FileSetDocumentCollection.main( args.toArray( new String[ 0 ] ) );
		return path( name );
	}

	String build( final String basename, final String... texts ) throws Exception {
		// BuildArchive leaves .terms, .counts, .archive, .uris and .frequencies next to each other
		// under this basename.
		BuildArchive.main( new String[] { "-S", collection( basename + ".collection", texts ), "-I", "text", path( basename ) } );
		return path( basename );
	}

	static String printed( final Runnable tool ) {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stream is created with autoflush, and the finally block restores System.out even
		// when the tool throws.
		System.setOut( new PrintStream( printed, true ) );
		try {
			tool.run();
		}
		finally {
			System.setOut( out );
		}
		return printed.toString();
	}

	static String dump( final String... args ) {
		// Runnable.run cannot throw checked exceptions, so any exception from main is rethrown
		// wrapped.
		return printed( () -> {
			try {
				DumpArchive.main( args );
			}
			catch ( Exception e ) {
				throw new RuntimeException( e );
			}
		} );
	}

	@Test
	public void buildArchiveNumbersTermsAsPreprocessAndKeepsUris() throws Exception {
		final String basename = build( "arch", TEXTS );
		@SuppressWarnings("unchecked")
		final StringMap< CharSequence > terms = (StringMap< CharSequence >)BinIO.loadObject( basename + ".terms" );
		// Terms are numbered in order of first occurrence: "the" is 0, "bird", the last new word,
		// is 8, and "cow" never occurs, so it gets the default -1.
		assertEquals( Arrays.asList( 0L, 8L, -1L ), Arrays.asList( terms.getLong( new MutableString( "the" ) ), terms.getLong( new MutableString( "bird" ) ), terms.getLong( new MutableString( "cow" ) ) ) );
		assertEquals( "[4, 2, 1, 1, 1, 1, 1, 1, 1]", Arrays.toString( BinIO.loadLongs( basename + ".counts" ) ) );
		final Archive< ? extends DocumentSummary > archive = ArchiveLoader.getInstance( basename );
		assertEquals( 9, archive.numberOfTerms() );
		// "the" occurs four times but in only two documents.
		assertEquals( 2, archive.frequency( 0 ) );
		final List< String > documents = new ArrayList< String >();
		for ( DocumentSummary d : archive ) documents.add( SequentialBitstreamArchiveTest.describe( d ) );
		final String uri = new File( path( "arch.collection" ) ).toURI().toString();
		// Each document's URI is its text file's URI, and its terms are listed in ascending
		// number.
		assertEquals( Arrays.asList( "#0 " + uri + "-0.txt 6: 0x2 1x1 2x1 3x1 4x1", "#1 " + uri + "-1.txt 5: 0x2 1x1 5x1 6x1", "#2 " + uri + "-2.txt 2: 7x1 8x1" ), documents );
	}

	@Test
	public void dumpArchivePrintsTermsAsNumbersOrWords() throws Exception {
		final String basename = build( "arch", TEXTS );
		final String uri = new File( path( "arch.collection" ) ).toURI().toString();
		// With the terms file passed, each term prints as its word, in the same order as the
		// numbers.
		assertEquals( " == 0th document ( # 0 ) : " + uri + "-0.txt ) ==\n =- Number of terms: 5\nthe:2 cat:1 sat:1 on:1 mat:1 \n"
				+ " == 1th document ( # 1 ) : " + uri + "-1.txt ) ==\n =- Number of terms: 4\nthe:2 cat:1 dog:1 and:1 \n"
				+ " == 2th document ( # 2 ) : " + uri + "-2.txt ) ==\n =- Number of terms: 2\na:1 bird:1 \n", dump( basename, "null", basename + ".terms" ) );
		final String numbers = dump( basename );
		assertTrue( numbers.contains( "\n0:2 1:1 2:1 3:1 4:1 \n" ) );
		// Passing the bare class name is expected to print exactly what the default prints.
		assertEquals( numbers, dump( basename, "SequentialBitstreamArchive" ) );
	}

	/**
	 * One pass codes each occurrence with the &gamma; code of its term's global rank: "the" (rank
	 * 0) 4 &times; 1 bit, "cat" 2 &times; 3 bits, then 3, 5, 5, 5, 5, 7 and 7 bits: 47 bits, 5 bytes.
	 */
	@Test
	public void estimatePositionsCountsTheBitsOfEachRank() throws Exception {
		final String collection = collection( "texts", TEXTS );
		// -g takes the terms from this run alone. Each output row holds a global rank and the
		// total bits spent on that rank's occurrences.
		EstimatePositions.main( new String[] { "-S", collection, "-I", "text", "-g", "-c", "GAMMA", path( "generated" ) } );
		assertEquals( Arrays.asList( "Total number of written bytes: 5", "Instances for the 'missing' term (over 13 words): 0",
				"Counters for single term bits (by frequency-rank descending order) ", "----",
				"0 4", "1 6", "2 3", "3 5", "4 5", "5 5", "6 5", "7 7", "8 7" ), lines( "generated" ) );
		// The same texts read through a prebuilt archive with -p must produce the identical file.
		EstimatePositions.main( new String[] { "-S", collection, "-I", "text", "-p", build( "arch", TEXTS ), "-c", "GAMMA", path( "preprocessed" ) } );
		assertEquals( lines( "generated" ), lines( "preprocessed" ) );
	}

	/**
	 * Globally y (6 times) ranks before x (3) and z (1). In "x x x y" the global order codes y
	 * with index 0 and x with index 1, 1 + 3 &times; 3 = 10 bits; the local order codes x first,
	 * 3 &times; 1 + 3 = 6 bits. "y y y y y z" costs 5 + 3 bits either way.
	 */
	@Test
	public void twoPassGlobalAgainstLocalOrder() throws Exception {
		final String collection = collection( "texts", "x x x y", "y y y y y z" );
		final String arch = build( "arch", "x x x y", "y y y y y z" );
		EstimatePositions.main( new String[] { "-S", collection, "-I", "text", "-p", arch, "-2", "-c", "GAMMA", path( "global" ) } );
		// Rows are global ranks: y at rank 0 costs 6 × 1 bits, x at rank 1 costs 3 × 3, and z
		// costs 3.
		assertEquals( Arrays.asList( "Total number of written bytes: 2", "0 6", "1 9", "2 3" ), withoutHeaders( lines( "global" ) ) );
		// The coding as the help gives it: in lower case, for a component.
		EstimatePositions.main( new String[] { "-S", collection, "-I", "text", "-p", arch, "-2", "-c", "POSITIONS:gamma", path( "component" ) } );
		assertEquals( lines( "global" ), lines( "component" ) );
		EstimatePositions.main( new String[] { "-S", collection, "-I", "text", "-p", arch, "-l", "-c", "GAMMA", path( "local" ) } );
		// Rows keep the global ranks: y costs 3 + 5 = 8 bits, x costs 3, and z costs 3.
		assertEquals( Arrays.asList( "Total number of written bytes: 1", "0 8", "1 3", "2 3" ), withoutHeaders( lines( "local" ) ) );
	}

	static List< String > withoutHeaders( final List< String > lines ) {
		// Keeps the bytes line and drops the three lines after it: the missing-term line, the
		// counters header and the dashes.
		final List< String > list = new ArrayList< String >( lines.subList( 4, lines.size() ) );
		list.add( 0, lines.get( 0 ) );
		return list;
	}

	/** Words outside the preprocessed terms ("w" twice) are the missing term, in both modes. */
	@Test
	public void wordsWithoutTermAreCountedAsMissing() throws Exception {
		final String collection = collection( "texts", "x x y", "y w w" );
		// The archive's terms come only from "x x y", so "w" in the collection has no term number.
		final String arch = build( "arch", "x x y" );
		EstimatePositions.main( new String[] { "-S", collection, "-I", "text", "-p", arch, path( "one" ) } );
		EstimatePositions.main( new String[] { "-S", collection, "-I", "text", "-p", arch, "-2", path( "two" ) } );
		for ( String out : new String[] { "one", "two" } )
			assertEquals( "Instances for the 'missing' term (over 4 words): 2", lines( out ).get( 1 ) );
	}

	@Test
	public void estimatePositionsMistakes() throws Exception {
		final String collection = collection( "texts", TEXTS );
		final String arch = build( "arch", TEXTS );
		EstimatePositions.main( new String[] { "-S", collection, "-I", "text", "-g", "-p", arch, path( "both" ) } );
		EstimatePositions.main( new String[] { "-S", collection, "-I", "text", path( "neither" ) } );
		// Giving both -g and -p, or neither, must leave no output file.
		assertFalse( new File( path( "both" ) ).exists() || new File( path( "neither" ) ).exists() );
		for ( String mode : new String[] { "-p" + arch, "-g" } ) {
			try {
				// An unknown field must throw IllegalArgumentException in either mode.
				EstimatePositions.main( new String[] { "-S", collection, "-I", "body", mode, path( "field" ) } );
				fail();
			}
			catch ( IllegalArgumentException e ) {}
		}
	}

	/**
	 * Each document is coded alone, by decreasing count: in the first, "the" gets &gamma;(0), 1 bit
	 * twice, and the four others 3, 3, 5 and 5 bits.
	 */
	@Test
	public void estimatePositionsLocalWritesBitsByTermAndByDocument() throws Exception {
		EstimatePositionsLocal.main( new String[] { "-A", build( "arch", TEXTS ), "-c", "gamma", path( "out" ) } );
		assertEquals( Arrays.asList( "Total number of written bytes: 4", "Instances for the 'missing' term 0", "Counters for single term bits ", "----",
				"0 4", "1 6", "2 3", "3 5", "4 5", "5 3", "6 5", "7 1", "8 3" ), lines( "out.byterms.txt" ) );
		// In the second document "the" costs 2 bits, then cat, dog and "and" cost 3, 3 and 5 bits,
		// for 13. In the third, "a" costs 1 bit and "bird" 3, for 4. With equal counts, the lower
		// term number is expected first.
		assertEquals( Arrays.asList( "Bitlength of each document", "18", "13", "4" ), lines( "out.bydoc.txt" ) );
	}

	/**
	 * A document of length 5 with term 0 three times and term 1 once leaves one position to the
	 * missing term: index 0 codes 3 occurrences, indices 1 and 2 one each.
	 */
	@Test
	public void bitsThatEachCodingCharges() throws Exception {
		// Written straight with the archive's writer, so no text collection is needed, and -A
		// alone names the input.
		final String arch = SequentialBitstreamArchiveTest.write( tmp.getRoot(), 2, new ArrayDocumentSummary( 0, null, new int[] { 0, 1 }, new int[] { 3, 1 }, 5 ) );
		final String[] codings = { "GAMMA", "DELTA", "ZETA_2", "ZETA_3", "ZETA_4", "ZETA_5", "UNARY", "NIBBLE", "SHIFTED_GAMMA" };
		// Each sum gives the bits for index 0's three occurrences, then index 1, then index 2. For
		// GAMMA that is 3 × 1, then 3, then 3.
		final int[] bits = { 3 + 3 + 3, 3 + 4 + 4, 6 + 3 + 3, 9 + 4 + 4, 12 + 5 + 5, 15 + 6 + 6, 3 + 2 + 2, 12 + 4 + 4, 3 + 2 + 4 };
		for ( int i = 0; i < codings.length; i++ ) {
			EstimatePositionsLocal.written = 0;
			// These fields are static and keep their values across main calls. Resetting them
			// leaves each output file with exactly one document's bitlength.
			EstimatePositionsLocal.bitlengths.clear();
			EstimatePositionsLocal.main( new String[] { "-A", arch, "-c", codings[ i ], path( codings[ i ] ) } );
			assertEquals( codings[ i ], Arrays.asList( "Bitlength of each document", Integer.toString( bits[ i ] ) ), lines( codings[ i ] + ".bydoc.txt" ) );
		}
	}
}
