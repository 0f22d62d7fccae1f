/*
 * Represents a line element of a report section, built on the shared line element base with its
 * own defaults and XML output. The defaultValues list holds attribute defaults keyed by numeric
 * id. writeElement emits the line's end point along with the common and line-specific properties.
 * Drop shadow is not supported: its getters return false or null, and its setters do nothing.
 */
package com.inet.report;

import com.inet.report.list.AttributeList;

import java.io.PrintWriter;

/**
 * Linienobjekt auf dem Report.
 */
public class Line extends AbstractLineElement implements Cloneable {

    static final AttributeList defaultValues = new AttributeList();
    static {
      defaultValues.put( 1073, Integer.valueOf( -1 ) );
      defaultValues.put( 1102, Integer.valueOf( 20 ) );
      defaultValues.put( 1099, Integer.valueOf( 1 ) );
    }
    /**
     * Erzeugt ein neues Linienobjekt.
     *
     */
    Line(ReportContext report, Section section) {
        // 37 is passed to the base class as the element type.
        super(37, report, section);
    }

    final String describe() {
      return "line"; //$NON-NLS-1$
    }

    protected Object clone() {
        try {
            // Since Line implements Cloneable, the catch branch is reached only if the superclass
            // refuses to clone, and then null is returned.
            return super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // Kann nicht passieren
            return null;
        }
    }

    final void ensureDefaultStyle() {
        // Applies line style 1 only on the first call; the rendered flag makes every later call
        // return at once.
        if (this.rendered) {
            return;
        }
        setLineStyle( 1 );
        this.rendered = true;
    }

    /**
     * Schreibt das Element mit der Endposition der Linie und seinen Eigenschaften.
     */
    final void writeElement( PrintWriter pw, int ind ) {
        StringBuffer sb = new StringBuffer();
        sb.append( XmlUtil.attributeXml( "x2_position", XmlUtil
                .intToString( this.x2 ) ) ); //$NON-NLS-1$
        sb.append( XmlUtil.attributeXml( "y2_position", XmlUtil
                .intToString( this.y2 ) ) ); //$NON-NLS-1$

        // The opening tag carries the type, the end point x2/y2 and the position attributes; the
        // properties follow one indent level deeper.
        pw.println(
                XmlUtil.indent( ind )
                   + "<" + "Element" //$NON-NLS-1$
                   + XmlUtil.attributeXml( "type", getTypeAsString() ) //$NON-NLS-1$
                   + sb.toString()
                   + getPositionAttributes()
                   + ">" ); //$NON-NLS-1$
        // Common properties are written against Element.defaultProperties first, then the line's
        // own properties.
        writeCommonProperties( pw, ind + 1, Element.defaultProperties);
        writeProperties( pw, ind + 1 );
        pw.println( XmlUtil.indent( ind ) + "<" + "/" //$NON-NLS-1$$
                + "Element" + ">" ); //$NON-NLS-1$$
    }

    public boolean isDropShadow() {
      return false;
    }

    final boolean evalDropShadow(ReportContext ru) {
      return false;
    }

    public FormulaField getDropShadowFormula() {
      return null;
    }

    public void setDropShadow( boolean drowShadow ) {
      //empty
    }

    public void setDropShadowFormula( FormulaField formel ) {
      //empty
    }

}
