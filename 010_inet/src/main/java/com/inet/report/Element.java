/*
 * Defines the abstract base for report elements placed in sections. It holds the properties they
 * share (borders, colours, alignment, growth, suppression, tool tip, hyperlink and the attached
 * data field), each kept as a fixed value paired with an optional formula. Values arrive in three
 * ways: through public setters that check ranges, through setters keyed by integer property
 * tokens, and through parseElement, which reads XML children by their enum names and hands them to
 * private parse helpers. The write*Properties methods do the reverse: they emit only values that
 * differ from a defaults table plus every non-null formula, and add the group's wrapper tag only
 * when something was written. The element is tied to its parent section for index and z-order, and
 * to its data field through reference-holder registration.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.IntStack;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.ListHelper;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base class of the elements that are placed in the sections of a report.
 */
@PublicApi
public abstract class Element extends ReportComponent implements GeneralProperties, Cloneable {

    /**
     * Element type is text.
     */
    public static final int TEXT = 35;
    /**
     * Element type is a field.
     */
    public static final int FIELD = 36;
    /**
     * Element type is a line.
     */
    public static final int LINE = 37;
    /**
     * Element type is a box.
     */
    public static final int BOX = 38;
    /**
     * Element type is a chart.
     */
    public static final int CHART = 42;
    /**
     * Element type is a picture.
     */
    public static final int PICTURE = 46;
    /**
     * Element type is a sub-report.
     */
    public static final int SUBREPORT = 39;
    /**
     * Element type is a picture from the database.
     */
    public static final int DATABASE_PICTURE = 48;
    /**
     * Element type is a crosstab.
     */
    public static final int CROSSTAB = 49;
    /**
     * Element type is a section of cross tab.
     */
    public static final int CROSSTABSECTION = 69;
    /**
     * Element type is a paragraph text.
     */
    public static final int PARAGRAPH = 58;
    /**
     * Element type is a part of paragraph, which is simple text.
     */
    public static final int TEXTPART = 59;
    /**
     * Element type is paragraph field.
     */
    public static final int FIELDPART = 60;
    /**
     * Element type is an Java beans element.
     */
    public static final int JAVABEAN = 68;

    /**
     * Element type is signature element
     */
    public static final int SIGNATURE = 70;

    /**
     * Element type is form field element
     */
    public static final int FORMFIELD = 71;

    /**
     * Element type is interactive sorting element
     */
    public static final int INTERACTIVE_SORTING = 72;
	
    /**
     * Unique identifier of the element.
     */
    int id;
    /**
     * Data source field attached to this element.
     */
    Field dataField;

    /**
     * Holds the special object that is attach to this element.
     */
    transient Object attachedObject;

    transient Object attachedData;
    /**
     * Information if element is in crosstab
     */
    boolean inCrossTab;

    Element linkedElement = null;

    boolean pendingUpdate;

    /**
     * The section where the element is placed.
     */
    Section parentSection;

    /**
     * During remove this list has listener that want to be inform about removing.
     */
    transient ArrayList<RDC.ElementRemoveListener> removeListeners;

    transient LayoutState renderCache;

    transient boolean dirty;

    /**
     * Returns and sets the formula that will be evaluated at printing time to decide
     * if a specified data value should not be printed if the same value was printed directly.
     */
    FormulaField suppressIfDuplicatedFormula;
    /**
     * Fixed value of the duplicate-suppression flag. setCommonAttribute stores it under token
     * 1002, and writeCommonProperties saves it only when it differs from the default held for
     * 1002.
     */
    boolean suppressIfDuplicated;

    FormulaField horAlignFormula;
    /**
     * Horizontal alignment code. setHorAlign and parseCommonAttribute accept only 0 to 4, while
     * setCommonAttribute (token 1003) stores whatever integer it parses.
     */
    int horAlign;

    FormulaField canGrowFormula;
    boolean canGrow;

    /**
     * Growth count. setCanGrowCount rejects negatives, and writeCommonProperties saves the count
     * only while canGrow is true.
     */
    int canGrowCount;

    /**
     * Default values keyed by property token. The same tokens appear in the token setters of this
     * class, where 1006 is keepTogether, 1007 closeBorderOnPageBreak and 1073 the background
     * colour.
     */
    static final ListHelper defaultBooleanProperties = new ListHelper();

    static {
        defaultBooleanProperties.put(1006, Boolean.FALSE);
        defaultBooleanProperties.put(1007, Boolean.TRUE);
        defaultBooleanProperties.put(1073, new Integer(-1));
    }

    FormulaField closeBorderOnPageBreakFormula;
    /**
     * Starts true, which matches the default stored under token 1007, so a fresh element writes no
     * CloseBorderOnPageBreak entry when that table is passed to writeCommonProperties.
     */
    boolean closeBorderOnPageBreak = true;

    /**
     * Returns and sets the formula that will be evaluated at printing time to
     * provide the text to be used for the tool tips.
     */
    FormulaField toolTipsTextFormula;
    /**
     * Fixed tool tip text. setCommonAttribute ignores a null or empty value for token 1008 and
     * keeps the previous text, and writeCommonProperties saves the text only when it is non-empty.
     */
    String toolTipsText;

    /**
     * setAttributeValue sets minimumHeight and preferredHeight together from token 1103.
     */
    int minimumHeight;
    int preferredHeight;

    /**
     * Returns and sets the formula that will be evaluated at printing time to
     * provide the URL for the navigation to be used when the user clicks on this
     * element in the viewer.
     */
    FormulaField hyperlinkUrlFormula;
    /**
     * Starts empty, which equals the default stored under token 1098 in defaultStringProperties,
     * so writeHyperlinkProperties omits the URL until one is set.
     */
    String hyperlinkUrl = "";

    /**
     * Private, and in this class read only by writeHyperlinkProperties, whereas the boolean and
     * number tables are package-visible.
     */
    private static final ListHelper defaultStringProperties;

    static {
        defaultStringProperties = new ListHelper();
        defaultStringProperties.put(1098, "");
    }

    /**
     * Stored by setFormulaField when it receives token 1061.
     */
    FormulaField textFormula = null;

    int layoutOrder;

    /**
     * Stored by setFormulaField for token 1010, and saved inside the hyperlink group by
     * writeHyperlinkProperties.
     */
    FormulaField manualFormatFormula = null;

    static final ListHelper defaultNumberProperties;

    static {
        defaultNumberProperties = new ListHelper();
        defaultNumberProperties.put(121212, new Double(1.0));
        defaultNumberProperties.put(121213, new Integer(Integer.MIN_VALUE));
    }

    boolean invisible;

    int sortOrder;

    int sortIndex;

    int sortKey = -1;
    /**
     * The text of the element.
     */
    String text;
    /**
     * The z position of the element.
     */
    int zOrder;

