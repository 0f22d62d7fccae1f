/*
 * Holds a map from report paths to lists of report types and moves it to and from XML. Writing
 * flattens each entry into a Key element carrying the encoded path, followed by sibling elements
 * for that path's types. Reading walks the children in document order, starting a new list at each
 * Key and adding later ReportType elements to it. copy and getReferencedVOs walk the same map, and
 * hasLayouts inspects the flattened list.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportTypesMapVO extends VO implements IEmptyCheck {

    /**
     * maps the report paths to a list of report types
     */
    private Map<String, ArrayList<ReportTypeVO>> reportTypesMap;

    public void setReportTypesMap( Map<String, ArrayList<ReportTypeVO>> reportTypesMap )
    {
        this.reportTypesMap = reportTypesMap;
    }

    public Map<String, ArrayList<ReportTypeVO>> getReportTypesMap()
    {
        return reportTypesMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportTypesMapVO copy()
    {
        ReportTypesMapVO copy = new ReportTypesMapVO();
        if( reportTypesMap != null )
        {
            // LinkedHashMap keeps the source's iteration order, so a copy serializes its keys in
            // the same order.
            Map<String, ArrayList<ReportTypeVO>> reportTypesMapCopy = new LinkedHashMap<>();
            for( Map.Entry<String, ArrayList<ReportTypeVO>> entry : reportTypesMap.entrySet() )
            {
                reportTypesMapCopy.put( entry.getKey(), (ArrayList<ReportTypeVO>)AHBaseUtils.copy( entry.getValue() ) );
            }
            copy.setReportTypesMap( reportTypesMapCopy );
        }
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element elemKeysExtended = doc.createElement( AdHocXmlTag.ReportTypeMap.name() );
        if( reportTypesMap != null )
        {
            for( Map.Entry<String, ArrayList<ReportTypeVO>> entry : reportTypesMap.entrySet() )
            {
                // Slashes and spaces are escaped in the attribute, e.g. "a/b c" becomes
                // "a--SLASH--b#x20c", and readXMLElement reverses both replacements.
                String path = entry.getKey().replace( "/", "--SLASH--" ).replace( " ", "#x20" );
                ArrayList<ReportTypeVO> reportTypeVOList = entry.getValue();
                Element elemKey = doc.createElement( AdHocXmlTag.Key.name() );
                elemKey.setAttribute( AdHocXmlAttribute.path.name(), path );
                // first child of this tag is the key to which the following types will be combined
                elemKeysExtended.appendChild( elemKey );
                for( ReportTypeVO reportTypeVO : reportTypeVOList )
                {
                    elemKeysExtended.appendChild( reportTypeVO.getXMLElement( doc, locale ) );
                }
            }
        }

        return elemKeysExtended;
    }

    @Override
    public void readXMLElement( Element elem )
    {
        NodeList list = elem.getChildNodes();
        // Any child node counts, including text, and an element with no children leaves the
        // current map unchanged.
        if (list.getLength() > 0) {
            reportTypesMap = new LinkedHashMap<>();
        }
        String path = null;
        ArrayList<ReportTypeVO> types = null;
        for( int i = 0; i < list.getLength(); i++ )
        {
            Node node = list.item( i );
            if( AdHocXmlTag.Key.name().equals( node.getNodeName() ) )
            {
                // Each Key element must carry a path attribute.
                path = node.getAttributes().getNamedItem( AdHocXmlAttribute.path.name() ).getNodeValue();
                path = path.replace( "--SLASH--", "/" ).replace( "#x20", " " );
                types = new ArrayList<>();
                // A repeated path replaces the earlier list, so only the types after the last Key
                // for that path remain.
                reportTypesMap.put( path, types );
            }
            else  if( AdHocXmlTag.ReportType.name().equals( node.getNodeName() ) )
            {
                // A ReportType element is expected only after a Key, since types is first set when
                // a Key is read.
                ReportTypeVO info = new ReportTypeVO();
                info.readXMLElement( (Element)node);
                types.add(info);
            }
        }
    }

    @Override
    public List<VO> getReferencedVOs()
    {
        List<VO> referencedVOs = new ArrayList<>();
        if( reportTypesMap != null )
        {
            for( ArrayList<ReportTypeVO> list : reportTypesMap.values() )
            {
                // Types come out grouped by key in map order, then in list order.
                referencedVOs.addAll( list );
            }
        }
        return referencedVOs;
    }

    /**
     * Returns true, if any of the report types is Layout.
     *
     * @return true if contained
     */
    public boolean hasLayouts()
    {
        List<VO> referencedVOs = getReferencedVOs();
        if( referencedVOs.size() == 0 )
        {
            return false;
        }
        boolean isLayout = false;
        for( VO vo : referencedVOs )
        {
            if( vo instanceof ReportTypeVO )
            {
                // The first type whose id maps to LAYOUT ends the search.
                if( AHConstants.LayoutType.getType( ((ReportTypeVO)vo).getId() ) == AHConstants.LayoutType.LAYOUT )
                {
                    isLayout = true;
                    break;
                }
            }
        }
        if( !isLayout )
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        if( reportTypesMap == null || reportTypesMap.isEmpty() )
        {
            return true;
        }
        // A single key with a null or empty list still counts as empty, but two keys with empty
        // lists do not.
        if( reportTypesMap.size() == 1 )
        {
            ArrayList<ReportTypeVO> types = reportTypesMap.values().iterator().next();
            if( types == null || types.size() == 0 )
            {
                return true;
            }
        }
        return false;
    }
}
