package com.inet.html.views;

import java.awt.Insets;

import javax.swing.text.Element;

/**
 * The box of a table or a table cell. With collapsed borders the table layout gives each of two neighbour cells half
 * of the shared border as space; the paint insets keep the widths the borders are painted with.
 */
public class TableBoxPainter extends BoxPainter {

    private final Insets paintInsets;

    /**
     * Read the box of a table or cell element.
     * @param view the view of the table or cell
     * @param element the element
     */
    public TableBoxPainter( BoxView view, Element element ) {
        super( view, element, false );
        paintInsets = getBorderInsets();
    }

    /**
     * The full border widths, not changed by border collapsing.
     * @return the widths
     */
    public Insets getPaintInsets() {
        return paintInsets;
    }
}
