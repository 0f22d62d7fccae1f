package com.inet.report;

import com.inet.report.layout.FontKey;
import com.inet.report.list.TypedValueMap;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Paragraph consist of several parts. Each part can have text
 * or field data. Paragraphs with more than a single part can be created with
 * parts of different styles.
 *
 */
public class Paragraph extends Element implements ParagraphProperties {

    /**
     * A paragraph consist of text and field parts
     */
    AbstractFontElement[] elements;

    /**
     * Text is the parent of this paragraph
     */
    Text text;

    /**
     * The referencelist of this element
     */
    private ArrayList referenceList = null;
    private int leftIndent;
    private int firstLineIndent;
    private int rightIndent;
    /**
     * Integer.MIN_VALUE means no absolute spacing is set. The spacing is then relative.
     */
    private int lineSpacingAbsolute = Integer.MIN_VALUE;
    /**
     * Relative spacing is 1 by default, which means single line height.
     */
    private double lineSpacingRelative = 1;
    private FormulaField firstLineIndentFormula;
    private FormulaField leftIndentFormula;
    private FormulaField lineSpacingAbsoluteFormula;
    private FormulaField lineSpacingRelativeFormula;
    private FormulaField rightIndentFormula;

    /**
     * Element type 58. The owner is taken from the parent Text, so text must not be null.
     */
    Paragraph(Text text) { // NOSONAR
        super(58, text.getOwner());
        this.text = text;
    }

    /**
     * Gets the Text object which contains this Paragraph.
     *
     * @return a Text object
     */
    public Text getText() {
        return this.text;
    }

    // default values by property key
    private final static TypedValueMap defaults = new TypedValueMap();
    static {
        // Property 1003 defaults to INDENT_DEFAULT, which is 0.
        defaults.put(1003, new Integer(INDENT_DEFAULT));
    }

    /**
     * Adds a text part to this paragraph. Text parts are inserted at the end of
     * the paragraph. Null is interpreted as empty string
     *
     * @param text fixed text to be shown in a report
     * @return the added TextPart
     */
    public TextPart addTextPart(String text) {
        return insertTextPart(getPartCount(), text);
    }

    /**
     * Inserts a text part at some position in this paragraph. Null is
     * interpreted as empty string
     *
     * @param index the position where to insert the text part
     * @param text  fixed text to be shown in a report
     * @return the added TextPart
     */
    public TextPart insertTextPart(int index, String text) {
        TextPart te = new TextPart(this, owner);
        // Null is stored as "" so later reads of the content need no null check.
        te.content = (text != null ? text : ""); // NOSONAR
        insertElement(index, te);
        return te;
    }

    /**
     * Inserts a field part at the end position in this paragraph.
     *
     * @param field Field interface to get field text from
     * @return the added FieldPart
     */
    public FieldPart addFieldPart(Field field) {
        return insertFieldPart(getPartCount(), field);
    }

    /**
     * Inserts a field part at some position in this paragraph.
     *
     * @param index the position where to insert the field part
     * @param field Field interface to extract field value from
     * @return the added FieldPart
     */
    public FieldPart insertFieldPart(int index, Field field) {
        FieldPart fe = new FieldPart(this, owner);
        fe.setField(field);
        // The field flag is set on both this paragraph and the parent Text. Neither flag is
        // cleared again by removePart.
        containsFields = true;
        text.containsFields = true;
        insertElement(index, fe);
        // Field usage is updated only after the part is in the array.
        Fields.updateFieldUsage(owner.getRootEngine(), field, 2);
        return fe;
    }

    /**
     * To implement inserts of an element element at the given position.
     *
     * @param index   position of insertion
     * @param element element to insert
     */
    private final void insertElement(int index, AbstractFontElement element) {
        // The valid index range is 0..length. Into an empty paragraph the index is ignored. For
        // example, with length 3 and index 1, part 0 is kept, parts 1..2 move to 2..3, and the new
        // part lands at 1.
        if (elements == null || elements.length < 1) {
            elements = new AbstractFontElement[] { element };
        } else {
            AbstractFontElement[] thecopy = new AbstractFontElement[elements.length + 1];
            System.arraycopy(elements, 0, thecopy, 0, index);
            System.arraycopy(elements, index, thecopy, index + 1, elements.length - index);
            thecopy[index] = element;
            elements = thecopy;
        }
    }

