/*
 * Stands in for a repository's top folder as a CCFolder that refuses all changes: every create,
 * copy, rename and delete call reports failure by returning null or false, and resource lookups
 * find nothing. Only the name, the optional parent folder and the repository connector carry
 * state. The connector is asked for the location on each call, and the parent folder is listed as
 * the only subfolder.
 */
package com.inet.report.milton;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.Repository;
import com.inet.report.repository.permission.FolderPermissions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Fake folder that stands for the top most folder of a repository.
 */
public class VirtualFolder2 implements CCFolder {
    private final String name;
    private final CCFolder parentFolder;
    private final RepositoryConnector repositoryProvider;
    
    public VirtualFolder2(String name, CCFolder parentFolder, RepositoryConnector repositoryProvider) {
        super();
        this.name = name;
        this.parentFolder = parentFolder;
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public boolean copyFolderContent(CCFolder targetFolder) {
        return false;
        
    }

    @Override
    public CCFolder createFolder(String subfolder) {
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
    public boolean delete(boolean forceDeleteResources) {
        return false;
    }

    @Override
    public boolean deleteResource(String resource) {
        return false;
    }

    @Override
    public CCFolder getFolder(String subfolder) {
        return null;
    }

    @Override
    public FolderPermissions getFolderPermissions() {
        return null;
    }

    @Override
    public List<CCFolder> getFolders() {
        // Returns a new list on each call, holding the parent folder given to the constructor, or
        // empty when that parent was null.
        ArrayList<CCFolder> result = new ArrayList<CCFolder>();
        if (parentFolder != null) {
            result.add(parentFolder);
        }
        return result;
    }

    @Override
    public URI getLocation() {
        // The repository is looked up on every call, so the location follows whichever repository
        // the connector currently returns; with no repository the location is null.
        Repository rep = repositoryProvider.getRepository();
        if (rep != null) {
            return rep.getRoot().getLocation();
        }
        else {
            return null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPermission(String resource) {
        return 0;
    }

    @Override
    public CCResource getResource(String resource) {
        return null;
    }

    @Override
    public boolean isRootOfSomeRepository() {
        // Always reports itself as a repository root, even though exists below returns false.
        return true;
    }

    @Override
    public List<CCResource> getResources() {
        return new ArrayList<CCResource>();
    }

    @Override
    public boolean rename(String newName) {
        return false;
    }

    @Override
    public void setResourceChangeListener(CCResourceChangeListener arg0) {
    }

    @Override
    public CCFolder getParent() {
        return null;
    }

    @Override
    public boolean exists() {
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

    @Override
    public List<CCResource> listTempResources() {
        // Unlike getResources, which returns an empty list, this returns null, so callers must
        // check for it.
        return null;
    }

    @Override
    public CCResourceChangeListener getChangeListener() {
        return null;
    }

    @Override
    public String getRelativePath() {
        // The relative path is always "/" whatever name the folder was given.
        return "/";
    }
}
