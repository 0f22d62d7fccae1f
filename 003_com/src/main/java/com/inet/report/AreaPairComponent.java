package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.AttributeUtils;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * {@link ReportComponent} of a areapair, which forwards the parsing to its {@link Area}s.
 */
class AreaPairComponent extends ReportComponent {

    /**
     * The RecordType of an areapair for the type of report.
     */
    public static final int AREA_PAIR_TYPE_REPORT = 1;
    /**
     * The RecordType of an areapair for the type of page.
     */
    public static final int AREA_PAIR_TYPE_PAGE = 2;
    /**
     * The RecordType of an areapair for the type of group.
     */
    public static final int AREA_PAIR_TYPE_GROUP = 3;
    /**
     * The RecordType of an areapair for the type of detail.
     */
    public static final int AREA_PAIR_TYPE_DETAIL = 4;

    private final int id;

    AreaPairComponent( int type, ReportRenderer report )
    {
        this( type, report, -1 );
    }

    AreaPairComponent( int type, ReportRenderer report, int id )
    {
        super( type, report );
        this.id = id;
    }

    @Override
    public int indexOf() throws ReportException
    {
        return 0;
    }

    @Override
    public void parseText( final String text, final Map<String, Object> attributesContext )
    {
        // AreaPairs does not have any text content
    }

    @Override
    public NodeParser parseElement( final ReportElementType parentType, final String name, final Attributes elementAttributes,
            final Map<String, Object> attributesContext ) throws FatalParserException
    {
        Area form = null;

        ReportElementType elementType = ReportElementType.fromName( name );

        if( elementType == ReportElementType.Unknown )
        {
            return null;
        }
        final Group group = findGroup();

        switch( elementType )
        {
            case AreaPairProperties :
            {
                // return AreaPair for root properties
                return group;
            }

            case Area :
            {
                if( group == null )
                {
                    break;
                }

                switch( AttributeUtils.readAreaType( elementAttributes ) )
                {
                    case 0x19 :
                    case 0x1c :
                    case 0x1f :
                    case 0x22 :
                        form = group.header;
                        break;
                    case 0x1a :
                    case 0x1d :
                    case 0x20 :
                    case 0x23 :
                        form = group.footer;
                        break;
                    default :
                        return null;
                }
                break;
            }
            default :
            {
                // nothing to do now
                break;
            }
        }
        return form;
    }

    /**
     * Returns the group where an element is added.
     * 
     * @return Group
     */
    private Group findGroup()
    {
        Group ret = null;
        int tmpId = 0;
        Group[] allGroups = renderer.getAllGroups();
        // for the area type 30 the id selects which of the matching groups is used
        for( int i = 0; i < allGroups.length; i++ )
        {
            if( ((allGroups[i].getAreaType() == type)
                    && ((allGroups[i].getAreaType() != 30) || (id == ++tmpId))) )
            {
                ret = allGroups[i];
                break;
            }
        }
        return ret;
    }

    @Override
    public void parseEndElement( final ReportElementType parentElementType, final String currentElementName,
            final Map<String, Object> attributesContext ) throws FatalParserException
    {
        if( ReportElementType.fromName( currentElementName ) == ReportElementType.Area && type == 30 )
        {
            Group group = findGroup();
            if( group == null )
            {
                return;
            }
            if( group.getField() == null )
            {
                throw new IllegalStateException( "Warning: Group detected without a field!" );
            }

        }

    }
}
