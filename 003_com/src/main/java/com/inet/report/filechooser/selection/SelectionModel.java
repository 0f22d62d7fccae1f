package com.inet.report.filechooser.selection;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * The SelectionModel handles the selections of location, folder and files.
 * You can register a SelectionListener on this SelectionModel to get the
 * selections.
 *
 */
public class SelectionModel {

    /**
     * Listeners are notified in the order they were added. A listener added twice is notified
     * twice, and removeListener drops only one entry. Adding or removing a listener from inside
     * selectionChanged would break the for-each loops below with a
     * ConcurrentModificationException.
     */
    private List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    private ILocation location;

    private IFolder folder;

    private IFile[] files;

    /**
     * This is only stored here; nothing in this class checks selections against the mode.
     */
    private int selectionMode = JFileChooser.FILES_AND_DIRECTORIES;

    /**
     * Adds a listener to the selection manager.
     *
     * @param listener the listener which should added.
     */
    public void addListener(SelectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener from the selection manager
     *
     * @param listener the listener which should removed.
     */
    public void removeListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Selects the given location and will also deselect the folder.
     *
     * @param owner the owner of this selection (e.g. the panel which fires this
     *            selection).
     * @param location the selected location.
     */
    public void selectLocation(Object owner, ILocation location) {
        // store location
        this.location = location;
        // reset folder selection value
        this.folder = null;

        // create event
        SelectionEvent se = new SelectionEvent(owner, location);
        // fire event to every listener
        for (SelectionListener selectionListener : listeners) {
            // State is updated before firing, so listeners calling getLocation or getFolder
            // already see the new values. The file selection is left as it was.
            selectionListener.selectionChanged(se);
        }
    }

    /**
     * Selects the given folder and will also deselects a file if available.
     *
     * @param owner the owner of this selection (e.g. the panel which fires this
     *            selection).
     * @param folder the selected folder.
     */
    public void selectFolder(Object owner, IFolder folder) {
        // store folder
        this.folder = folder;
        // reset file selection
        this.files = null;

        // create event
        SelectionEvent se = new SelectionEvent(owner, folder);
        // fire event to every listener
        for (SelectionListener selectionListener : listeners) {
            // Files are cleared before firing, so listeners see getFiles return null.
            selectionListener.selectionChanged(se);
        }
    }

    /**
     * Selects the given folder and the given files.
     *
     * @param owner the owner of this selection (e.g. the panel which fires this
     *            selection).
     * @param folder the selected folder.
     * @param files the selected files.
     */
    public void selectFolderAndFiles(Object owner, IFolder folder, IFile... files) {
        // store folder
        this.folder = folder;
        // store file selection
        this.files = files;

        // create event
        SelectionEvent se = new SelectionEvent(owner, folder);
        // fire event to every listener
        for (SelectionListener selectionListener : listeners) {
            // The event carries only the folder and has TYPE_FOLDER. Listeners that need the files
            // must read getFiles, which is already set here.
            selectionListener.selectionChanged(se);
        }
    }

    /**
     * Selects the given files.
     *
     * @param owner the owner of this selection (e.g. the panel which fires this
     *            selection).
     * @param files the selected files.
     */
    public void selectFiles(Object owner, IFile... files) {
        // create new event with the given values
        SelectionEvent se = new SelectionEvent(owner, files);
        // The folder selection is left unchanged; only the files are replaced, before any listener
        // is notified.
        this.files = files;

        // fire event to every listener
        for (SelectionListener selectionListener : listeners) {
            selectionListener.selectionChanged(se);
        }
    }

    /**
     * Gets the selected location.
     *
     * @return the selected location.
     */
    public ILocation getLocation() {
        return location;
    }

    /**
     * Sets the selected location.
     *
     * @param l
     *            location
     */
    public void setLocation(ILocation l) {
        // This setter and the other setters below change the state without notifying any listener.
        this.location = l;
    }

    /**
     * Gets the selected folder.
     *
     * @return the selected folder.
     */
    public IFolder getFolder() {
        return folder;
    }

    /**
     * Sets the selected folder.
     *
     * @param f folder, selected folder should be set to handle saving
     */
    public void setFolder(IFolder f) {
        this.folder = f;
    }

    /**
     * Gets the selected files.
     *
     * @return the selected files.
     */
    public IFile[] getFiles() {
        return files;
    }

    /**
     * Sets the selected files.
     *
     * @param files the selected files.
     */
    public void setFiles(IFile[] files) {
        this.files = files;
    }

    /**
     * Sets the selection mode to hadle the selection (on folders or files
     * itself).
     * <ul>
     * <li>FILES_ONLY</li>
     * <li>DIRECTORIES_ONLY</li>
     * <li>FILES_AND_DIRECTORIES</li>
     * </ul>
     *
     * @param selectionMode the selection mode.
     */
    public void setSelectionMode(int selectionMode) {
        // The value is not checked against the JFileChooser FILES_ONLY, DIRECTORIES_ONLY and
        // FILES_AND_DIRECTORIES constants.
        this.selectionMode = selectionMode;
    }

    /**
     * Gets the selection mode to handle the selection (on folders or files
     * itself).
     *
     * @return the selection mode.
     * @see #setSelectionMode(int)
     */
    public int getSelectionMode() {
        return this.selectionMode;
    }
}
