package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * An element that represents a form field.
 */
public class FormFieldElement extends AbstractFontElement implements BorderProperties {

    /**
     * The constant order is persisted: formFieldType stores the ordinal and the XML stores the
     * name, so reordering shifts the meaning of stored ordinals.
     */
    private enum FormFieldType {
        Text,
        Button,
        CheckBox,
        RadioButtons,
        List,
        ComboBox
    }

    // the names of the properties written to and read from the XML
    private enum FormFieldProperty {
        Name,
        FormFieldType,
        ItemLabel
    }

    /**
     * Ordinal of FormFieldType; 0 (Text) until set or parsed.
     */
    private int formFieldType;
    private String name;

    /**
     * Stays null until the first ItemLabel is parsed, so callers must handle null as "no labels".
     */
    private List<String> itemLabels;
    private FormulaField itemsFormula;


    /**
     * Creates a form field element.
     * @param controller the report context
     * @param parent the section of the element
     */
    FormFieldElement(ReportContext2<?> controller, Section parent) {
        super(71, controller, parent);
    }

    /**
     * Returns the type of the form field as the ordinal of the form field type.
     * @return the type of the form field
     */
    public int getFormFieldType() {
        return formFieldType;
    }

    /**
     * Gets the item labels of the form field.
     * @return The item labels of the form field.
     */
    @Nullable
    public List<String> getItemLabels() {
        return itemLabels;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the formula of the item labels.
     * @return The formula of the item labels.
     */
    @Nullable
    public FormulaField getItemsFormulaField() {
        // Pushes the current labels into the formula as its object value each time it is read, so
        // the formula always reflects the list at call time.
        return ReportSymbols.setObjectValue(itemsFormula,
                getItemLabels() == null ?  null : getItemLabels().toArray(new String[getItemLabels().size()]), ReportSymbols.getSymbolType(1400));
    }

    /**
     * Writes the element as XML.
     * @param pw the target writer
     * @param indent the indent level
     */
    @Override
    void writeXml(PrintWriter pw, int indent) {
        String strIndent = BaseUtils.getIndent(indent);
        indent++;

        // the element tag
        pw.print(strIndent + '<' + "Element" + AttributeWriter.formatAttribute("type", Element.ElementType.FormFieldElement.name()) + getAttributesXml() + ">\n");

        // common sub elements
        writeCommonProperties(pw, indent, Element.DEFAULTS);
        writeBorderProperties(pw, indent, Element.DEFAULTS);
        writeFontProperties(pw, indent);

        writeFormFieldProperties(pw, indent);

        // close element tag
        pw.print(strIndent + "</" + "Element" + ">\n");
    }

    /**
     * Writes the form field specific properties, if there are any.
     * @param pw the target writer
     * @param indent the indent level
     */
    private void writeFormFieldProperties(PrintWriter pw, int indent) {
        String strIndent = BaseUtils.getIndent(indent);
        indent++;

        final StringBuilder sb = new StringBuilder();
        // Writes the type property only when the ordinal matches a constant; an out-of-range value
        // is silently omitted.
        for (FormFieldType ff : FormFieldType.values()) {
            if (ff.ordinal() == formFieldType) {
                AttributeWriter.appendProperty(sb, indent, FormFieldProperty.FormFieldType.name(), ff.name());
            }
        }

        // An empty name is not written, so it reads back as null.
        if (name != null && !name.isEmpty()) {
            AttributeWriter.appendProperty(sb, indent, FormFieldProperty.Name.name(), name);
        }
        if (itemLabels != null) {
            for (String l : itemLabels) {
                // Null labels are skipped on write, so a list with nulls loses them on a round
                // trip.
                if (l != null) {
                    AttributeWriter.appendProperty(sb, indent, FormFieldProperty.ItemLabel.name(), l);
                }
            }
        }

        if (itemsFormula != null) {
            itemsFormula.appendXml(sb, indent, "form field items");
        }

        // The wrapper tag is written only when at least one property exists, keeping elements
        // without form field data free of an empty block.
        if (sb.length() > 0) {
            pw.print(strIndent + "<" + ReportElementType.FormFieldProperties.name() + ">\n");
            pw.print(sb.toString());
            pw.print(strIndent + "</" + ReportElementType.FormFieldProperties.name() + ">\n");
        }
    }

    @Override
    public NodeParser parseElement(ReportElementType elementType, String qName, Attributes attributes, Map<String, Object> state)
            throws FatalParserException {
        if (elementType != null) {
            switch (elementType) {
                case FormFieldProperties:
                    String value = attributes.getValue("value");
                    if (value != null) {
                        try {
                            // An unknown tag name or type value throws IllegalArgumentException,
                            // which is logged and ignored so parsing continues.
                            FormFieldProperty formFieldProperty = FormFieldProperty.valueOf(qName);
                            switch (formFieldProperty) {
                            case Name:
                                name = value;
                                break;
                            case FormFieldType:
                                formFieldType = FormFieldType.valueOf(value).ordinal();
                                break;
                            case ItemLabel:
                                if (itemLabels == null) {
                                    itemLabels = new ArrayList<>();
                                }
                                // Labels append in document order; parsing the same element twice
                                // duplicates them.
                                itemLabels.add(value);
                                break;
                            default:
                                break;
                            }
                        } catch (IllegalArgumentException e) {
                            BaseUtils.printStackTrace(e);
                        }
                    }
                    break;
            default:
                break;
            }
        }
        // Always delegates afterwards so the common and font properties are still handled by the
        // superclass.
        return super.parseElement(elementType, qName, attributes, state);
    }

    @Override
    void setPropertyFormula(FormulaField formulaField) {
        // Reference type 1400 matches the symbol type used in getItemsFormulaField, so the items
        // formula is routed here and not to the superclass.
        if (formulaField.referenceType == 1400) {
            this.itemsFormula = formulaField;
        } else {
            super.setPropertyFormula(formulaField);
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> callerList = super.getPropertyFormulas();
        // The items formula is added even when it is null.
        callerList.add(getItemsFormulaField());
        return callerList;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }



}
