package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base class for all elements that use LineProperties.
 */
public abstract class AbstractLineElement extends Element implements com.inet.report.LineProperties {

    int x2;

    int lineStyle = 1;

    int y2;

    Section endSection;

    boolean extendToBottomOfSection;

    private boolean visited;

    transient boolean isWidthSet;

    transient boolean boundsDirty;

    transient int index = -1;

    transient int position;

    AbstractLineElement(int key, ReportContext2 context, Section parent) {
        super(key, context, parent);
    }

    private void readObject(ObjectInputStream objectinputstream) throws IOException, ClassNotFoundException {
        objectinputstream.defaultReadObject();
        index = -1;
    }

    /**
     * @see com.inet.report.LineProperties#setExtendToBottomOfSectionWhenPrinting(boolean)
     */
    public final void setExtendToBottomOfSectionWhenPrinting(boolean value) {
        extendToBottomOfSection = value;
    }

    /**
     * @see com.inet.report.LineProperties#isExtendToBottomOfSectionWhenPrinting()
     */
    public final boolean isExtendToBottomOfSectionWhenPrinting() {
        return extendToBottomOfSection;
    }

    /**
     * The same as isExtendToBottomOfSectionWhenPrinting(). Use isExtendToBottomOfSectionWhenPrinting instead for new code.
     * 
     * @return the flag, whether to print the element to the bottom of the section
     */
    public final boolean getExtendToBottomOfSectionWhenPrinting() {
        return extendToBottomOfSection;
    }

    /**
     * @see com.inet.report.LineProperties#setLineWidth(int)
     * @param newLine int
     */
    public final void setLineWidth(int newLine) {
        lineWidth = newLine;
    }

    /**
     * @see com.inet.report.LineProperties#getLineWidth()
     * @return int
     */
    public final int getLineWidth() {
        return lineWidth;
    }

