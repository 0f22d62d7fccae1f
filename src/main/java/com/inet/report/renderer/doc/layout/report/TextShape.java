/*
 * Exposes a Text element as a layouter shape whose edges can be both read and set. Each setter
 * writes straight through InternalAPI to the Text, so the text element holds all of the position
 * state and the shape stores none.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.InternalAPI;
import com.inet.report.Text;
import com.inet.report.renderer.doc.layout.LayouterShape;

/**
 * Document Layouter shapes for {@link Text}.
 */
public class TextShape extends LayouterShape
{
    private final Text text;

    /**
     * @param parent The parent layouter
     * @param text The text
     */
    public TextShape( LayouterShape parent, Text text )
    {
        super( parent, true, true );
        this.text = text;
    }

    @Override
    public int getX1()
    {
        return text.getX();
    }

    @Override
    public void setX1( int val )
    {
        // diff is the old left edge minus the new one. For x 100, setX1(80) gives diff 20, which
        // goes to resizeWidth after the move so the width follows the shifted left edge.
        int diff = text.getX() - val;
        InternalAPI.setX( text, val );
        InternalAPI.resizeWidth( text, diff );
    }

    @Override
    public int getY1()
    {
        return text.getY();
    }

    @Override
    public void setY1( int val )
    {
        int diff = text.getY() - val;
        InternalAPI.setY( text, val );
        InternalAPI.resizeHeight( text, diff );
    }

    @Override
    public int getX2()
    {
        return text.getX() + text.getWidth();
    }

    @Override
    public void setX2( int val )
    {
        // diff is the new right edge minus the current right edge. With x 100 and width 50,
        // setX2(170) gives 20, and x itself is left unchanged.
        int diff = val - text.getX() - text.getWidth();
        InternalAPI.resizeWidth( text, diff );
    }

    @Override
    public int getY2()
    {
        return text.getY() + text.getHeight();
    }

    @Override
    public void setY2( int val )
    {
        int diff = val - text.getY() - text.getHeight();
        InternalAPI.resizeHeight( text, diff );
    }

    /**
     * @return the text
     */
    public Text getText()
    {
        return text;
    }

}