    String fieldName = "";

    int leftLineStyle;
    FormulaField leftLineStyleFormula = null;

    int rightLineStyle;
    FormulaField rightLineStyleFormula = null;

    int topLineStyle;
    FormulaField topLineStyleFormula = null;

    int bottomLineStyle;
    FormulaField bottomLineStyleFormula = null;

    boolean dropShadow;
    boolean tightHorizontal;

    boolean locked;

    int foreColor;
    FormulaField foreColorFormula = null;

    int minimumGap = 20;
    FormulaField tightHorizontalFormula = null;
    FormulaField dropShadowFormula = null;

    /**
     * The list stack for this element.
     */
    transient IntStack listStack = null;
    /**
     * Created lazily by getBulletValueStack, just as listStack is created by getListStack.
     */
    transient IntStack bulletValueStack = null;

    /**
     * Creates a report element of the specified type.
     *
     * @param type the type of the element
     */
    Element(int type, ReportContext renderer, Section parentSection) {
        // The renderer passed here becomes the renderer that copy, getEngine and parseElement
        // later read.
        super(type, renderer);
        // The identifier starts at -2, not 0.
        id = -2;
        // parentSection may be null, which is what the protected two-argument constructor passes.
        // In that case indexOf and setIndex fail with a NullPointerException, and isRenderable
        // skips its section check.
        this.parentSection = parentSection;
    }

    protected Element(int type, ReportContext renderer) {
        this(type, renderer, null);
    }

