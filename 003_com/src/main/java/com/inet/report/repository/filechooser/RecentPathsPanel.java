/*
 * Builds a row with a toggle button, a label and a combo box of folders, and keeps the combo in
 * step with the context's current folder. As a SelectionListener it selects each new current
 * folder in the combo, and adds the folder to the list when it is missing. Choosing a combo entry
 * while the combo is enabled makes that entry the context's current folder. Turning the toggle on
 * disables the combo and the label, and turning it off enables them again. An optional extra
 * action receives the same toggle events.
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

/**
 * Panel showing the recent paths as ComboBox.
 */
public class RecentPathsPanel extends JPanel implements SelectionListener {

    private static final long serialVersionUID = 1L;

    private JComboBox folderCombo;

    private Vector<DavFolder> folders;

    /**
     * Default Constructor.
     * 
     * @param context of the FileChooser
     * @param recentPaths the recent paths; if null or empty the folders below the root folder are offered
     * @param mainListener additional listener for the browser toggle button, may be null
     */
    public RecentPathsPanel( final FileChooserContext context, final List<String> recentPaths, AbstractAction mainListener )
    {
        super( new GridBagLayout() );
        context.addSelectionListener( this );

        JToggleButton fileBrowser = new JToggleButton( Msg.getMsg( "filechooser.browser" ) )
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize()
            {
                Dimension pref = super.getPreferredSize();
                // Fixes the width at 130 pixels and keeps the look-and-feel height; the minimum
                // size below equals this, so the layout cannot shrink the button.
                pref.width = 130;
                return pref;
            }

            @Override
            public Dimension getMinimumSize()
            {
                return getPreferredSize();
            }
        };
        ImageIcon rightIcon = new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/navi_right.gif" ) );
        fileBrowser.setIcon( rightIcon );
        fileBrowser.setRolloverIcon( rightIcon );
        fileBrowser.setSelectedIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/navi_down.gif" ) ) );
        final JLabel locationLabel = new JLabel( Msg.getMsg( "filechooser.location" ) );

        folders = new Vector<DavFolder>();
        // Without recent paths the combo holds at most nine subfolders of the root, sorted,
        // followed by the root. With a null root the list stays empty. Otherwise it holds the
        // recent paths that resolve to a folder below the root.
        if( recentPaths == null || recentPaths.size() == 0 )
        {
            DavFolder root = context.getConnector().getRootFolder();
            if( root != null )
            {
                // The loop stops after nine folders, and the sort comes only after that, so the
                // list holds the first nine that getFolders returns, not the first nine in sorted
                // order.
                List<DavFolder> childs = root.getFolders();
                int count = 0;
                for( DavFolder folder : childs )
                {
                    folders.add( folder );
                    count++;
                    if( count >= 9 )
                    {
                        break;
                    }
                }
                Collections.sort( folders );
                // The root is added after the sort, so it is always the last entry.
                folders.add( root );
            }
        }
        else
        {
            for( String path : recentPaths )
            {
                // walk the path from the root folder like the preselected path of the chooser
                DavFolder folder = context.getConnector().getRootFolder();
                // Empty segments are skipped, so "/a//b/" walks root, a, b. Once a lookup gives
                // null the remaining segments are ignored, and the path is left out.
                for( String name : path.split( "/" ) )
                {
                    if( folder != null && name.length() > 0 )
                    {
                        folder = folder.getFolder( name );
                    }
                }
                if( folder != null )
                {
                    folders.add( folder );
                }
            }
        }

        folderCombo = new JComboBox( folders );
        // Only the combo has a horizontal weight of 1, so it takes all the extra width while the
        // button and the label keep their preferred widths.
        add( fileBrowser, new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        add( locationLabel, new GridBagConstraints( 1, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( folderCombo, new GridBagConstraints( 2, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );

        fileBrowser.addActionListener( new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                if( ((JToggleButton)e.getSource()).isSelected() )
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
        if( mainListener != null )
        {
            fileBrowser.addActionListener( mainListener );
        }

        folderCombo.addActionListener( new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                // Ignored while the browser toggle has the combo disabled. Otherwise
                // setCurrentFolder calls back onFolderChanged here, which finds the folder already
                // in the list.
                if( folderCombo.isEnabled() )
                {
                    context.setCurrentFolder( (DavFolder)folderCombo.getSelectedItem() );
                }
            }
        } );

        // An existing current folder is only shown. Otherwise the combo's initial selection
        // becomes the context's folder, and that call also reaches onFolderChanged.
        DavFolder current = context.getCurrentFolder();
        if( current != null )
        {
            onFolderChanged( current );
        }
        else
        {
            context.setCurrentFolder( (DavFolder)folderCombo.getSelectedItem() );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onFolderChanged( DavFolder newFolder )
    {
        // A folder already in the list, found with equals, is only selected and the list stays
        // unchanged.
        if( folders.contains( newFolder ) )
        {
            folderCombo.setSelectedItem( newFolder );
            return;
        }
        // Cuts the list to nine before adding, so it holds at most ten. For example, the default
        // nine subfolders plus the root make ten, and a new folder drops the root and becomes the
        // tenth entry.
        if( folders.size() >= 9 )
        {
            folders.setSize( 9 );
        }
        folders.add( newFolder );
        // The combo gets a new model built over the changed list, and the new folder is then
        // selected in it.
        folderCombo.setModel( new DefaultComboBoxModel( folders ) );
        folderCombo.setSelectedItem( newFolder );
    }

    /**
     * {@inheritDoc}
     */
    public void onResourcesSelected( DavResource... selection )
    {
        // do nothing
    }
}
