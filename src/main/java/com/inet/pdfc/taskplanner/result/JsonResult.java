/*
 * Delivers the JSON diff description of one stored comparison as a file. On first access, a
 * JsonPresenter runs against the comparison's persistence, and its output is encoded as UTF-8 and
 * held through a weak reference. If the garbage collector has cleared that reference, getFileSize
 * and getFileContent render the JSON again. The first IOException from rendering is remembered and
 * rethrown on every later access. cleanup deletes the stored comparison unless its metadata
 * carries a title.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.JsonPresenter;
import com.inet.pdfc.taskplanner.job.AbstractComparisonJob;
import com.inet.pdfc.taskplanner.utils.ExportFileNames;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link FileResult} containing the JSON diff description.
 */
public class JsonResult implements FileResult {

    /**
     * The result flavors supported by this result.
     */
    public final static List<ResultFlavor> FLAVORS = Arrays.asList( ResultFlavor.FILE );

    private GUID guid;

    /**
     * Because this is a weak reference, the bytes may be reclaimed between a size call and a
     * content call; loadJson then renders them again.
     */
    private WeakReference<byte []> cachedJson = new WeakReference<>(null);

    /**
     * The first rendering failure; once it is set, no new rendering is attempted.
     */
    private IOException error;

    /**
     * @param guid the comparison result
     */
    public JsonResult( GUID guid ) {
        this.guid = guid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getFlavors() {
        return FLAVORS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileContentType() throws Exception {
        return "text/plain";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getFileSize() throws Exception {
        // Returns the byte length of the UTF-8 encoding, not the character count, so it matches
        // the stream from getFileContent; for example, "ä" counts as 2 bytes.
        return loadJson().length;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getFileName() {
        return ExportFileNames.getExportFilename( guid, "Json", "json" );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public InputStream getFileContent() throws Exception {
        byte[] content = loadJson();
        return new ByteArrayInputStream( content );
    }

    private @Nonnull byte[] loadJson() throws IOException {
        byte[] json = cachedJson.get();
        if( json != null ) {
            return json;
        }
        // This check comes after the cache lookup, so a stored error is only thrown when no bytes
        // are cached.
        if( error != null ) {
            throw error;
        }
        try {
            ComparePersistence persistence = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid );
            JsonPresenter presenter = new JsonPresenter();
            persistence.executeImmediatelyPresenters( persistence.getResult().getSettings(), presenter );
            // The JSON is encoded as UTF-8, independent of the platform default encoding.
            json = presenter.getJson().getBytes( StandardCharsets.UTF_8 );
            cachedJson = new WeakReference<>(json);
            return json;
        } catch( IOException ex ) {
            error = ex;
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     * <br>
     * Removes the persistence if the comparison has no title.
     */
    @Override
    public void cleanup() throws IOException {
        ComparePersistence persistence = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid );
        // If the comparison is already gone, there is nothing to remove.
        if( persistence != null ) {
            String title = persistence.getMetaData().getProperty( "title" );
            if( title == null ) {
                AbstractComparisonJob.getPersistenceFactory().remove( guid, true );
            }
        }
    }
}
