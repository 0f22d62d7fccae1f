/*
 * Builds a horizontal split pane with a folder tree on the left and a ChooserPanel file view on
 * the right, both built on the same FileChooserContext. When it is built, the file view loads the
 * folder the tree has selected. The pane binds the menu-shortcut+A keystroke while focus is inside
 * it, and passes it to whatever action the current file view binds to that keystroke. Focus
 * requests to the pane go to the file view instead, on the event thread.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.filechooser.directorytree.FolderTreePanel;
import com.inet.report.repository.filechooser.view.ActiveView;
import com.inet.report.repository.filechooser.view.ChooserPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Panel with a Folder view and a File view.
 */
public class DirectoryTreePanel extends JSplitPane
{
    private static final long serialVersionUID = -1660651237790658182L;

    private int type;

    private FileChooserContext context;

    private ChooserPanel fileListView;

    /**
     * Default Constructor
     * 
     * @param context of the dialog with the Server connection
     * @param type as the mode the FileChooser should have
     */
    public DirectoryTreePanel( FileChooserContext context, int type )
    {
        super( JSplitPane.HORIZONTAL_SPLIT );
        // With a resize weight of 0.25, the left folder tree gets a quarter of any extra width and
        // the file view gets the rest.
        setResizeWeight( 0.25 );
        this.context = context;
        this.type = type;
        init();
    }

    private void init()
    {
        setBorder( new EmptyBorder( 0, 0, 10, 0 ) );

        FolderTreePanel folders = new FolderTreePanel( context, true );
        add( folders );

        fileListView = new ChooserPanel( context, type );
        add( fileListView );
        // Loads the first listing from the tree's selection, so the file view has content before
        // the user picks another folder.
        fileListView.loadFolder( folders.getSelectedFolder() );

        // forward the select-all shortcut to the currently active file view
        KeyStroke selectAll = KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        // The binding uses the ancestor-of-focused map, so it fires while any child of the pane
        // has focus, unless the focused child handles the keystroke first.
        getInputMap( JSplitPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( selectAll, "selectAll" );
        getActionMap().put( "selectAll", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                ActiveView activeView = fileListView.getCurrentView();
                if( activeView != null )
                {
                    JPanel view = activeView.getPanel();
                    // Looks up the same keystroke in the view's WHEN_FOCUSED input map and action
                    // map; if the view has no binding or no action for it, the shortcut does
                    // nothing.
                    Object s = view.getInputMap().get( selectAll );
                    Action action = view.getActionMap().get( s );
                    if( action != null )
                    {
                        ((AbstractAction)action).actionPerformed( e );
                    }
                }
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestFocus()
    {
        // Deferred with invokeLater so the request runs on the event thread after the events
        // already queued, and goes to the file view rather than the split pane.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                fileListView.requestFocus();
            }
        } );
    }
}
