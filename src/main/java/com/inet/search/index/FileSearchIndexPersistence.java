/*
 * Keeps a search index in one directory: each tag index is a FileTagIndex under it, index
 * attributes are a JSON file in it, and an empty marker file flags that a reindex is needed. A
 * rebuild uses copy to get a persistence on a sibling "_copy" directory and then replaceWith to
 * move that directory into place. When the directory is null, writes do nothing, name and
 * attributes come back null, and needReindex is false. setEngine should run before createTag,
 * because each tag index gets the engine held at creation.
 */
package com.inet.search.index;

import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Class to store the SearchTags in the file system.
 *
 */
public class FileSearchIndexPersistence<ID> implements SearchIndexPersistence<ID>
{

    private static final String FILENAME = "index.data";

    private static final String NEED_REINDEX = ".needReindex";

    private File indexDir;

    private IndexSearchEngine<ID> indexEngine;

    public FileSearchIndexPersistence( File indexDir )
    {
        this.indexDir = indexDir;
    }

    @Override
    public void setEngine( IndexSearchEngine<ID> indexEngine )
    {
        this.indexEngine = indexEngine;
    }

    @Override
    public TagIndex<ID> createTag( SearchTag searchTag )
                    throws IOException
    {
        // Passes the engine held at this moment, so a tag created before setEngine gets null.
        return new FileTagIndex<>( indexEngine, indexDir, searchTag );
    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public void deleteTag( String tagName )
    {
        IOFunctions.deleteDir( new File( indexDir, tagName ) );
    }

    @Override
    public boolean needReindex()
    {
        // Only the marker file's presence counts, so a marker left from before still forces a
        // reindex.
        return indexDir != null && new File( indexDir, NEED_REINDEX ).exists();
    }

    @Override
    public void markForReindex()
                    throws IOException
    {
        if( indexDir != null )
        {
            (new File( indexDir, NEED_REINDEX )).createNewFile();
        }
    }

    @Override
    public Map<String, String> loadIndexAttributes()
    {
        if( indexDir == null )
        {
            return null;
        }
        File idxFile = new File( indexDir, FILENAME );
        // A missing file lands in the catch below as well, so a fresh directory yields an empty
        // map rather than null.
        try (InputStream in = new FastBufferedInputStream( new FileInputStream( idxFile ) ))
        {
            Json json = new Json();
            return json.fromJson( in, HashMap.class );
        }
        catch( Throwable e )
        {
            return new HashMap<>();
        }
    }

    @Override
    public void saveIndexAttributes( @Nonnull Map<String, String> attributes )
                    throws IOException
    {
        if( indexDir == null )
        {
            return;
        }
        // Creates the directory first so the first save works on a fresh index.
        indexDir.mkdirs();

        File idxFile = new File( indexDir, FILENAME );
        try (OutputStream out = new FastBufferedOutputStream( new FileOutputStream( idxFile ) ))
        {
            Json json = new Json();
            json.toJson( attributes, out );
        }
    }

    @Override
    public String getName()
    {
        if( indexDir != null )
        {
            return indexDir.getName();
        }
        return null;
    }

    @Override
    public void saveOutstanding()
    {
        if( indexDir != null )
        {
            FileTagIndex.saveAllOutstanding();
        }
    }

    /**
     * Copy the reference to an empty index and mark it for reindex.
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    public SearchIndexPersistence<ID> copy()
                    throws IOException
    {
        File newFile = null;
        if( indexDir != null )
        {
            indexDir.mkdirs();
            // The copy sits next to the original, for example "/idx" becomes "/idx_copy".
            newFile = new File( indexDir + "_copy" );
            (new File( indexDir, NEED_REINDEX )).createNewFile();
            // Clears what an earlier copy left behind, so the new persistence starts empty; the
            // marker set just before keeps the original flagged until the swap ends.
            IOFunctions.deleteDir( newFile );
        }
        return new FileSearchIndexPersistence<>( newFile );
    }

    @Override
    public void replaceWith( SearchIndexPersistence<ID> indexPersistence, Map<SearchTag, TagIndex<ID>> tags )
                    throws IOException
    {
        if( indexDir != null )
        {
            // Casts the copy's persistence to this class, since only its directory is needed for
            // the move.
            FileSearchIndexPersistence<ID> jSearchEngine = (FileSearchIndexPersistence<ID>)indexPersistence;

            // first save outstanding data and set the directory of the tag indexes
            FileTagIndex.saveAllOutstanding();
            for( TagIndex<ID> tagIndex : tags.values() )
            {
                // Api tags have no files of their own, so only file-backed tag indexes are pointed
                // back at the final directory before the move.
                if( tagIndex.getDataType() != SearchDataType.Api )
                {
                    ((FileTagIndex<?>)tagIndex).setDirectory( indexDir );
                }
            }

            // then delete and move the copy
            delete();
            // The current directory is deleted first so the copy can be renamed onto its path.
            try
            {
                Files.move( jSearchEngine.indexDir.toPath(), indexDir.toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
            catch( DirectoryNotEmptyException e )
            {
                // fallback if the old directory was not deleted completely
                IOFunctions.deleteDir( indexDir.toPath() );
                // Deletes what is left of the target and retries the move once; a second failure
                // propagates as IOException.
                Files.move( jSearchEngine.indexDir.toPath(), indexDir.toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
        }
    }

    @Override
    public void delete()
    {
        if( indexDir != null )
        {
            IOFunctions.deleteDir( indexDir );
        }
    }
}
