/*
 * Wraps a list of resources, together with the SearchCriteria that produced them, as a read-only
 * CCFolder so that a search result can be used where a folder is expected. Every folder operation
 * does nothing: mutators return false or null, navigation getters return null, exists() and
 * isWritable() report false, and isReadable() reports true. Only getResources, getState/setState
 * and getBaseFolder carry data. The parent passed to the constructor is reachable only through
 * getBaseFolder, because getParent returns null. ResourceToolbar detects this type and checks
 * permissions against the selected resource's own parent instead.
 */
package com.inet.remote.gui.modules.repositorybrowser.search;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link CCFolder} with list of resources, that was returned by search
 * No folder interaction is possible. Only resources
 */
public class SearchFolder implements CCFolder {

    /**
     * Stored exactly as passed in, not copied; may be null.
     */
    private final List<CCResource> resources;

    /**
     * Not final: setState can replace the criteria after construction.
     */
    private SearchCriteria         state;

    /**
     * Exposed only through getBaseFolder; getParent ignores it and returns null.
     */
    private final CCFolder         parentFolder;

    /**
     * @param resources the resources of this folder
     * @param parent the parent folder
     * @param state the search criteria for the folder
     */
    public SearchFolder(List<CCResource> resources, CCFolder parent, SearchCriteria state) {
        this.resources = resources;
        this.parentFolder = parent;
        this.state = state;
    }

    /**
     * @param state the state to set
     */
    public void setState(SearchCriteria state) {
        this.state = state;
    }

    @Override
    public boolean copyFolderContent(CCFolder destination) {
        return false;
    }

    @Override
    public CCFolder createFolder(String name) {
        return null;
    }

    @Override
    public CCResource createResource(String name) {
        return null;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public boolean delete(boolean b) {
        return false;
    }

    @Override
    public boolean deleteResource(String id) {
        return false;
    }

    @Override
    public CCFolder getFolder(String name) {
        return null;
    }

    @Override
    public FolderPermissions getFolderPermissions() {
        return null;
    }

    @Override
    public List<CCFolder> getFolders() {
        return null;
    }

    @Override
    public URI getLocation() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public CCFolder getParent() {
        return null;
    }

    @Override
    public int getPermission(String arg0) {
        return 0;
    }

    @Override
    public CCResource getResource(String name) {
        return null;
    }

    @Override
    public boolean isRootOfSomeRepository() {
        return false;
    }

    @Override
    public List<CCResource> getResources() {
        // Builds a new list on every call, so callers can change the result without touching the
        // stored list; a null list yields an empty result rather than null.
        List<CCResource> result = new ArrayList<>();
        if (resources != null) {
            result.addAll(resources);
        }
        return result;
    }

    @Override
    public boolean rename(String name) {
        return false;
    }

    @Override
    public void setResourceChangeListener(CCResourceChangeListener listener) {

    }

    @Override
    public boolean exists() {
        // Reporting false makes checks that require exists(), such as most of the folder toolbar's
        // buttons, treat a search result as no existing folder.
        return false;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    /**
     * @return the state
     */
    public SearchCriteria getState() {
        return state;
    }

    /**
     * @return the base folder
     */
    public CCFolder getBaseFolder() {
        return this.parentFolder;
    }

    @Override
    public List<CCResource> listTempResources() {
        return null;
    }

    @Override
    public CCResourceChangeListener getChangeListener() {
        return null;
    }

    @Override
    public String getRelativePath() {
        // Fixed root path, whatever folder the search started from.
        return "/";
    }
}