    /**
     * Returns the element as a byte array holding the UTF-8 XML that writeXml produces at indent
     * 0. In this class writeXml writes nothing, so the array is empty unless a subclass overrides
     * it.
     */
    public Object copy() throws ReportException {
        try {
            // Before writing, each group field of the renderer gets its own array position as
            // pendingValueType, so three group fields get 0, 1 and 2. A null array skips this
            // step.
            if (renderer.groupFields != null) {
                GroupField[] fields = renderer.groupFields;
                for (int i = 0; i < fields.length; i++) {
                    fields[i].pendingValueType = i;
                }
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The OutputStreamWriter constructor is what can throw here, with an
            // UnsupportedEncodingException, which is an IOException. PrintWriter reports write
            // errors only through checkError, never as exceptions.
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF8");
            PrintWriter w = new PrintWriter(osw);
            this.writeXml(w, 0);
            // Flushing pushes buffered characters through both writers into the byte stream.
            // Without it, toByteArray could return a truncated or empty array.
            w.flush();

            return os.toByteArray();
        } catch (IOException e) {
            throw new ReportIOException(e);
        }
    }

    /**
     * Writes nothing at this level. copy relies on this method, so a subclass that does not
     * override it copies to an empty array.
     */
    void writeXml(PrintWriter writer, int indent) {

    }

    @Override
    boolean isRenderable(ReportContext renderer) {
        // elements in page header (25) and page footer (26) are not rendered here
        if (parentSection != null) {
            if (parentSection.type == 25 || parentSection.type == 26) {
                return false;
            }
        }

        // Otherwise the result is the boolean that FormulaEvaluator computes from
        // keepTogetherFormula, the fixed keepTogether value and the attached data field. A null
        // parentSection skips the section check and comes straight here.
        return FormulaEvaluator.evaluateBoolean(keepTogetherFormula, keepTogether, dataField);
    }

    @Override
    public String paramString() {
        // Example: a LINE at x 100, y 200 with width 300 and height 50 gives "Element type: Line
        // @(100,200):300x50".
        return "Element type: " + getTypeAsString() + " @" + "(" + xPosition + ','
                + y + ")" + ":" + width + 'x' + height;
    }

    /**
     * Returns the field that is attached to this element.
     */
    public Field getField() {
        return dataField;
    }

    /**
     * Sets the field that is attached to this element.
     */
    public void setField(Field newField) {
        // The old field drops this element as a reference holder before the new field gains it, so
        // the old field stops counting an element it no longer serves. Passing null only detaches.
        if (dataField != null) {
            dataField.removeReferenceHolder(this);
        }
        dataField = newField;
        if (dataField != null) {
            dataField.addReferenceHolder(this);
        }
    }

    /**
     * Get the parent section of this element.
     *
     * @return the parent section of this element will be returned.
     */
    public Object getParent() {
        return parentSection;
    }

    /**
     * Get the engine that is used to create this element.
     *
     * @return the engine that created this element
     */
    public Engine getEngine() {
        return renderer.getEngine();
    }

    @Override
    public int indexOf() {
        // Position of this element in its section's element list. It needs a non-null
        // parentSection.
        return parentSection.getElementList().indexOf(this);
    }

    public void setIndex(int zPos) throws ReportException {
        // The section's moveElementTo does the reordering, since the section owns the element
        // list. Like indexOf, this needs parentSection to be set.
        parentSection.moveElementTo(this, zPos);
    }

    /**
     * Returns the name of the type of this report element, or "unknown".
     */
    public String getTypeAsString() {
        // Any type code not matched below, such as SIGNATURE, FORMFIELD or CROSSTABSECTION, keeps
        // "unknown".
        String result = "unknown";
        switch (type) {
            case TEXT:
                result = "Text";
                break;
            case FIELD:
                result = "FieldElement";
                break;
            case DATABASE_PICTURE:
                result = "BlobField";
                break;
            case CHART:
                result = "Diagram";
                break;
            case PICTURE:
                result = "Picture";
                break;
            case LINE:
                result = "Line";
                break;
            case BOX:
                result = "Box";
                break;
            case SUBREPORT:
                result = "Subreport";
                break;
            case CROSSTAB:
                result = "Crosstab";
                break;
            // The crosstab row, column and cell codes 51, 52 and 50 have no named constants here.
            // registerTypeNames maps the same strings back to these numbers.
            case 51:
                result = "CrosstabRow";
                break;
            case 52:
                result = "CrosstabColumn";
                break;
            case 50:
                result = "CrosstabCell";
                break;
            case TEXTPART:
                result = "TextPart";
                break;
            case FIELDPART:
                result = "FieldPart";
                break;
            case PARAGRAPH:
                result = "Paragraph";
                break;
            case JAVABEAN:
                result = "JavaBean";
                break;
            case INTERACTIVE_SORTING:
                // Uses the enum constant's name, so the string returned is "InteractiveSorting".
                result = ElementType.InteractiveSorting.name();
                break;
        }
        return result;
    }

    String getPositionAttributes() {
        // Builds four XML attributes in the order x_position, y_position, width, height, each
        // formatted through XmlUtils.toIntString.
        return XmlUtils.attribute("x_position", XmlUtils.toIntString(xPosition)) + XmlUtils.attribute("y_position", XmlUtils.toIntString(y)) +
                XmlUtils.attribute("width", XmlUtils.toIntString(width)) + XmlUtils.attribute("height", XmlUtils.toIntString(height));
    }

    void appendHorAlign(StringBuilder buf, int ind, ListHelper stp) {
        // The alignment is written only when it differs from the default stored in stp under token
        // 1003, so saved output leaves default alignments out.
        if (!stp.equalsInt(1003, horAlign)) {
            XmlUtils.appendValueElement(buf, ind, CommonAttribute.HorizontalAlign.name(), XmlUtils.toIntString(horAlign));
        }
    }

    void writeStringProperties(PrintWriter writer, int indent) {
        // indent++ is a post-increment, so the wrapper tag uses the caller's indent and the
        // children sit one level deeper. Every write*Properties method here uses the same pattern.
        String prefix = BaseUtils.getIndent(indent++);
        StringBuilder sb = new StringBuilder();
        // appendStringProperties adds nothing in this class, so without an override the buffer
        // stays empty and no StringProperties wrapper is written.
        appendStringProperties(sb, indent);
        if (sb.length() > 0) {
            writer.print(prefix + "<" + "StringProperties" + ">\n");
            writer.print(sb.toString());
            writer.print(prefix + "<" + "/" + "StringProperties" + ">\n");
        }
    }

    void appendStringProperties(StringBuilder buf, int indent) {

    }

    /**
     * Applies a value given by integer token and ignores unknown tokens. Boolean.valueOf yields
     * true only for "true" in any letter case, and a non-numeric value for a numeric token throws
     * NumberFormatException to the caller.
     */
    void setAttributeValue(int attrib, String value) {
        switch (attrib) {
            case 1007:
                closeBorderOnPageBreak = Boolean.valueOf(value);
                break;
            case 1103:
                // Token 1103 sets minimum and preferred height to the same number, so "120" makes
                // both 120.
                minimumHeight = preferredHeight = Integer.parseInt(value);
                break;
            case 1073:
                // The background colour goes through setBackColor rather than a field of this
                // class, as it also does in setBorderAttribute and parseBorderAttribute.
                setBackColor(Integer.parseInt(value));
                break;
            case 1076:
                dropShadow = Boolean.valueOf(value);
                break;
        }
    }

    void setStringAttribute(int attrib, String value) {
        switch (attrib) {
            // Only token 1098, the hyperlink URL, is handled and other tokens are ignored. The
            // value is stored without any check.
            case 1098:
                hyperlinkUrl = value;
                break;
        }
    }

    /**
     * Dispatches the common property group by token. Unlike the public setters it assigns fields
     * directly, so no range check runs: token 1003 stores any integer and token 1005 any count,
     * negatives included.
     */
    void setCommonAttribute(int attrib, String value) {
        switch (attrib) {
            case 1001:
                suppress = Boolean.valueOf(value);
                break;
            case 1002:
                suppressIfDuplicated = Boolean.valueOf(value);
                break;
            case 1003:
                horAlign = Integer.parseInt(value);
                break;
            case 1004:
                canGrow = Boolean.valueOf(value);
                break;
            case 1005:
                canGrowCount = Integer.parseInt(value);
                break;
            case 1006:
                keepTogether = Boolean.valueOf(value);
                break;
            case 1007:
                closeBorderOnPageBreak = Boolean.valueOf(value);
                break;
            case 1008:
                // A null or empty value leaves the previous tool tip in place.
                if (value != null && value.length() > 0) {
                    toolTipsText = value;
                }
                break;
            case 1009:
                // Only elements that implement TextProperties take a rotation; all others ignore
                // token 1009.
                if (this instanceof TextProperties) {
                    ((TextProperties) this).setTextRotation(Integer.parseInt(value));
                }
                break;
        }
    }

    /**
     * Dispatches the border group by token. Tokens 1069 to 1072 are the left, right, top and
     * bottom line styles, which this path stores without the 0 to 4 check or the property change
     * event that setLeftLineStyle and its siblings perform.
     */
    void setBorderAttribute(int attrib, String value) {
        switch (attrib) {
            case 1069:
                leftLineStyle = Integer.parseInt(value);
                break;
            case 1070:
                rightLineStyle = Integer.parseInt(value);
                break;
            case 1071:
                topLineStyle = Integer.parseInt(value);
                break;
            case 1072:
                bottomLineStyle = Integer.parseInt(value);
                break;
            case 1073:
                setBackColor(Integer.parseInt(value));
                break;
            case 1075:
                tightHorizontal = Boolean.valueOf(value);
                break;
            case 1076:
                dropShadow = Boolean.valueOf(value);
                break;
            case 1074:
                foreColor = Integer.parseInt(value);
                break;
        }
    }

    /**
     * Hook for extra tokens; in this class it ignores every value.
     */
    void setExtraAttribute(int attrib, String value) {
    }

    /**
     * Sets the foreground color.
     * <p/>
     *
     * @param newValue the foreground color
     */
    public void setForeColor(int newValue) {
        foreColor = newValue;
    }

    /**
     * Returns the foreground color.
     * <p/>
     *
     * @return the foreground color
     */
    public int getForeColor() {
        return foreColor;
    }

    /**
     * Every formula setter in this class follows this pattern: it clears the previous formula,
     * then stores what attachFormula returns for the property's token and name. Here that is token
     * 1074 and "border color", the same name writeBorderProperties uses when it saves the formula.
     */
    public void setForeColorFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(foreColorFormula);
        foreColorFormula = attachFormula(newFormula, 1074, "border color");
    }

    public FormulaField getForeColorFormula() {
        // Every formula getter here returns what PropertyConstants.setPropertyDefault makes of the
        // formula field and the matching fixed value.
        return PropertyConstants.setPropertyDefault(foreColorFormula, foreColor);
    }

    public int getBottomLineStyle() {
        return bottomLineStyle;
    }

    public void setBottomLineStyle(int newValue) {
        // Line styles range from 0 to 4. Anything else throws before the field changes, so
        // listeners never see an invalid value.
        if (newValue < 0 || newValue > 4) {
            throw ReportErrorFactory.invalidPropertyError("newValue", newValue, null);
        }
        int oldValue = bottomLineStyle;
        bottomLineStyle = newValue;
        // Listeners receive the old and new style under the name "bottom border". The top, left
        // and right setters below do the same with their own names.
        propertyChangeSupport.firePropertyChange("bottom border", oldValue, bottomLineStyle);
    }

    public FormulaField getBottomLineStyleFormula() {
        return PropertyConstants.setPropertyDefault(bottomLineStyleFormula, bottomLineStyle);
    }

