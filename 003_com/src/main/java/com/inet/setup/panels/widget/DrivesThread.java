package com.inet.setup.panels.widget;

import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;

import java.io.File;
import java.util.List;

import javax.swing.JList;

/**
 * liest die übergebenen Verzeichnisse ein und stellt diese in der
 * übergebenen Liste dar
 */
public class DrivesThread extends Thread {

    private final List<File> files;
    private final InstallerFrame parent;
    private final JList        listDrives;



    /**
     * Creates a new instance.
     * 
     * @param files       Verzeichnisse
     * @param parent      InstallerFrame
     * @param listDrives  JList
     */
    public DrivesThread(List<File> files, InstallerFrame parent, JList listDrives) {
        this.files = files;
        this.parent = parent;
        this.listDrives = listDrives;
        // Low priority keeps the free-space and icon lookups from competing with the installer UI.
        this.setPriority(MIN_PRIORITY);
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        for(File file : files) {
            Debug.log("[CCPATHPANEL] " + file + " READ " + file.canRead() + " WRITE " + file.canWrite());
                if(file.canRead()) {
                    // The list's model must be a SortedListModel, otherwise this cast throws and
                    // ends the thread.
                    SortedListModel defaultListModel = (SortedListModel)listDrives.getModel();
                    defaultListModel.add(new DrivesRenderPanel(file, parent));
                    Debug.log("[CCPATHPANEL] " + file + " OK");
                    // Runs on this background thread, not the event dispatch thread, so the list
                    // is repainted after each entry to show drives as they are found.
                    listDrives.repaint();
                }
        }
    }

}