    /**
     * Gets the element at index i. This method will return a TextPart for text
     * and a FieldPart for field formatting.
     *
     * @param index The element at index i.
     * @return The requested element; must be cast to TextPart or FieldPart.
     */
    public Element getPart(int index) {
        // Throws when the index is out of range, and also when there are no parts at all.
        return elements[index];
    }

    /**
     * Gets the amount of present text and field parts, who are located in this
     * paragraph.
     *
     * @return Amount of text and field parts.
     */
    public int getPartCount() {
        return elements == null ? 0 : elements.length;
    }

    /**
     * Removes the element at index i.
     *
     * @param i remove element at index i
     */
    public void removePart(int i) {
        if (elements == null || i < 0 || i >= elements.length) {
            throw new IndexOutOfBoundsException(String.valueOf(i));
        }
        AbstractFontElement e = elements[i];
        // References are reset before the part leaves the array, while it is still attached.
        if (e instanceof FieldPart) {
            ((FieldPart) e).resetReferences();
        }
        AbstractFontElement[] thecopy = new AbstractFontElement[elements.length - 1];
        System.arraycopy(elements, 0, thecopy, 0, i);
        // Example: with length 4 and i = 1, part 0 is kept and parts 2..3 move to 1..2.
        System.arraycopy(elements, i + 1, thecopy, i, thecopy.length - i);
        elements = thecopy;
        if (e instanceof FieldPart) {
            // Usage is recomputed after the part is gone, so the removed part no longer counts.
            Fields.updateFieldUsage(owner.getRootEngine(), ((FieldPart) e).getField(), 2);
        }
    }

    /**
     * Moves a number of elements starting from some index of this paragraph to
     * an index within the same or another paragraph. When the elements are moved
     * to another paragraph, their parent is set to that paragraph.
     *
     * @param from   start index to move elements from
     * @param target paragraph to move the elements to
     * @param to     position to move the elements to
     * @param length number of consecutive elements to move
     * @throws IndexOutOfBoundsException
     * @throws IllegalArgumentException  if paragraph is in other engine
     */
    public void moveParts(int from, Paragraph target, int to, int length)
            throws IndexOutOfBoundsException, IllegalArgumentException {
        // A zero length returns before any check, even for a null target or a bad index.
        if (length == 0) {
            return;
        }
        if (this.getEngine() != target.getEngine()) {
            throw new IllegalArgumentException("Paragraphs come from different Engines.");
        }
        if (this.elements == null || from < 0 || from >= this.elements.length) {
            throw new IndexOutOfBoundsException(String.valueOf(from));
        } else if (from + length > this.elements.length || length < 0) {
            throw new IndexOutOfBoundsException("length: " + length);
        }
        // Within one paragraph, "to" is an index in the array before the move. If "to" lies inside
        // [from, from+length], the order does not change and nothing is done. Example: ABCDE with
        // from=1, length=2, to=4 gives ADBCE; from=2, length=2, to=0 gives CDABE.
        if (target == this) {
            // inside the paragraph
            if (to < from || from + length < to) {
                // move elements to target index
                AbstractFontElement[] moved = new AbstractFontElement[length];
                System.arraycopy(this.elements, from, moved, 0, length);
                // remove moved elements
                if (to > from) {
                    // The parts between the moved block and "to" shift left by length.
                    System.arraycopy(this.elements, from + length, this.elements, from, to - from - length);
                    System.arraycopy(moved, 0, this.elements, to - length, length);
                } else {
                    // The parts from "to" up to "from" shift right by length.
                    System.arraycopy(this.elements, to, this.elements, to + length, from - to);
                    System.arraycopy(moved, 0, this.elements, to, length);
                }
            }
            return;
        }
        // to another paragraph
        int targetLength = target.elements != null
            ? target.elements.length : 0;

        // "to" must be within 0..target length. Both arrays are rebuilt, and nothing is swapped in
        // until every copy has succeeded.
        AbstractFontElement[] resultThis = new AbstractFontElement[this.elements.length
                - length];
        AbstractFontElement[] resultTarget = new AbstractFontElement[targetLength
                + length];

        // copy elements before the moved elements
        System.arraycopy(this.elements, 0, resultThis, 0, from);
        // copy elements after the moved elements
        System.arraycopy(this.elements, from + length, resultThis, from,
                         resultThis.length - from);

        // copy and insert elements to move
        System.arraycopy(this.elements, from, resultTarget, to, length);
        if (targetLength > 0) {
            // copy elements before the insertion
            System.arraycopy(target.elements, 0, resultTarget, 0, to);
            // copy elements after the insertion
            System.arraycopy(target.elements, to,
                             resultTarget, to + length, targetLength - to);
        }

        // change array references
        this.elements = resultThis;
        target.elements = resultTarget;

        // update parent for fields and texts
        for (int i = 0; i < resultTarget.length; i++) {
            AbstractFontElement e = resultTarget[i];
            if (e instanceof TextPart) {
                TextPart te = (TextPart) e;
                te.parent = target;
                te.section = target.section;
            } else { // e is FieldPart then
                FieldPart fe = (FieldPart) e;
                fe.parent = target;
                fe.section = target.section;
            }
        }
    }

