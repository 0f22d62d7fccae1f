package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.SelectionListener;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;

/**
 * The basic class for all report and folder specific toolbars.
 */
public abstract class BaseToolbar extends ContentPane implements SelectionListener
{

    private Row buttonRow;

    private final RepositoryModel browser;

    private final MessageBundle resources;


    /**
     * Creates a new instance of <code>BaseToolbar</code>.
     *
     * @param browser   The RepositoryModel.
     * @param resources the message resources
     */
    public BaseToolbar( RepositoryModel browser, MessageBundle resources )
    {
        this.browser = browser;
        this.resources = resources;

        setStyleName( "template.spacing" );
        browser.addSelectionListener( this );

        ContentPane toolbarPane = new ContentPane();
        toolbarPane.setStyleName( "repositorybrowser.toolbar" );

        buttonRow = new Row();
        buttonRow.setInsets( new Insets( 3, 3, 3, 2 ) );
        buttonRow.setCellSpacing( new Extent( 2 ) );
        buttonRow.setStyleName( "repositorybrowser.toolbar" );

        toolbarPane.add( buttonRow );
        add( toolbarPane );

        buildButtons();
    }

    /**
     * Creates the buttons.
     */
    protected abstract void buildButtons();

    /**
     * Adds the specified button to the internal tool bar row.
     *
     * @param button the button to add
     */
    public void addButton( Button button )
    {
        button.setStyleName( "repositorybrowser.toolbar" );
        buttonRow.add( button );
    }

    /**
     * Adds a select field to the internal tool bar row.
     * 
     * @param field select field
     */
    public void addField( SelectField field )
    {
        buttonRow.add( field );
    }

    /**
     * Adds a component to the internal tool bar row.
     * 
     * @param component the component to add
     */
    public void addComponent( Component component )
    {
        buttonRow.add( component );
    }

    /**
     * Gets the model which contains the whole state
     *
     * @return the model
     */
    protected RepositoryModel getBrowser()
    {
        return browser;
    }

    /**
     * @return the resource bundle
     */
    public MessageBundle getResources()
    {
        return resources;
    }

}
