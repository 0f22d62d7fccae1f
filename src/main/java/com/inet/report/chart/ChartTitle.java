package com.inet.report.chart;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.FormulaField;
import com.inet.report.util.XMLWriter;

import java.awt.Font;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines the title text of a chart.
 *
 */
public class ChartTitle implements Serializable
{
    /**
     * The Header of the chart.
     */
    public static final String TOKEN_HEADER = "Header";
    
    /**
     * The Subtitle of the chart.
     */
    public static final String TOKEN_SUBTITLE = "Subtitle";
    
    /**
     * The Footnote of the chart.
     */
    public static final String TOKEN_FOOTNOTE = "Footnote";
    /**
    * the axis title
    */
    public static final String TOKEN_AXIS = "AxisTitle";
    
    /**
     * XML attribute name of the show automatic title flag.
     */
    private static final String ATTRIBUTE_SHOW_AUTO_TITLE = "showAutoTitle";

    /**
     * The show automatic title flag.
     */
    private boolean showAutoTitle = true;

    /**
     * Assigned title string.
     */
    private String title;

    /**
     * Detected title string.
     */
    private String autoTitle;
    
    /**
     * The font of the title label.
     */
    private Font font;
    
    /**
     * The color for the text drawing of the title.
     */
    private int color;

    /**
     * The dynamic title.
     */
    private FormulaField titleFormula;
    
    /**
     * Create a new title.
     * 
     * @param font the font of the title label
     * @param color the color for the drawing of the title
     */
    public ChartTitle(Font font, int color)
    {
        // The setters run here so that a null font or a color of -1 is rejected from the start.
        // Title and auto title begin as empty strings, so their getters never return null.
        setFont(font);
        setColor(color);
        setTitle("");
        setAutoTitle("");
    }
    
    /**
     * Return true if the title should show the auto generated title, else false.
     * 
     * @return true if the title should show the auto generated title, else false
     */
    public boolean isShowAutoTitle()
    {
    	return showAutoTitle;
    }
    
    /**
     * Set the showAutoTitle flag. If the title should show the auto generated title, set it to true, else to false.
     * 
     * @param showAutoTitle new showAutoTitle flag
     */
    public void setShowAutoTitle(boolean showAutoTitle)
    {
        this.showAutoTitle = showAutoTitle;
    }
    
    /**
     * Null is rejected, so getAutoTitle never returns null.
     */
    void setAutoTitle(String autoTitle)
    {
        if(autoTitle == null)
            throw ChartUtils.createNullParameterException("autoTitle");
        this.autoTitle = autoTitle;
    }
    
    String getAutoTitle()
    {
        return autoTitle;
    }
    
    /**
     * Returns the assigned title string.
     * 
     * @return The assigned title string
     */
    public String getTitle()
    {
        return title;
    }
    
    /**
     * Sets the new title string. The current title will be replaced.
     * 
     * @param title the title string, must not be null
     */
    public void setTitle(String title)
    {
        if(title == null)
            throw ChartUtils.createNullParameterException("title");
        this.title = title;
    }

    /**
     * Returns the color of the title.
     * 
     * @return color the color of the title
     */
    public int getColor()
    {
        return color;
    }

    /**
     * Sets the new color for the title.
     * 
     * @param color the new color of the title, must not be -1
     */
    public void setColor(int color)
    {
        // A color of -1 is refused. readProperties skips a stored -1 rather than passing it in
        // here.
        if(color == -1)
            throw ChartUtils.createNonPermittedColorException("titleColor");
        this.color = color;
    }

    /**
     * Returns the font of the titel.
     * 
     * @return the font of the title
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * Sets the new font for the title.
     * 
     * @param font the new font of the title, must not be null
     */
    public void setFont(Font font)
    {
        if(font == null)
            throw ChartUtils.createNullParameterException("titleFont");
        this.font = font;
    }

    /**
     * Checks if all properties of title is equals to all properties of the default title.
     * 
     * @param title the default title
     * @return true if the titel is equals to the default title, otherwise false
     */
    public boolean isEqualToDefault(ChartTitle title)
    {
        // Only the font, the color and the auto title flag are compared. The title text and the
        // title formula play no part.
        if(!getFont().equals(title.getFont()))
            return false;
        int defaultTitleColor = title.getColor();
        if(getColor() != defaultTitleColor)
            return false;

        // True only when both titles show the automatic title. A title that hides it never counts
        // as equal to the default.
        return isShowAutoTitle() && title.isShowAutoTitle();
    }
    
