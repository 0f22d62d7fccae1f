/*
 * Models one paragraph of a Text element as an ordered array of text and field parts, plus indent
 * and line-spacing settings. Parts are added, removed, merged or moved between paragraphs by
 * replacing the parts array with a resized copy. Field parts also update field usage counts and
 * their references. During loading, parseElement appends a new part for each child part element in
 * document order and returns it to parse its own content; writeXml writes the same structure back
 * out. The setters keep absolute and relative line spacing from both being active, and a formula
 * for each setting is stored beside the plain value.
 */
package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Paragraphen sind die Text-Container die in den Text-Elementen enthalten sind (min. eines). Ein Paragraph enthält n
 * TextPart oder FieldPart.
 */
public class Paragraph extends Element implements ParagraphProperties {

    private static final long serialVersionUID = -294020151505130077L;

    // List of TextPart or FieldPart
    AbstractFontElement[] parts;

    // the Text element that contains this paragraph
    Text textOwner;

    /**
     * Opaque list held only for package code through setItemList and getItemList; nothing in this
     * class reads it.
     */
    private ArrayList itemList = null;

    private int firstLineIndent;

    private int leftIndent;

    private int rightIndent;

    /**
     * Integer.MIN_VALUE is the value setLineSpacingRelative writes here. Setting the absolute
     * spacing to it restores relative spacing 1.0, so the defaults describe relative spacing 1.0.
     */
    private int lineSpacingAbsolute = Integer.MIN_VALUE;

    private double lineSpacingRelative = 1.0;

    /**
     * The five formula fields are filled by applyFormula while loading, or by their plain setters,
     * which do no validation.
     */
    private FormulaField firstLineIndentFormula;

    private FormulaField leftIndentFormula;

    private FormulaField lineSpacingAbsoluteFormula;

    private FormulaField lineSpacingRelativeFormula;

    private FormulaField rightIndentFormula;

    Paragraph(Text textOwner) {
        // The engine is taken from the owning Text, so a null owner fails here with a
        // NullPointerException.
        super(58, textOwner.engine);

        this.textOwner = textOwner;

    }

    public Text getText() {
        return textOwner;
    }

    /** Default-Werte der Absatz-Eigenschaften */
    private static final com.inet.report.list.IntObjectMap defaultValues = new com.inet.report.list.IntObjectMap();

    static {
        // The only default stored: key 1003 maps to 0.
        defaultValues.put(1003, new Integer(0));
    }

    /**
     * Adds a text part to this Paragraph.
     *
     * @return The text part to be changed.
     */
    public TextPart addTextPart(String text) {
        return insertTextPart(getPartCount(), text);
    }

    /**
     * Inserts a text part at the specified index to this Paragraph.
     *
     * @param index
     * @return The text part to be changed.
     */
    public TextPart insertTextPart(int index, String text) {
        // The new part shares this paragraph's engine. A null text is stored as an empty string,
        // so getText on the new part does not return null.
        TextPart tp = new TextPart(this, engine);
        if (text == null) {
            text = "";
        }
        tp.text = text;
        insertPart(index, tp);
        return tp;
    }

    /**
     * Adds a field part to this Paragraph.
     *
     * @param field The field
     * @return The field part created by this method.
     */
    public FieldPart addFieldPart(Field field) {
        return insertFieldPart(getPartCount(), field);
    }

    /**
     * Inserts a field part at the specified index to this Paragraph.
     *
     * @param index
     * @return The field part created by this method.
     */
    public FieldPart insertFieldPart(int index, Field field) {
        FieldPart dp = new FieldPart(this, engine);
        dp.setField(field);

        // The paragraph and its owning Text are both flagged as containing fields before the part
        // is inserted.
        containsFields = true;
        textOwner.containsFields = true;

        insertPart(index, dp);
        // Field usage is updated after the part is in the array.
        Fields.updateFieldUsage(engine, field, 2);
        return dp;
    }

    /**
     * Builds a copy one element longer: the elements before index, then p, then the rest shifted
     * by one. For example, [A,B] with index 1 becomes [A,p,B]. On an empty paragraph the index is
     * ignored and p becomes the only part. Otherwise an index outside 0..length makes
     * System.arraycopy throw.
     */
    private final void insertPart(int index, AbstractFontElement p) {
        if (parts == null || parts.length < 1) {
            parts = new AbstractFontElement[] { p };
        } else {
            AbstractFontElement[] newParts = new AbstractFontElement[parts.length + 1];

            System.arraycopy(parts, 0, newParts, 0, index);
            System.arraycopy(parts, index, newParts, index + 1, parts.length - index);

            newParts[index] = p;

            parts = newParts;
        }
    }

