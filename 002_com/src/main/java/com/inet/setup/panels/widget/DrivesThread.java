package com.inet.setup.panels.widget;

import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;

import java.io.File;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * This class is responsible for reading available drives at the system
 */
public class DrivesThread extends Thread {

  private final List<File> files;

  private final InstallerFrame parent;

  private final JList listDrives;


  @Override
  public void run() {
    // Drives are checked one by one on this background thread, so a slow or unreachable drive
    // delays only the entries after it, not the installer UI.
    for ( File f : files ) {
      Debug.log( f + " READ " + f.canRead() + " WRITE " + f.canWrite(), this.getClass());
      // Only readable roots are listed; unreadable ones are just logged above.
      if ( f.canRead() ) {
        // The list model must be a SortedListModel, otherwise this cast throws ClassCastException
        // and ends the thread.
        final SortedListModel defaultListModel = ( SortedListModel )listDrives.getModel();
        final DrivesRenderPanel panel = new DrivesRenderPanel( f, parent );
        // The model is changed and the list repainted on the event dispatch thread.
        SwingUtilities.invokeLater( new Runnable() {
          public void run() {
            defaultListModel.add( panel );
            listDrives.repaint();
          }
        } );
        Debug.log( f + " OK", this.getClass() );
      }
    }
  }


  /**
   * Constructor of the class
   *
   * @param files      All available drives at the system as list
   * @param parent     The used installer frame
   * @param listDrives A reference to the list with root directories
   */
  public DrivesThread( List<File> files, InstallerFrame parent, JList listDrives ) {
    this.files = files;
    this.parent = parent;
    this.listDrives = listDrives;
    // Lowest priority keeps the drive probing from competing with the installer UI for CPU.
    setPriority( MIN_PRIORITY );
  }

}
