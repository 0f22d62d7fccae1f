/*
 * Renders one row of a drive list: the drive's name and icon on the left and its free disk space
 * on the right. The constructor does all the work. It stores the drive, asks IoHelper for the free
 * space and formats it, gets the display name and icon, then lays out the fixed-width labels in a
 * BorderLayout. compareTo orders rows by absolute path, ignoring case, so that the SortedListModel
 * which DrivesThread fills can keep them in order.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.IoHelper;
import com.izforge.izpack.util.OsVersion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Dieses Panel stellt in der Laufwerkliste die Informationen
 * über das übergebene Verzeichnis dar
 */
public class DrivesRenderPanel extends JPanel implements Comparable<DrivesRenderPanel> {

    /**
     * Its minimum, preferred and maximum widths are all pinned to 300, so the name column has the
     * same width in every row whatever the text length.
     */
    private JLabel lblDrive;
    private File drive;
    private JLabel lblFreeSpaceText;
    private JLabel lblFreeSpaceValue;
    /**
     * Used only to look up the drive's system display name and icon.
     */
    private JFileChooser chooser = null;



    /**
     * Creates a new instance.
     *
     * @param drive          the current drive
     * @param parent         the installer frame providing the language pack
     */
    public DrivesRenderPanel(File drive, InstallerFrame parent) {
        super();
        chooser = new JFileChooser();

        chooser.setLocale(Locale.getDefault());
        // The look-and-feel delegate is rebuilt after the locale is set, so the later name and
        // icon lookups go through a delegate made after that change.
        chooser.updateUI();
        setLayout(new BorderLayout(10, 0));
        setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        lblDrive = new JLabel("", SwingConstants.LEFT) {

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getPreferredSize() {
                Dimension preferredSize = super.getPreferredSize();
                // The height still comes from the text and font; only the width is forced.
                preferredSize.width = 300;
                return preferredSize;
            }
        };

        // The drive must be stored here because the very next line reads it back through
        // getCurrentDrive.
        setCurrentDrive(drive);
        long freeSpace = IoHelper.getFreeSpace(getCurrentDrive().getAbsolutePath());
        String freeSpaceText = parent.langpack.getString("CCPathPanel.freespace") + ": ";
        String freeSpaceValue = "";
        // Any negative result is shown as "n/a"; zero or more is formatted in byte units by
        // Pack.toByteUnitsString.
        if (freeSpace >= 0) {
            freeSpaceValue = Pack.toByteUnitsString(freeSpace);
        } else {
            freeSpaceValue = "n/a";
        }
        String systemDisplayName = "";
        try {
            // On Linux the raw path is shown; on other systems the name comes from the chooser.
            if (OsVersion.IS_LINUX) {
                systemDisplayName = drive.getPath();
            } else {
                systemDisplayName = chooser.getName(drive);
            }
            // The name is clipped against a limit of 250, measured with the label's own font
            // metrics.
            lblDrive.setText(GUIUtils.clipString(systemDisplayName, 250, lblDrive.getFontMetrics(lblDrive.getFont()), true));
            lblDrive.setIcon(chooser.getIcon(drive));
            lblDrive.setIconTextGap(10);
            lblFreeSpaceText = new JLabel(freeSpaceText, SwingConstants.LEFT);
            // Right-aligned and at least 100 wide, so free-space values line up across rows even
            // when short, such as "n/a".
            lblFreeSpaceValue = new JLabel(freeSpaceValue, SwingConstants.RIGHT) {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public Dimension getPreferredSize() {
                    Dimension preferredSize = super.getPreferredSize();
                    preferredSize.width = Math.max(100, preferredSize.width);
                    return preferredSize;
                }
            };
        } catch (Exception ex) {
            // A failed lookup is only logged, and the constructor goes on to lay out the row.
            Debug.error(ex);
        }
        // The tooltip shows the full, unclipped name; it stays empty if the name lookup threw an
        // exception.
        setToolTipText(systemDisplayName);
        add(lblDrive, BorderLayout.WEST);
        // An empty label fills the centre, which pushes the free-space block to the right edge.
        add(new JLabel(), BorderLayout.CENTER);
        JPanel compFreeSpace = new JPanel(new BorderLayout());
        compFreeSpace.setOpaque(false);
        compFreeSpace.add(lblFreeSpaceText, BorderLayout.CENTER);
        compFreeSpace.add(lblFreeSpaceValue, BorderLayout.EAST);

        add(compFreeSpace, BorderLayout.EAST);
    }



    /**
     * merkt sich das aktuelle Laufwerk
     * 
     * @param drive
     */
    public void setCurrentDrive(File drive) {
        this.drive = drive;
    }



    /**
     * liefert das aktuelle Laufwerk
     * 
     * @return File
     */
    public File getCurrentDrive() {
        return this.drive;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(DrivesRenderPanel o) {
        // Paths are compared ignoring case, so "c:\" and "C:\" give 0. Both panels need a drive
        // set.
        return getCurrentDrive().getAbsolutePath().compareToIgnoreCase(o.getCurrentDrive().getAbsolutePath());
    }
}
