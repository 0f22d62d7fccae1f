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

/**
 * This panel is used as a item in a select file chooser and shows the name of
 * the drive and its free space
 */
public class DrivesRenderPanel extends JPanel implements Comparable<DrivesRenderPanel> {
    
    // This JLabel is a specialized GUI element that holds the systemDisplayName and its Icon
    private JLabel lblDrive;
    // A drive like "C:\" or "D:\"
    private File drive;
    private JLabel lblFreeSpaceText;
    private JLabel lblFreeSpaceValue;
    private JFileChooser chooser = null;
    
    /**
     * Instantiates a new drives render panel.
     *
     * @param drive the drive
     * @param parent the parent {@link InstallerFrame}
     */
    public DrivesRenderPanel(File drive, InstallerFrame parent){
        
        // The file chooser is only used to get the system display name and icon of the drive.
        // updateUI applies the locale that was just set.
        chooser = new JFileChooser();
        chooser.setLocale(Locale.getDefault());
        chooser.updateUI();
        
        setLayout(new BorderLayout(10, 0));  // gap: hgap, vgap in pixels
        setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        
        // Applies a fixed width to the JLabel
        lblDrive = new JLabel("", JLabel.LEFT) {
            
            @Override
            public Dimension getMinimumSize() {

                return getPreferredSize();
            }
            
            @Override
            public Dimension getMaximumSize() {

                return getPreferredSize();
            }
            
            @Override
            public Dimension getPreferredSize() {

                Dimension preferredSize = super.getPreferredSize();
                // A fixed width of 300 pixels makes the drive column the same across all rows; the
                // name is clipped to 250 to leave room for the icon.
                preferredSize.width = 300;
                return preferredSize;
            }
        };
        
        // Remember the drive
        setCurrentDrive(drive);
        
        // Get the free space from IoHelper
        long freeSpace = IoHelper.getFreeSpace(getCurrentDrive().getAbsolutePath());
        String freeSpaceText = parent.langpack.getString("CCPathPanel.freespace") + ": ";
        String freeSpaceValue = "";
        
        // A negative free-space value from IoHelper means "unknown" and is shown as "n/a".
        if (freeSpace >= 0) {
            freeSpaceValue = Pack.toByteUnitsString(freeSpace);
        } else {
        	freeSpaceValue = "n/a";
        }
        
        String systemDisplayName = "";
        try{
        	// On Linux the path is used as the name instead of the chooser's display name.
        	if(OsVersion.IS_LINUX){
        		systemDisplayName = drive.getPath();
        	} else {
	        	systemDisplayName = chooser.getName(drive);
        	}
            
            lblDrive.setText(GUIUtils.clipString(systemDisplayName, 250, lblDrive.getFontMetrics(lblDrive.getFont()), true));
            lblDrive.setIcon(chooser.getIcon(drive));
            lblDrive.setIconTextGap(10);
            
            lblFreeSpaceText = new JLabel(freeSpaceText, JLabel.LEFT);
            lblFreeSpaceValue = new JLabel(freeSpaceValue, JLabel.RIGHT){
                
                @Override
                public Dimension getPreferredSize() {

                    Dimension preferredSize = super.getPreferredSize();
                    // The free-space value is at least 100 pixels wide, so the sizes line up in a
                    // right-aligned column.
                    preferredSize.width = Math.max(100, preferredSize.width);
                    return preferredSize;
                }
            };
        } catch(Exception e){
            
            // Failures of the file chooser are only logged
            Debug.error(e, getClass());
        }
        
        setToolTipText(systemDisplayName);
        
        add(lblDrive, BorderLayout.WEST);

        // An empty filler in the center pushes the free-space block to the right edge.
        add(new JLabel(), BorderLayout.CENTER);

        JPanel compFreeSpace = new JPanel(new BorderLayout());
        compFreeSpace.setOpaque(false);
        // If the try block failed, these labels are still null at this point.
        compFreeSpace.add(lblFreeSpaceText, BorderLayout.CENTER);
        compFreeSpace.add(lblFreeSpaceValue, BorderLayout.EAST);
        add(compFreeSpace, BorderLayout.EAST);
    }
    
    /**
     * Sets the current drive.
     *
     * @param drive the new current drive
     */
    public void setCurrentDrive(File drive){
        
        this.drive = drive;
    }
    
    /**
     * Gets the current drive.
     *
     * @return the current drive
     */
    public File getCurrentDrive(){
        
        return drive;
    }
    
    @Override
    public int compareTo(DrivesRenderPanel o) {

        // Drives are ordered by absolute path without regard to case, so "c:\" and "C:\" compare
        // as equal.
        return getCurrentDrive().getAbsolutePath().compareToIgnoreCase(o.getCurrentDrive().getAbsolutePath());
    }
}
