/*
 * Models a box report element whose outline comes from the line-element base class and whose own
 * state is drop shadow, background color, corner ellipse size and the close-border-on-page-break
 * flag. Two writers, readable and XML, each emit an Element tag carrying x2/y2 attributes, then
 * the common properties, then a BoxProperties block holding only values that differ from the
 * defaults, with the line properties nested one level deeper inside that block. Reading runs the
 * other way: parseElement hands common, border, hyperlink and line blocks to the superclass, and
 * passes each BoxProperties child's tag name and value attribute to applyNamedProperty.
 */
package com.inet.report;

import com.inet.report.list.TypedValueMap;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

public class Box extends AbstractLineElement implements BoxProperties, HyperlinkProperties {
    
    /**
     * Default values keyed by property number; the writers compare fields against this map so that
     * unchanged properties are left out of the output.
     */
    static final TypedValueMap defaults = new TypedValueMap();

    static {
    defaults.put(1070, new Integer(1));
    defaults.put(1069, new Integer(1));
    defaults.put(1071, new Integer(1));
    defaults.put(1072, new Integer(1));
    defaults.put(1073, new Integer(-1));
    }
    
    
    Box(ReportContext2 context2, Section section) {
        super(38, context2, section);
        // Matches the -1 stored under 1073, so a new box writes no background color entry until
        // the color is changed.
        setBackColor(-1);
    }

    @Override
    String describe() {
        return "box";
    }
    
    
    public int getCornerEllipseHeight() {
        return cornerEllipseHeight;
    }
    
    
    public void setCornerEllipseHeight(int i) {
        // Zero is accepted; only negative sizes are rejected, and a rejected call leaves the field
        // unchanged.
        if (i < 0) {
            throw ArgumentExceptions.negativeParamException(ErrorCode.negativeValue.getMessage(), "newValue", i);
        }
        cornerEllipseHeight = i;
    }
    
    
    public int getCornerEllipseWidth() {
        return cornerEllipseWidth;
    }
    
    
    public void setCornerEllipseWidth(int i) {
        if (i < 0) {
            throw ArgumentExceptions.negativeParamException(ErrorCode.negativeValue.getMessage(), "newValue", i);
        }
        cornerEllipseWidth = i;
    }
    
    
    public boolean isCloseBorderOnPageBreak() {
        return isClosingBorder();
    }
    
    @Override
    public void setCloseBorderOnPageBreak(boolean flag) {
        closeBorderOnPageBreak = flag;
    }

    private final void writeBoxPropertiesReadable(PrintWriter printwriter, int i) {
    String s = BaseUtils.indent(i);
    i++;
    StringBuffer stringbuffer = new StringBuffer();
    // Each property is appended only when it differs from its default, so an unmodified box
    // produces an empty BoxProperties body apart from the nested line properties.
    if(!defaults.equalsBoolean(1076, dropShadow))
        XmlWriter.appendReadable(stringbuffer, i, "drop shadow", XmlWriter.format(dropShadow));
    if(!defaults.equalsInt(1073, getBackColor()))
        XmlWriter.appendReadable(stringbuffer, i, "background color", XmlWriter.format(getBackColor()));
    if(!defaults.equalsBoolean(1007, closeBorderOnPageBreak))
        XmlWriter.appendReadable(stringbuffer, i, "close border on page break", XmlWriter.format(closeBorderOnPageBreak));
    // Only the height is written under the single corner ellipse entry, and reading it back
    // assigns that value to both height and width.
    if(!defaults.equalsInt(1103, cornerEllipseHeight))
        XmlWriter.appendReadable(stringbuffer, i, "corner ellipse", XmlWriter.format(cornerEllipseHeight));
    printwriter.print(new StringBuilder().append(s).append("<").append("BoxProperties").append(">\n").toString());
    printwriter.print(stringbuffer);
    // Line properties go one indent level deeper than the box entries, nesting them inside the
    // BoxProperties tags printed around them.
    writeLinePropertiesTags(printwriter, i + 1);
    printwriter.print(new StringBuilder().append(s).append("<").append("/").append("BoxProperties").append(">\n").toString());
    }

    @Override
    final void writeElement(PrintWriter printwriter, int i) {
        String s = BaseUtils.indent(i);
        i++;
        // End coordinates are written as attributes on the Element tag rather than as child
        // entries.
        String s1 = new StringBuilder().append(XmlWriter.attribute("x2_position", XmlWriter.format(x2))).append(XmlWriter.attribute("y2_position", XmlWriter.format(y2))).toString();
        printwriter.print(new StringBuilder().append(s).append("<").append("Element").append(XmlWriter.attribute("type", getTypeAsString())).append(s1).append(getExtraAttributes()).append(">\n").toString());
        writeCommonPropertiesReadable(printwriter, i, Element.COMMON_PROPERTY_SET);
    writeBoxPropertiesReadable(printwriter, i);
    printwriter.print(new StringBuilder().append(s).append("<").append("/").append("Element").append(">\n").toString());
    }
    
