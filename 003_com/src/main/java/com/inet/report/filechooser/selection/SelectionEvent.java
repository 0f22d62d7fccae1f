package com.inet.report.filechooser.selection;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;

/**
 * The SelectionEvent is used as a message object between components which
 * handles the selection logic.
 *
 */
public class SelectionEvent {

    /**
     * Type location: a selected location is present in this selection event.
     */
    public static final int TYPE_LOCATION = 0;

    /**
     * Type folder: a folder (and none files) is selected in this selection
     * event.
     */
    public static final int TYPE_FOLDER = 1;

    /**
     * Type files: one or many files are present in this selection event.
     */
    public static final int TYPE_FILES = 2;

    private final Object owner;

    private ILocation location;

    private IFolder folder;

    private IFile[] files;

    /**
     * Each constructor overwrites this default, and only the field matching the type is set; the
     * other two stay null.
     */
    private int type = TYPE_LOCATION;

    /**
     * Initializes the selection event for a location selection.
     *
     * @param owner the owner of this event (e.g. the panel sends this event).
     * @param location the selected location.
     */
    public SelectionEvent(Object owner, ILocation location) {
        this.type = TYPE_LOCATION;
        this.location = location;
        this.owner = owner;
    }

    /**
     * Initializes the selection event for a folder selection.
     *
     * @param owner the owner of this event (e.g. the panel sends this event).
     * @param folder the selected folder.
     */
    public SelectionEvent(Object owner, IFolder folder) {
        this.type = TYPE_FOLDER;
        this.folder = folder;
        this.owner = owner;
    }

    /**
     * Initializes the selection event for one or many file selection (MULTI
     * selection).
     *
     * @param owner the owner of this event (e.g. the panel sends this event).
     * @param files selected files.
     */
    public SelectionEvent(Object owner, IFile... files) {
        this.type = TYPE_FILES;
        // The varargs array is kept as passed, so later changes to it by the caller show through
        // getFiles. A call with no files gives an empty array, which isEmpty reports as empty.
        this.files = files;
        this.owner = owner;
    }

    /**
     * Gets the type of the selection event.
     *
     * @return the type of the selection event. The value is one of TYPE_LOCATION, TYPE_FOLDER, TYPE_FILES.
     */
    public int getType() {
        return type;
    }

    /**
     * Gets the selected location.
     *
     * @return the selected location for this event.
     */
    public ILocation getLocation() {
        return location;
    }

    /**
     * Gets the selected files.
     *
     * @return the selected files for this event.
     */
    public IFile[] getFiles() {
        return files;
    }

    /**
     * Gets the selected folder.
     *
     * @return the selected folder for this event.
     */
    public IFolder getFolder() {
        return folder;
    }

    /**
     * Gets the owner of this event.
     *
     * @return the owner of this event (e.g. the panel sends this event).
     */
    public Object getOwner() {
        return owner;
    }

    /**
     * Checks whether this event is empty or not.
     *
     * @return true, if this event is empty.
     */
    public boolean isEmpty() {
        switch (type) {
            case TYPE_LOCATION:
                return location == null;
            case TYPE_FOLDER:
                return folder == null;
            case TYPE_FILES:
                // Only the first entry is checked, so an array whose first element is null counts
                // as empty even if later entries are set.
                return files == null || files.length == 0 || files[0] == null;
        }
        // Reached only for a type outside the three constants, which the constructors never set.
        return true;
    }
}
