package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceChangeListener;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;

/**
 * A toolbar for the repository browser.
 * 
 */
public abstract class RepositoryToolbar extends ContentPane implements ResourceChangeListener {

    /**
     * Created in the constructor before buildButtons runs. Every add method puts its component
     * here, so none of them may be called before that point.
     */
    private Row toolbarRow;

    private final RepositoryBrowserState browser;

    private final MessageBundle messages;

    /**
     * Create a new instance of {@link RepositoryToolbar}
     * 
     * @param browser
     *            browser
     * @param messages
     *            the corresponding message bundle
     */
    public RepositoryToolbar( RepositoryBrowserState browser, MessageBundle messages ) {
        this.browser = browser;
        this.messages = messages;

        setStyleName( "template.spacing" );

        // This toolbar registers itself as a change listener before the subclass constructor body
        // has run.
        browser.addChangeListener( this );

        ContentPane toolbarContentpane = new ContentPane();
        toolbarContentpane.setStyleName( "repositorybrowser.toolbar" );
        toolbarRow = new Row();
        toolbarRow.setInsets( new Insets( 3, 3, 3, 2 ) );
        toolbarRow.setCellSpacing( new Extent( 2 ) );
        toolbarRow.setStyleName( "repositorybrowser.toolbar" );
        toolbarContentpane.add( toolbarRow );

        add( toolbarContentpane );

        // This call comes last so that toolbarRow already exists when subclasses add buttons. It
        // runs inside this constructor, before subclass field initializers, so a subclass field
        // assigned in buildButtons must not have an initializer, or the initializer would
        // overwrite it afterwards.
        buildButtons();
    }

    /**
     * Add a button to the toolbar. Sets preset style.
     * 
     * @param button
     *            the button
     */
    public void addButton( Button button ) {
        // Every button gets the toolbar style, replacing any style the caller set. Select fields
        // and other components keep their own style.
        button.setStyleName( "repositorybrowser.toolbar" );
        toolbarRow.add( button );
    }

    /**
     * Adds a select field to the toolbar.
     * 
     * @param select
     *            the select field
     */
    public void addSelectField( SelectField select ) {
        toolbarRow.add( select );
    }

    /**
     * Adds a component into the toolbar.
     * 
     * @param component
     *            The component to be added.
     */
    public void addComponent( Component component ) {
        toolbarRow.add( component );
    }

    /**
     * @return The internal repository browser for this toolbar.
     */
    protected RepositoryBrowserState getBrowser() {
        return browser;
    }

    /**
     * @return the corresponding message bundle.
     */
    public MessageBundle getMessages() {
        return messages;
    }

    /**
     * Must initialize all buttons of this toolbar.
     */
    protected abstract void buildButtons();

}