    /**
     * Liefert das Part mit dem angegebenen Index. Man sollte analysieren was für ein Typ das Part ist.
     *
     * @param index die Position des gewünschten Parts. Index beginnt mit 0. Der letzte Index ist getPartCount()-1.
     * @exception IndexOutOfBoundsException
     */
    public Element getPart(int index) {
        // There is no check beyond the array's own bounds; a paragraph without parts throws
        // NullPointerException here.
        return parts[index];
    }

    /**
     * Returns the number of parts.
     *
     * @return the number of parts.
     *
     */
    public int getPartCount() {
        if (parts == null) {
            return 0;
        }
        return parts.length;
    }

    /**
     * Entfernt das Part an spezifizierter Stelle.
     *
     * @param index int
     */
    public void removePart(int index) {
        // Unlike getPart, a bad index or an empty paragraph gets an IndexOutOfBoundsException that
        // carries the index.
        if (parts == null || index < 0 || index >= parts.length) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        AbstractFontElement p = parts[index];

        // A field part drops its references before it leaves the array.
        if (p instanceof FieldPart) {
            ((FieldPart)p).resetReferences();
        }

        // Copies the parts before and after index into an array one shorter. For example, removing
        // 1 from [A,B,C] gives [A,C].
        AbstractFontElement[] newParts = new AbstractFontElement[parts.length - 1];
        System.arraycopy(parts, 0, newParts, 0, index);
        System.arraycopy(parts, index + 1, newParts, index, newParts.length - index);
        parts = newParts;

        if (p instanceof FieldPart) {
            // Usage is updated only after the part is gone from the array.
            Fields.updateFieldUsage(engine, ((FieldPart)p).getField(), 2);
        }
    }

    /**
     * Verschiebt length Parts ab index an die Position targetIndex des Ziel-Paragraphen.
     *
     * @param index der Parameter index
     * @param targetPar das Zieltextparagraph
     * @param targetIndex der Parameter targetIndex
     * @param length der Parameter length
     * @exception IndexOutOfBoundsException
     * @exception IllegalArgumentException
     */
    public void moveParts(int index, Paragraph targetPar, int targetIndex, int length)
            throws IndexOutOfBoundsException, IllegalArgumentException {
        // A zero length, or an index equal to the part count, is a no-op. This test runs before
        // the null check below, so it reads parts.length first.
        if (length == 0 || index == parts.length) {
            return;
        }
        if (engine != targetPar.engine) {
            throw new IllegalArgumentException("Paragraphs come from different Engines.");
        }
        if (parts == null || index < 0 || index > parts.length) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        if ((index + length) > parts.length || length < 0) {
            throw new IndexOutOfBoundsException("length: " + length);
        }

        // Moving within the same paragraph is done in place, without a new array.
        if (targetPar == this) {

            // Nur wenn die Objekte die Stellen tauschen.
            if (targetIndex < index || (index + length) < targetIndex) {

                AbstractFontElement[] tmp = new AbstractFontElement[length];
                System.arraycopy(parts, index, tmp, 0, length);

                if (targetIndex > index) {
                    // nach unten schieben
                    System.arraycopy(parts, index + length, parts, index, targetIndex - index - length);
                    System.arraycopy(tmp, 0, parts, (targetIndex - length), length);
                } else {
                    // nach oben schieben
                    System.arraycopy(parts, targetIndex, parts, targetIndex + length, index - targetIndex);
                    System.arraycopy(tmp, 0, parts, targetIndex, length);
                }

            }

        } else {

            // When moving to another paragraph, both arrays are rebuilt: the source loses length
            // parts and the target gains them at targetIndex. targetIndex is not range-checked
            // here, so a value beyond the target's part count makes arraycopy throw.
            int otherLen = targetPar.parts != null ? targetPar.parts.length : 0;

            AbstractFontElement[] srcOld = new AbstractFontElement[parts.length - length];
            AbstractFontElement[] tarNew = new AbstractFontElement[otherLen + length];

            // oldSource
            System.arraycopy(parts, 0, srcOld, 0, index);
            System.arraycopy(parts, index + length, srcOld, index, srcOld.length - index);

            // newTarget
            System.arraycopy(parts, index, tarNew, targetIndex, length);

            if (otherLen > 0) {
                System.arraycopy(targetPar.parts, 0, tarNew, 0, targetIndex);
                System.arraycopy(targetPar.parts, targetIndex, tarNew, targetIndex + length, otherLen - targetIndex);
            }

            // Each flag records whether its paragraph is currently listed in its owning Text. That
            // decides below whether a moved field part must gain or drop its references.
            boolean otherContained = targetPar.indexOf() >= 0;
            boolean thisContained = indexOf() >= 0;

            parts = srcOld;
            targetPar.parts = tarNew;

            // Only the moved parts get their parent and section set; the target's own parts
            // belong to it already. Any part that is not a TextPart is cast to FieldPart.
            for (int i = targetIndex; i < targetIndex + length; i++) {
                AbstractFontElement object = tarNew[i];
                if (object instanceof TextPart) {
                    TextPart par = (TextPart)object;
                    par.parentParagraph = targetPar;
                    par.section = targetPar.section;
                } else {
                    FieldPart par = (FieldPart)object;

                    par.parentParagraph = targetPar;
                    par.section = targetPar.section;

                    // A field part moving from a paragraph its Text does not list into one that is
                    // listed gets its references set. A move the other way resets them. A move
                    // between two listed or two unlisted paragraphs leaves them as they are.
                    if (!thisContained && otherContained) {
                        par.setReferences();
                    }

                    if (thisContained && !otherContained) {
                        par.resetReferences();
                    }
                }
            }

        }
    }

