/*
 * Builds the installer's install-directory row: a label, a text field with the path, a button that
 * opens a directory chooser, and an optional italic note on the path format. Label and note texts
 * come from the language pack under keys made from the owning panel's simple class name, such as
 * <Name>.installPath and <Name>.pathInfo, with "win" appended on Windows. The chooser and
 * isValidated both depend on checkPathWritable, which judges a path by its first existing
 * ancestor. A directory that does not exist yet is therefore accepted when that ancestor is
 * writable. Validation errors go to the owning panel's emitError.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.OsVersion;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class PathPanel extends JPanel implements Selectable {

    /**
     * Supplies the language pack and is the owner window of the chooser dialog.
     */
    private InstallerFrame parent;

    private JLabel         lblInstallPath;

    private JTextField     txtInstallPath;

    private JButton        btnDirChooser;

    private String         defaultInstallPath;

    /**
     * Owning panel: its simple class name prefixes the language keys, and it receives validation
     * errors.
     */
    private AbstractPanel  absPanel;

    /**
     * Created only when the language pack yields a path-format note; it stays null otherwise.
     */
    private JLabel         lblPathInfo;

    public PathPanel( InstallerFrame parent, String defaultInstallPath, AbstractPanel absPanel )
    {
        this.parent = parent;
        this.defaultInstallPath = defaultInstallPath;
        this.absPanel = absPanel;

        setLayout( new BorderLayout() );

        add( createPathPanel(), BorderLayout.CENTER );
    }

    /**
     * Only the text "true", in any case, hides the panel; any other value, including null, shows
     * it, and a hidden panel always passes isValidated.
     */
    public void isRemoteInstallation( String isRemoteInstallation )
    {
        this.setVisible( !"true".equalsIgnoreCase( isRemoteInstallation ) );
    }

    /**
     * Creates the panel for the path selection
     * 
     * @return the created panel
     */
    private JPanel createPathPanel()
    {
        // the panel for the path selection
        JPanel pnl = new JPanel();
        pnl.setLayout( new GridBagLayout() );
        // ServletPanel.installPath is a fixed key, so the border title is the same whichever panel
        // owns this row.
        pnl.setBorder( BorderFactory.createTitledBorder( parent.langpack.getString( "ServletPanel.installPath" ) ) ); //$NON-NLS-1$

        // label for the path field
        lblInstallPath = new JLabel( ( GraphicsEnvironment.isHeadless()
                        ? parent.langpack.getString( absPanel.getClass().getSimpleName() + ".installPath" ) //$NON-NLS-1$
                                        + " "
                                        + parent.langpack.getString( absPanel.getClass().getSimpleName() + ".pathInfo"
                                                        + ( OsVersion.IS_WINDOWS ? "win" : "" ) ) : parent.langpack
                                        .getString( absPanel.getClass().getSimpleName() + ".installPath" ) )
                        + ":" );
        // Headless, the label reads the installPath text, a space, the pathInfo text, then a
        // colon; with a display it is just the installPath text and a colon. In both cases the
        // separate note label below may also be added.
        lblInstallPath.setName( "lblInstallPath" ); //$NON-NLS-1$

        // textfield for the path field
        txtInstallPath = new JTextField( defaultInstallPath );
        txtInstallPath.setName( "txtInstallPath" ); //$NON-NLS-1$
        lblInstallPath.setLabelFor( txtInstallPath );

        // button to open a file chooser
        btnDirChooser = new JButton();
        // If the folder icon can't be loaded, the button falls back to a "..." caption so it still
        // shows something.
        try {
            btnDirChooser.setIcon( ResourceManager.getInstance().getImageIconResource(
                            "com/inet/setup/images/folder_open_16.png" ) ); //$NON-NLS-1$
        }
        catch( ResourceNotFoundException ex ) {
            btnDirChooser.setText( "..." ); //$NON-NLS-1$
        }
        catch( IOException ex ) {
            btnDirChooser.setText( "..." ); //$NON-NLS-1$
        }
        btnDirChooser.setName( "btnDirChooser" ); //$NON-NLS-1$
        btnDirChooser.setMargin( new Insets( 0, 3, 0, 3 ) );
        btnDirChooser.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e )
            {

                // The chooser starts from whatever is typed, and it returns null on cancel or when
                // the chosen directory is not writable, which leaves the field unchanged.
                File path = getDirectoryFileFromChooser( txtInstallPath.getText(), null );
                if( path != null ) {
                    String absolutePath = path.getAbsolutePath();
                    // One trailing separator is removed, so "/opt/app/" becomes "/opt/app".
                    if( absolutePath.endsWith( String.valueOf( File.separatorChar ) ) ) {
                        absolutePath =
                                        absolutePath.substring( 0,
                                                                absolutePath.length()
                                                                                - String.valueOf( File.separatorChar )
                                                                                                .length() );
                    }

                    txtInstallPath.setText( absolutePath );
                }
            }
        } );

        // adding the components to the panel
        pnl.add( lblInstallPath, new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF,
                                                         0, 0 ) );

        // The path field is the only component in the first row with weightx 1.0, so it takes all
        // extra width.
        pnl.add( txtInstallPath, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         GUIUtils.removeGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 3,
                                                                             10 ), 0, 0 ) );
        pnl.add( btnDirChooser, new GridBagConstraints( 2, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL, GUIUtils.removeGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ),
                                                        0, 0 ) );

        String text =
                        parent.langpack
                                        .getString( absPanel.getClass().getSimpleName() + ".pathInfo" //$NON-NLS-1$
                                                                        + ( OsVersion.IS_WINDOWS ? "win" : "" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // When the lookup returns the key text itself, ignoring case, no note is treated as
        // defined and no info label is added.
        if( !text.equalsIgnoreCase( absPanel.getClass().getSimpleName() + ".pathInfo" //$NON-NLS-1$
                + ( OsVersion.IS_WINDOWS ? "win" : "" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$
            // label to show a note with the information about the path
            // format
            lblPathInfo = new JLabel( text );
            Font font = lblPathInfo.getFont();
            lblPathInfo.setFont( new Font( font.getName(), Font.ITALIC, font.getSize() ) );

            // The note sits in row 1, under the field and button, spanning both columns.
            pnl.add( lblPathInfo, new GridBagConstraints( 1, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                          GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF,
                                                          0, 0 ) );
        }
        return pnl;
    }

    /**
     * Collects all components from this panel for width calculation
     * 
     * @return the list of components
     */
    public ArrayList<JComponent> getComponentsForWidthCalculation()
    {
        ArrayList<JComponent> comp = new ArrayList<JComponent>();
        // Only the label is collected; the field and button are left out.
        comp.add( lblInstallPath );

        return comp;
    }

    /**
     * Returns the path
     * 
     * @return the path
     */
    public String getPath()
    {
        // Trimmed and stripped of one trailing separator: " /opt/app/ " gives "/opt/app".
        String path = txtInstallPath.getText().trim();
        if( path.endsWith( String.valueOf( File.separatorChar ) ) ) {
            path = path.substring( 0, path.length() - String.valueOf( File.separatorChar ).length() );
        }
        return path;
    }

    /**
     * Sets a path
     * 
     * @param path the path
     */
    public void setPath( String path )
    {
        // Stored as given; trimming and separator removal happen only when the path is read back
        // through getPath.
        txtInstallPath.setText( path );
    }

    /**
     * Checks if the path is a valid directory
     * 
     * @return null, if the path is valid, the component for focus if it's not
     */
    @Override
    public JComponent isValidated()
    {
        // A hidden panel, such as on a remote installation, always passes.
        if( !isVisible() ) {
            return null;
        }
        // An empty path fails, as does one whose first existing ancestor is not writable;
        // "/opt/newapp" with no such directory passes when "/opt" is writable.
        if( getPath().length() == 0 || !checkPathWritable( new File( getPath() ) ) ) {
            absPanel.emitError( null, parent.langpack.getString( absPanel.getClass().getSimpleName() + ".noPath" ) ); //$NON-NLS-1$

            return txtInstallPath;
        }
        return null;
    }

    /**
     * Shows a filechooser and returns the selected directory
     * 
     * @param defaultPath the default path of the filechooser
     * @param chooserHeading the chooser title
     * @return the selected directory or null
     */
    public File getDirectoryFileFromChooser( String defaultPath, String chooserHeading )
    {
        final JFileChooser chooser;
        // The chooser opens at the nearest existing ancestor of defaultPath: "/opt/app/new" with
        // only "/opt" present starts in "/opt".
        File defaultFile = new File( defaultPath );

        // A path without a parent, such as a bare name or an empty string, skips the walk and uses
        // the fallback start directory.
        if( defaultPath != null && defaultPath.length() > 0 && defaultFile.getParentFile() != null ) {
            while( !defaultFile.exists() ) {
                if( defaultFile.getParentFile() != null ) {
                    defaultFile = defaultFile.getParentFile();
                } else {
                    break;
                }
            }
            chooser = new JFileChooser( defaultFile.getAbsolutePath() );
            chooser.setLocale( Locale.getDefault() );
            chooser.updateUI();
        }
        else {
            // Without a usable default the start is new File(""), except on Windows, where the
            // folder named by the ProgramFiles environment variable is used.
            File file = new File( "" ); //$NON-NLS-1$
            if( OsVersion.IS_WINDOWS ) {
                file = new File( System.getenv( "ProgramFiles" ) ); //$NON-NLS-1$
            }
            chooser = new JFileChooser( file );
            chooser.setLocale( Locale.getDefault() );
            chooser.updateUI();
        }

        // Only directories can be selected.
        chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

        if( chooserHeading != null && chooserHeading.length() > 0 ) {
            chooser.setDialogTitle( chooserHeading );
        }
        else {
            chooser.setDialogTitle( parent.langpack.getString( "ServletPanel.installPath" ) ); //$NON-NLS-1$
        }

        // The filter shows only directories that pass checkPathWritable, and its description comes
        // from the language pack.
        chooser.setFileFilter( new FileFilter() {

            @Override
            public String getDescription()
            {
                return parent.langpack.getString( "ServletPanel.directorys_only" ); //$NON-NLS-1$
            }

            @Override
            public boolean accept( File f )
            {
                if( f.isDirectory() && checkPathWritable( f ) )
                    return true;
                else
                    return false;
            }
        } );
        int returnVal = chooser.showOpenDialog( parent );

        if( returnVal == JFileChooser.APPROVE_OPTION ) {
            // The selection is checked again after approval; an unwritable choice returns null,
            // just like cancelling.
            if( checkPathWritable( chooser.getSelectedFile() ) ) {
                return chooser.getSelectedFile();
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Checks, if the given file or directory is writable
     * 
     * @param file the file to check
     * @return true, if the file or directory is writable
     */
    private boolean checkPathWritable( File file )
    {
        // walk up to the first existing parent and check whether it is writable
        while( !file.exists() ) {
            file = file.getParentFile();
            // A relative name like "data" has no parent, so if it does not exist the walk ends
            // here with false.
            if( file == null ) {
                Debug.log( "checkPathWritable file is NULL ", getClass() );
                return false;
            }
        }
        Debug.log( "checkPathWritable " + file.canWrite(), getClass() );
        return file.canWrite();
    }
}
