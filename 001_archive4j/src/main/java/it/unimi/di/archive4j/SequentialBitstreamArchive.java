package it.unimi.di.archive4j;

import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.fastutil.objects.AbstractObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.io.FileLinesCollection;
import it.unimi.dsi.io.InputBitStream;
import it.unimi.dsi.io.OutputBitStream;
import it.unimi.dsi.lang.MutableString;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.NoSuchElementException;

/**
 * An archive whose documents are read one after the other from a bit stream.
 *
 * <p>An archive with basename <var>b</var> is made of <var>b</var><code>.archive</code>, the bit
 * stream, where each document is written as the &gamma; codes of its id, its length, its number of
 * terms and then, for each term, the gap from the previous term (the term itself for the first one)
 * and its count less one; <var>b</var><code>.uris</code>, one URI a line (an empty line for none);
 * and <var>b</var><code>.frequencies</code>, the number of documents of each term as
 * {@linkplain BinIO#storeInts(int[], CharSequence) integers}, one for each term.
 */
public class SequentialBitstreamArchive implements Archive< ArrayDocumentSummary > {

	/** The codes that an archive may be estimated with. */
	public static class CompressionFlags {
		public enum Coding { GAMMA, DELTA, ZETA_2, ZETA_3, ZETA_4, ZETA_5, UNARY, NIBBLE, SHIFTED_GAMMA }
	}

	private final String basename;
	private final ObjectArrayList< MutableString > uris = new ObjectArrayList< MutableString >();
	private final int[] frequencies;
	/** The stream of the last iterator. */
	private InputBitStream ibs;

	public SequentialBitstreamArchive( final String basename ) throws IOException {
		this.basename = basename;
		for ( MutableString uri : new FileLinesCollection( basename + ".uris", "UTF-8" ) ) uris.add( uri.copy() );
		frequencies = BinIO.loadInts( basename + ".frequencies" );
	}

	public int numberOfTerms() {
		return frequencies.length;
	}

	public int numberOfDocuments() {
		return uris.size();
	}

	public int frequency( final int term ) {
		return frequencies[ term ];
	}

	/** Each call reads the documents anew from the start of the bit stream. */
	public AbstractObjectIterator< ArrayDocumentSummary > iterator() {
		try {
			close();
			ibs = new InputBitStream( basename + ".archive" );
		}
		catch ( IOException e ) {
			throw new RuntimeException( e );
		}
		return new AbstractObjectIterator< ArrayDocumentSummary >() {
			private int document = 0;

			public boolean hasNext() {
				return document < uris.size();
			}

			public ArrayDocumentSummary next() {
				if ( ! hasNext() ) throw new NoSuchElementException();
				try {
					final int id = ibs.readGamma(), length = ibs.readGamma(), size = ibs.readGamma();
					final int[] terms = new int[ size ], counts = new int[ size ];
					for ( int i = 0; i < size; i++ ) {
						terms[ i ] = ibs.readGamma() + ( i == 0 ? 0 : terms[ i - 1 ] + 1 );
						counts[ i ] = ibs.readGamma() + 1;
					}
					final MutableString uri = uris.get( document++ );
					return new ArrayDocumentSummary( id, uri.length() == 0 ? null : uri, terms, counts, length );
				}
				catch ( IOException e ) {
					throw new RuntimeException( e );
				}
			}
		};
	}

	public void close() throws IOException {
		if ( ibs != null ) ibs.close();
		ibs = null;
	}

	/** Writes an archive that a {@link SequentialBitstreamArchive} reads. */
	public static class Writer implements Closeable {
		private final String basename;
		private final OutputBitStream obs;
		private final PrintWriter uris;
		private final int[] frequencies;

		/**
		 * @param basename the basename of the archive.
		 * @param numberOfTerms the number of terms; the documents' terms are below it.
		 */
		public Writer( final String basename, final int numberOfTerms ) throws IOException {
			this.basename = basename;
			obs = new OutputBitStream( basename + ".archive" );
			uris = new PrintWriter( basename + ".uris", "UTF-8" );
			frequencies = new int[ numberOfTerms ];
		}

		/** Appends a document, whose terms must be in ascending order. */
		public void add( final DocumentSummary d ) throws IOException {
			obs.writeGamma( d.id() );
			obs.writeGamma( d.length() );
			obs.writeGamma( d.size() );
			for ( int i = 0; i < d.size(); i++ ) {
				obs.writeGamma( d.term( i ) - ( i == 0 ? 0 : d.term( i - 1 ) + 1 ) );
				obs.writeGamma( d.count( i ) - 1 );
				frequencies[ d.term( i ) ]++;
			}
			uris.println( d.uri() == null ? "" : d.uri() );
		}

		public void close() throws IOException {
			obs.close();
			uris.close();
			BinIO.storeInts( frequencies, basename + ".frequencies" );
		}
	}
}
