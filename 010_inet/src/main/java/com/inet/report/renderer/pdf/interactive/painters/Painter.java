package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FormElement;

import java.awt.Rectangle;

/**
 * A interface that describes a painter to paint onto a {@link com.inet.report.renderer.pdf.model.AppearanceStream}.
 */
public interface Painter
{

    /**
     * Paint this element
     * 
     * @param page the active page
     * @param boundingBox the clip region of this field appearance
     * @param style the active style
     * @param formField the used formfield
     * @param font the active font
     */
    public void paint( PdfCanvas page, Rectangle boundingBox, DocStyle style, FormElement formField, StyledFontKey font );

    /**
     * Sets the state of this painter. Some forms need different appearances for checked states (e.g. checkbox and radiobutton).
     * 
     * @param isCheckMode <code>true</code> if this appearance should represent a checked state
     */
    public void setState( boolean isCheckMode );

}
