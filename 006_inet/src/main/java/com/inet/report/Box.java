package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.list.DefaultValues;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A box (rectangle) element of a report, defined by its start and end coordinates like a line.
 */
@PublicApi
public class Box extends AbstractLineElement implements BoxProperties, HyperlinkProperties {
    /**
     * defaults for box.
     */
    final static DefaultValues defaults = new DefaultValues();
    static {
        defaults.put(1070, new Integer(1));
        defaults.put(1069, new Integer(1));
        defaults.put(1071, new Integer(1));
        defaults.put(1072, new Integer(1));
        defaults.put(1073, new Integer(-1));
    }

    /**
     * Creates a box.
     *
     * @param report The report engine. Will be the parent of this object.
     * @param pMaster Section parent
     */

    Box(AbstractReportEngine report, Section pMaster) {
        // The white back color set below is 0xffffffff, which is -1 as an int and equals the
        // default stored for id 1073, so an unchanged box writes no background color.
        super(38, report, pMaster);
        // Default: totaly white
        setBackColor(0xffffffff);
    }

    @Override
    String getTagName() {
        return "box";
    }

    /**
     * Get the corner radius for the round box. When the width or the height are greater then 0, the corners of the box
     * are round. Otherwise the corners will be normal.
     *
     * @return the corner radius
     */
    @Override
    public int getCornerEllipseHeight() {
        return cornerEllipseHeight;
    }

    /**
     * Set the corner radius for the round box. When the width or the height are greater then 0, the corners of the box
     * are round. Otherwise the corners will be normal.
     *
     * @param value the new corner radius
     */
    @Override
    public void setCornerEllipseHeight(int value) {
        if (value < 0) {
            throw ArgumentErrors.invalidArgument("newValue", value, null);
        }
        cornerEllipseHeight = value;
    }

    /**
     * Get the corner radius for round box. When the width or the height are greater then 0, the corners of the box are
     * round. Otherwise the corners will be normal.
     *
     * @return the corner radius
     */
    @Override
    public int getCornerEllipseWidth() {
        return cornerEllipseWidth;
    }

    /**
     * Set the corner radius for round box. When the width or the height are greater then 0, the corners of the box are
     * round. Otherwise the corners will be normal.
     *
     * @param value the new corner radius
     */
    @Override
    public void setCornerEllipseWidth(int value) {
        if (value < 0) {
            throw ArgumentErrors.invalidArgument("newValue", value, null);
        }
        cornerEllipseWidth = value;
    }

    /**
     * Query if the border should be closed on a page break.
     *
     * @return true if the border is closed on a page break
     */
    @Override
    public boolean isCloseBorderOnPageBreak() {
        return super.shouldCloseBorderOnPageBreak();
    }

    /**
     * Set if the border should be closed on a page break.
     *
     * @param value true if the border should be closed on a page break
     */
    @Override
    public void setCloseBorderOnPageBreak(boolean value) {
        closeBorderOnPageBreak = value;
    }

    private final void writeProperties(PrintWriter out, int iLevel) {
        final String ind = BaseUtils.getIndent(iLevel);
        iLevel++;
        StringBuilder sb = new StringBuilder();
        // Only values that differ from the defaults are written, keeping the XML small. Reading
        // treats a missing property as the default.
        if (!defaults.matchesBoolean(1076, dropShadow)) {
            XmlWriteUtil.appendProperty(sb, iLevel, BoxAttribute.DropShadow.name(), XmlWriteUtil.formatBoolean(dropShadow));
        }
        if (!defaults.matchesInt(1073, getBackColor())) {
            XmlWriteUtil.appendProperty(sb, iLevel, BoxAttribute.BackgroundColor.name(), XmlWriteUtil.formatInt(getBackColor()));
        }
        if (!defaults.matchesBoolean(1007, closeBorderOnPageBreak)) {
            XmlWriteUtil.appendProperty(sb, iLevel, BoxAttribute.CloseBorderOnPageBreak.name(), XmlWriteUtil.formatBoolean(closeBorderOnPageBreak));
        }
        // Only the height is written, under CornerEllipse. applyProperty sets both width and
        // height from it, so a differing width is not stored.
        if (!defaults.matchesInt(1103, cornerEllipseHeight)) {
            XmlWriteUtil.appendProperty(sb, iLevel, BoxAttribute.CornerEllipse.name(), XmlWriteUtil.formatInt(cornerEllipseHeight));
        }
        if (backColorFormula != null) {
            backColorFormula.appendTo(sb, iLevel, "background color");
        }
        // The formulas follow the simple properties inside the same BoxProperties block and are
        // nested one level deeper.
        out.print(ind + '<' + "BoxProperties" + '>' + '\n');
        out.print(sb);
        super.writePropertyFormulas(out, iLevel + 1);
        out.print(ind + '<' + '/' + "BoxProperties" + '>' + '\n');
    }

