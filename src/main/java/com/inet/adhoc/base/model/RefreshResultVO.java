/*
 * Holds a table source and a list of missed fields, and moves them to and from a RefreshResult XML
 * element as optional child elements. Writing emits only the parts that are non-null; reading
 * matches children by tag name.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RefreshResultVO extends VO {

  private TableSourceVO         table;

  private VOList<FieldVO> missedColumns;

  /**
   * @param table
   * @param missedColumns
   */
  public RefreshResultVO( TableSourceVO table, VOList<FieldVO> missedColumns ) {
    this.table = table;
    this.missedColumns = missedColumns;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VO copy() {
    // Deep copy: each non-null part is duplicated through its own copy(), so the copy and the
    // original share no mutable children.
    return new RefreshResultVO( table == null ? null : table.copy(), missedColumns == null ? null : missedColumns.copy() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getXMLElement( Document document, Locale locale ) {
    Element element = document.createElement( AdHocXmlTag.RefreshResult.name() );
    if( table != null ) {
      element.appendChild( table.getXMLElement( document, locale ) );
    }
    if( missedColumns != null ) {
      element.appendChild( missedColumns.getXMLElement( document, locale ) );
    }
    return element;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readXMLElement( Element element ) {
    NodeList nodes = element.getChildNodes();
    // Children are picked by node name, not by position; text nodes never match either tag, so the
    // Element casts only see elements, and if a tag repeats, the later child wins.
    for( int i = 0; i < nodes.getLength(); i++ ) {
      Node node = nodes.item( i );
      if( AdHocXmlTag.TableSource.name().equals( node.getNodeName() ) ) {
        table = new TableSourceVO();
        table.readXMLElement( (Element)node );
      } else if( AdHocXmlTag.VOList.name().equals( node.getNodeName() ) ) {
        missedColumns = new VOList<FieldVO>();
        missedColumns.readXMLElement( (Element)node );
      }
    }
  }

  /**
   * @return the table
   */
  public TableSourceVO getTable() {
    return table;
  }

  /**
   * @return the missedColumns
   */
  public List<FieldVO> getMissedColumns() {
    // Returns null, not an empty list, when no missed-column list was given or read.
    if( missedColumns == null ) {
      return null;
    }
    return missedColumns.getVOList();
  }

}
