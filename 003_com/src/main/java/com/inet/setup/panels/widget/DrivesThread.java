package com.inet.setup.panels.widget;

import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;

import java.io.File;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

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
                    final SortedListModel defaultListModel = (SortedListModel)listDrives.getModel();
                    final DrivesRenderPanel panel = new DrivesRenderPanel(file, parent);
                    // The panel is built on this background thread; the model is changed and the
                    // list repainted on the event dispatch thread, so drives show as they are found.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            defaultListModel.add(panel);
                            listDrives.repaint();
                        }
                    });
                    Debug.log("[CCPATHPANEL] " + file + " OK");
                }
        }
    }

}
