package com.inet.html.views.layouts;

import com.inet.html.views.ControlView;

import java.awt.Rectangle;

import javax.swing.text.View;

/**
 * The layout of a form control: the content area has the preferred size of the Swing component.
 */
public class ControlLayout extends Layout {

    private int width;

    private int height;

    /**
     * Create the layout of a control.
     * @param view the view of the control
     */
    public ControlLayout( ControlView view ) {
        super( view );
    }

    /**
     * Set the size of the component.
     * @param width the width
     * @param height the height
     */
    public void setPreferredSize( int width, int height ) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void preLayout() {
        minimumWidth = width;
        preferredWidth = width;
    }

    @Override
    public void layoutWidth() {
        setCurrentWidth( width );
        view.setContentWidth( width );
    }

    @Override
    public Rectangle layout( boolean relayout ) {
        view.setSizeContent( width, height );
        setCurrentWidth( width );
        setCurrentHeight( height );
        return getSpan();
    }

    /**
     * The outer size of the control; axis 2 gives the baseline at the bottom of the component.
     * @param axis the axis
     * @return the span
     */
    public float getPreferredSpan( int axis ) {
        switch( axis ) {
            case View.X_AXIS:
                return width + view.getBox().getTotalWidthGain();
            case View.Y_AXIS:
                return height + view.getBox().getTotalHeightGain();
            default:
                return view.getTopInset() + height;
        }
    }
}
