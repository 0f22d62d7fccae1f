/*
 * Empty Folder that carries only a name: it has no files, subfolders, parent or access checker,
 * and a modification time of zero.
 */
package com.inet.adhoc.server.cache.impl;

import com.inet.adhoc.server.cache.intf.AccessChecker;
import com.inet.adhoc.server.cache.intf.FileResource2;
import com.inet.adhoc.server.cache.intf.Folder;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder Folder without content, used for the root if the root is not readable.
 */
public class PlaceholderFolder implements Folder {

    private final String name;

    /**
     * @param name the name of the Folder
     */
    public PlaceholderFolder( String name ) {
        this.name = name;
    }

    @Override
    public FileResource2 getFile( String name ) {
        return null;
    }

    @Override
    public List<FileResource2> getFiles() {
        // A new empty list on each call, so callers can modify it without affecting later calls.
        return new ArrayList<>();
    }

    @Override
    public List<Folder> getFolders() {
        return new ArrayList<>();
    }

    @Override
    public void done() {
        // nothing
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Folder getFolder() {
        return null;
    }

    @Override
    public long lastModified() {
        return 0;
    }

    @Override
    public AccessChecker getAccessChecker() {
        // Returns null where DiskFolder returns itself, so this folder has no access checker.
        return null;
    }

}
