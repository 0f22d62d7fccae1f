package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.intf.FileResource2;
import com.inet.adhoc.server.cache.intf.Folder;
import com.inet.report.BaseUtils;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.Repository;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Resource file to the repository
 */
public class RepositoryFile implements FileResource2 {

    // reference to the parent folder in the repository
    private final RepositoryFolder parentFolder;

    // file name
    private final String name;

    // last modifier time
    private long lastModifiedTime;

    // internal uri
    private URI uri;

    private final Repository repository;

    /**
     * @param parentFolder folder that contains this file
     * @param file file in the repository
     * @param repository the repository to open the stream
     */
    public RepositoryFile( RepositoryFolder parentFolder, Resource2 file, Repository repository ) {
        this.parentFolder = parentFolder;
        this.repository = repository;
        this.name = file.getName();
        // A missing modification date is reported as 0.
        this.lastModifiedTime = file.getLastModifiedDate() != null ? file.getLastModifiedDate().getTime() : 0;
        this.uri = file.getUri();
    }

    @Override
    public InputStream getContent() {
        // The content is looked up again by path on each call instead of reusing the Resource2
        // from construction. The folder path ends with "/", so "a/" plus "b.csv" gives "a/b.csv".
        // Returns null once the file is gone.
        String path = parentFolder.getPath() + getName();
        Resource2 file = repository.findResource( path );
        if( file != null ) {
            return new ByteArrayInputStream( file.getData() );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI toURI() {
        // Relative repository URIs get the "repo:" scheme prefix. If that prefixed form does not
        // parse, the relative URI is returned unchanged.
        if (!uri.isAbsolute()) {
            try {
                return new URI("repo:"+uri.toString());
            } catch (URISyntaxException e) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
            }
            return uri;
        }
        return uri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified() {
        return lastModifiedTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Folder getFolder() {
        return parentFolder;
    }

    @Override
    public boolean isHidden() {
        // Names starting with a dot count as hidden.
        return name.startsWith( "." );
    }

}
