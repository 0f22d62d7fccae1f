/*
 * Base contract shared by fixed and editable layouts: draws images, given as an Image or as raw
 * bytes, into a target rectangle with a clip, and creates Graphics2D surfaces for a rectangle,
 * which are later handed back.
 */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public interface Layout
{

    byte[] drawImage( Image img, byte[] data, String hyperlink, Rectangle dstRect, Rectangle imgClip, Adornment border, String bookmark, String imageFormat, String altText )
                                                                                                                                                                                         throws ReportException;

    Graphics2D createGraphics( final int x, final int y, final int width, final int height, final Adornment adornment, final String hyperlink, final String bookmark )
                                                                                                                                                                       throws ReportException;

    /**
     * Pairs with createGraphics: hands back the graphics once drawing is done, together with any
     * exception raised meanwhile.
     */
    void removeGraphics( final Graphics2D graphics, final Exception exception );

}