    @Override
    public String paramString() {
        // Reads textOwner without a null check; the constructor guarantees it is set unless it was
        // cleared later.
        return super.paramString() + "\n@ index " + String.valueOf(indexOf()) + " of " + textOwner.paramString();
    }

    /**
     * Liefert den Index dieses Paragraphen im Text-Element oder -1.
     *
     * @return int
     */
    @Override
    public int indexOf() {
        // Returns the position of this paragraph in the owner's paragraph array, compared by
        // identity. It returns -1 when there is no owner, no array, or no match.
        if (textOwner == null) {
            return -1;
        }
        if (textOwner.paragraphs == null) {
            return -1;
        }

        for (int i = 0; i < textOwner.paragraphs.length; i++) {
            if (textOwner.paragraphs[i] == this) {
                return i;
            }
        }
        return -1;
    }

    @Override
    void writeXml(PrintWriter out, int indent) {

        String ind = BaseUtils.getSpaces(indent);
        indent += 1;
        // Opens an Element tag carrying the type and the part count, 0 when parts is null. Nested
        // content is written one indent level deeper.
        out.print(ind + '<' + "Element" + XmlUtils.attribute("type", getTypeAsString())
                + XmlUtils.attribute("count", parts == null ? XmlUtils.valueOf(0) : XmlUtils.valueOf(parts.length)) + ">\n");

        writeCommonProperties(out, indent, Element.COMMON_PROPERTIES);

        writeSpecificProperties(out, indent);

        // Inherited text, if any, is written escaped before the parts.
        if (text != null) {
            out.print(ind + XmlUtils.escape(text) + '\n');
        }
        if (parts != null) {
            for (int p = 0; p < parts.length; p++) {
                // Each part writes its own XML in array order, which is the order parseElement
                // rebuilds on loading.
                if (parts[p] instanceof TextPart) {
                    ((TextPart)parts[p]).writeXml(out, indent);
                } else if (parts[p] instanceof FieldPart) {
                    ((FieldPart)parts[p]).writeXml(out, indent);
                }
            }
        }

        // The closing tag uses the original indent, matching the opening tag.
        out.print(ind + '<' + "/" + "Element" + '>' + '\n');

    }

    @Override
    void appendDescription(StringBuffer sb, int indent) {
        ParagraphAttributes.appendAttributes(this, sb, indent);
    }

