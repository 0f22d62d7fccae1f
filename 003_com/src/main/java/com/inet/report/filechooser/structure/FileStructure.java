package com.inet.report.filechooser.structure;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The FileStructure is used as a structure which fires events between nodes (in
 * the tree). All selections of locations, folders or files are fired by a node
 * which gives this selection backwards to the tree with the FileStructure. All
 * nodes and components are listeners which will be informed about structure
 * events.
 * <p>
 * The FileStructure is based on the {@link StructureListener} interface. You can
 * get all selection given by every node or component.
 *
 */
public class FileStructure {

    /**
     * Listeners are notified in the order they were added, and a listener added twice is notified
     * twice. Changing the list from inside a callback would break the for-each loops below.
     */
    private List<StructureListener> listeners = new ArrayList<StructureListener>();

    /**
     * Adds a StructureListener which get informed for given or selected
     * content, e.g. selecting of locations, folders or files.
     *
     * @param listener the listener to add.
     */
    public void addListener(StructureListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the given StructureListener which will be informed for given or
     * selected content, e.g. selecting of locations, folders or files. You can
     * remove the given listener from this file structure.
     *
     * @param listener the listener to remove.
     */
    public void removeListener(StructureListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fires a selected location to the structure.
     *
     * @param owner the owner of this selection (e.g. the panel which sends this
     *            event).
     * @param location the selected location.
     */
    public void fireLocationSelected(Object owner, ILocation location) {
        for (StructureListener structureListener : listeners) {
            // Unlike fireFilesSelected, no cache is cleared for a location.
            structureListener.onLocationSelected(owner, location);
        }
    }

    /**
     * Fires the selected files to the structure. The cache of the given folder
     * is cleared before the listeners are informed.
     *
     * @param owner the owner of this selection (e.g. the panel which sends this
     *            event).
     * @param folder the folder of the selected files.
     * @param files the selected files.
     */
    public void fireFilesSelected(Object owner, IFolder folder, IFile... files) {
        // A null folder is allowed. The cache step is then skipped, but listeners are still called
        // with the null folder.
        if (folder != null) {
            // Done before the loop so that no listener sees the folder with its old cache.
            folder.clearCache();
        }
        for (StructureListener structureListener : listeners) {
            structureListener.onFilesSelected(owner, folder, files);
        }
    }
}
