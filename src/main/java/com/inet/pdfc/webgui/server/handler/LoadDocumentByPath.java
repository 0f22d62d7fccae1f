package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;

import java.io.IOException;

/**
 * Implementations load a document into one of the two slots of a comparison from a path in their
 * own storage.
 */
@InternalApi
public interface LoadDocumentByPath
{
    /**
     * @param path the path of the document to load
     * @param first true if the first document is meant, false for the second document
     * @param persistence the comparison persistence this is executed in
     * @return true if loading was successful
     */
    boolean setDocumentByPath( String path, boolean first, ComparePersistence persistence ) throws IOException, QuotaExceededException;
}
