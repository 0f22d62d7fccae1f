/*
 * Element that carries one sort field reference. writeXml emits an Element tag with the common and
 * border properties and, if a field is set, a field reference. parseElement reads a Reference back
 * into sortField and moves this element's registration as a reference holder from the old field to
 * the new one. All other child tags go to the Element parser.
 */
package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The interactive sorting element draws a table slection with all available groups. User can sort the report by every
 * group.
 */
public class InteractiveSortingElement extends Element implements BorderProperties {

    /**
     * @param controller the report context
     * @param parent the section of the element
     */
    InteractiveSortingElement(ReportContext2<?> controller, Section parent) {
        super(72, controller, parent);
    }

    @Override
    void writeXml(PrintWriter pw, int indent) {
        String strIndent = BaseUtils.getIndent(indent);
        // Child properties are written one indent level deeper than the element tag itself.
        indent++;

        // the element tag
        pw.print(strIndent + '<' + "Element" + AttributeWriter.formatAttribute("type", Element.ElementType.InteractiveSorting.name()) + getAttributesXml() + ">\n");

        // common sub elements
        writeCommonProperties(pw, indent, DEFAULTS);
        writeBorderProperties(pw, indent, DEFAULTS);

        // No reference is written when there is no sort field, so a reload leaves sortField unset.
        if (sortField != null) {
            StringBuilder sb = new StringBuilder();
            AttributeWriter.appendFieldReference(sb, indent, sortField, "field");
            pw.print(sb);
        }

        // close element tag
        pw.print(strIndent + "</" + "Element" + ">\n");
    }

    @Override
    public NodeParser parseElement(ReportElementType elementType, String qName, Attributes attributes, Map<String, Object> state) throws FatalParserException {
        ReportElementType rElementType = ReportElementType.fromName(qName);
        switch (rElementType) {
        case Reference:
            Field field = Fields.readReference(attributes, controller);
            // The previous field is unregistered first, so a second Reference tag does not leave
            // this element listed as a holder of the replaced field.
            if (sortField != null) {
                sortField.removeReferenceHolder(this);
            }
            sortField = field;
            // readReference may yield null; sortField then becomes null and no holder is
            // registered.
            if (field != null) {
                field.addReferenceHolder(this);
            }
            // Null means no child parser is opened for the reference tag.
            return null;
        default:
            return super.parseElement(elementType, qName, attributes, state);
        }
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }

}
