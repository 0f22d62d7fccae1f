package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * An element that the user clicks to sort the report by its field. The field is a group name field or a sort field of
 * the report; a click inverts the sort order of that field. The renderers draw it as a box with an arrow that shows the
 * current order.
 */
public class InteractiveSorting extends Element implements BorderProperties {

    /**
     * Creates an interactive sorting element without a field.
     *
     * @param renderer the renderer of the report
     * @param section the section wherein the element is placed
     */
    InteractiveSorting( RendererBase renderer, Section section ) {
        super( INTERACTIVE_SORTING, renderer, section );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void saveXML2( PrintWriter printWriter, int indent ) {
        String prefix = BaseUtils.getIndent( indent );
        indent++;
        printWriter.print( prefix + '<' + "Element" + CoderXML.printParameter( "type", getTypeAsString() )
            + printSizeAndPosition() + ">\n" );
        printCommonPropertiesXML2( printWriter, indent, defaultAttributes );
        printBorderPropertiesXML2( printWriter, indent, defaultAttributes );
        // The field is written only when one is set; an element without a field sorts nothing.
        if( field != null ) {
            StringBuilder sb = new StringBuilder();
            CoderXML.writeFieldReferenceXML2( sb, indent, field, "field" );
            printWriter.print( sb );
        }
        printWriter.print( prefix + '<' + "/" + "Element" + ">\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag parentTag, String uri, Attributes attributes, Map<String, Object> context )
            throws FatalParserException {
        if( parentTag != null ) {
            return super.parseElement( parentTag, uri, attributes, context );
        }
        if( XMLTag.getValueOf( uri ) == XMLTag.Reference ) {
            if( attributes.getValue( "value" ) == null ) {
                throw new FatalParserException( uri, attributes, "Reference: value is empty ", 0 );
            }
            // setField registers this element as reference holder of the field.
            setField( Fields.getField( attributes, renderer ) );
            return null;
        }
        return super.parseElement( parentTag, uri, attributes, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }
}