    @Override
    public String paramString() {
        // supress the child parts
        return super.paramString() + "\n" + "@ index "
                + String.valueOf(indexOf()) + " of "
                + text.paramString();
    }

    @Override
    public int indexOf() {
        // Found by identity in the parent's array. -1 is returned when the paragraph is detached.
        if (text == null) {
            return -1;
        }
        if (text.paragraphs == null) {
            return -1;
        }
        for (int i = 0; i < text.paragraphs.length; i++) {
            if (text.paragraphs[i] == this) {
                return i;
            }
        }
        return -1; // should never happen
    }

    /**
     * Writes an XML string to the passed PrintWriter.
     *
     * @param p      PrintWriter
     * @param indent Number of spaces to indent the resulting tags and attributes
     * @throws ReportException
     */
    @Override
    void writeXml(PrintWriter p, int indent) throws ReportException {
        String indstr = BaseUtils.getIndent(indent);
        // Child tags are written one level deeper than the Element tag.
        indent++;
        p.print(indstr + "<" + "Element"
                + XmlWriter.attribute("type", getTypeAsString())
                + XmlWriter.attribute("count",
                              elements == null ? XmlWriter.valueOf(0) : XmlWriter.valueOf(elements.length))
                + ">\n");

        // Writing order: properties, additional XML, escaped content, then the parts in array
        // order.
        writeProperties(p, indent, Element.PROPERTY_DEFAULTS);
        writeAdditionalXml(p, indent);
        if (content != null) {
            p.print(indstr + XmlWriter.escape(content) + "\n");
        }
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                elements[i].writeXml(p, indent);
            }
        }
        p.print(indstr + "<" + "/" + "Element" + ">\n");
    }

    /**
     * writes an XML-element that represents the object
     *
     * @param p      PrintWriter
     * @param indent Number of spaces to indent the resulting tags and attributes
     * @throws ReportException
     */
    @Override
    void writeCompactXml(PrintWriter p, int indent) throws ReportException {
        String indstr = BaseUtils.getIndent(indent);
        indent++;
        p.print(indstr + "<" + "Element"
                + XmlWriter.attribute("type", getTypeAsString())
                + XmlWriter.attribute("count", elements == null ? XmlWriter.valueOf(0) : XmlWriter
                        .valueOf(elements.length)) + ">\n");

        writeCompactProperties(p, indent, Element.PROPERTY_DEFAULTS);
        writeAdditionalCompactXml(p, indent);
        if (content != null) {
            p.print(indstr + XmlWriter.escapeCompact(content) + "\n");
        }
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                // Only TextPart and FieldPart are written; parts of any other type are skipped.
                if (elements[i] instanceof TextPart) {
                    ((TextPart) elements[i]).writeCompactXml(p, indent);
                } else if (elements[i] instanceof FieldPart) {
                    ((FieldPart) elements[i]).writeCompactXml(p, indent);
                }
            }
        }
        p.print(indstr + "<" + "/" + "Element" + ">\n");
    }

    @Override
    void appendDescription(StringBuffer sb, int indent) {
        ParagraphUtils.describeWithNames(this, sb, indent);
    }

    /**
     * Sets all references to fields and structures in a FieldParts in this Paragraph.
     */
    @Override
    public void setReferences() {
        // The element's own references are set first, then those of each part.
        super.setReferences();
        if (elements != null && elements.length > 0) {
            for (int i = 0; i < elements.length; i++) {
                elements[i].setReferences();
            }
        }
    }

    /**
     * Resets all references to fields and structures in FieldParts in this Paragraph.
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        if (elements != null && elements.length > 0) {
            for (int i = 0; i < elements.length; i++) {
                elements[i].resetReferences();
            }
        }
    }

    final void setReferenceList(ArrayList list) {
        referenceList = list;
    }

    final ArrayList getReferenceList() {
        return referenceList;
    }

    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    public void setFirstLineIndent(int firstLineIndent) {
        ParagraphUtils.checkFirstLine(owner, firstLineIndent);
        this.firstLineIndent = firstLineIndent;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    public void setLeftIndent(int leftIndent) {
        ParagraphUtils.checkLeftIndent(owner, leftIndent);
        this.leftIndent = leftIndent;
    }

    public int getRightIndent() {
        return rightIndent;
    }

    public void setRightIndent(int rightIndent) {
        ParagraphUtils.checkRightIndent(owner, rightIndent);
        this.rightIndent = rightIndent;
    }

    public void setLineSpacingAbsolute(int spacing) {
        ParagraphUtils.checkLineSpacingAbsolute(owner, spacing);
        this.lineSpacingAbsolute = spacing;
        // The absolute and relative modes exclude each other. Integer.MIN_VALUE resets to relative
        // 1. Any other value stores LINE_SPACING_ABSOLUTE as the relative value to mark absolute
        // mode.
        if (spacing == Integer.MIN_VALUE) {
            this.lineSpacingRelative = 1.0d;
        } else {
            this.lineSpacingRelative = LINE_SPACING_ABSOLUTE;
        }
    }

    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    public void setLineSpacingRelative(double spacing) {
        ParagraphUtils.checkLineSpacingRelative(owner, spacing);
        // A value near LINE_SPACING_ABSOLUTE is read as "reset" and becomes 1. Absolute spacing is
        // always cleared.
        if (Math.abs(spacing - LINE_SPACING_ABSOLUTE) < 0.001) {
            this.lineSpacingRelative = 1.0d;
        } else {
            this.lineSpacingRelative = spacing;
        }
        lineSpacingAbsolute = Integer.MIN_VALUE;
    }

    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

    public int getLineSpacing() {
        // Always 0 here. The spacing is held in the absolute and relative fields.
        return 0;
    }

    public void setLineSpacing(int spacing) {
        // Negative values are rejected, except Integer.MIN_VALUE, which resets to relative mode.
        if (spacing < INDENT_DEFAULT && spacing != Integer.MIN_VALUE) {
            throw ArgumentExceptions.negativeParamException(owner.getRootEngine(), "value", spacing);
        }
        setLineSpacingAbsolute(spacing);
    }

    public int getLineSpacingType() {
        // Always EXACT_SPACING. The setter below ignores its argument.
        return EXACT_SPACING;
    }

    public void setLineSpacingType(int type) {
        // ignore
    }

    /**
     * Normalize the Paragraph. Join TextParts where possible and
     * remove TextParts with '' as text, except if
     * it is the only part of the Paragraph
     */
    public void normalize() {
        normalize(false);
    }

    /**
     * Normalize the Paragraph.
     * Join TextParts where possible and
     * remove TextParts with '' as text, except if
     * it is the only part of the Paragraph.
     * If resolvePrompt is true, also PromptFields are resolved.
     *
     * @param resolvePrompt paramater if PromptFields should be resolved
     */
    public void normalize(boolean resolvePrompt) {
        if (resolvePrompt) {
            resolvePromptFields();
        }
        // The index only advances when nothing was removed. Removing or merging re-examines the
        // same position. Example: "a", "", "b" in one font become "ab".
        int i = 0;
        while (i < getPartCount()) {
            if (getPart(i).getType() == 59) { // text part
                String actText = ((TextPart) getPart(i)).getText();

                // An empty text part is kept when it is the only part left, so the paragraph never
                // becomes empty.
                if (getPartCount() > 1 && (actText == null || actText.equals(""))) {
                    removePart(i);
                } else //test if consecutive parts are joinable
                if (i < getPartCount() - 1 && getPart(i + 1).getType() == 59) {
                    TextPart tfe = (TextPart) getPart(i);
                    TextPart tfeNext = (TextPart) getPart(i + 1);
                    // Only parts with equal fonts are merged. The next part's text is appended,
                    // and that part is removed.
                    if (FontPropertyResolver.isFontEqual(tfe, tfeNext)) {
                        String nextText = tfeNext.getText();
                        if (nextText != null) {
                            tfe.setText(tfe.getText() + nextText);
                            removePart(i + 1);
                        } else {
                            i++;
                        }
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Replaces the field parts showing a PromptField with text parts holding
     * the formatted prompt value and the same font settings.
     */
    private void resolvePromptFields() {
        for (int i = 0; i < getPartCount(); i++) {
            // Type 60 is a field part. The replacement is a text part at the same index, so the
            // loop does not visit it again.
            if (getPart(i).getType() == 60) { // field part
                FieldPart fieldPart = (FieldPart) getPart(i);
                Field field = fieldPart.getField();
                if (field instanceof PromptField) {
                    // The value is formatted by the old field part before that part is removed.
                    String value = fieldPart.formatValue(owner, ((PromptField) field).getValue());
                    removePart(i);
                    TextPart textPart = insertTextPart(i, value);
                    // Either the shared font key is copied, or every font property and its formula
                    // is copied one by one.
                    FontKey fontKey = fieldPart.getFontKey();
                    if (fontKey != null) {
                        textPart.setFontKey(fontKey);
                    } else {
                        textPart.setBold(fieldPart.isBold());
                        textPart.setFontColor(fieldPart.getFontColor());
                        textPart.setFontColorFormula(fieldPart.getFontColorFormula());
                        textPart.setFontName(fieldPart.getFontName());
                        textPart.setFontNameFormula(fieldPart.getFontNameFormula());
                        textPart.setFontSizeFormula(fieldPart.getFontSizeFormula());
                        textPart.setFontSizeTwips(fieldPart.getFontSizeTwips());
                        textPart.setFontStyle(fieldPart.getFontStyle());
                        textPart.setFontStyleFormula(fieldPart.getFontStyleFormula());
                        textPart.setItalic(fieldPart.isItalic());
                        textPart.setStrikeout(fieldPart.isStrikeout());
                        textPart.setStrikeoutFormula(fieldPart.getStrikeoutFormula());
                        textPart.setUnderline(fieldPart.isUnderline());
                        textPart.setUnderlineFormula(fieldPart.getUnderlineFormula());
                    }
                }
            }
        }
    }

    @Override
    void applyAttribute(int key, String attribute) {
        // Attribute values are parsed with Integer.parseInt or Double.parseDouble, which throw
        // NumberFormatException on bad text. The base class sees every key afterwards.
        switch (key) {
        case 1062:
            setFirstLineIndent(Integer.parseInt(attribute));
            break;
        case 1063:
            setLeftIndent(Integer.parseInt(attribute));
            break;
        case 1064:
            setRightIndent(Integer.parseInt(attribute));
            break;
        case 121212:
            setLineSpacingRelative(Double.parseDouble(attribute));
            break;
        case 121213:
            setLineSpacingAbsolute(Integer.parseInt(attribute));
            break;
        default:
            break;
        }
        super.applyAttribute(key, attribute);
    }

    @Override
    void appendText(StringBuffer tb, int indent) {
        ParagraphUtils.describe(this, tb, indent);
    }

    /**
     * Applies a formula to the Paragraph
     */
    @Override
    void applyFormula(FormulaField ff) {
        // Unlike applyAttribute, the paragraph keys are not passed on to the base class.
        switch (ff.propertyKey) {
        case 1062:
            setFirstLineIndentFormula(ff);
            break;
        case 1063:
            setLeftIndentFormula(ff);
            break;
        case 1064:
            setRightIndentFormula(ff);
            break;
        case 121212:
            setLineSpacingRelativeFormula(ff);
            break;
        case 121213:
            setLineSpacingAbsoluteFormula(ff);
            break;
        default:
            super.applyFormula(ff);
            break;
        }
    }

    /**
     * Gets the FormulaField applied to the element if present
     */
    public FormulaField getFirstLineIndentFormula() {
        return firstLineIndentFormula;
    }

    /**
     * Gets the FormulaField applied to the element if present
     */
    public FormulaField getLeftIndentFormula() {
        return leftIndentFormula;
    }

    /**
     * Gets the FormulaField applied to the element if present
     */
    public FormulaField getLineSpacingAbsoluteFormula() {
        return lineSpacingAbsoluteFormula;
    }

    /**
     * Gets the FormulaField applied to the element if present
     */
    public FormulaField getLineSpacingRelativeFormula() {
        return lineSpacingRelativeFormula;
    }

    /**
     * Gets the FormulaField applied to the element if present
     */
    public FormulaField getRightIndentFormula() {
        return rightIndentFormula;
    }

    /**
     * Sets the FirstLineIndentFormula of the Paragraph
     */
    public void setFirstLineIndentFormula(FormulaField firstLineIndent) {
        this.firstLineIndentFormula = firstLineIndent;
    }

    /**
     * Sets the leftIndentFormula of the Paragraph
     */
    public void setLeftIndentFormula(FormulaField leftIndent) {
        this.leftIndentFormula = leftIndent;
    }

    /**
     * Sets the lineSpacingAbsoluteFormula of the Paragraph
     */
    public void setLineSpacingAbsoluteFormula(FormulaField lineSpacingAbsolute) {
        this.lineSpacingAbsoluteFormula = lineSpacingAbsolute;
    }

    /**
     * Sets the lineSpacingRelativeFormula of the Paragraph
     */
    public void setLineSpacingRelativeFormula(FormulaField lineSpacingRelative) {
        this.lineSpacingRelativeFormula = lineSpacingRelative;
    }

    /**
     * Sets the rightIndentFormula of the Paragraph
     */
    public void setRightIndentFormula(FormulaField rightIndent) {
        this.rightIndentFormula = rightIndent;
    }

    @Override
    public NodeParser parseElement(ReportElement type, String name, Attributes attr, Map attrNames)
            throws ElementParseException {
        if (type != null) {
            // Common, border and hyperlink properties go to the base class. String properties set
            // a paragraph attribute from the "value" attribute.
            switch (type) {
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
                return super.parseElement(type, name, attr, attrNames);
            case StringProperties:
                ParagraphUtils.setAttribute(this, name, attr.getValue("value"));
                return null;
            default:
                break;
            }
        }

        if (name.equals("Element")) {
            String elementType = attr.getValue("type");
            if (elementType != null) {
                // Parts are appended in document order. A text part starts as "" before its own
                // parsing runs.
                if (elementType.equals("TextPart")) {
                    TextPart te = new TextPart(this, owner);
                    te.setText("");
                    insertElement(getPartCount(), te);
                    return te;
                }
                if (elementType.equals("FieldPart")) {
                    FieldPart fe = new FieldPart(this, owner);
                    // The field part is prepared before it is added and returned to the parser.
                    fe.prepareForParsing();
                    insertElement(getPartCount(), fe);
                    return fe;
                }
            }
        }
        return null;
    }

    @Override
    public void parseText(String accumulatedText, Map attrNames) {
        // do nothing
    }
}
