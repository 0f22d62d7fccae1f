package com.inet.remote.gui.modules.repositorybrowser.objects;

import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;
import com.inet.report.repository.PathUtils;

/**
 * Diese Klasse stellt den Pfad eines RepositoryItem-Objekts als Spalteneintrag dar.   
 */
public class RepositoryPath {

    private String path="";

    /**
     * RepositoryPath-Konstruktor.
     * 
     * @param value Das dargestellte {@link RepositoryItem}.
     */
    public RepositoryPath(RepositoryItem value) {
        // A null item or an item without a parent keeps the empty path.
        if (value!=null){
            RepositoryFolder parent = value.getParent();
            if (parent!=null){
                RepositoryFolder repository = parent.getRepository().getRootFolder();
                // The path is the parent folder relative to the repository root, with a leading
                // slash; the item's own name is not included.
                path = "/"+PathUtils.relativePath(repository.getUri(),parent.getUri());
            }
        }
        
    }

    /**
     * Diese Methode wird als Repräsentation verwendet, wenn ein {@link RepositoryPath} dargestellt wird.
     * Es wird der Pfad des {@link RepositoryItem} zurückgegeben.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return path;
    }
}
