package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.DocumentReader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A directory of documents for a batch comparison. The documents of two directories are matched by their file names.
 */
@PublicApi
public class DirectoryPdfSource implements Serializable
{
    /**
     * The directory
     */
    private final File directory;

    /**
     * Create a source for the documents of a directory.
     *
     * @param directory the directory
     * @throws IllegalArgumentException if the directory does not exist
     */
    public DirectoryPdfSource( @Nonnull File directory )
    {
        if( !directory.isDirectory() )
        {
            throw new IllegalArgumentException( Msg.getMsg( "Error.DoesNotExist", directory.getPath() ) );
        }
        this.directory = directory;
    }

    /**
     * The displayed name of the directory: its path.
     *
     * @return the name
     */
    @Nonnull
    public String getName()
    {
        return directory.getPath();
    }

    /**
     * Returns the directory.
     *
     * @return the directory
     */
    @Nonnull
    public File getDirectory()
    {
        return directory;
    }

    /**
     * Returns the documents of the directory, sorted by name. A file is a document if a registered document factory
     * supports its file extension. Sub directories are not searched.
     *
     * @return the documents, never null
     */
    @Nonnull
    public List<PdfSource> getPdfSources()
    {
        List<PdfSource> sources = new ArrayList<>();
        File[] files = directory.listFiles();
        if( files == null )
        {
            return sources;
        }
        Set<String> extensions = DocumentReader.getInstance().getSupportedFileExtensions();
        for( File file : files )
        {
            if( file.isFile() && extensions.contains( getExtension( file.getName() ) ) )
            {
                sources.add( new FilePdfSource( file ) );
            }
        }
        Collections.sort( sources );
        return sources;
    }

    /**
     * Returns the document of the directory with the given file name.
     *
     * @param name the file name
     * @return the document or null if the directory has no such document
     */
    @Nullable
    public PdfSource getPdfSource( String name )
    {
        File file = new File( directory, name );
        if( name.indexOf( '/' ) >= 0 || name.indexOf( File.separatorChar ) >= 0 || !file.isFile()
            || !DocumentReader.getInstance().getSupportedFileExtensions().contains( getExtension( name ) ) )
        {
            return null;
        }
        return new FilePdfSource( file );
    }

    /**
     * Returns the extension of a file name without the dot.
     *
     * @param fileName the file name
     * @return the extension or an empty string
     */
    private static String getExtension( String fileName )
    {
        int idx = fileName.lastIndexOf( '.' );
        return idx > 0 ? fileName.substring( idx + 1 ) : "";
    }
}