    @Override
    public void setReferences() {
        super.setReferences();
        // Each part is cascaded after the paragraph's own references are handled; resetReferences
        // below uses the same order.
        if (parts != null && parts.length > 0) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].setReferences();
            }
        }
    }

    @Override
    public void resetReferences() {
        super.resetReferences();
        if (parts != null && parts.length > 0) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].resetReferences();
            }
        }
    }

    void setItemList(ArrayList a) {
        itemList = a;
    }

    final ArrayList getItemList() {
        return itemList;
    }

    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    public void setFirstLineIndent(int first) {
        // Each indent setter validates through ParagraphAttributes before storing, so a rejected
        // value leaves the field unchanged.
        ParagraphAttributes.checkFirstLineIndent(first);
        firstLineIndent = first;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    public void setLeftIndent(int left) {
        ParagraphAttributes.checkLeftIndent(left);
        leftIndent = left;
    }

    public int getRightIndent() {
        return rightIndent;
    }

    public void setRightIndent(int right) {
        ParagraphAttributes.checkRightIndent(right);
        rightIndent = right;
    }

    public void setLineSpacingAbsolute(int spaceAbsolute) {
        ParagraphAttributes.checkLineSpacingAbsolute(spaceAbsolute);

        lineSpacingAbsolute = spaceAbsolute;
        // Only one spacing mode is active at a time. Integer.MIN_VALUE brings back relative
        // spacing 1.0, and any other absolute value sets the relative field to -Double.MAX_VALUE.
        if (spaceAbsolute == Integer.MIN_VALUE) {
            lineSpacingRelative = 1.0D;
        } else {
            lineSpacingRelative = -Double.MAX_VALUE;
        }
    }

    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    public void setLineSpacingRelative(double relative) {
        ParagraphAttributes.checkLineSpacingRelative(relative);

        // A value within 0.001 of -Double.MAX_VALUE, the value setLineSpacingAbsolute writes, is
        // stored as 1.0. In every case the absolute spacing returns to Integer.MIN_VALUE.
        if (Math.abs(relative - -Double.MAX_VALUE) < 0.001D) {
            lineSpacingRelative = 1.0D;
        } else {
            lineSpacingRelative = relative;
        }
        lineSpacingAbsolute = Integer.MIN_VALUE;
    }

    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

    /**
     * Removes empty text parts and merges adjacent text parts with equal formatting.
     *
     * @deprecated use {@link #normalize(boolean)}
     */
    @Deprecated
    public void normalize() {
        normalize(false);
    }

    /**
     * Removes empty text parts and merges adjacent text parts with equal formatting.
     *
     * @param resolvePromptFields if true all PromptFields are replaced with a TextPart containing their formatted value
     */
    public void normalize(boolean resolvePromptFields) {
        if (resolvePromptFields) {
            resolvePromptFields();
        }
        // i advances only when nothing changed, so a merged part is compared again with its new
        // neighbour. For example, same-format texts "a", "", "b" first merge "a" with "" and then
        // with "b", which leaves one part "ab".
        for (int i = 0; i < getPartCount();) {
            // Parts of type 59 are cast to TextPart; every other part is left as it is.
            if (getPart(i).getType() == 59) {
                String text = ((TextPart)getPart(i)).getText();
                // An empty or null text part is removed only while more than one part remains, so
                // a paragraph never loses its last part here.
                if (getPartCount() > 1 && (text == null || text.equals(""))) {
                    removePart(i);
                    continue;
                }
                if (i < getPartCount() - 1 && getPart(i + 1).getType() == 59) {
                    TextPart textPart1 = (TextPart)getPart(i);
                    TextPart textPart2 = (TextPart)getPart(i + 1);
                    // Parts merge only when FormatComparator reports the same format and the
                    // second text is not null; the first part takes the joined text.
                    if (com.inet.report.renderer.FormatComparator.isSameFormat(textPart1, textPart2) && textPart2.getText() != null) {
                        textPart1.setText(textPart1.getText() + textPart2.getText());
                        removePart(i + 1);
                        continue;
                    }
                }
            }
            i++;
        }
    }

    /**
     * Replaces every PromptField part of this paragraph with a TextPart containing the formatted prompt value.
     */
    private void resolvePromptFields() {
        // Replacing a part at i removes one part and inserts one, so the count and the loop index
        // stay in step.
        for (int i = 0; i < getPartCount(); i++) {
            // Type 60 parts are cast to FieldPart; only those whose field is a PromptField are
            // replaced.
            if (getPart(i).getType() == 60) {
                FieldPart fieldPart = ((FieldPart)getPart(i));
                Field field = fieldPart.getField();
                if (field instanceof PromptField) {
                    PromptField promptField = (PromptField)field;
                    // The value is formatted by the field part before removePart resets its
                    // references and updates field usage.
                    String text = fieldPart.formatValue(engine, promptField.getValue());
                    removePart(i);
                    TextPart textPart = insertTextPart(i, text);
                    // A layout context, when present, is carried over as a whole. Otherwise each
                    // font property and its formula is copied one by one.
                    com.inet.report.layout.LayoutContext layout = fieldPart.getLayoutContext();
                    if (layout != null) {
                        textPart.setLayoutContext(layout);
                    } else {
                        // copy font properties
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
    void applyStringProperty(int propertyToken, String value) {
        switch (propertyToken) {
            case 1063:
                // Values are parsed as int, or as double for relative spacing. A non-numeric value
                // throws NumberFormatException before the setter runs.
                setLeftIndent(Integer.parseInt(value));
                break;
            case 1062:
                setFirstLineIndent(Integer.parseInt(value));
                break;
            case 1064:
                setRightIndent(Integer.parseInt(value));
                break;
            case 121213:
                setLineSpacingAbsolute(Integer.parseInt(value));
                break;
            case 121212:
                setLineSpacingRelative(Double.parseDouble(value));
                break;
            default:
                break;
        }
        // The superclass receives every token, including those handled above.
        super.applyStringProperty(propertyToken, value);
    }

    @Override
    void applyFormula(FormulaField formulaField) {
        // Unlike applyStringProperty, only tokens not matched here reach the superclass.
        switch (formulaField.propertyToken) {
            case 1063:
                setLeftIndentFormula(formulaField);
                break;
            case 1062:
                setFirstLineIndentFormula(formulaField);
                break;
            case 1064:
                setRightIndentFormula(formulaField);
                break;
            case 121213:
                setLineSpacingAbsoluteFormula(formulaField);
                break;
            case 121212:
                setLineSpacingRelativeFormula(formulaField);
                break;
            default:
                super.applyFormula(formulaField);
                break;
        }
    }

    /**
     * @return the firstLineIndentFormula
     */
    public FormulaField getFirstLineIndentFormula() {
        return firstLineIndentFormula;
    }

    /**
     * @return the leftIndentFormula
     */
    public FormulaField getLeftIndentFormula() {
        return leftIndentFormula;
    }

    /**
     * @return the lineSpacingAbsoluteFormula
     */
    public FormulaField getLineSpacingAbsoluteFormula() {
        return lineSpacingAbsoluteFormula;
    }

    /**
     * @return the lineSpacingRelativeFormula
     */
    public FormulaField getLineSpacingRelativeFormula() {
        return lineSpacingRelativeFormula;
    }

    /**
     * @return the rightIndentFormula
     */
    public FormulaField getRightIndentFormula() {
        return rightIndentFormula;
    }

    /**
     * @param firstLineIndentFormula the firstLineIndentFormula to set
     */
    public void setFirstLineIndentFormula(FormulaField firstLineIndentFormula) {
        this.firstLineIndentFormula = firstLineIndentFormula;
    }

    /**
     * @param leftIndentFormula the leftIndentFormula to set
     */
    public void setLeftIndentFormula(FormulaField leftIndentFormula) {
        this.leftIndentFormula = leftIndentFormula;
    }

    /**
     * @param lineSpacingAbsoluteFormula the lineSpacingAbsoluteFormula to set
     */
    public void setLineSpacingAbsoluteFormula(FormulaField lineSpacingAbsoluteFormula) {
        this.lineSpacingAbsoluteFormula = lineSpacingAbsoluteFormula;
    }

    /**
     * @param lineSpacingRelativeFormula the lineSpacingRelativeFormula to set
     */
    public void setLineSpacingRelativeFormula(FormulaField lineSpacingRelativeFormula) {
        this.lineSpacingRelativeFormula = lineSpacingRelativeFormula;
    }

    /**
     * @param rightIndentFormula the rightIndentFormula to set
     */
    public void setRightIndentFormula(FormulaField rightIndentFormula) {
        this.rightIndentFormula = rightIndentFormula;
    }

    @Override
    public NodeParser parseElement(ReportElementType type, String element, Attributes atts, Map<String, Object> params)
            throws FatalParserException {

        // Paragraph string properties go to ParagraphAttributes.setAttribute using the value
        // attribute. Returning null means no child parser is needed.
        if (type != null) {
            switch (type) {
                case StringProperties: {
                    ParagraphAttributes.setAttribute(this, element, atts.getValue("value"));
                    return null;
                }
                case BorderProperties:
                case HyperlinkProperties:
                case CommonProperties: {
                    return super.parseElement(type, element, atts, params);
                }
                default: {
                    break;
                }
            }
        }
        // A child Element of type TextPart or FieldPart is appended at the end and returned, so
        // the parser fills it from its own attributes and children. Any other element yields null.
        if (element.equals("Element")) {
            String t = atts.getValue("type");
            if (t != null) {
                if (t.equals("TextPart")) {
                    // <Element type="TextPart" prop1="val1" prop2="val2" ..>
                    TextPart textPart = new TextPart(this, engine);
                    // A parsed text part starts with empty text.
                    textPart.setText("");
                    insertPart(getPartCount(), textPart);
                    return textPart;
                } else if (t.equals("FieldPart")) {
                    FieldPart fieldPart = new FieldPart(this, engine);
                    // The field part is prepared for parsing before the parser sets its field.
                    fieldPart.initForParsing();
                    insertPart(getPartCount(), fieldPart);
                    return fieldPart;
                }
            }
        }
        return null;
    }

    /**
     * Character content directly inside a paragraph is ignored; text arrives only through its
     * parts.
     */
    @Override
    public void parseText(String text, Map<String, Object> params) {
    }

}