    private final void writeBoxProperties(PrintWriter printwriter, int i) {
    String s = BaseUtils.indent(i);
    i++;
    StringBuffer stringbuffer = new StringBuffer();
    if(!defaults.equalsBoolean(1076, dropShadow))
        XmlWriter.appendXml(stringbuffer, i, BoxProps.DropShadow.name(), XmlWriter.format(dropShadow));
    if(!defaults.equalsInt(1073, getBackColor()))
        XmlWriter.appendXml(stringbuffer, i, BoxProps.BackgroundColor.name(), XmlWriter.format(getBackColor()));
    if(!defaults.equalsBoolean(1007, closeBorderOnPageBreak))
        XmlWriter.appendXml(stringbuffer, i, BoxProps.CloseBorderOnPageBreak.name(), XmlWriter.format(closeBorderOnPageBreak));
    if(!defaults.equalsInt(1103, cornerEllipseHeight))
        XmlWriter.appendXml(stringbuffer, i, BoxProps.CornerEllipse.name(), XmlWriter.format(cornerEllipseHeight));
    printwriter.print(new StringBuilder().append(s).append("<").append("BoxProperties").append(">\n").toString());
    printwriter.print(stringbuffer);
    // Unlike the readable writer, this one calls writeLineProperties, and its entry names come
    // from BoxProps constants so that applyNamedProperty can map them back by name.
    writeLineProperties(printwriter, i + 1);
    printwriter.print(new StringBuilder().append(s).append("<").append("/").append("BoxProperties").append(">\n").toString());
    }
    
    @Override
    final void writeElementXml(PrintWriter printwriter, int i) {
        String s = BaseUtils.indent(i);
        i++;
        String s1 = new StringBuilder().append(XmlWriter.attribute("x2_position", XmlWriter.format(x2))).append(XmlWriter.attribute("y2_position", XmlWriter.format(y2))).toString();
        printwriter.print(new StringBuilder().append(s).append("<").append("Element").append(XmlWriter.attribute("type", getTypeAsString())).append(s1).append(getExtraAttributes()).append(">\n").toString());
        writeCommonProperties(printwriter, i, Element.COMMON_PROPERTY_SET);
        // Hyperlink properties appear only in this XML form, not in the readable form.
        writeHyperlinkProperties(printwriter, i);
        writeBoxProperties(printwriter, i);
    printwriter.print(new StringBuilder().append(s).append("<").append("/").append("Element").append(">\n").toString());
    }
    

    @Override
    public NodeParser parseElement(ReportElement element, String tagName, Attributes attributes, Map properties) throws ElementParseException {
    
    if(element!=null) {
        // Blocks owned by the base classes are handed to the superclass, which may return a child
        // parser; every other element falls through to the box handling below.
        switch(element) {
        case CommonProperties:
        case BorderProperties:
            case HyperlinkProperties:
        case LineProperties:
            return super.parseElement(element, tagName, attributes, properties);
        default:
            break;
        }
    }
    
        if (element!=null) {
            String value = attributes.getValue("value");
            // An entry with no value attribute is skipped and leaves the box unchanged.
            if (value == null) {
                return null;
            }
    
            switch(element) {
                case BoxProperties:
                    try { 
                        // Any exception from parsing the value, such as a NumberFormatException
                        // for a non-numeric color, is swallowed, so a malformed entry keeps the
                        // field's previous value.
                        applyNamedProperty(tagName, value);
                    } catch (Exception e) {
                        // ignore
                    } break;
                    default:
                        break;
            }
        }
        return null;
    }
    
    /**
     * Constant names double as the XML tag names; DefaultAttribute is only the fallback for
     * unrecognised names.
     */
    public enum BoxProps {  DefaultAttribute, BackgroundColor, DropShadow, CloseBorderOnPageBreak, CornerEllipse, }
    private void applyNamedProperty(String name, String value) {
        BoxProps property = BoxProps.DefaultAttribute;
        try { 
            // valueOf is case-sensitive, so a tag such as "dropshadow" falls back to
            // DefaultAttribute and is ignored.
            property = BoxProps.valueOf(name);
        } catch (IllegalArgumentException e) { 
            // unknown names fall back to DefaultAttribute and are ignored
        }
        switch(property) {
            case BackgroundColor:
                setBackColor(Integer.parseInt(value)); break;
                    case DropShadow:
                        // Boolean.valueOf yields true only for "true" in any letter case, so any
                        // other text clears the flag instead of failing.
                        dropShadow = Boolean.valueOf(value); break;
                    case CloseBorderOnPageBreak:
                        closeBorderOnPageBreak = Boolean.valueOf(value); break;
                    case CornerEllipse:
                        // One value sets both radii; for example "20" gives height 20 and width
                        // 20.
                        cornerEllipseHeight =
                        cornerEllipseWidth = Integer.parseInt(value); break;
                    default:
                        break;    
        }
    }
}
