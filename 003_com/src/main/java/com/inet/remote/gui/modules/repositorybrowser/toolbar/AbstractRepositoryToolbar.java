package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryStateListener;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;

/**
 * Toolbar base.
 */
public abstract class AbstractRepositoryToolbar extends ContentPane implements RepositoryStateListener
{

    private static final long serialVersionUID = -7452027577761152628L;

    private Row toolbarRow;

    private final RepositoryBrowserState browser;

    private final MessageBundle messages;

    /**
     * @param browser the state object of the repository browser
     * @param messages The message bundle for I18N
     */
    public AbstractRepositoryToolbar( RepositoryBrowserState browser, MessageBundle messages )
    {
        // The constructor calls the abstract initComponents() at its end, so subclass fields set
        // in a subclass constructor are not yet assigned when initComponents runs; only the row
        // and base fields exist then.
        this.browser = browser;
        this.messages = messages;
        setStyleName( "template.spacing" );

        // The toolbar registers itself as state listener before its components exist, so a
        // callback fired during registration would reach subclass code whose buttons are still
        // null.
        browser.addStateListener( this );

        // Create toolbar container.
        ContentPane toolbarContainer = new ContentPane();
        toolbarContainer.setStyleName( "repositorybrowser.toolbar" );

        // Create toolbar row.
        toolbarRow = new Row();
        // Insets are top, right, bottom, left in pixels; the bottom edge gets 2 instead of 3.
        toolbarRow.setInsets( new Insets( 3, 3, 3, 2 ) );
        toolbarRow.setCellSpacing( new Extent( 2 ) );
        toolbarRow.setStyleName( "repositorybrowser.toolbar" );
        toolbarContainer.add( toolbarRow );

        // Add toolbar row to panel.
        add( toolbarContainer );

        // Initialize components.
        initComponents();
    }

    /**
     * Buttons get the shared toolbar style; select fields and other components are added unstyled.
     */
    public void addButton( Button button )
    {
        button.setStyleName( "repositorybrowser.toolbar" );
        toolbarRow.add( button );
    }

    public void addSelectField( SelectField selectField )
    {
        toolbarRow.add( selectField );
    }

    public void addComponent( Component component )
    {
        toolbarRow.add( component );
    }

    /**
     * Returns the browser state instance of the manager
     */
    protected RepositoryBrowserState getBrowser()
    {
        return browser;
    }

    public MessageBundle getMessages()
    {
        return this.messages;
    }

    /**
     * Initialize the components specific for the toolbar subclass.
     */
    protected abstract void initComponents();

}
