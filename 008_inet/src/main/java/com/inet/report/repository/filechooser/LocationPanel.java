/*
 * Builds the location row of the save content: a browser toggle, a label and a folder combo, kept
 * in step with the chooser state's current folder. The combo list comes either from recent paths
 * resolved against the connector's root folder or from the root's first subfolders. Folders that
 * later become current are appended to it. Picking an entry sets the state's current folder, and
 * turning the toggle on disables the combo and label and runs the caller's action.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.i18n.Messages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Contains the active components for selecting files.
 * 
 */
public class LocationPanel extends JPanel implements FileSelectionListener
{

    private JComboBox folderCombo;

    /**
     * This vector backs the combo model directly; folderChanged edits it and then resets the model
     * so the combo shows the change.
     */
    private Vector folders;

    /** Creates a new instance of the panel.  */
    public LocationPanel( final ChooserState chooserState, List lastUsedPaths, AbstractAction action )
    {
        super( new GridBagLayout() );
        chooserState.addFolderListener( this );
        // The width is pinned to 130 for both preferred and minimum size, so the label and combo
        // start at the same offset whatever the button text.
        JToggleButton browserButton = new JToggleButton( Messages.getText( "filechooser.browser" ) )
            {
                @Override
                public Dimension getPreferredSize()
                {
                    Dimension d = super.getPreferredSize();
                    d.width = 130;
                    return d;
                }

                @Override
                public Dimension getMinimumSize()
                {
                    return getPreferredSize();
                }
            };
        ImageIcon selectedIcon = new ImageIcon( getClass().getResource(
                                                                   "/com/inet/report/repository/filechooser/images/navi_right.gif" ) );
        browserButton.setIcon( selectedIcon );
        browserButton.setRolloverIcon( selectedIcon );
        selectedIcon = new ImageIcon( getClass().getResource(
                                                              "/com/inet/report/repository/filechooser/images/navi_down.gif" ) );
        browserButton.setSelectedIcon( selectedIcon );

        final JLabel locationLabel = new JLabel( Messages.getText( "filechooser.location" ) );
        folders = new Vector();
        // With no recent paths, the combo offers up to 9 subfolders of the root followed by the
        // root itself; otherwise the recent paths that resolve to a folder below the root.
        if( lastUsedPaths == null || lastUsedPaths.size() == 0 )
        {
            DavFolder root = chooserState.getConnector().getRootFolder();
            if( root != null )
            {
                // For example, a root with 12 subfolders yields its first 9 in iteration order,
                // followed by the root as the tenth entry.
                Iterator it = root.getFolders().iterator();
                int count = 0;
                while( it.hasNext() )
                {
                    DavFolder folder = (DavFolder)it.next();
                    folders.add( folder );
                    if( ++count >= 9 )
                        break;
                }
                folders.add( root );
            }
        }
        else
        {
            Iterator it = lastUsedPaths.iterator();
            while( it.hasNext() )
            {
                // walk the path from the root folder
                DavFolder folder = chooserState.getConnector().getRootFolder();
                // Empty segments from leading, trailing or doubled slashes are skipped, so
                // "/a//b/" walks into a and then b; a path whose walk ends in null is left out.
                String[] names = ( (String)it.next() ).split( "/" );
                for( int i = 0; i < names.length && folder != null; i++ )
                {
                    if( names[i].length() > 0 )
                        folder = folder.getFolder( names[i] );
                }
                if( folder != null )
                    folders.add( folder );
            }
        }

        folderCombo = new JComboBox( folders );
        add( browserButton, new GridBagConstraints( 0, 0, 1, 1, 0, 1.0, GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        add( locationLabel, new GridBagConstraints( 1, 0, 1, 1, 0, 1.0, GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( folderCombo, new GridBagConstraints( 2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
        // This listener only toggles enabling; the action passed in does the layout work, such as
        // showing or hiding the file list in createSaveContent.
        browserButton.addActionListener( new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                JToggleButton button = (JToggleButton)e.getSource();
                if( button.isSelected() )
                {
                    folderCombo.setEnabled( false );
                    locationLabel.setEnabled( false );
                }
                else
                {
                    folderCombo.setEnabled( true );
                    locationLabel.setEnabled( true );
                }
            }
        } );
        if( action != null )
        {
            browserButton.addActionListener( action );
        }
        // While the toggle is on, the combo is disabled, so items selected by folderChanged are
        // not sent back to the state as a new current folder.
        folderCombo.addActionListener( new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                if( folderCombo.isEnabled() )
                {
                    chooserState.setCurrentFolder( (DavFolder)folderCombo.getSelectedItem() );
                }
            }
        } );
        // If the combo is empty, getSelectedItem returns null, and the state's current folder is
        // then set to null.
        DavFolder current = chooserState.getCurrentFolder();
        if( current != null )
            folderChanged( current );
        else
        {
            // With no current folder, the first combo entry becomes it, which is a recent folder,
            // a root subfolder or the root.
            chooserState.setCurrentFolder( (DavFolder)folderCombo.getSelectedItem() );
        }
    }

    public void folderChanged( DavFolder folder )
    {
        // Folders are compared with equals; a folder already in the list is just selected, so the
        // list order stays unchanged.
        if( folders.contains( folder ) )
        {
            folderCombo.setSelectedItem( folder );
        }
        else
        {
            // A list of ten or more entries is cut to nine before the append. With ten entries,
            // the tenth is dropped (the root when there were no recent paths), and the new folder
            // becomes the tenth.
            if( folders.size() >= 9 )
                folders.setSize( 9 );
            folders.add( folder );
            folderCombo.setModel( new DefaultComboBoxModel( folders ) );
            folderCombo.setSelectedItem( folder );
        }
    }

    /**
     * Selection changes leave the location combo untouched.
     */
    public void resourcesChanged( DavResource... resources )
    {
    }

}
