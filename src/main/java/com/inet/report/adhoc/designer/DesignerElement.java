package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;
import com.inet.report.Area;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents a single report component (report, area, section or element) in the designer element tree.
 */
@JsonData
public class DesignerElement
{

    /**
     * The id for this element as assigned by {@link DesignElementTracker}, or "rpt" for the report itself.
     */
    private String id;

    /**
     * The type of this element as returned by getTypeAsString(), or "Report" for the report itself.
     */
    private String type;

    /**
     * The value type of this element if available.
     * -1 if not.
     */
    private int valueType;

    /**
     * The children of the element (empty for none).
     */
    private List<DesignerElement> children;

    /**
     * Only JSON deserialization uses this; it leaves all fields null.
     */
    @SuppressWarnings( "unused" )
    private DesignerElement()
    {
        // needed for JSON deserialization
    }

    /**
     * Only from() calls this. Children are stored as given, not copied.
     */
    private DesignerElement( @Nonnull String id, String type, int valueType, @Nonnull List<DesignerElement> children )
    {
        assert id != null;
        this.id = id;
        this.type = type;
        this.valueType = valueType;
        this.children = children;
    }

    /**
     * Create a DesignerElement from a engine.
     *
     * @param engine the engine to wrap
     * @return the DesignerElement
     * @throws ReportException for any error
     */
    static DesignerElement from( @Nonnull Engine engine ) throws ReportException
    {
        List<DesignerElement> areas = new ArrayList<>();
        int areaCount = engine.getAreaCount();
        for( int i = 0; i < areaCount; i++ ) {
            Area a = engine.getArea( i );
            if( a != null ) {
                List<DesignerElement> sections = new ArrayList<>();
                int sectionCount = a.getSectionCount();
                for( int j = 0; j < sectionCount; j++ ) {
                    Section s = a.getSection( j );

                    List<DesignerElement> elements = new ArrayList<>();
                    for( Element e : s.getElements() ) {
                        // -1 means no value type. Only field elements with a non-null field get a
                        // real one.
                        int valueType = -1;
                        if( e instanceof FieldElement ) {
                            Field field = ( (FieldElement)e ).getField();
                            if( field != null ) {
                                valueType = field.getValueType();
                            }
                        }
                        // Elements are leaves here; an immutable empty list marks that they have
                        // no children.
                        elements.add( new DesignerElement( (String)e.getCustomData(), e.getTypeAsString(), valueType, List.of() ) );
                    }
                    sections.add( new DesignerElement( (String)s.getCustomData(), s.getTypeAsString(), -1, elements ) );
                }
                areas.add( new DesignerElement( (String)a.getCustomData(), a.getTypeAsString(), -1, sections ) );
            }
        }
        // The root uses the fixed ID "rpt", which cannot collide with the tracker's "id" plus
        // number IDs.
        return new DesignerElement( "rpt", "Report", -1, areas );
    }
}
