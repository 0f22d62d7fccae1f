package com.inet.report.filechooser.structure;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;

/**
 * The StructureListener is a listener which informs about structure actions like
 * selected locations or folder which are fired by nodes of the structure.
 *
 */
public interface StructureListener {
    /**
     * A location given in {@code location} is selected with the given {@code owner}.
     *
     * @param owner item (e.g. node) which is the owner of the selected
     *            location.
     * @param location the selected location.
     */
    void onLocationSelected(Object owner, ILocation location);

    /**
     * Selected files are given in the {@code files} parameter and the folder
     * which contains the files is given as {@code folder}. The {@code owner} is
     * a item (e.g. an item of a gui componet) which sends this files.
     *
     * @param owner the owner of this event as a item (e.g. an item of a gui
     *            component).
     * @param folder the folder which contains the given files.
     * @param files the selected files.
     */
    void onFilesSelected(Object owner, IFolder folder, IFile... files);
}
