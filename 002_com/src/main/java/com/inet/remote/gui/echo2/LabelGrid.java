/*
 * Builds a three-column grid row: a non-wrapping title label, an empty separator label, and a body
 * label that renders newlines as line breaks. Style and enabled changes are pushed to the title
 * and body labels as well as the grid itself.
 */
package com.inet.remote.gui.echo2;

import echopointng.LabelEx;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;

/**
 * A class to create grid with a label and a EchoPointNG LabelEx
 *
 *
 */
public class LabelGrid extends Grid {

    private Label titleLabel;

    private LabelEx bodyLabel;

    /**
     * Create a new LabelGrid.
     *
     * @param title the title of the label etc "General:".
     */
    public LabelGrid( String title ) {
        super( 3 );
        setWidth( new Extent(100, Extent.PERCENT) );
        setInsets( new Insets( 0 ) );
        // Column widths split 0/2/98 percent, leaving the title column no fixed share of the
        // width.
        setColumnWidth( 0, new Extent( 0, Extent.PERCENT ) );
        setColumnWidth( 1, new Extent( 2, Extent.PERCENT ) );
        setColumnWidth( 2, new Extent( 98, Extent.PERCENT ) );

        titleLabel = new Label( title );
        titleLabel.setLineWrap( false );
        add( titleLabel );

        add( new Label() );//seperator

        bodyLabel = new LabelEx( "\n" );
        bodyLabel.setIntepretNewlines( true );
        add( bodyLabel );
    }

    /**
     * Only the title and body labels get the style. The separator label keeps its own.
     */
    @Override
    public void setStyleName( String styleName ) {
        titleLabel.setStyleName( styleName );
        bodyLabel.setStyleName( styleName );
        super.setStyleName( styleName );
    }

    @Override
    public void setEnabled( boolean enabled ) {
        titleLabel.setEnabled( enabled );
        bodyLabel.setEnabled( enabled );
        super.setEnabled( enabled );
    }

}
