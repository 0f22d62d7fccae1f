/*
 * Holds the legend settings of a chart and reads and writes them as XML. The constructor sets the
 * defaults, and saveProperties writes only the values that differ from them, so a legend with all
 * defaults writes no Legend element at all. readProperties applies what it finds on top of the
 * current values, so any setting absent from the element keeps its prior value. Colors are ints:
 * -1 marks an unset background and is refused for label and outline colors.
 */
package com.inet.report.chart;

import com.inet.report.BaseUtils;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Legend implements Serializable {

    public static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 12);
    public static final int DEFAULT_LABEL_COLOR = 0x000000;
    public static final int DEFAULT_LEGEND_OUTLINE_COLOR = 0x000000;

    private LegendPlacement legendPlacement;
    private Font legendFont;
    private int legendColor;
    private int backgroundColor;
    private int outlineColor;
    private int outlineStyle;
    private int outlineWidth;
    private boolean drawOutline;

    /**
     * The placements that readProperties matches against the placement attribute; their toString
     * names are what getXMLAttributes writes.
     */
    private static final LegendPlacement ALL_PLACEMENTS[] =
            new LegendPlacement[]{LegendPlacement.NONE, LegendPlacement.RIGHT, LegendPlacement.BOTTOM, LegendPlacement.LEFT};

    public static final String TOKEN_LEGEND = "Legend";

    /** create a legend with default property values */
    public Legend() {
        legendPlacement = LegendPlacement.RIGHT;
        // A value of -1 means no background color: saveProperties skips the Background token in
        // that case, and readProperties ignores a stored -1.
        backgroundColor = -1;
        legendFont = DEFAULT_FONT;
        legendColor = DEFAULT_LABEL_COLOR;
        outlineColor = DEFAULT_LEGEND_OUTLINE_COLOR;
        // Style 1 and width 20 are the defaults that saveProperties compares against before it
        // writes an Outline token.
        outlineStyle = 1;
        outlineWidth = 20;
        drawOutline = true;
    }

    public boolean isDrawOutline() {
        return drawOutline;
    }

    public void setDrawOutline(boolean drawOutline) {
        this.drawOutline = drawOutline;
    }

    public LegendPlacement getLegendPlacement() {
        return legendPlacement;
    }

    /** sets the legend placement */
    public void setLegendPlacement(LegendPlacement legendPlacement) {
        if (legendPlacement == null) {
            throw ChartUtils.createNullParameterException("legendPlacement");
        }
        this.legendPlacement = legendPlacement;
    }

    public Font getLegendFont() {
        return legendFont;
    }

    /** sets the font of the legend */
    public void setLegendFont(Font legendFont) {
        if (legendFont == null) {
            throw ChartUtils.createNullParameterException("legendFont");
        }
        this.legendFont = legendFont;
    }

    public int getLegendColor() {
        return legendColor;
    }

    /** sets the color of the legend labels */
    public void setLegendColor(int legendColor) {
        if(legendColor == -1)
            throw ChartUtils.createNonPermittedColorException("legendColor");
        this.legendColor = legendColor;
    }

    public int getBackColor() {
        return backgroundColor;
    }

    /** sets the background color of the legend */
    public void setBackColor(int backgroundColor) {
         // Unlike the other color setters, this one accepts -1, because -1 is the value
         // saveProperties treats as not set.
         this.backgroundColor = backgroundColor;
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    /** sets the outline color of the legend */
    public void setOutlineColor(int outlineColor) {
        if(outlineColor == -1)
            throw ChartUtils.createNonPermittedColorException("outlineColor");
        this.outlineColor = outlineColor;
    }

    public int getOutlineStyle() {
        return outlineStyle;
    }

    /** sets the outline style of the legend */
    public void setOutlineStyle(int outlineStyle) {
        ChartUtils.checkLineStyle(outlineStyle);
        this.outlineStyle = outlineStyle;
    }

    public int getOutlineWidth() {
        return outlineWidth;
    }

    /** sets the outline width of the legend */
    public void setOutlineWidth(int outlineWidth) {
        if(outlineWidth < 1)
            throw new IllegalArgumentException("The parameter 'outlineWidth' should be greater zero.");
        this.outlineWidth = outlineWidth;
    }

    /**
     * Save properties of this legend into properties file.
     * 
     * @param out the print writer
     * @param indent the indentation level
     */
    public void saveProperties(PrintWriter out, int indent){

        // Indentation string for the Legend element itself; the child tokens are written one level
        // deeper, hence the increment.
        final String newLine = BaseUtils.getIndent(indent);
        indent++;
        // Child tokens are collected first, so that it is known whether the Legend element has to
        // be written at all.
        StringBuilder buf = new StringBuilder();
        // The label is written when either the font or the color differs from its default, and
        // then both are written together.
        if(!getLegendFont().equals(Legend.DEFAULT_FONT) || getLegendColor() != Legend.DEFAULT_LABEL_COLOR){
            XMLUtilities.writeLabel(buf, indent, getLegendFont(), getLegendColor());
        }
        if(getOutlineColor() != Legend.DEFAULT_LEGEND_OUTLINE_COLOR || getOutlineStyle() != 1 || getOutlineWidth() != 20){
            XMLUtilities.writeOutline(buf, null, indent, getOutlineColor(), getOutlineStyle(), getOutlineWidth());
        }
        if(getBackColor()!= -1){
            XMLUtilities.writeToken(buf,indent,"Background","color", String.valueOf(getBackColor()));
        }

        // outline
        if(!isDrawOutline()) {
            XMLUtilities.writeValueToken(buf, indent, "DrawOutline", String.valueOf(isDrawOutline()));
        }
        // The element is written when the placement is not RIGHT or some child token was
        // collected; e.g. a legend at BOTTOM with default styling writes an empty Legend element
        // with only the placement attribute, while a default legend at RIGHT writes nothing.
        if (!getLegendPlacement().equals(LegendPlacement.RIGHT) || buf.length() > 0) {
            XMLUtilities.writeExpandedToken(out, newLine, TOKEN_LEGEND, getLegendPlacement().getXMLAttributes(),
                    false);

            if (buf.length() > 0) {
                out.print(buf.toString());
            }

            XMLUtilities.writeExpandedToken(out, newLine, TOKEN_LEGEND, null, true);
        }
    }

	/**
	 * read properties for this legend from properties file.
	 * 
	 * @param element the legend element
	 */
    public void readProperties(Element element) {

        NamedNodeMap attrList = element.getAttributes();
        for (int m = 0; m < attrList.getLength(); m++) {
            Node node = attrList.item(m);
            if (node.getNodeName().equals(LegendPlacement.ATTRIBUTE_PLACEMENT)) {
                if (node.getNodeValue() != null) {
                    // NONE is set first, so any value that matches no known placement name falls
                    // back to NONE rather than keeping the prior placement.
                    setLegendPlacement(LegendPlacement.NONE);
                    for (int i = 0; i < ALL_PLACEMENTS.length; i++) {
                        // Matching uses the full toString name, e.g. "LegendPlacement.BOTTOM",
                        // which is the form getXMLAttributes writes.
                        if (ALL_PLACEMENTS[i].toString().equals(node.getNodeValue())) {
                            setLegendPlacement(ALL_PLACEMENTS[i]);
                            break;
                        }
                    }
                }
            }
        }

        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                Element e = (Element) nodes.item(i);

                // read the background color
                if (e.getNodeName().equals("Background")) {
                    if (e.getAttribute("color").length() > 0) {
                        // Integer.parseInt throws NumberFormatException on non-numeric text, and
                        // that exception reaches the caller; a stored -1 leaves the current
                        // background untouched.
                        int value = Integer.parseInt(e.getAttribute("color"));
                        if (value != -1) {
                            setBackColor(value);
                        }
                    }

                } else if (e.getNodeName().equals("Outline")) {
                    NamedNodeMap attrs = e.getAttributes();
                    for (int m = 0; m < attrs.getLength(); m++) {
                        Node node = attrs.item(m);
                        // The outline color goes straight to setOutlineColor, so a stored -1
                        // throws here, unlike the Background and Label colors, where -1 is
                        // skipped.
                        if (node.getNodeName().equals("color")) {

                            // read outline color
                            setOutlineColor(Integer.parseInt(node.getNodeValue()));

                        } else if (node.getNodeName().equals("style")) {

                            // read outline style
                            int value = Integer.parseInt(node.getNodeValue());
                            // Only styles 0, 1, 3 and 4 are kept as stored; any other value falls
                            // back to the default style 1, e.g. a stored 2 becomes 1.
                            if (value == 0 || value == 3
                                    || value == 4 || value == 1) {
                                setOutlineStyle(value);

                            } else {
                                setOutlineStyle(1);
                            }

                        } else if (node.getNodeName().equals("width")) {

                            // read outline width
                            int value = Integer.parseInt(node.getNodeValue());
                            // Widths below 1 would make setOutlineWidth throw, so they are
                            // replaced by the default 20; e.g. 0 becomes 20.
                            if (value < 1) {
                                setOutlineWidth(20);
                            } else {
                                setOutlineWidth(value);
                            }

                        }
                    }

                } else if (e.getNodeName().equals("Label")) {

                    // read color and font
                    NodeList nodes2 = e.getChildNodes();
                    Node fontNode = null;
                    // The loop stops at the first element child; text nodes, such as whitespace
                    // between tags, are skipped.
                    for (int k = 0; k < nodes2.getLength() && fontNode == null; k++) {
                        if (nodes2.item(k).getNodeType() == Node.ELEMENT_NODE) {
                            fontNode = nodes2.item(k);
                        }
                    }
                    // If the Label has child elements, color and font come from the children of the
                    // first child element. Otherwise they come from the font and color attributes.
                    if (fontNode != null) {
                        setLegendColor(ChartXMLUtils.readFontColorXML2(fontNode.getChildNodes()));
                        setLegendFont(ChartXMLUtils.readFontXML2(fontNode.getChildNodes()));
                    } else {
                        // Attribute form: when readFont returns null the current font is kept, and
                        // a color of -1 keeps the current color, since setLegendColor would refuse
                        // it.
                        NamedNodeMap labelAttrs = e.getAttributes();
                        for (int m = 0; m < labelAttrs.getLength(); m++) {
                            Node node = labelAttrs.item(m);
                            if (node.getNodeName().equals("font")) {
                                Font fnt = XMLUtilities.readFont(node.getNodeValue());
                                if (fnt != null) {
                                    setLegendFont(fnt);
                                }
                            } else if (node.getNodeName().equals("color")) {
                                int value = Integer.parseInt(node.getNodeValue());
                                if (value != -1) {
                                    setLegendColor(value);
                                }
                            }
                        }
                    }

                }else if(e.getNodeName().equals("DrawOutline")) {

                    // getAttribute returns an empty string for a missing attribute, so only a
                    // present value changes the flag; Boolean.valueOf treats anything other than
                    // "true" (in any case) as false.
                    String attribute = e.getAttribute("value");
                    if (attribute.length() > 0) {
                        setDrawOutline(Boolean.valueOf(attribute));
                    }

                }
            }
        }
    }

}
