/*
 * Prints every document of an archive as text: a header with its ordinal, id and URI when it is
 * present, then its number of distinct terms, then term:count pairs in summary order. Each term is
 * shown as its index or, when a term map is given, as that map's string.
 */
package it.unimi.di.archive4j.scratch;

import it.unimi.di.archive4j.Archive;
import it.unimi.di.archive4j.ArchiveLoader;
import it.unimi.di.archive4j.DocumentSummary;
import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.util.StringMap;

import java.util.Iterator;

/** Dumps archive content in a textual form. */
public class DumpArchive {
	
	public static void main( final String args[] ) throws Exception {
		final Archive archive;
		StringMap<? extends CharSequence> tmap = null;
		
		// One argument names the archive, a second is passed on to ArchiveLoader, and a third
		// names a serialized term map; with three arguments, a second argument of "null" loads the
		// archive as with one.
		switch ( args.length ) {
		case 1: 
			archive = ArchiveLoader.getInstance( args[ 0 ] );
			break;
		case 2: 
			archive = ArchiveLoader.getInstance( args[ 0 ], args[ 1 ] );
			break;
		case 3:
			if ( args[ 1 ].equals( "null" ) )
				archive = ArchiveLoader.getInstance( args[ 0 ] );
			else
				archive = ArchiveLoader.getInstance( args[ 0 ], args[ 1 ] );
			tmap = (StringMap< ? extends CharSequence >) BinIO.loadObject( args[ 2 ] );
			break;
		default:
			throw new IllegalArgumentException( "Argument length must be 1 2 or 3" );
		}

		int docOrd = 0;
		final Iterator< DocumentSummary > ii = archive.iterator();
		while ( ii.hasNext() ) {
			final DocumentSummary d = ii.next();
			System.out.println( " == " + docOrd + "th document ( # " + d.id() + " ) " + 
					( (d.uri() != null) ? ": "+d.uri()+" " : "" ) +
					") ==" );
			System.out.println( " =- Number of terms: "+d.size() );
			final int max = d.size();
			for ( int i = 0; i < max; i++ ) {
				// tmap.list() is indexed by term number, so the map must share the archive's term
				// numbering.
				final int term = d.term( i );
				System.out.print( ( tmap == null ? Integer.toString( term ) : tmap.list().get( term ) ) + 
						":" + d.count( i ) + " " );
			}
			System.out.println( "" );
			docOrd++;
		}
	}
}
