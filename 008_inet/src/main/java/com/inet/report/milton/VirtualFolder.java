/*
 * Placeholder folder with no backing storage, used to build synthetic entries above the
 * repository. It reports no items, no permissions and no repository, does not exist, and is
 * read-only. Its only content is the optional child folder given to the constructor, and only its
 * URI is taken from the connector's repository root.
 */
package com.inet.report.milton;

import com.inet.report.repository.ReportItem;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryListener;
import com.inet.report.repository.RepositoryPermissions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class VirtualFolder implements RepositoryFolder {

    private final String name;

    private final RepositoryContext connector;

    /**
     * The single folder returned by listFolders, or null for a leaf.
     */
    private final RepositoryFolder child;

    public VirtualFolder(String name, RepositoryFolder child, RepositoryContext connector) {
        this.name = name;
        this.child = child;
        this.connector = connector;
    }

    @Override
    public boolean containsFolder(RepositoryFolder folder) {
        return false;
    }

    @Override
    public RepositoryFolder getFolder(String id) {
        return null;
    }

    @Override
    public ReportItem getItem(String id) {
        return null;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public boolean setRecursive(boolean recursive) {
        return false;
    }

    @Override
    public boolean moveTo(RepositoryFolder target) {
        return false;
    }

    @Override
    public Repository getRepository() {
        return null;
    }

    @Override
    public RepositoryFolder createFolder(String name) {
        // Creating folders and items is not supported; both return null.
        return null;
    }

    @Override
    public RepositoryPermissions getPermissions() {
        return null;
    }

    @Override
    public List listFolders() {
        // Builds a new list on each call, holding the child when one was given and empty
        // otherwise.
        List fo = new ArrayList();
        if (child != null) {
            fo.add(child);
        }

        return fo;
    }

    @Override
    public URI getUri() {
        Repository repo = connector.getRepository();
        // Null when the connector has no repository; otherwise the root folder's URI, so every
        // virtual folder shares it.
        return repo != null ? repo.getRoot().getUri() : null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getItemIndex(String itemName) {
        return 0;
    }

    @Override
    public ReportItem createItem(String name) {
        return null;
    }

    @Override
    public boolean containsItem(String id) {
        return false;
    }

    @Override
    public RepositoryFolder getParent() {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public List listItems() {
        // Returns null rather than an empty list, so callers iterating items must check for null.
        return null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public void addListener(RepositoryListener listener) {

    }

    @Override
    public boolean isModified() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

}
