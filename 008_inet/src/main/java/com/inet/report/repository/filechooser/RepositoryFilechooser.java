package com.inet.report.repository.filechooser;

import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.tagging.TagSelectionPanel;
import com.inet.report.repository.filechooser.tagging.TaggedDavResource;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.WebdavResource;

/**
 * A repository file chooser dialog.
 */
public class RepositoryFilechooser
{

    JDialog dialog = null;

    ChooserState chooserState;

    private List lastUsedPaths;

    private String suggestedFileName;

    private List tags;

    DavResource[] selectedResources = null;

    private LocationPanel locationPanel;

    ButtonPanel buttonPanel;

    SaveAsPanel saveAsPanel;

    TagSelectionPanel tagPanel;

    ChooserSplitPane fileListPanel;

    final static public int OPEN_DIALOG = 0;

    final static public int SAVE_DIALOG = 1;

    final static public int CANCEL_OPTION = 1;

    final static public int APPROVE_OPTION = 0;

    final static public int ERROR_OPTION = -1;

    private TaggedDavResource tagModel;

    /**
     * Creates a new instance of the repository filechooser.
     * 
     * @param connector the server connection used by the fileview
     */
    public RepositoryFilechooser( WebDavConnector connector )
    {
        chooserState = new ChooserState( connector );
        // The history registers itself with the state, so no reference is kept here.
        new NavigationHistory( chooserState );
    }

    /** 
     * Sets the path of the current folder.
     */
    public void setSelectedPath( String path )
    {
        if( chooserState != null )
        {
            WebDavConnector connector = chooserState.getConnector();
            if( connector != null )
            {
                DavFolder rootFolder = connector.getRootFolder();
                DavFolder result = null;
                if( rootFolder != null && rootFolder.exists() )
                {
                    // Empty segments from leading, trailing or doubled slashes are skipped, so
                    // "/a//b/" walks a then b.
                    String[] parts = path.split( "/" );
                    for( int i = 0; i < parts.length; i++ )
                    {
                        String name = parts[i];
                        if( name.length() > 0 )
                            rootFolder = rootFolder.getFolder( name );
                    }
                    result = rootFolder;
                }
                // The folder is only changed when every segment resolved to an existing folder;
                // otherwise the current folder stays as it was.
                if( result != null && result.exists() )
                    chooserState.setCurrentFolder( result );
            }
        }
    }

    /** 
     * Sets the paths of the last used folders. 
     */
    public void setLastUsedPaths( List lastUsedPaths )
    {
        this.lastUsedPaths = lastUsedPaths;
    }

    /** Sets the default name for the SaveAs action. */
    public void setSuggestedFileName( String name )
    {
        suggestedFileName = name;
    }

    /** Sets the tags for selection. */
    public void setTags( List tags )
    {
        this.tags = tags;
    }

    public List getTags()
    {
        return tagPanel.getPendingTags();
    }

    /** 
     * Pops up an open file dialog. 
     * 
     * @param parent The parent Frame containing this component
     * @return The option chosen by the user.
     */
    @SuppressWarnings( "boxing" )
    public int showOpenDialog( Frame parent )
    {
        return showDialog( parent, OPEN_DIALOG );
    }

    /** 
     * Pops up a save file dialog. 
     * 
     * @param parent The parent Frame containing this component
     * @return The option chosen by the user.
     */
    @SuppressWarnings( "boxing" )
    public int showSaveDialog( Frame parent )
    {
        return showDialog( parent, SAVE_DIALOG );
    }

    /** 
     * Pops up a filechooser dialog, either an open dialog or a save dialog. 
     * 
     * @param frame The parent Frame containing this component
     * @param dialog The dialog type. Must be one of the following:
     * the filechooser.OPEN_DIALOG or filechooser.SAVE_DIALOG.
     * @return The option chosen by the user or ERROR_OPTION if no connection could be made.
     */
    public int showDialog( Frame frame, int dialog )
    {
        return openDialog( frame, dialog );
    }