    @Override
    final void writeElement(PrintWriter out, int iLevel) {
        final String ind = BaseUtils.getIndent(iLevel);
        iLevel++;
        String x2y2 = XmlWriteUtil.formatAttribute("x2_position", XmlWriteUtil.formatInt(getX2()))
                + XmlWriteUtil.formatAttribute("y2_position", XmlWriteUtil.formatInt(getY2()));

        out.print(ind + '<' + "Element" + XmlWriteUtil.formatAttribute("type", this.getTypeAsString()) + x2y2
                + getElementAttributes() + '>' + '\n');

        // line and background
        super.writeLineProperties(out, iLevel, Element.elementDefaults);

        // border
        super.writeBorderProperties(out, iLevel);

        // box
        writeProperties(out, iLevel);

        out.print(ind + '<' + '/' + "Element" + '>' + '\n');
    }

    @Override
    public NodeParser parseElement(XMLTag node, String localName, Attributes atts,
                                   Map<String, Object> dummyRefs) throws FatalParserException {
        if (node != null) {
            switch (node) {
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
            case LineProperties:
                return super.parseElement(node, localName, atts, dummyRefs);
            // Formula children of BoxProperties go to the superclass. All other BoxProperties
            // children carry their value in a "value" attribute.
            case BoxProperties:
                if (XMLTag.getValueOf(localName).equals(XMLTag.PropertyFormula)) {
                    return super.parseElement(node, localName, atts, dummyRefs);
                }
                break;
            }
        }
        if (node != null) {
            String strValue = atts.getValue("value");
            // A property tag without a value attribute is skipped, and the current value is kept.
            if (strValue == null) {
                return null;
            }
            switch (node) {
            case BoxProperties:
                try {
                    // A number that fails to parse leaves the previous value unchanged.
                    applyProperty(localName, strValue);
                } catch (Exception e) {
                    // ignore invalid values
                }
                break;
            }
        }
        return null;
    }

    /**
     * Available properties.
     */
    public enum BoxAttribute {

        /**
         * unknown property.
         */
        DefaultAttribute,

        /**
         * The background color of the box.
         */
        BackgroundColor,

        /**
         * Set if a drop shadow should be rendered
         */
        DropShadow,

        /**
         * Query if the border should be closed on a page break.
         * @see #isCloseBorderOnPageBreak()
         */
        CloseBorderOnPageBreak,

        /**
         * Sets both {@link BoxProperties#getCornerEllipseHeight()} and
         * {@link BoxProperties#getCornerEllipseWidth()}.
         */
        CornerEllipse
    }

    /**
     * Apply properties which mostly are set in {@link #parseElement(XMLTag, String, Attributes, Map)}.
     *
     * @param propertyName name of property which should be set. See {@link BoxAttribute}.
     * @param value as String value of the property which should be applied.
     */
    private void applyProperty(String propertyName, String value) {
        Box.BoxAttribute boxProperty = Box.BoxAttribute.DefaultAttribute;
        try {
            // Unknown property names map to DefaultAttribute and are ignored.
            boxProperty = Box.BoxAttribute.valueOf(propertyName);
        } catch (IllegalArgumentException e) {
            // ignore but do not log it.
        }

        switch (boxProperty) {
        case BackgroundColor:
            setBackColor(Integer.parseInt(value));
            break;
        case DropShadow:
            // Boolean.valueOf yields true only for "true" in any case; every other string gives
            // false.
            dropShadow = Boolean.valueOf(value);
            break;
        case CloseBorderOnPageBreak:
            closeBorderOnPageBreak = Boolean.valueOf(value);
            break;
        case CornerEllipse:
            // This bypasses the negative-value check in the setters.
            cornerEllipseHeight = cornerEllipseWidth = Integer.parseInt(value);
            break;
        default:
            break;
        }
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // A box has no child components.
        return null;
    }
}
