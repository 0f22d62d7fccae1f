/*
 * Edits a list of permitted URLs: a URL typed into the chooser field is added to a JList from the
 * toolbar, and selected entries can be removed. The whole list is read and written as a
 * ';'-separated string. LocalBehavior watches the field's text and the list's selection to switch
 * the add and remove actions on and off. Each add or remove fires the "RepositoryEvent" property
 * change for listeners. setUrls replaces the model without firing it.
 */
package com.inet.report.config.gui.widget;

import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Localizer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class implements a panel that provides gui elements for setting URL permissions.
 */
public class UrlPermissionPanel extends JPanel
{
    private UrlChooserPanel urlField = new UrlChooserPanel();

    private JList urlList = new JList();

    private JToolBar toolBar = new JToolBar();

    /**
     * One listener serves both text edits and list selection; it only toggles whether the add and
     * remove actions are enabled.
     */
    private LocalBehavior behavior = new LocalBehavior();

    /**
     * Action for adding a URL.
     */
    private AbstractAction addAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {

            // A field that yields no URL shows an error and adds nothing. A URL already in the
            // list, compared with URL.equals, is also refused, so the list holds no duplicates.
            URL newUrl = urlField.getUrl();
            if( newUrl != null )
            {
                DefaultListModel model = (DefaultListModel)urlList.getModel();
                if( !model.contains( newUrl ) )
                {
                    model.addElement( newUrl );
                    fireRepositoryChanged();
                }
                else
                {
                    String message = Localizer.translate( "Permission.urlAllreadyExists" );
                    JOptionPane.showMessageDialog( UrlPermissionPanel.this, message,
                        Localizer.translate( "Logging.log.level.WARN" ), JOptionPane.ERROR_MESSAGE );
                }
            }
            else
            {
                String message = Localizer.translate( "Permission.couldntAddUrl" );
                JOptionPane.showMessageDialog( UrlPermissionPanel.this, message,
                    Localizer.translate( "Logging.log.level.WARN" ), JOptionPane.ERROR_MESSAGE );
            }
        }
    };

    private AbstractAction removeAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {
            // remove selected rows from list and disable remove button
            int[] selIdx = urlList.getSelectedIndices();
            DefaultListModel model = (DefaultListModel)urlList.getModel();


            // Removes from the highest selected index down so the lower indices stay valid while
            // elements shift.
            for( int i = selIdx.length - 1; i >= 0; i-- )
                model.removeElementAt( selIdx[i] );

            fireRepositoryChanged();
        }
    };

    private AbstractAction editAction = new AbstractAction()
    {
        public void actionPerformed( ActionEvent e )
        {
        }
    };

    /**
     * Creates a {@link UrlPermissionPanel} where a list of permitted URLs can be given.
     */
    public UrlPermissionPanel()
    {
        buildUi();
    }

    /**
     * crate the ui.
     */
    private void buildUi()
    {
        DefaultListModel model = new DefaultListModel();
        urlList.setModel( model );

        addAction.putValue( Action.SMALL_ICON, Main.getIcon( "pattern_add_16.gif" ) );
        addAction.putValue( Action.NAME, Localizer.translate( "Permission.addPattern" ) );
        addAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Permission.addURL" ) );
        removeAction.putValue( Action.SMALL_ICON, Main.getIcon( "delete_16.png" ) );
        removeAction.putValue( Action.NAME, Localizer.translate( "Permission.Remove" ) );
        removeAction.putValue( Action.SHORT_DESCRIPTION, Localizer.translate( "Permission.removeURL" ) );

        editAction.putValue( Action.SMALL_ICON, Main.getIcon( "edit_16.gif" ) );
        editAction.putValue( Action.NAME, Localizer.translate( "Permission.Edit" ) );

        toolBar.add( addAction );
        toolBar.add( removeAction );
        // Hooks LocalBehavior up while building, so add and remove follow the field and the
        // selection from the first edit on.
        urlField.addTextListener( behavior );
        urlList.addListSelectionListener( behavior );

        toolBar.setFloatable( false );

        setLayout( new GridBagLayout() );
        JScrollPane pane = new JScrollPane( urlList );
        pane.setPreferredSize( new Dimension( 100, 70 ) );
        add( urlField, new GridBagConstraints( 0, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( toolBar, new GridBagConstraints( 0, 1, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( pane, new GridBagConstraints( 0, 2, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
            5, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * this method is called when the list of URLs got changed
     */
    private void fireRepositoryChanged()
    {
        // The old and new values differ, so every call delivers an event; equal values would be
        // dropped by the property change support.
        firePropertyChange( "RepositoryEvent", Boolean.FALSE, Boolean.TRUE );
    }

    /**
     * sets a list of URLs, that will be shown.
     * 
     * @param urls
     */
    public void setUrls( String urls )
    {
        DefaultListModel model = new DefaultListModel();
        urlList.setModel( model );
        if( urls != null )
        {
            String[] list = urls.split( ";" );
            for( int i = 0; i < list.length; i++ )
            {
                try
                {
                    URL url = new URL( list[i] );
                    model.addElement( url );
                }
                catch( MalformedURLException e )
                {
                    // ignore
                }
            }
        }
    }

    /**
     * get the URLs that are given.
     * 
     * @return the urls that are given
     */
    public String getUrls()
    {
        String urls = new String();

        ListModel model = this.urlList.getModel();

        for( int i = 0; i < model.getSize(); i++ )
        {
            urls += model.getElementAt( i ) + ";";
        }

        return urls;
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabled( boolean enabled )
    {
        // Clearing the selection first means remove is always disabled after this call until the
        // user selects an entry again; add depends on whether the field currently holds a URL.
        this.urlList.setSelectedIndex( -1 );
        for( int i = 0; i < getComponentCount(); i++ )
            getComponent( i ).setEnabled( enabled );
        addAction.setEnabled( enabled && urlField.getUrl() != null );
        removeAction.setEnabled( urlList.getSelectedIndex() != -1 && enabled );
        editAction.setEnabled( false );
        urlList.setEnabled( enabled );
    }

    class LocalBehavior implements DocumentListener, ListSelectionListener
    {
        /**
         * {@inheritDoc}
         */
        public void changedUpdate( DocumentEvent e )
        {
        }

        /**
         * {@inheritDoc}
         */
        public void insertUpdate( DocumentEvent e )
        {
            // Re-evaluated on every insert and removal of text, so add is enabled only while the
            // field yields a URL.
            addAction.setEnabled( urlField.getSelectedUrl() != null );
        }

        /**
         * {@inheritDoc}
         */
        public void removeUpdate( DocumentEvent e )
        {
            addAction.setEnabled( urlField.getSelectedUrl() != null );
        }

        /**
         * {@inheritDoc}
         */
        public void valueChanged( ListSelectionEvent e )
        {
            // Any selected entry enables removal, and an empty selection disables it.
            removeAction.setEnabled( urlList.getSelectedIndex() > -1 );
        }
    }
}