    /**
     * @param newValue line style
     * @see com.inet.report.LineProperties#setLineStyle(int)
     */
    public void setLineStyle(int newValue) {
        switch (newValue) {
            case 0:
                if (type == 37) {
                    throw ArgumentExceptions.invalidPropertyException(ReportEngine.getEngine(), "newValue", newValue);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw ArgumentExceptions.invalidPropertyException(ReportEngine.getEngine(), "newValue", newValue);
        }

        lineStyle = newValue;
    }

    /**
     * @see com.inet.report.LineProperties#getLineStyle()
     * @return int
     */
    public final int getLineStyle() {
        return lineStyle;
    }

    /**
     * @see com.inet.report.LineProperties#setX2(int)
     * @param newV int
     */
    public final void setX2(int newV) {
        if (newV < 0) {
            throw ArgumentExceptions.negativeParamException(ReportEngine.getEngine(), "x2", newV);
        }

        x2 = newV;
        xOffset = 0;
    }

    /**
     * @see com.inet.report.LineProperties#getX2()
     * @return int
     */
    public final int getX2() {
        return x2;
    }

    /**
     * @see com.inet.report.LineProperties#setY2(int)
     * @param newV int
     */
    public final void setY2(int newV) {
        if (newV < 0) {
            throw ArgumentExceptions.negativeParamException(ReportEngine.getEngine(), "y2", newV);
        }
        y2 = newV;
        yOffset = 0;
    }

    /**
     * @see com.inet.report.LineProperties#getY2()
     * @return int
     */
    public final int getY2() {
        return y2;
    }

    /**
     * @return the Section, at which the line for multisection elements ends.
     */
    public final Section getEndSection() {
        return endSection;
    }

    /**
     * @param newLine A new section where this element should end.
     */
    public final void setEndSection(Section newLine) {
        endSection = newLine;
    }

    /**
     * @return the width
     */
    @Override
    public final int getWidth() {
        return x2 - x;
    }

    /**
     * @return the height
     */
    @Override
    public final int getHeight() {
        if (getEndSection() != null && !getEndSection().getElementsV().contains(this)) {
            throw new UnsupportedOperationException("cannot get height of multisection " + describe()); //$NON-NLS-1$
        }
        return y2 - y;
    }

    @Override
    public final void setWidth(int newValue) {
        if (newValue < 0) {
            throw ArgumentExceptions.invalidPropertyException(ReportEngine.getEngine(), "w", newValue); //$NON-NLS-1$
        }

        if (getEndSection() != null && !getEndSection().getElementsV().contains(this)) {
            throw new UnsupportedOperationException("cannot set width of multisection " + describe()); //$NON-NLS-1$
        }

        x2 = x + newValue;
        xOffset = 0; //  The offsets will be newly calculated on next check
    }

    @Override
    public final void setHeight(int h) {
        if (h < 0) {
            throw ArgumentExceptions.negativeParamException(ReportEngine.getEngine(), "h", h);
        }

        if (getEndSection() != null && !getEndSection().getElementsV().contains(this)) {
            throw new UnsupportedOperationException("cannot set height of multisection " + describe()); //$NON-NLS-1$
        }
        y2 = y + h;
        yOffset = 0; //  The offsets will be newly calculated on next check
    }

    abstract String describe();

    @Override
    final int getLineStyleFor(ReportContext2 context) {
        return lineStyle;
    }

    @Override
    final int getLineStyleForLayout(ReportContext2 context) {
        return lineStyle;
    }

    @Override
    final int getLineStyleForPaint(ReportContext2 context) {
        return lineStyle;
    }

    @Override
    final int getLineStyleForMeasure(ReportContext2 context) {
        return lineStyle;
    }

    /**
     * Write LineProperties tags.
     * 
     * @param out the PrintWriter for writing the XML
     * @param tabLevel the current level of tabs that will be prepended and incremented of non-empty tags
     */
    final void writeLinePropertiesTags(PrintWriter out, int tabLevel) {
        String tabs = BaseUtils.indent(tabLevel++);
        StringBuffer buffer = new StringBuffer();
        if (!Line.defaultAttributes.isDefaultValue(1099, getLineStyle())) {
            XmlWriter.appendProperty(buffer, tabLevel, "style", XmlWriter.formatInt(getLineStyle()));
        }
        if (!Line.defaultAttributes.isDefaultValue(1102, getLineWidth())) {
            XmlWriter.appendProperty(buffer, tabLevel, "line width", XmlWriter.formatInt(getLineWidth()));
        }
        if (!Line.defaultAttributes.isDefaultValue(1100, getForeColor())) {
            XmlWriter.appendProperty(buffer, tabLevel, "color", XmlWriter.formatInt(getForeColor()));
        }
        if (!Line.defaultAttributes.isDefaultFlag(1101, isExtendToBottomOfSectionWhenPrinting())) {
            XmlWriter.appendProperty(buffer, tabLevel, "expand to bottom of page when printing", XmlWriter.formatBoolean(isExtendToBottomOfSectionWhenPrinting()));
        }
        if (!Line.defaultAttributes.isDefaultFlag(1001, isSuppress())) {
            XmlWriter.appendProperty(buffer, tabLevel, "suppress", XmlWriter.formatBoolean(isSuppress()));
        }
        if (getEndSection() != null) {
            XmlWriter.appendProperty(buffer, tabLevel, "id", XmlWriter.formatInt(getEndSection().id));
        }
        if (buffer.length() > 0) {
            out.print(tabs + "<" + "LineProperties" + ">\n");
            out.print(buffer.toString());
            out.print(tabs + "<" + "/" + "LineProperties" + ">\n");
        }
    }

    /**
     * Applies the passed Attribute to this instance.
     * 
     * @param attribute attribute of the XML Element
     * @param value value of the XML Element
     * @throws ReportException
     */
    final void applyProperty(int attribute, String value) throws ReportException {
        switch (attribute) {
            case 214:
                elementId = Integer.parseInt(value);
                break;
            case 1001:
                setSuppress(Boolean.valueOf(value).booleanValue());
                break;
            case 1099:
                if (getType() == 37) {
                    int lineStyle = Integer.parseInt(value);
                    if (lineStyle == 0) // 0 is not a valid style for lines
                        lineStyle = 1;
                    ((Line)this).setLineStyle(lineStyle);
                    lineStyleSet = true;
                } else {
                    ((Box)this).setLineStyle(Integer.parseInt(value));
                }
                break;
            case 1100:
                setForeColor(Integer.parseInt(value));
                break;
            case 1101:
                this.setExtendToBottomOfSectionWhenPrinting(Boolean.valueOf(value).booleanValue());
                break;
            case 1102:
                if (getType() == 37) {
                    ((Line)this).setLineWidth(Integer.parseInt(value));
                } else {
                    ((Box)this).setLineWidth(Integer.parseInt(value));
                }
                break;
        }
    }

    /**
     * 
     * @return true, if the line spans more than one section.
     */
    public final boolean spansMultipleSections() {
        return this.endSection != null && this.endSection != this.getParent();
    }

    void setVisited(boolean b) {
        visited = b;

    }

    boolean isVisited() {
        return visited;
    }

    /**
     * The list of available line properties.
     */
    public enum LineProperties {
                                          /**
                                           * Attribute for a property that is not defined
                                           */
                                          DefaultAttribute,

                                          /**
                                           * Line style attribute
                                           */
                                          Style,

                                          /**
                                           * Line width attribute
                                           */
                                          LineWidth,

                                          /**
                                           * Color attribute
                                           */
                                          Color,

                                          /**
                                           * Extends to the bottom of the section when printing
                                           */
                                          ExpandToBottomOfPageWhenPrinting,

                                          /**
                                           * The section where the element ends.
                                           */
                                          EndSection,

                                          /**
                                           * Suppress attribute
                                           */
                                          Suppress,

                                          /**
                                           * Id of the element
                                           */
                                          Id
    }

    /**
     * Write LineProperties tags.
     * 
     * @param out the PrintWriter for writing the XML
     * @param tabLevel the current level of tabs that will be prepended and incremented of non-empty tags
     */
    final void writeLineProperties(PrintWriter out, int tabLevel) {
        String tabs = BaseUtils.indent(tabLevel++);
        StringBuffer buffer = new StringBuffer();
        if (!Line.defaultAttributes.isDefaultValue(1099, getLineStyle())) {
            XmlWriter.appendValueProperty(buffer, tabLevel, LineProperties.Style.name(), XmlWriter.formatInt(getLineStyle()));
        }
        if (!Line.defaultAttributes.isDefaultValue(1102, getLineWidth())) {
            XmlWriter.appendValueProperty(buffer, tabLevel, LineProperties.LineWidth.name(), XmlWriter.formatInt(getLineWidth()));
        }
        if (!Line.defaultAttributes.isDefaultValue(1100, getForeColor())) {
            XmlWriter.appendValueProperty(buffer, tabLevel, LineProperties.Color.name(), XmlWriter.formatInt(getForeColor()));
        }
        if (!Line.defaultAttributes.isDefaultFlag(1101, isExtendToBottomOfSectionWhenPrinting())) {
            XmlWriter.appendValueProperty(buffer, tabLevel, LineProperties.ExpandToBottomOfPageWhenPrinting.name(), XmlWriter.formatBoolean(isExtendToBottomOfSectionWhenPrinting()));
        }
        if (!Line.defaultAttributes.isDefaultFlag(1001, isSuppress())) {
            XmlWriter.appendValueProperty(buffer, tabLevel, LineProperties.Suppress.name(), XmlWriter.formatBoolean(isSuppress()));
        }
        if (getEndSection() != null) {
            writeEndSection(buffer, tabLevel);
        }
        if (buffer.length() > 0) {
            out.print(tabs + "<" + "LineProperties" + ">\n");
            out.print(buffer.toString());
            out.print(tabs + "<" + "/" + "LineProperties" + ">\n");
        }
    }

    /**
     * Writes the EndSection property.
     */
    private void writeEndSection(StringBuffer sb, int tabLevel) {
        Section section = getEndSection();
        if (section.id == -1) {
            return;
        }
        String area = getSectionCode(section.type);

        int groupIndex = -1;
        try {
            Group group = ((Area)section.getParent()).getGroup();
            if (group != null) {
                int grCnt = ReportEngine.getEngine().getGroupCount();
                for (int i = 1; i <= grCnt; i++) {
                    if (group == ReportEngine.getEngine().getGroup(i)) {
                        groupIndex = i;
                        break;
                    }
                }
            }
        } catch (ReportException e) {
            BaseUtils.error(e);
        }
        int indexOfSection = -1;
        try {
            indexOfSection = section.indexOf();
        } catch (Exception e1) { /* ignore */
        }
        String tabs = BaseUtils.indent(tabLevel);
        sb.append(tabs + "<" + LineProperties.EndSection.name() + XmlWriter.attribute("area", area));
        if (groupIndex != -1) {
            sb.append(XmlWriter.attribute("groupIndex", XmlWriter.formatInt(groupIndex)));
        }
        sb.append(XmlWriter.attribute("sectionIndex", XmlWriter.formatInt(indexOfSection)) + "/" + ">\n");
    }

    /**
     * Get the representing string of a section
     */
    private String getSectionCode(int section) {
        switch (section) {
            case 25:
                return "PH";
            case 26:
                return "PF";
            case 28:
                return "RH";
            case 29:
                return "RF";
            case 31:
                return "GH";
            case 32:
                return "GF";
            case 34:
                return "D";
        }
        return "unknown";
    }

    /**
     * Applies the passed LineProperty to this instance.
     * 
     * @param name Name of the property
     * @param value Value to set
     * @throws ReportException if value cannot be set
     */
    private void applyNamedProperty(String name, String value) throws ReportException {
        LineProperties attName = LineProperties.DefaultAttribute;
        try {
            attName = LineProperties.valueOf(name);
        } catch (IllegalArgumentException ex) {
            /*not any property assigned to attName*/
        }
        switch (attName) {
            case Style:
                int style = parseIntValue(value);
                if (getType() == 37) {
                    if (style == 0) // 0 is not a valid style for lines
                        style = 1;
                    ((Line)this).setLineStyle(style);
                    lineStyleSet = true;
                } else {
                    ((Box)this).setLineStyle(style);
                }
                break;
            case LineWidth:
                if (getType() == 37) {
                    ((Line)this).setLineWidth(Integer.parseInt(value));
                } else {
                    ((Box)this).setLineWidth(Integer.parseInt(value));
                }
                break;
            case Color:
                setForeColor(Integer.parseInt(value));
                break;
            case ExpandToBottomOfPageWhenPrinting:
                setExtendToBottomOfSectionWhenPrinting(Boolean.valueOf(value).booleanValue());
                break;
            case Suppress:
                setSuppress(Boolean.valueOf(value).booleanValue());
                break;
            case Id:
                elementId = Integer.parseInt(value);
                break;
        }

    }

    /**
     * No texts are available inside line elements.
     */
    @Override
    public void parseText(String text, Map map) {
        // no texts are available inside line elements
    }

    /**
     * Parses the attributes and text for the XML of the passed inner XML Element and applies it to this instance.
     * 
     * @param parent parent Element
     * @param element child Element
     * @param attributes of the child Element
     * @param uri additional parse data, passed on to the super class
     * @return a NodeParser for deeper parsing. <code>null</code> if inner Elements have been parsed or it is ignored.
     * @throws ElementParseException
     */
    @Override
    public NodeParser parseElement(ReportElement parent, String element, Attributes attributes, Map uri) throws ElementParseException {
        if (parent != null) {
            switch (parent) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement(parent, element, attributes, uri);
                default:
                    // nothing to do just continue
            }
        }
        //Check if child values are allowed
        if (parent != null) {
            String textValue = attributes.getValue("value"); //most of the attributes are stored by value
            if (textValue == null) {
                LineProperties key = LineProperties.valueOf(element);
                switch (key) {
                    case EndSection:
                        String areaCode = attributes.getValue("area"); // the area to which the end section belongs
                        String groupIndex = attributes.getValue("groupIndex"); // the index of the group to which the end section belongs
                        String sectionIndex = attributes.getValue("sectionIndex"); // the index of the section within the area
                        if (groupIndex != null) {
                            areaCode += groupIndex;
                        }
                        try {
                            // get the area of the end section
                            Area area = ReportEngine.getEngine().getArea(areaCode);
                            // get the target section which might have to be created.
                            int index = Integer.parseInt(sectionIndex);
                            // If the index is not available, complete the line section list of the area with new sections.
                            index -= area.getSectionCount();
                            for (int i = 0; i <= index; i++) {
                                area.addSection();
                            }
                            // now the wanted section is available.
                            Section section = area.getSection(Integer.parseInt(sectionIndex));
                            setEndSection(section);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (ReportException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return null;
            }
            switch (parent) {
                case LineProperties:
                    try {
                        applyNamedProperty(element, textValue);
                    } catch (Exception e) {
                        //might be attributes of super classes
                    }
            }
        }
        return null;
    }
}
