package com.inet.remote.gui.template;

import com.inet.remote.gui.ModuleAccess;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Panel;

/**
 * A template with a column as the main layout element.
 */
public class ColumnTemplatePane extends TemplateLayout {

    private static final long serialVersionUID = 8651890471342451640L;

    private Column column;

    /**
     * @param remoteContext the context of the calling remote module
     */
    public ColumnTemplatePane( ModuleAccess remoteContext )
    {
        super( remoteContext );
    }

    /**
     * The general header.
     * 
     * @param header if true title, help pane, contentPane and a spacer are added to a column
     */
    @Override
    public void setHeaderVisible( boolean header )
    {
        // The column is built once and afterwards only shown or hidden, so no second column is
        // added. Unlike the base class, a first call with false builds nothing, so
        // contentPane stays null.
        if( header == isHeaderVisible() )
            return;
        setHeaderVisibleState( header );
        if( column != null )
        {
            column.setVisible( header );
            return;
        }
        if( isHeaderVisible() )
        {
            Column c = new Column();
            column = c;
            // The column holds, in order: the title, the help panel, the content panel and a
            // trailing spacer panel, with 10 px between them.
            c.setCellSpacing( new Extent( 10 ) );
            add( c );
            Label label = new Label( "" );
            label.setStyleName( "heading1" );
            setTitleLabel( label );
            c.add( label );
            Panel panel = new Panel();
            panel.setBackground( new Color( 206, 206, 206 ) );
            setHelpPane( panel );
            c.add( panel );
            panel = new Panel();
            setContentPane( panel );
            c.add( panel );
            panel = new Panel(); // spacer
            c.add( panel );
        }
    }
}
