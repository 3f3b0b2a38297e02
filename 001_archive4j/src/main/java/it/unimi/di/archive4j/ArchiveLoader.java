package it.unimi.di.archive4j;

/** Opens archives by basename. */
public class ArchiveLoader {

	private ArchiveLoader() {}

	/** Opens a {@link SequentialBitstreamArchive}. */
	public static Archive< ? extends DocumentSummary > getInstance( final String basename ) throws ReflectiveOperationException {
		return getInstance( basename, SequentialBitstreamArchive.class.getName() );
	}

	/**
	 * Opens an archive through the constructor taking the basename of the given {@link Archive}
	 * class; a name without package is taken in this package.
	 */
	public static Archive< ? extends DocumentSummary > getInstance( final String basename, final String archiveClass ) throws ReflectiveOperationException {
		final String className = archiveClass.indexOf( '.' ) < 0 ? ArchiveLoader.class.getPackage().getName() + "." + archiveClass : archiveClass;
		return Class.forName( className ).asSubclass( Archive.class ).getConstructor( String.class ).newInstance( basename );
	}
}
