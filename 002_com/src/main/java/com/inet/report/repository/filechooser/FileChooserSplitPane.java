package com.inet.report.repository.filechooser;

import com.inet.report.repository.filechooser.directorytree.DirectoryTreePanel;
import com.inet.report.repository.filechooser.view.FileChooserPanel;
import com.inet.report.repository.filechooser.view.FileView;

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
 * This class partitions the Panel. Partition in the Treepanel to chose all the folder of the WebServer and in the panel to 
 * select files or folders
 */
public class FileChooserSplitPane extends JSplitPane
{

    private FileChooser controller;

    private FileChooserPanel contentSwitcher;

    private int type;

    /**
     * Sets the layout of the panel. Creates the splitpane, which allows to navigate through the folders (organisation-panel).
     * Adds it to the Layout.
     * @param controller the file chooser that holds the current folder and selection
     * @param type the type passed on to the panel in which folders and files are listed
     */
    public FileChooserSplitPane( FileChooser controller, int type )
    {
        super( JSplitPane.HORIZONTAL_SPLIT );
        // The folder tree on the left receives a quarter of any extra width.
        setResizeWeight( 0.25 );
        this.controller = controller;
        this.type = type;
        buildLayout();
    }

    /**
     * Build layout, add DirectoryTreePanel and FileChooserPanel. Adds the "Select All" key binding
     */
    private void buildLayout()
    {
        setBorder( new EmptyBorder( 0, 0, 10, 0 ) );

        // The tree is built first, so its selected folder can seed the content panel below.
        final DirectoryTreePanel treePanel = new DirectoryTreePanel( controller, true );

        add( treePanel );

        contentSwitcher = new FileChooserPanel( controller, type );

        add( contentSwitcher );
        contentSwitcher.setFolder( treePanel.getSelectedFolder() );

        // add "Select All"
        KeyStroke selectAllstroke = KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        // Bound on the split pane as ancestor, so select all works wherever focus is inside, the
        // tree included.
        getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( selectAllstroke, "selectAll" );
        getActionMap().put( "selectAll", new AbstractAction()
        {

            @Override
            public void actionPerformed( ActionEvent actionEvent )
            {
                FileView currentView = contentSwitcher.getCurrentView();
                if( currentView != null )
                {
                    JPanel view = currentView.getPanel();

                    // The shortcut is forwarded to the current view's own binding for the same
                    // keystroke; a view without one ignores it.
                    Object key = view.getInputMap().get( selectAllstroke );
                    Action a = view.getActionMap().get( key );
                    if( a != null )
                    {
                        ( (AbstractAction)a ).actionPerformed( actionEvent );
                    }
                }
            }
        } );
    }

    /**
     * focus goes to the panel with the folders and files
     */
    @Override
    public void requestFocus()
    {
        // Deferred until pending events are processed. Focus goes to the content panel, never to
        // the split pane itself.
        SwingUtilities.invokeLater( new Runnable()
        {

            @Override
            public void run()
            {
                contentSwitcher.requestFocus();
            }
        } );
    }

}
