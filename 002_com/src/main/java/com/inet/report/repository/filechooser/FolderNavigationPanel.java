/*
 * Location bar for the chooser: a toggle button, a label and a combobox of folders, kept in step
 * with the FileChooser's current folder in both directions. Picking a combobox entry makes it the
 * current folder, and as a SelectionListener the panel selects or appends any folder the chooser
 * switches to. The initial entries come either from the root folder's subfolders or from the given
 * path list. While the toggle button is selected, the combobox and label are disabled, so combobox
 * selections are no longer forwarded. At the end, the constructor either shows the chooser's
 * current folder or makes the combobox's first entry current.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class FolderNavigationPanel extends JPanel implements SelectionListener //Combobox
{

    private JComboBox folderComboBox;
    /**
     * Entries of the combobox; selectFolder appends to it and then rebuilds the combobox model
     * from it.
     */
    private Vector<DavFolder> recentFolders;

    /**
     * Hinzufügen aller Combobox den Inhalten, dem Toggle Button und dem Label. Hinzufügen der Listener.
     * @param fc the file chooser that holds the current folder
     * @param repositoryRoot if null or empty, the sub folders of the root folder are offered in the combobox
     * @param customButton optional additional action of the toggle button
     */
    public FolderNavigationPanel( FileChooser fc, List<String> repositoryRoot, AbstractAction customButton )
    {
        super( new GridBagLayout() );
        // Registered before the combobox exists; the first callback only arrives from the
        // setCurrentFolder call at the end of the constructor.
        fc.addFolderListener( this );
        JToggleButton tree2 = new JToggleButton( Msg.getMsg( "filechooser.browser" ) )
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension result = super.getPreferredSize();
                // Fixed width of 130 with the computed height; the minimum equals the preferred
                // size, so the GridBagLayout never shrinks the button.
                result.width = 130;
                return result;
            }

            @Override
            public Dimension getMinimumSize()
            {
                return getPreferredSize();
            }
        };
        ImageIcon icon = new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/navi_right.gif" ) );
        tree2.setIcon( icon );
        tree2.setRolloverIcon( icon );
        tree2.setSelectedIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/navi_down.gif" ) ) );
        final JLabel icomboBoxLabel = new JLabel( Msg.getMsg( "filechooser.location" ) );
        recentFolders = new Vector<>();
        // A non-empty repositoryRoot list offers the paths in it that resolve to a folder below
        // the root.
        if( repositoryRoot == null || repositoryRoot.size() == 0 )
        {
            DavFolder root = fc.getConnector().getRootFolder();
            if( root != null )
            {
                List<DavFolder> subset = root.getFolders();
                // At most nine subfolders are taken, in the order getFolders returns them. Sorting
                // only happens afterwards, so with twelve subfolders the first nine returned are
                // sorted, not the first nine by name.
                int k = 0;
                for( DavFolder fo : subset )
                {
                    recentFolders.add( fo );
                    k++;
                    if( k >= 9 )
                        break;
                }
                Collections.sort( recentFolders );
                // The root is appended after sorting, so it is always the last entry, giving at
                // most ten entries.
                recentFolders.add( root );
            }
        }
        else
        {
            for( String path : repositoryRoot )
            {
                // walk the path from the root folder, e.g. "/home/user"
                DavFolder fo = fc.getConnector().getRootFolder();
                // Empty segments are skipped, so "/home/user" and "home//user" resolve alike, and
                // "/" or "" yields the root itself. Once a lookup gives null, the remaining
                // segments are ignored and the path is left out.
                for( String name : path.split( "/" ) )
                {
                    if( fo != null && name.length() > 0 )
                        fo = fo.getFolder( name );
                }
                if( fo != null )
                    recentFolders.add( fo );
            }
        }
        folderComboBox = new JComboBox( recentFolders );
        // Columns 0 to 2 hold button, label and combobox; only the combobox has weightx 1, so it
        // takes all extra width.
        add( tree2, new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        add( icomboBoxLabel, new GridBagConstraints( 1, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( folderComboBox, new GridBagConstraints( 2, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
        tree2.addActionListener( new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Selected disables the combobox, which also stops its listener below from
                // changing the current folder.
                if( ( (JToggleButton)e.getSource() ).isSelected() )
                {
                    folderComboBox.setEnabled( false );
                    icomboBoxLabel.setEnabled( false );
                }
                else
                {
                    folderComboBox.setEnabled( true );
                    icomboBoxLabel.setEnabled( true );
                }
            }
        } );
        if( customButton != null )
            tree2.addActionListener( customButton );
        folderComboBox.addActionListener( new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Selections are forwarded only while the combobox is enabled.
                if( folderComboBox.isEnabled() )
                    fc.setCurrentFolder( (DavFolder)folderComboBox.getSelectedItem() );
            }
        } );
        // Without a current folder, the combobox's initial selection becomes current. That is the
        // first entry, or null if the list is empty.
        DavFolder currentFolder = fc.getCurrentFolder();
        // With an empty list the selected item is null, so null becomes current and folderChanged
        // then appends a null entry through selectFolder.
        if( currentFolder != null )
            selectFolder( currentFolder );
        else
            fc.setCurrentFolder( (DavFolder)folderComboBox.getSelectedItem() );
    }

    @Override
    public void folderChanged( DavFolder folder )
    {
        selectFolder( folder );
    }

    /**
     * selects/adds the specified Folder for the field
     */
    public void selectFolder( DavFolder folder )
    {
        // Membership uses equals; a listed folder is only selected, and the order stays unchanged.
        if( recentFolders.contains( folder ) )
        {
            folderComboBox.setSelectedItem( folder );
            return;
        }
        // Truncates to the first nine entries before appending. For example, nine subfolders plus
        // root: the root at index 9 is dropped and the new folder takes its place, so the list
        // stays at ten.
        if( recentFolders.size() >= 9 )
            recentFolders.setSize( 9 );
        recentFolders.add( folder );
        // A new model is set because the vector was changed directly.
        folderComboBox.setModel( new DefaultComboBoxModel( recentFolders ) );
        folderComboBox.setSelectedItem( folder );
    }

    /**
     * Only folder changes matter here; selection changes are ignored.
     */
    @Override
    public void resourcesChanged( DavResource... resources )
    {
    }

}
