package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The model class for a crosstab area.
 *
 */
public class CrosstabVO extends VO implements IEmptyCheck, IDiffConsumer
{
  /**
   * List of the columns {@link GroupVO}.
   */
  private List<GroupVO> columns = new ArrayList<GroupVO>();

  /**
   * List of the rows {@link GroupVO}.
   */
  private List<GroupVO> rows = new ArrayList<GroupVO>();

  /**
   * List of the sums {@link SumVO}.
   */
  private List<SumVO> sums = new ArrayList<SumVO>();

  /**
   * Map of the crosstab properties.
   */
  private HashMap<Integer, CrosstabProperties> properties = new HashMap<Integer, CrosstabProperties>();

  /**
   * The Constructor sets the default properties
   */
  public CrosstabVO()
  {
    setCrosstabProperties( CrosstabProperties.SUPPRESS_IF_EMPTY, new CrosstabProperties() );
    setCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS, new CrosstabProperties() );
    setCrosstabProperties( CrosstabProperties.TOTALS_IN_HEADER, new CrosstabProperties() );
  }

  /**
   * Returns the columns defined in the crosstab.
   *
   * @return columns as a list of {@link GroupVO}s.
   */
  public List<GroupVO> getColumns()
  {
    return columns;
  }

  /**
   * Sets the columns of this crosstab area.
   *
   * @param columns
   *          columns as a list of {@link GroupVO}s.
   */
  public void setColumns( List<GroupVO> columns )
  {
    if( columns == null )
    {
      throw new IllegalArgumentException( "Parameter 'columns' is null" );
    }
    this.columns = columns;
  }

  /**
   * Returns the rows defined in the crosstab.
   *
   * @return rows as a list of {@link GroupVO}s.
   */
  public List<GroupVO> getRows()
  {
    return rows;
  }

  /**
   * Sets the rows of this crosstab area.
   *
   * @param rows
   *          rows as a list of {@link GroupVO}s.
   */
  public void setRows( List<GroupVO> rows )
  {
    if( rows == null )
    {
      throw new IllegalArgumentException( "Parameter 'rows' is null" );
    }
    this.rows = rows;
  }

  /**
   * Returns the sums defined in the crosstab.
   *
   * @return sums as a list of {@link SumVO}s.
   */
  public List<SumVO> getSums()
  {
    return sums;
  }

  /**
   * Sets the sums of this crosstab area.
   *
   * @param sums
   *          sums as a list of {@link SumVO}s.
   */
  public void setSums( List<SumVO> sums )
  {
    if( sums == null )
    {
      throw new IllegalArgumentException( "Parameter 'sums' is null" );
    }
    this.sums = sums;
  }

  /**
   * Returns the crosstab properties for the given key.
   *
   * @param key
   *          The type of property to return.
   * @return the {@link CrosstabProperties} for the given key
   */
  public CrosstabProperties getCrosstabProperties( Integer key )
  {
    return properties.get( key );
  }

  /**
   * Sets a crosstab property.
   *
   * @param key
   *          the type of the property.
   * @param value
   *          the {@link CrosstabProperties} to set on the given key. If value is null, the default Crosstab properties
   *          are set.
   */
  public void setCrosstabProperties( Integer key, CrosstabProperties value )
  {
    if(   !CrosstabProperties.SUPPRESS_IF_EMPTY.equals( key )
       && !CrosstabProperties.SUPPRESS_TOTALS.equals( key )
       && !CrosstabProperties.TOTALS_IN_HEADER.equals( key ) )
    {
      throw new IllegalArgumentException( "Illegal argument 'key' " + key );
    }

    properties.put( key, value == null ? new CrosstabProperties() : value );
  }

  @Override
  public CrosstabVO copy()
  {
    CrosstabVO result = new CrosstabVO();
    result.columns = AHBaseUtils.copy( columns );
    result.rows = AHBaseUtils.copy( rows );
    result.sums = AHBaseUtils.copy( sums );
    for( Map.Entry<Integer, CrosstabProperties> entry : properties.entrySet() )
    {
      result.setCrosstabProperties( entry.getKey(), entry.getValue().copy() );
    }
    return result;
  }

  @Override
  public boolean equals( Object other )
  {
    if( !( other instanceof CrosstabVO ) )
    {
      return false;
    }
    CrosstabVO data = (CrosstabVO)other;
    if( !columns.equals( data.columns ) )
    {
      return false;
    }
    if( !rows.equals( data.rows ) )
    {
      return false;
    }
    if( !sums.equals( data.sums ) )
    {
      return false;
    }
    if( !properties.equals( data.properties ) )
    {
      return false;
    }
    return true;
  }

  @Override
  public Element getXMLElement( Document document, Locale locale )
  {
    Element element = document.createElement( AdHocXmlTag.CrossTab.name() );
    Element columnsEl = document.createElement( AdHocXmlTag.Columns.name() );
    Element rowsEl = document.createElement( AdHocXmlTag.Rows.name() );
    Element sumsEl = document.createElement( AdHocXmlTag.Sums.name() );

    for( GroupVO group : columns )
    {
      Element column = group.getXMLElement( document, locale );
      columnsEl.appendChild( column );
    }
    element.appendChild( columnsEl );

    for( GroupVO group : rows )
    {
      Element row = group.getXMLElement( document, locale );
      rowsEl.appendChild( row );
    }
    element.appendChild( rowsEl );

    for( SumVO sum : sums )
    {
      Element sumEl = sum.getXMLElement( document, locale );
      sumsEl.appendChild( sumEl );
    }
    element.appendChild( sumsEl );

    element.appendChild( createPropertiesElement( document, AdHocXmlTag.SuppressIfEmpty.name(),
                                                  getCrosstabProperties( CrosstabProperties.SUPPRESS_IF_EMPTY ) ) );
    element.appendChild( createPropertiesElement( document, AdHocXmlTag.SuppressTotals.name(),
                                                  getCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS ) ) );
    element.appendChild( createPropertiesElement( document, AdHocXmlTag.TotalsInHeader.name(),
                                                  getCrosstabProperties( CrosstabProperties.TOTALS_IN_HEADER ) ) );

    return element;
  }

  /**
   * Helper method to create the XML element for a set of crosstab properties.
   *
   * @param doc
   *          the document to create the element with
   * @param tag
   *          The xml tags are defined in the {@link AdHocXmlTag}.
   * @param value
   *          The CrosstabProperties Object
   * @return The Element node as a {@link Element}
   */
  private static Element createPropertiesElement( Document doc, String tag, CrosstabProperties value )
  {
    Element element = doc.createElement( tag );
    element.setAttribute( AdHocXmlAttribute.column.name(), value.isColumnProperty() + "" );
    element.setAttribute( AdHocXmlAttribute.row.name(), value.isRowProperty() + "" );

    return element;
  }

  @Override
  public void readXMLElement( Element element )
  {
    NodeList list = element.getChildNodes();
    for( int i = 0; i < list.getLength(); i++ )
    {
      if( !( list.item( i ) instanceof Element ) )
      {
        continue;
      }
      Element child = (Element)list.item( i );
      if( child.getNodeName().equals( AdHocXmlTag.Columns.name() ) )
      {
        NodeList list2 = child.getChildNodes();
        for( int di = 0; di < list2.getLength(); di++ )
        {
          Node sub = list2.item( di );
          if( !( sub instanceof Element ) )
          {
            continue;
          }
          GroupVO detailVO = new GroupVO();
          detailVO.readXMLElement( (Element)sub );
          columns.add( detailVO );
        }
      }
      else if( child.getNodeName().equals( AdHocXmlTag.Rows.name() ) )
      {
        NodeList list2 = child.getChildNodes();
        for( int di = 0; di < list2.getLength(); di++ )
        {
          Node sub = list2.item( di );
          if( !( sub instanceof Element ) )
          {
            continue;
          }
          GroupVO detailVO = new GroupVO();
          detailVO.readXMLElement( (Element)sub );
          rows.add( detailVO );
        }
      }
      else if( child.getNodeName().equals( AdHocXmlTag.Sums.name() ) )
      {
        NodeList list2 = child.getChildNodes();
        for( int di = 0; di < list2.getLength(); di++ )
        {
          Node sub = list2.item( di );
          if( !( sub instanceof Element ) )
          {
            continue;
          }
          SumVO detailVO = new SumVO();
          detailVO.readXMLElement( (Element)sub );
          sums.add( detailVO );
        }
      }
      else if( child.getNodeName().equals( AdHocXmlTag.SuppressIfEmpty.name() ) )
      {
        readProperties( CrosstabProperties.SUPPRESS_IF_EMPTY, child );
      }
      else if( child.getNodeName().equals( AdHocXmlTag.SuppressTotals.name() ) )
      {
        readProperties( CrosstabProperties.SUPPRESS_TOTALS, child );
      }
      else if( child.getNodeName().equals( AdHocXmlTag.TotalsInHeader.name() ) )
      {
        readProperties( CrosstabProperties.TOTALS_IN_HEADER, child );
      }
    }
  }

  private void readProperties( Integer key, Element child )
  {
    String column = child.getAttribute( AdHocXmlAttribute.column.name() );
    String row = child.getAttribute( AdHocXmlAttribute.row.name() );
    setCrosstabProperties( key,
                           new CrosstabProperties( Boolean.parseBoolean( column ), Boolean.parseBoolean( row ) ) );
  }

  /**
   * A Crosstab is valid if a sums element exists.
   *
   * @return True if a Sums element exists otherwise false.
   *
   */
  public boolean isValid()
  {
    if( sums.size() != 0 )
    {
      return true;
    }
    return false;
  }

  @Override
  public List<VO> getReferencedVOs()
  {
    List<VO> result = new ArrayList<VO>();
    result.addAll( columns );
    result.addAll( rows );
    result.addAll( sums );
    return result;
  }

  @Override
  public List<VO> notifyRemoval( List<? extends VO> removedVOs )
  {
    if( removedVOs == null || removedVOs.size() == 0 )
    {
      return null;
    }
    if( sums != null && sums.size() > 0 )
    {
      for( int i = sums.size() - 1; i >= 0; i-- )
      {
        SumVO vo = sums.get( i );
        List<VO> remove = vo.notifyRemoval( removedVOs );
        if( remove != null )
        {
          sums.remove( i );
        }
      }
    }
    if( rows != null && rows.size() > 0 )
    {
      for( int i = rows.size() - 1; i >= 0; i-- )
      {
        GroupVO vo = rows.get( i );
        List<VO> remove = vo.notifyRemoval( removedVOs );
        if( remove != null )
        {
          rows.remove( i );
        }
      }
    }
    if( columns != null && columns.size() > 0 )
    {
      for( int i = columns.size() - 1; i >= 0; i-- )
      {
        GroupVO vo = columns.get( i );
        List<VO> remove = vo.notifyRemoval( removedVOs );
        if( remove != null )
        {
          columns.remove( i );
        }
      }
    }
    return null;
  }

  @Override
  public boolean isEmpty()
  {
    if( sums == null || sums.size() == 0 )
    {
      return true;
    }
    return false;
  }
}
