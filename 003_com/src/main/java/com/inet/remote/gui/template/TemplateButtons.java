package com.inet.remote.gui.template;

import echopointng.ContainerEx;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.layout.GridLayoutData;

import com.inet.remote.gui.style.AdHocStyle;

/**
 * This class consists of exclusively static methods that operate on or return Component-related objects.
 */
public class TemplateButtons {

    /**
     * Get a container to place components at the center.
     * 
     * @param dimensionWidth width
     * @param dimensionHeight height
     * @return Container placed at the center.
     */
    public static ContainerEx createCenteredContainer( int dimensionWidth, int dimensionHeight )
    {
        ContainerEx con = new ContainerEx();
        con.setPosition( 2 );
        // The negative outsets are half the width and half the height. For example, 200x100 gives
        // -100 and -50, which pulls the box back so its center sits on the 50%/50% point. Odd
        // sizes lose half a pixel to integer division.
        con.setOutsets( new Insets( dimensionWidth / 2 * -1, dimensionHeight / 2 * -1, 0, 0 ) );
        con.setWidth( new Extent( dimensionWidth ) );
        con.setHeight( new Extent( dimensionHeight ) );
        con.setLeft( new Extent( 50, Extent.PERCENT ) );
        con.setTop( new Extent( 50, Extent.PERCENT ) );
        return con;
    }

    /**
     * Get a container to place components at the horizontal center.
     * 
     * @param dimensionWidth width
     * @param dimensionHeight height
     * @return Container placed at the horizontal center.
     */
    public static ContainerEx createLeftContainer( int dimensionWidth, int dimensionHeight )
    {
        ContainerEx con = new ContainerEx();
        con.setPosition( 2 );
        // Only the horizontal offset is applied and no top is set, so the box is centered
        // horizontally and keeps its vertical position.
        con.setOutsets( new Insets( dimensionWidth / 2 * -1, 0, 0, 0 ) );
        con.setWidth( new Extent( dimensionWidth ) );
        con.setHeight( new Extent( dimensionHeight ) );
        con.setLeft( new Extent( 50, Extent.PERCENT ) );
        return con;
    }

    /**
     * Create a Grid containing the table header.
     * 
     * @param label the header text
     * @param buttons buttons to show after the header text
     * @return the header grid
     */
    public static Grid createTableHeader( String label, Button... buttons )
    {
        Label l = new Label( label );
        l.setStyleName( AdHocStyle.tableWrapperHeader.getName() );

        Grid tableHeader = null;

        // A call with no buttons, or an explicit null array, gives a single-column grid that holds
        // only the label.
        if( buttons != null && buttons.length > 0 )
        {
            // add a container with buttons
            int count = 1 + buttons.length;
            tableHeader = new Grid( count );
            tableHeader.add( l );
            for( Button button : buttons )
                tableHeader.add( button );

            // set layout -> first column is larger than buttons
            tableHeader.setColumnWidth( 0, new Extent( 99, Extent.PERCENT ) );
        }
        else
        {
            tableHeader = new Grid( 1 );
            tableHeader.add( l );
        }

        GridLayoutData ld = new GridLayoutData();
        ld.setAlignment( new Alignment( Alignment.LEFT, Alignment.BOTTOM ) );
        l.setLayoutData( ld );

        tableHeader.setWidth( new Extent( 99, Extent.PERCENT ) );
        tableHeader.setHeight( new Extent( 99, Extent.PERCENT ) );

        return tableHeader;
    }
}
