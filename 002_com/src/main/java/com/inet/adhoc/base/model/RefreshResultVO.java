package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A data class to handle the result of a refresh call.
 */
public class RefreshResultVO extends VO {

  /**
   * The list of the columns missed by the refresh
   */
  private VOList<FieldVO> missedColumns;

  private TableSourceVO table;

  private XMLSerializableString errorMessage;

  /**
   * @param table A table source that now contains existing and unknown columns
   * @param missedColumns list of columns that couldn't matched with any existing column in the table source.
   * @param errorMessage an error message.
   */
  public RefreshResultVO(TableSourceVO table, VOList<FieldVO> missedColumns, String errorMessage) {
    this.table = table;
    this.missedColumns = missedColumns;
    this.errorMessage = new XMLSerializableString(errorMessage);
  }

  /**
   * @return the errorMessage.
   */
  public String getErrorMessage() {
    return errorMessage.getValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VO copy() {
    return new RefreshResultVO(table == null ? null : table.copy(), missedColumns == null ? null : missedColumns.copy(), null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getXMLElement(Document aDocument, Locale locale) {
    Element element = aDocument.createElement(AdHocXmlTag.RefreshResult.name());
    if (table != null) {
      element.appendChild(table.getXMLElement(aDocument, locale));
    }

    if (missedColumns != null) {
      element.appendChild(missedColumns.getXMLElement(aDocument, locale));
    }
    element.appendChild(errorMessage.getXMLElement(aDocument, locale));
    return element;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readXMLElement(Element aElement) {
    NodeList list = aElement.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if (AdHocXmlTag.TableSource.name().equals(node.getNodeName())) {
        table = new TableSourceVO();
        table.readXMLElement((Element)node);
      } else if (AdHocXmlTag.VOList.name().equals(node.getNodeName())) {
        missedColumns = new VOList<FieldVO>();
        missedColumns.readXMLElement((Element)node);
      } else if (AdHocXmlTag.StringValue.name().equals(node.getNodeName())) {
        errorMessage = new XMLSerializableString(null);
        errorMessage.readXMLElement((Element)node);
      }
    }
  }

  /**
   * @return the table source
   */
  public TableSourceVO getTable() {
    return table;
  }

  /**
   * @return list of missed columns.
   */
  public List<FieldVO> getMissedColumns() {
    if (missedColumns == null) {
      return  null;
    } else {
      return missedColumns.getVOList();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty() {
    return false;
  }
}