    /**
     * Builds the dialog behind a progress display, then shows it modally and returns the button
     * panel's result once it closes.
     */
    private int openDialog( Frame frame, int mode )
    {
        DialogTask task = new DialogTask( this, frame, mode );
        ProgressRunner runner = new ProgressRunner( frame, task );
        dialog = null;
        try
        {
            dialog = (JDialog)runner.call();
        }
        catch( InterruptedException ex )
        {
            ex.printStackTrace();
        }
        catch( ExecutionException ex )
        {
            ex.printStackTrace();
        }
        // A null dialog means the connection check failed or the task threw; both end in an error
        // message and ERROR_OPTION.
        if( dialog == null )
        {
            JOptionPane.showMessageDialog( frame, Messages.getText( "filechooser.error.connect" ),
                                           Messages.getText( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
            return ERROR_OPTION;
        }
        dialog.pack();

        if( frame != null )
        {
            dialog.setLocationRelativeTo( frame );
        }
        // Only the open dialog sets this panel; focus is requested after the dialog is shown,
        // because a component cannot take focus before it is visible.
        if( fileListPanel != null )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    fileListPanel.requestFocus();
                }
            } );
        }
        // The dialog is modal, so this call blocks until it is closed.
        dialog.setVisible( true );
        return buttonPanel.getResult();
    }

    /** Creates a list of all files that are available in the current folder. */
    final ChooserSplitPane createFileListPanel()
    {
        return new ChooserSplitPane( chooserState, RepositoryFilechooser.OPEN_DIALOG );
    }

    /** Creates the components for the save-as tab. */
    final Container createSaveContent()
    {
        JPanel content = new JPanel( new GridBagLayout() );
        content.setPreferredSize( new Dimension( 400, 220 ) );

        saveAsPanel = new SaveAsPanel( chooserState, buttonPanel, suggestedFileName );
        content.add( saveAsPanel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                          GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        AbstractAction action = new AbstractAction()
        {
            private ChooserSplitPane fileList;

            public void actionPerformed( ActionEvent e )
            {
                // The save-mode list is created on first toggle and reused, so its state survives
                // hiding and showing.
                if( fileList == null )
                    fileList = new ChooserSplitPane( chooserState, RepositoryFilechooser.SAVE_DIALOG );
                JToggleButton button = (JToggleButton)e.getSource();
                if( button.isSelected() )
                {
                    content.add( fileList, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                                   GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
                }
                else
                {
                    content.remove( fileList );
                }
                // Repacks so the dialog grows or shrinks with the list.
                dialog.pack();
            }
        };
        locationPanel = new LocationPanel( chooserState, lastUsedPaths, action );
        content.add( locationPanel, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                                            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        tagPanel = new TagSelectionPanel( true, chooserState );
        tagModel = null;
        try
        {
            // If the tag model cannot be built, the tag panel still appears, but with an empty
            // list.
            tagModel = new TaggedDavResource( new WebdavResource( chooserState.getConnector().getHttpUrl() ),
                                              chooserState.getConnector().getRootFolder() );
        }
        catch( HttpException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        if( tagModel != null )
        {
            // Preset tags are written to the model only when a non-empty list was supplied.
            if( tags != null && tags.size() > 0 )
                tagModel.saveTags( tags );
            List list = new ArrayList();
            list.add( tagModel );
            tagPanel.setTags( list );
        }
        else
            tagPanel.setTags( new ArrayList() );
        content.add( tagPanel, new GridBagConstraints( 0, 3, 1, 1, 1, 0.1, GridBagConstraints.NORTHWEST,
                                                       GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        return content;
    }

    /**
     * Returns the selected resources.
     *
     * @return the selected resources or <code>null</code>
     */
    public DavResource[] getSelectedResources()
    {
        return selectedResources;
    }

}