    /**
     * Save properties of this title into properties file.
     * 
     * @param sb a string buffer
     * @param tagName the name of the chart title tag
     * @param indent the indentation level
     */
    public void saveProperties(StringBuilder sb, String tagName, int indent)
    {

        // The layout is an opening tag with the showAutoTitle and title attributes, then the font
        // and color block, then the optional formula. readProperties takes font and color from the
        // first child node, so the font block has to stay first.
        sb.append(BaseUtils.getIndent(indent));
        sb.append("<");
        sb.append(tagName);
        sb.append(' ');
        XMLUtilities.writeAttribute(sb, ATTRIBUTE_SHOW_AUTO_TITLE, String.valueOf(isShowAutoTitle()));
        // The title is XML-encoded because it is free text placed inside an attribute value.
        XMLUtilities.writeAttribute(sb, "title", XMLWriter.encodeXML(getTitle()));
        sb.append(">\n");
        XMLUtilities.writeFontXML2(sb, indent, getFont(), getColor());
        // The formula element is written only when a formula is set, so a title without one reads
        // back with no formula.
        if(titleFormula!=null){
            ChartXMLUtils.savePropertyFormula(sb, indent, titleFormula,"chartTitle");
        }
        sb.append(BaseUtils.getIndent(indent));
        sb.append("<");
        sb.append("/");
        sb.append(tagName);
        sb.append(">\n");

    }
    
    /**
     * Read properties for this title from properties file.
     * 
     * @param element the root element
     * @param theReport the chart this title belongs to
     */
    public void readProperties(Element element, Chart2 theReport){
        
        // A missing or empty attribute keeps the current flag, which is true for a new title.
        if(element.getAttribute(ATTRIBUTE_SHOW_AUTO_TITLE).length() > 0){
            setShowAutoTitle(Boolean.parseBoolean(element.getAttribute(ATTRIBUTE_SHOW_AUTO_TITLE)));
        }
        
        // A missing title becomes an empty string, because setTitle rejects null.
        String readTitle = element.getAttribute("title");
        if(readTitle == null)
        	readTitle = "";
        setTitle(readTitle);
        
        // If there are child elements, color and font come from the children of the first child element,
        // which is the form saveProperties writes. Otherwise they come from the font and color
        // attributes of the element itself.
        NodeList nodes = element.getChildNodes();
        Node fontNode = null;
        for(int i = 0; i < nodes.getLength() && fontNode == null; i++){
            if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE){
                fontNode = nodes.item(i);
            }
        }
        if(fontNode != null){
            setColor(ChartXMLUtils.readFontColorXML2(fontNode.getChildNodes()));
            setFont(ChartXMLUtils.readFontXML2(fontNode.getChildNodes()));
        }else{
            Font tokenFont = XMLUtilities.readFont(element.getAttribute("font"));
            if(tokenFont != null){
                setFont(tokenFont);
            }
            if(element.getAttribute("color").length() > 0){
                // A non-numeric color throws NumberFormatException. A stored -1 is skipped because
                // setColor would reject it.
                int value = Integer.parseInt(element.getAttribute("color"));
                if(value != -1){
                    setColor(value);
                }
            }
        }
        
        // References are updated only after the formula has been set on this title.
        FormulaField tempFormula = ChartXMLUtils.getPropertyFormula(element.getChildNodes(), theReport, "chartTitle");
        if(tempFormula != null){
            setTitleFormula(tempFormula);
            theReport.updateReferences();
        }
    }
    
    @Override
    public ChartTitle clone()
    {
        // The font and color go through the constructor checks. The clone starts with no title
        // formula.
        ChartTitle title = new ChartTitle(font, color);
        title.autoTitle = autoTitle;
        title.showAutoTitle = showAutoTitle;
        title.title = this.title;
        return title;
    }

    /**
     * Null clears the formula. A non-null formula has its references reset when it is assigned.
     */
    public void setTitleFormula(FormulaField titleFormula) {
        this.titleFormula = titleFormula;
        if(this.titleFormula!=null){
            this.titleFormula.resetReferences();
        }
    }

    public FormulaField getTitleFormula() {
        return titleFormula;
    }

}
