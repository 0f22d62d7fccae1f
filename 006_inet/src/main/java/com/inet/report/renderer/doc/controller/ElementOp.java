package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.ExtendedAdornment;
import com.inet.report.renderer.doc.PageDrawer;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Stores a table cell task for the {@link PageDrawer}.
 */
public class ElementOp extends TableLayoutOp
{
    /**
     * The cell size
     */
    private final int   width, height;

    /**
     * The left position of the table cell.
     */
    private final int x;

    /**
     * The top position of the table cell.
     */
    private final int y;

    /**
     * Kept as given and returned unchanged by getContext.
     */
    private final ExtendedAdornment adornment;

    /**
     * May be null, as addCrossTabSection passes null insets.
     */
    private final Insets                insets;

    /**
     * The border style of the cell
     */
    private Adornment                borderInfo;

    private final int rotation;

    private final int glyphOrientation;

    /**
     * Link URL and target may both be null, as addCrossTabSection passes them.
     */
    private final String                         url;

    private final String                         target;

    /**
     * Create new instance and store all parameters.
     *
     * @param x the x-position of the cell
     * @param y the y-position of the cell
     * @param width the cell width
     * @param height the cell height
     * @param adornment the style info
     * @param borderInfo the style info
     * @param insets the {@link Insets} object this cell
     * @param rotation the text rotation
     * @param glyphOrientation the glyph orientation
     * @param url the link URL
     * @param target the link target
     */
    public ElementOp( int x, int y, int width, int height, ExtendedAdornment adornment, Adornment borderInfo,
                      Insets insets, int rotation, int glyphOrientation, String url, String target )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.borderInfo = borderInfo;
        this.rotation = rotation;
        this.glyphOrientation = glyphOrientation;
        this.insets = insets;
        this.url = url;
        this.target = target;
    }

    /**
     * Update the border style info in this task.
     * 
     * @param style the new border style
     */
    void setStyle( Adornment style )
    {
        // The only field that can change after construction.
        this.borderInfo = style;
    }

    /**
     * Return the the border style info of this cell.
     * 
     * @return the border style
     */
    Adornment getStyle()
    {
        return borderInfo;
    }

    @Override
    void apply( @Nonnull PageDrawer pageDrawer ) throws ReportException
    {
        // borderInfo is read at apply time, so a setStyle before this call still takes effect.
        pageDrawer.drawCell( x, y, width, height, adornment, borderInfo, insets, rotation, glyphOrientation, url,
                             target );
    }

    /**
     * Return the ExtendedAdornment that set in the constructor.
     * 
     * @return the initial ExtendedAdornment instance
     */
    ExtendedAdornment getContext()
    {
        return adornment; // the adornment is final so we can simpel return this value
    }

}