    public void setBottomLineStyleFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(bottomLineStyleFormula);
        bottomLineStyleFormula = attachFormula(newFormula, 1072, "bottom border");
    }

    public int getTopLineStyle() {
        return topLineStyle;
    }

    public void setTopLineStyle(int newValue) {
        if (newValue < 0 || newValue > 4) {
            throw ReportErrorFactory.invalidPropertyError("newValue", newValue, null);
        }
        int oldValue = topLineStyle;
        topLineStyle = newValue;
        propertyChangeSupport.firePropertyChange("top border", oldValue, topLineStyle);
    }

    public FormulaField getTopLineStyleFormula() {
        return PropertyConstants.setPropertyDefault(topLineStyleFormula, topLineStyle);
    }

    public void setTopLineStyleFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(topLineStyleFormula);
        topLineStyleFormula = attachFormula(newFormula, 1071, "top border");
    }

    public void setLeftLineStyle(int newValue) {
        if (newValue < 0 || newValue > 4) {
            throw ReportErrorFactory.invalidPropertyError("newValue", newValue, null);
        }
        int oldValue = leftLineStyle;
        leftLineStyle = newValue;
        propertyChangeSupport.firePropertyChange("left border", oldValue, leftLineStyle);
    }

    public int getLeftLineStyle() {
        return leftLineStyle;
    }

    public void setLeftLineStyleFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(leftLineStyleFormula);
        leftLineStyleFormula = attachFormula(newFormula, 1069, "left border");
    }

    public FormulaField getLeftLineStyleFormula() {
        return PropertyConstants.setPropertyDefault(leftLineStyleFormula, leftLineStyle);
    }

    public void setRightLineStyle(int newValue) {
        if (newValue < 0 || newValue > 4) {
            throw ReportErrorFactory.invalidPropertyError("newValue", newValue, null);
        }
        int oldValue = rightLineStyle;
        rightLineStyle = newValue;
        propertyChangeSupport.firePropertyChange("right border", oldValue, rightLineStyle);
    }

    public int getRightLineStyle() {
        return rightLineStyle;
    }

    public void setRightLineStyleFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(rightLineStyleFormula);
        rightLineStyleFormula = attachFormula(newFormula, 1070, "right border");
    }

    public FormulaField getRightLineStyleFormula() {
        return PropertyConstants.setPropertyDefault(rightLineStyleFormula, rightLineStyle);
    }

    public void setTightHorizontal(boolean newValue) {
        // Stored without validation or a change event, unlike the line style setters.
        tightHorizontal = newValue;
    }

    public void setTightHorizontalFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(tightHorizontalFormula);
        tightHorizontalFormula = attachFormula(newFormula, 1075, "eng horizontal");
    }

    public boolean isTightHorizontal() {
        return tightHorizontal;
    }

    public FormulaField getTightHorizontalFormula() {
        return PropertyConstants.setPropertyDefault(tightHorizontalFormula, tightHorizontal);
    }

    public FormulaField getHyperlinkUrlFormula() {
        return PropertyConstants.setPropertyDefault(hyperlinkUrlFormula, hyperlinkUrl);
    }

    public void setHyperlinkUrlFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(hyperlinkUrlFormula);
        hyperlinkUrlFormula = attachFormula(newFormula, 1097, "target");
    }

    public void setHyperlinkUrl(String url) {
        // Any string is accepted unchecked. writeHyperlinkProperties omits the URL when it equals
        // the default stored under 1098.
        hyperlinkUrl = url;
    }

    public String getHyperlinkUrl() {
        return hyperlinkUrl;
    }

    @Override
    public void setSuppressIfDuplicated(boolean newValue) {
        suppressIfDuplicated = newValue;
    }

    @Override
    public boolean isSuppressIfDuplicated() {
        return suppressIfDuplicated;
    }

    @Override
    public void setSuppressIfDuplicatedFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(suppressIfDuplicatedFormula);
        suppressIfDuplicatedFormula = attachFormula(newFormula, 1002, "suppress if duplicated");
    }

    @Override
    public FormulaField getSuppressIfDuplicatedFormula() {
        return PropertyConstants.setPropertyDefault(suppressIfDuplicatedFormula, suppressIfDuplicated);
    }

    @Override
    public final int getCanGrowCount() {
        return canGrowCount;
    }

    @Override
    public void setCanGrowCount(int newValue) {
        // Zero is allowed. parseCommonAttribute filters out negative counts before calling this,
        // so loading through that path does not reach this throw.
        if (newValue < 0) {
            throw ReportErrorFactory.negativeParamError("newValue", newValue, null);
        }
        canGrowCount = newValue;
    }

    @Override
    public FormulaField getHorAlignFormula() {
        return PropertyConstants.setPropertyDefault(horAlignFormula, horAlign);
    }

    @Override
    public void setHorAlignFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(horAlignFormula);
        horAlignFormula = attachFormula(newFormula, 1003, "horizontal align");
    }

    @Override
    public void setHorAlign(int value) {
        // Codes 0 to 4 are accepted through the fall-through cases. A value such as 5 or -1 throws
        // an invalid-property error and leaves horAlign unchanged.
        switch (value) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                horAlign = value;
                break;
            default:
                throw ReportErrorFactory.invalidPropertyError("value", value, null);
        }
    }

    @Override
    public int getHorAlign() {
        return horAlign;
    }

    @Override
    public boolean isCanGrow() {
        return canGrow;
    }

    @Override
    public void setCanGrow(boolean canGrow) {
        this.canGrow = canGrow;
    }

    @Override
    public FormulaField getCanGrowFormula() {
        return PropertyConstants.setPropertyDefault(canGrowFormula, canGrow);
    }

    @Override
    public void setCanGrowFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(canGrowFormula);
        canGrowFormula = attachFormula(newFormula, 1004, "can grow");
    }

    public void setCloseBorderOnPageBreak(boolean newValue) {
        closeBorderOnPageBreak = newValue;
    }

    public boolean isCloseBorderOnPageBreak() {
        // Reads through the protected shouldCloseBorderOnPageBreak, so a subclass can override
        // what is reported without changing the stored field, which is the value
        // writeCommonProperties saves.
        return shouldCloseBorderOnPageBreak();
    }

    protected boolean shouldCloseBorderOnPageBreak() {
        return closeBorderOnPageBreak;
    }

    public void setCloseBorderOnPageBreakFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(closeBorderOnPageBreakFormula);
        closeBorderOnPageBreakFormula = attachFormula(newFormula, 1007, "close border on page break");
    }

    public FormulaField getCloseBorderOnPageBreakFormula() {
        return PropertyConstants.setPropertyDefault(closeBorderOnPageBreakFormula, closeBorderOnPageBreak);
    }

    public void setDropShadow(boolean newValue) {
        dropShadow = newValue;
    }

    public boolean isDropShadow() {
        return dropShadow;
    }

    public void setDropShadowFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(dropShadowFormula);
        dropShadowFormula = attachFormula(newFormula, 1076, "drop shadow");
    }

    public FormulaField getDropShadowFormula() {
        return PropertyConstants.setPropertyDefault(dropShadowFormula, dropShadow);
    }

    /// ------ Tool Tips ------

    /**
     * Returns the fixed text to be used as tool tip for this Element.
     * <p/>
     *
     * @return the fixed text to be used as tool tip for this Element
     */
    @Override
    public String getToolTipsText() {
        return toolTipsText;
    }

    /**
     * Sets the fixed text to be used as tool tip for this Element.
     * <p/>
     *
     * @param newValue The fixed text to be used as tool tip for this Element
     */
    @Override
    public void setToolTipsText(String newValue) {
        toolTipsText = newValue;
    }

    /**
     * Returns the formula that will be evaluated at printing time to provide the text to be used for the tool tips.
     * <p/>
     *
     * @return the tool tips text formula
     */
    @Override
    public FormulaField getToolTipsTextFormula() {
        return PropertyConstants.setPropertyDefault(toolTipsTextFormula, toolTipsText);
    }

    /**
     * Sets the formula that will be evaluated at printing time to provide the text to be used for the tool tips.
     * <p/>
     *
     * @param newFormula The new tool tips text formula
     */
    @Override
    public void setToolTipsTextFormula(FormulaField newFormula) {
        FormulaField.clearFormulaField(toolTipsTextFormula);
        toolTipsTextFormula = attachFormula(newFormula, 1008, "quick info text");
    }

    void unregisterListeners() {
        // With no listener ever added the list is null and there is nothing to notify.
        if (removeListeners == null) {
            return;
        }
        // Tells each registered listener, in the order they were added, that this element is being
        // removed, then empties the list but keeps the list object.
        for (int i = 0; i < removeListeners.size(); i++) {
            removeListeners.get(i).remove(this);
        }
        removeListeners.clear();
    }

    /**
     * Add listener that removing this element.
     *
     * @param erl the object to inform about removing.
     */
    public void addListener(RDC.ElementRemoveListener erl) {
        // The list is created on first use. Adding the same listener twice stores it twice, so
        // unregisterListeners calls it twice.
        if (removeListeners == null) {
            removeListeners = new ArrayList<RDC.ElementRemoveListener>();
        }
        removeListeners.add(erl);
    }

    /**
     * Remove the listener from element.
     *
     * @param erl the listener to remove.
     */
    public void removeListener(RDC.ElementRemoveListener erl) {
        if (removeListeners == null) {
            return;
        }
        // ArrayList.remove drops only the first matching entry, and does nothing when the listener
        // is absent.
        removeListeners.remove(erl);
    }

    /**
     * Make a shallow copy of the instance of this class.
     *
     * @return shallow copy of this instance
     */
    Element cloneElement() {
        try {
            // As a shallow copy, the clone refers to the same data field, formula objects,
            // listener list and stacks as this element, so changing one of those shared objects
            // affects both.
            return (Element) super.clone();
        } catch (CloneNotSupportedException e) {       //should never happen
            return null;
        }
    }

    /**
     * Maps each XML type name to its type code. For the sixteen names registered here,
     * getTypeAsString returns the same string, so each of these names and codes round-trips.
     */
    static void registerTypeNames(StringIntMap map) {
        map.put("Text", TEXT);
        map.put("FieldElement", FIELD);
        map.put("Line", LINE);
        map.put("Box", BOX);
        map.put("Diagram", CHART);
        map.put("Picture", PICTURE);
        map.put("Subreport", SUBREPORT);
        map.put("BlobField", DATABASE_PICTURE);
        map.put("Crosstab", CROSSTAB);
        map.put("CrosstabRow", 51);
        map.put("CrosstabColumn", 52);
        map.put("CrosstabCell", 50);
        map.put("Paragraph", PARAGRAPH);
        map.put("TextPart", TEXTPART);
        map.put("FieldPart", FIELDPART);
        map.put("JavaBean", JAVABEAN);
    }

    @Override
    void changeAllAliases(String oldAlias, String newAlias, Datasource dc) throws ReportException {
        // The data field's aliases are changed before the inherited ones. With no field, only the
        // superclass step runs.
        if (dataField != null) {
            dataField.changeAllAliases(oldAlias, newAlias, dc);
        }
        super.changeAllAliases(oldAlias, newAlias, dc);
    }

    @Override
    void setFormulaField(FormulaField formulaField) {
        // Routes a loaded formula to the field that matches its propertyToken, using the same
        // tokens as the formula setters, for example 1072 for the bottom border. Tokens not listed
        // here go to the superclass.
        switch (formulaField.propertyToken) {
            case 1002:
                suppressIfDuplicatedFormula = formulaField;
                break;
            case 1003:
                horAlignFormula = formulaField;
                break;
            case 1004:
                canGrowFormula = formulaField;
                break;
            case 1007:
                closeBorderOnPageBreakFormula = formulaField;
                break;
            case 1008:
                toolTipsTextFormula = formulaField;
                break;
            case 1097:
                hyperlinkUrlFormula = formulaField;
                break;
            case 1069:
                leftLineStyleFormula = formulaField;
                break;
            case 1070:
                rightLineStyleFormula = formulaField;
                break;
            case 1071:
                topLineStyleFormula = formulaField;
                break;
            case 1072:
                bottomLineStyleFormula = formulaField;
                break;
            case 1075:
                tightHorizontalFormula = formulaField;
                break;
            case 1076:
                dropShadowFormula = formulaField;
                break;
            case 1074:
                foreColorFormula = formulaField;
                break;
            case 1010:
                manualFormatFormula = formulaField;
                break;
            case 1061:
                textFormula = formulaField;
                break;
            default:
                super.setFormulaField(formulaField);
        }
    }

    @Override
    public void setReferences() {
        super.setReferences();

        // After loading, this element becomes a reference holder of its data field again, and the
        // field is registered through renderer.getFields().registerField with the argument 2.
        if (dataField != null) {
            dataField.addReferenceHolder(this);
            renderer.getFields().registerField(dataField, 2);
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Extends the superclass list in place with thirteen entries, each taken from the matching
        // getter, so each entry is setPropertyDefault's result rather than the raw field.
        // manualFormatFormula and textFormula are not added.
        List<FormulaField> list = super.getPropertyFormulas();
        list.add(getSuppressIfDuplicatedFormula());
        list.add(getHorAlignFormula());
        list.add(getCanGrowFormula());
        list.add(getCloseBorderOnPageBreakFormula());
        list.add(getToolTipsTextFormula());
        list.add(getHyperlinkUrlFormula());

        list.add(getLeftLineStyleFormula());
        list.add(getRightLineStyleFormula());
        list.add(getTopLineStyleFormula());
        list.add(getBottomLineStyleFormula());
        list.add(getForeColorFormula());
        list.add(getTightHorizontalFormula());
        list.add(getDropShadowFormula());
        return list;
    }

    public boolean isInCrossTab() {
        return inCrossTab;
    }

    /**
     * Sets the list stack for this element.
     *
     * @param listStack the list stack for this element
     */
    public final void setListStack(IntStack listStack) {
        // Null is allowed here; getListStack then creates a fresh empty stack on its next call.
        this.listStack = listStack;
    }

    public final void setBulletValueStack(IntStack bulletValueStack) {
        this.bulletValueStack = bulletValueStack;
    }

    /**
     * Returns the bulletValueStack, creating it if not set yet.
     *
     * @return the bulletValueStack
     */
    public final IntStack getBulletValueStack() {
        // A stack that was never set, or was set to null, is replaced by a new empty IntStack that
        // is kept for later calls.
        if (this.bulletValueStack == null) {
            this.bulletValueStack = new IntStack();
        }
        return bulletValueStack;
    }

    /**
     * This method will return the list stack for this element.
     *
     * @return the list stack
     */
    public final IntStack getListStack() {
        if (listStack == null) {
            listStack = new IntStack();
        }
        return listStack;
    }

    /**
     * Contains the different types of elements that make up a report.
     */
    public enum ElementType {
        /**
         * The constant names double as XML type names. parseElement looks them up with valueOf, so
         * renaming one breaks reading saved reports, and defaultElementType is the fallback for
         * unknown names.
         */
        defaultElementType, Line, Box, Paragraph, TextPart, Text,
        FieldPart, FieldElement, Picture, BlobField, Subreport,
        Diagram, Crosstab, JavaBean, SignatureForm, FormFieldElement,
        InteractiveSorting
    }

    /*
    * (non-Javadoc)
    *
    * @see com.inet.report.ReportComponent#parseElement(com.inet.report.parser.XMLTag, java.lang.String, org.xml.sax.Attributes, java.util.Map)
    */
    @Override
    public NodeParser parseElement(XMLTag tag, String name, Attributes attributes, Map<String, Object> map)
            throws FatalParserException {
        NodeParser reportElementNodeParser = null;
        String stringValue = "";
        // The element name is checked first for a property formula or a nested element. Anything
        // else falls through to the property-group handling keyed by tag.
        switch (XMLTag.getValueOf(name)) {
            case PropertyFormula:
                try {
                    // The formula is created with type 3 and text "0" and attached under token 3.
                    // It is then reset to empty text and valueType -1 before being returned as the
                    // parser for the nested content. Any exception along the way makes the method
                    // return null.
                    FormulaField formulaField = new FormulaField(renderer);
                    formulaField.setFormulaType(3);
                    formulaField.setFormulaText("0");
                    attachFormula(formulaField, 3, "");
                    switch (type) {
                        case PARAGRAPH:
                        case TEXTPART:
                        case FIELDPART:
                            // Formulas of paragraphs, text parts and field parts also record this
                            // element as their owner.
                            formulaField.elementOfPropertyFormula = this;
                            break;
                    }
                    formulaField.setFormulaText("");
                    formulaField.valueType = -1;
                    String propType = attributes.getValue("propertyType");
                    if (propType != null) {
                        // The propertyType attribute becomes the formula's propertyToken, the
                        // value setFormulaField switches on. Without the attribute the token is
                        // left unchanged.
                        formulaField.propertyToken = PropertyConstants.toToken(propType);
                    }
                    return formulaField;
                } catch (Exception e) {
                    return null;
                }
            case Element:
                // A nested element whose type is "Paragraph" is handled only for Text elements,
                // where addParagraph's result parses it. Any other outcome continues to the tag
                // handling below.
                String elementTypeName = attributes.getValue("type");
                if (elementTypeName != null) {
                    ElementType elementType = ElementType.defaultElementType;
                    try {
                        // valueOf is case-sensitive, so "paragraph" falls back to
                        // defaultElementType.
                        elementType = ElementType.valueOf(elementTypeName);
                    } catch (IllegalArgumentException e) {
                        //ignore
                    }
                    switch (elementType) {
                        case Paragraph:
                            if (this instanceof Text) {
                                return ((Text) this).addParagraph();
                            }
                            break;
                    }
                }
        }
        // Inside a property group the value comes from the value attribute. Without that attribute
        // nothing is parsed and null is returned.
        if (tag != null) {
            stringValue = attributes.getValue("value");
            if (stringValue == null) {
                return null;
            }
            // BorderProperties, HyperlinkProperties and CommonProperties pass the child's name and
            // value to their parse helper. The method then returns null, so property children get
            // no parser of their own.
            switch (tag) {
                case BorderProperties:
                    parseBorderAttribute(name, stringValue);
                    break;
                case NumberProperties:
                case LineProperties:
                    if (reportElementNodeParser != null) {
                        return reportElementNodeParser;
                    }
                    break;
                case HyperlinkProperties:
                    parseHyperlinkAttribute(name, stringValue);
                    break;
                case CommonProperties:
                    parseCommonAttribute(name, stringValue);
                    break;
            }
        }
        return null;
    }

    /**
     * Character content inside an element tag is ignored at this level.
     */
    @Override
    public void parseText(String ptext, Map<String, Object> map) {

    }

    /**
     * The names are the XML element names of the common group. parseCommonAttribute reads them
     * through valueOf and writeCommonProperties writes them through name(), so renaming one
     * changes the file format. DefaultAttribute catches unknown names.
     */
    public enum CommonAttribute {
        DefaultAttribute, Suppress, SuppressIfDuplicated, CanGrow, CanGrowCount,
        CloseBorderOnPageBreak, KeepTogether, HorizontalAlign, VerticalAlign,
        QuickInfoText, TextRotation, FontColor
    }

    ;

    /**
     * Unknown names map to DefaultAttribute and are ignored. A non-numeric value for a numeric
     * attribute throws NumberFormatException to the caller.
     */
    private void parseCommonAttribute(String name, String stringValue) {
        int i;
        CommonAttribute commonAttribute = CommonAttribute.DefaultAttribute;
        try {
            commonAttribute = CommonAttribute.valueOf(name);
        } catch (IllegalArgumentException e) {
            //ignore
        }
        switch (commonAttribute) {
            case Suppress:
                setSuppress(Boolean.valueOf(stringValue));
                break;
            case SuppressIfDuplicated:
                setSuppressIfDuplicated(Boolean.valueOf(stringValue));
                break;
            case CanGrow:
                // For a FieldElement the field is assigned directly, bypassing setCanGrow and any
                // override of it. Other elements go through the setter.
                if (this instanceof FieldElement) {
                    canGrow = Boolean.valueOf(stringValue);
                } else {
                    setCanGrow(Boolean.valueOf(stringValue));
                }
                break;
            case CanGrowCount:
                i = Integer.parseInt(stringValue);
                // Negative counts are dropped here, so "-2" leaves the count unchanged instead of
                // making setCanGrowCount throw.
                if (i >= 0) {
                    if (this instanceof FieldElement) {
                        canGrowCount = i;
                    } else {
                        setCanGrowCount(i);
                    }
                }
                break;
            case KeepTogether:
                setKeepTogether(Boolean.valueOf(stringValue).booleanValue());
                break;
            case CloseBorderOnPageBreak:
                // Only Box elements take this value. For all other elements it is ignored and the
                // field keeps its current value.
                if (this instanceof Box) {
                    ((Box) this).setCloseBorderOnPageBreak(Boolean.valueOf(stringValue).booleanValue());
                }
                break;
            case HorizontalAlign:
                i = Integer.parseInt(stringValue);
                // Only 0 to 4 reach setHorAlign, so an out-of-range code such as 7 is silently
                // ignored rather than throwing.
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        setHorAlign(i);
                }
                break;
            case VerticalAlign:
                // Vertical alignment applies only to picture elements, and likewise only the codes
                // 0 to 4 are kept.
                if (this instanceof AbstractPictureElement) {
                    i = Integer.parseInt(stringValue);
                    switch (i) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            ((AbstractPictureElement) this).setVerAlign(i);
                    }
                }
                break;
            case QuickInfoText:
                setToolTipsText(stringValue);
                break;
            case TextRotation:
                if (this instanceof Text) {
                    i = Integer.parseInt(stringValue);
                    // Only the rotations 0, 90, 180 and 270 are kept, so 45 is ignored.
                    switch (i) {
                        case 0:
                        case 90:
                        case 180:
                        case 270:
                            ((Text) this).setTextRotation(i);
                    }
                }
                break;
            case FontColor:
                if (this instanceof Paragraph) {
                    i = Integer.parseInt(stringValue);
                    Paragraph p = (Paragraph) this;
                    if (p.getPartCount() > 0) {
                    }
                }
        }
    }

    /**
     * XML element names of the border group, shared by parseBorderAttribute and
     * writeBorderProperties, with DefaultAttribute as the fallback for unknown names.
     */
    protected enum BorderAttribute {
        DefaultAttribute, LeftBorder, RightBorder, TopBorder, BottomBorder,
        TightHorizontal, DropShadow, BorderColor, BackgroundColor
    }

    private void parseBorderAttribute(String name, String stringValue) {
        // A null name or value leaves everything unchanged.
        if (name == null || stringValue == null) {
            return;
        }
        BorderAttribute borderAttribute = BorderAttribute.DefaultAttribute;
        try {
            borderAttribute = BorderAttribute.valueOf(name);
        } catch (IllegalArgumentException e) {
            //ignore for default
        }
        switch (borderAttribute) {
            case LeftBorder:
                // The line styles are assigned directly after parseLineStyle clamps them, so no
                // property change event fires while loading.
                leftLineStyle = parseLineStyle(stringValue);
                break;
            case RightBorder:
                rightLineStyle = parseLineStyle(stringValue);
                break;
            case TopBorder:
                topLineStyle = parseLineStyle(stringValue);
                break;
            case BottomBorder:
                bottomLineStyle = parseLineStyle(stringValue);
                break;
            case TightHorizontal:
                setTightHorizontal(Boolean.valueOf(stringValue).booleanValue());
                break;
            case DropShadow:
                // For lines the drop shadow value is not applied; only a warning is logged.
                if (this instanceof Line) {
                    BaseUtils.warning("Encountered a line with a drop shadow while reading the report. Drop shadows are not supported for lines and will be ignored.");
                } else {
                    setDropShadow(Boolean.valueOf(stringValue).booleanValue());
                }
                break;
            case BorderColor:
                // The colours are parsed without a guard, so a non-numeric colour throws
                // NumberFormatException.
                setForeColor(Integer.parseInt(stringValue));
                break;
            case BackgroundColor:
                setBackColor(Integer.parseInt(stringValue));
                break;
        }

    }

    /**
     * Any value outside 0 to 4, or any value that is not an integer, becomes 0. "3" gives 3 and
     * "9" gives 0, and "thick" gives 0 because i keeps its initial 0 when parseInt throws.
     */
    int parseLineStyle(String stringValue) {
        int i = 0;
        try {
            i = Integer.parseInt(stringValue);
            if (i < 0 || i > 4) {
                return 0;
            }
        } catch (NumberFormatException ex) {
            //ignore in default
        }
        return i;
    }

    protected enum HyperlinkAttribute {
        DefaultAttribute, Url
    }

    /**
     * Only the Url name is recognised, and its value replaces hyperlinkUrl directly, without the
     * setter. A null name or value is ignored.
     */
    private void parseHyperlinkAttribute(String name, String stringValue) {
        if (name == null || stringValue == null) {
            return;
        }
        HyperlinkAttribute hyperlinkAttribute = HyperlinkAttribute.DefaultAttribute;
        try {
            hyperlinkAttribute = HyperlinkAttribute.valueOf(name);
        } catch (IllegalArgumentException e) {
            //ignore for default
        }
        switch (hyperlinkAttribute) {
            case Url:
                hyperlinkUrl = stringValue;
                break;
        }

    }

    protected enum TextAttribute2 {
        DefaultAttribute, TextInterpretation, BaseUrl
    }

    /**
     * In this class this ignores every name and value.
     */
    void setTextAttribute(String name, String stringValue) {
    }


    /**
     * Writes the common group: each fixed value only when it differs from its token's default in
     * ph, then each non-null formula with its property name. An element whose values all match the
     * defaults and that has no formulas produces no output at all.
     */
    void writeCommonProperties(PrintWriter writer, int indent, ListHelper ph) {
        String prefix = BaseUtils.getIndent(indent++);
        StringBuilder sb = new StringBuilder();
        if (!ph.equalsBoolean(1001, suppress)) {
            XmlUtils.appendValueElement(sb, indent, CommonAttribute.Suppress.name(), XmlUtils.printBoolean(suppress));
        }
        appendHorAlign(sb, indent, ph);
        if (!ph.equalsBoolean(1006, keepTogether)) {
            XmlUtils.appendValueElement(sb, indent, CommonAttribute.KeepTogether.name(), XmlUtils.printBoolean(keepTogether));
        }
        if (!ph.equalsBoolean(1007, closeBorderOnPageBreak)) {
            XmlUtils.appendValueElement(sb, indent, CommonAttribute.CloseBorderOnPageBreak.name(), XmlUtils.printBoolean(closeBorderOnPageBreak));
        }
        if (!ph.equalsBoolean(1004, canGrow)) {
            XmlUtils.appendValueElement(sb, indent, CommonAttribute.CanGrow.name(), XmlUtils.printBoolean(canGrow));
        }
        // The count is written only while canGrow is true, so a count set on an element that
        // cannot grow is not saved.
        if (canGrow && !ph.equalsInt(1005, canGrowCount)) {
            XmlUtils.appendValueElement(sb, indent, CommonAttribute.CanGrowCount.name(), XmlUtils.toIntString(canGrowCount));
        }
        // The tool tip is not compared with a default; any non-empty text is written.
        if (toolTipsText != null && toolTipsText.length() > 0) {
            XmlUtils.appendValueElement(sb, indent, CommonAttribute.QuickInfoText.name(), toolTipsText);
        }
        if (!ph.equalsBoolean(1002, suppressIfDuplicated)) {
            XmlUtils.appendValueElement(sb, indent, CommonAttribute.SuppressIfDuplicated.name(), XmlUtils.printBoolean(suppressIfDuplicated));
        }

        // suppressFormula and keepTogetherFormula come from the superclass but are saved in this
        // group too.
        if (suppressFormula != null) {
            suppressFormula.savePropertyFormula(sb, indent, "suppress");
        }
        if (suppressIfDuplicatedFormula != null) {
            suppressIfDuplicatedFormula.savePropertyFormula(sb, indent, "suppress if dublicated");
        }
        if (horAlignFormula != null) {
            horAlignFormula.savePropertyFormula(sb, indent, "horizontal align");
        }
        if (canGrowFormula != null) {
            canGrowFormula.savePropertyFormula(sb, indent, "can grow");
        }
        if (keepTogetherFormula != null) {
            keepTogetherFormula.savePropertyFormula(sb, indent, "keep together");
        }
        if (toolTipsTextFormula != null) {
            toolTipsTextFormula.savePropertyFormula(sb, indent, "quick info text");
        }
        if (closeBorderOnPageBreakFormula != null) {
            closeBorderOnPageBreakFormula.savePropertyFormula(sb, indent, "close border on page break");
        }
        if (sb.length() > 0) {
            writer.print(prefix + "<" + XMLTag.CommonProperties.name() + ">\n");
            writer.print(sb.toString());
            writer.print(prefix + "<" + "/" + XMLTag.CommonProperties.name() + ">\n");
        }
    }

    /**
     * Same scheme for the border group. Values that differ from ph are written in the order left,
     * right, bottom, top, then tight horizontal, drop shadow, border colour and background colour,
     * followed by any non-null formulas.
     */
    void writeBorderProperties(PrintWriter writer, int indent, ListHelper ph) {
        String prefix = BaseUtils.getIndent(indent++);
        StringBuilder sb = new StringBuilder();
        if (!ph.equalsInt(1069, leftLineStyle)) {
            XmlUtils.appendValueElement(sb, indent, BorderAttribute.LeftBorder.name(), XmlUtils.toIntString(leftLineStyle));
        }
        if (!ph.equalsInt(1070, rightLineStyle)) {
            XmlUtils.appendValueElement(sb, indent, BorderAttribute.RightBorder.name(), XmlUtils.toIntString(rightLineStyle));
        }
        if (!ph.equalsInt(1072, bottomLineStyle)) {
            XmlUtils.appendValueElement(sb, indent, BorderAttribute.BottomBorder.name(), XmlUtils.toIntString(bottomLineStyle));
        }
        if (!ph.equalsInt(1071, topLineStyle)) {
            XmlUtils.appendValueElement(sb, indent, BorderAttribute.TopBorder.name(), XmlUtils.toIntString(topLineStyle));
        }
        if (!ph.equalsBoolean(1075, tightHorizontal)) {
            XmlUtils.appendValueElement(sb, indent, BorderAttribute.TightHorizontal.name(), XmlUtils.printBoolean(tightHorizontal));
        }
        if (!ph.equalsBoolean(1076, dropShadow)) {
            XmlUtils.appendValueElement(sb, indent, BorderAttribute.DropShadow.name(), XmlUtils.printBoolean(dropShadow));
        }
        if (!ph.equalsInt(1074, foreColor)) {
            XmlUtils.appendValueElement(sb, indent, BorderAttribute.BorderColor.name(), XmlUtils.toIntString(foreColor));
        }
        // The background colour is read through getBackColor, matching how reading stores it
        // through setBackColor.
        if (!ph.equalsInt(1073, getBackColor())) {
            XmlUtils.appendValueElement(sb, indent, BorderAttribute.BackgroundColor.name(), XmlUtils.toIntString(getBackColor()));
        }
        if (leftLineStyleFormula != null) {
            leftLineStyleFormula.savePropertyFormula(sb, indent, "left border");
        }
        if (rightLineStyleFormula != null) {
            rightLineStyleFormula.savePropertyFormula(sb, indent, "right border");
        }
        if (topLineStyleFormula != null) {
            topLineStyleFormula.savePropertyFormula(sb, indent, "top border");
        }
        if (bottomLineStyleFormula != null) {
            bottomLineStyleFormula.savePropertyFormula(sb, indent, "bottom border");
        }
        if (backColorFormula != null) {
            backColorFormula.savePropertyFormula(sb, indent, "background color");
        }
        if (foreColorFormula != null) {
            foreColorFormula.savePropertyFormula(sb, indent, "border color");
        }
        if (tightHorizontalFormula != null) {
            tightHorizontalFormula.savePropertyFormula(sb, indent, "eng horizontal");
        }
        if (dropShadowFormula != null) {
            dropShadowFormula.savePropertyFormula(sb, indent, "drop shadow");
        }
        if (sb.length() > 0) {
            writer.print(prefix + "<" + XMLTag.BorderProperties.name() + ">\n");
            writer.print(sb.toString());
            writer.print(prefix + "<" + "/" + XMLTag.BorderProperties.name() + ">\n");
        }
    }

    /**
     * Compares against this class's own defaultStringProperties rather than a table passed in, so
     * the URL is omitted when it equals the default stored for 1098. The manual format formula is
     * saved in this group too.
     */
    void writeHyperlinkProperties(PrintWriter writer, int indent) {
        String prefix = BaseUtils.getIndent(indent++);
        StringBuilder sb = new StringBuilder();
        if (!defaultStringProperties.equalsString(1098, hyperlinkUrl)) {
            XmlUtils.appendValueElement(sb, indent, HyperlinkAttribute.Url.name(), hyperlinkUrl);
        }
        if (hyperlinkUrlFormula != null) {
            hyperlinkUrlFormula.savePropertyFormula(sb, indent, "target");
        }
        if (manualFormatFormula != null) {
            manualFormatFormula.savePropertyFormula(sb, indent, "manual format");
        }
        if (sb.length() > 0) {
            writer.print(prefix + "<" + XMLTag.HyperlinkProperties.name() + ">\n");
            writer.print(sb.toString());
            writer.print(prefix + "<" + "/" + XMLTag.HyperlinkProperties.name() + ">\n");
        }
    }
}
