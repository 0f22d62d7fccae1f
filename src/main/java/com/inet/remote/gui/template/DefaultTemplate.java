package com.inet.remote.gui.template;

import com.inet.remote.gui.IModule;

import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;

/**
 * The page of an Echo2 module: a title bar with the module title above the content of the module.
 */
public class DefaultTemplate extends ContentPane
{

    /**
     * The height of the title bar in pixels.
     */
    private static final int HEADER_HEIGHT = 48;

    private final SplitPane page;

    private final Column header = new Column();

    private final Label title = new Label();

    private final Label subTitle = new Label();

    private final ContentPane contentArea = new ContentPane();

    private IModule module;

    private boolean layout;

    /**
     * Creates an empty page.
     */
    public DefaultTemplate()
    {
        page = new SplitPane( SplitPane.ORIENTATION_VERTICAL_TOP_BOTTOM, new Extent( HEADER_HEIGHT ) );
        header.setInsets( new Insets( 8, 4 ) );
        title.setStyleName( "template.title" );
        subTitle.setStyleName( "template.subtitle" );
        header.add( title );
        header.add( subTitle );
        page.add( header );
        page.add( contentArea );
        add( page );
    }

    /**
     * Sets whether the content fills the page (a layout of panes) or flows and scrolls.
     *
     * @param layout true if the content is a layout that fills the page
     */
    public void setLayout( boolean layout )
    {
        this.layout = layout;
    }

    /**
     * Shows or hides the title bar above the content, e.g. the login page has none.
     *
     * @param expanded true to show the title bar
     */
    public void setHeaderExpanded( boolean expanded )
    {
        // the title bar stays the first pane of the split pane: a hidden component would leave its place to the content
        page.setSeparatorPosition( new Extent( expanded ? HEADER_HEIGHT : 0 ) );
    }

    /**
     * Returns whether the content fills the page.
     *
     * @return true if the content is a layout that fills the page
     */
    public boolean isLayout()
    {
        return layout;
    }

    /**
     * Replaces the content of the page.
     *
     * @param content the new content
     */
    public void insertContent( Component content )
    {
        contentArea.removeAll();
        if( layout || content instanceof ContentPane )
        {
            contentArea.add( content );
        }
        else
        {
            Column column = new Column();
            column.add( content );
            contentArea.add( column );
        }
    }

    /**
     * Sets the title of the page.
     *
     * @param title the title
     * @param subTitle the line below the title
     * @param module the module that shows the page
     */
    public void setTitle( String title, String subTitle, IModule module )
    {
        this.title.setText( title );
        this.subTitle.setText( subTitle != null && !subTitle.equals( title ) ? subTitle : null );
        this.module = module;
    }

    /**
     * Returns the title of the page.
     *
     * @return the title
     */
    public String getTitle()
    {
        return title.getText();
    }

    /**
     * Returns the module that shows this page.
     *
     * @return the module, null if none was set
     */
    public IModule getModule()
    {
        return module;
    }
}
