package com.inet.adhoc.base.model;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents links between tables in the DB
 */
public class JoinVO extends VO {
  /**Value constant*/
  public static final int JOINTYPE_INNER = 0;
  /**Value constant*/
  public static final int JOINTYPE_LEFT_OUTER = 1;
  /**Value constant*/
  public static final int JOINTYPE_RIGHT_OUTER = 2;
  /**Value constant*/
  public static final int JOINTYPE_FULL_OUTER = 3;

  /**Value constant*/
  public static final int JOINOP_EQUALS = 0;
  /**Value constant*/
  public static final int JOINOP_GREATER_THAN = 1;
  /**Value constant*/
  public static final int JOINOP_GREATER_EQUALS_THAN = 2;
  /**Value constant*/
  public static final int JOINOP_LESS_THAN = 3;
  /**Value constant*/
  public static final int JOINOP_LESS_EQUALS_THAN = 4;
  /**Value constant*/
  public static final int JOINOP_NOT_EQUALS = 5;

  //a variable contains a join type

  private int joinType;
  //a list of Links
  private List<Link> links = new ArrayList<Link>();

  /**
   * @param firstField     firstField
   * @param secondField    secondField
   * @param joinType       joinType
   * @param joinOp         joinOp
   */
  public JoinVO(FieldVO firstField, FieldVO secondField, int joinType, int joinOp) {
    setJoinType(joinType);
    //add new Link to list of links
    Link link = new Link(firstField, secondField, joinOp, this);
    links.add(link);
  }

  /**
   * creates an empty join, used before reading from XML or copying
   */
  JoinVO() {
  }

  /**
   * @param link the link to remove
   * @return true if the link was removed
   */
  public boolean remove(Link link) {
    return links.remove(link);
  }

  /**
   * @return the integer
   */
  public int size() {
    return links.size();
  }

  /**
   * @return the String
   */
  public String getFirstTSName() {
    return links.get(0).getFirstField().getTableSourceName();
  }

  /**
   * @return the String
   */
  public String getSecondTSName() {
    return links.get(0).getSecondField().getTableSourceName();
  }

  /**
   * @return array of Link objects
   */
  public Link[] getLinks() {
    return links.toArray(new Link[0]);
  }

  /**
   * @param link - Link object
   * @return boolean
   */
  public boolean contains(Link link) {
    return links.contains(link);
  }

  /**
   * @param firstField
   * @param secondField
   * @param joinOp
   * @return link
   */
  public Link add(FieldVO firstField, FieldVO secondField, int joinOp) {
    String name1 = getFirstTSName();
    String name2 = getSecondTSName();
    if (name1.equals(firstField.getTableSourceName()) && name2.equals(secondField.getTableSourceName())) {
      Link link = new Link(firstField, secondField, joinOp, this);
      links.add(link);
      return link;
    }
    if (name1.equals(secondField.getTableSourceName()) && name2.equals(firstField.getTableSourceName())) {
      Link link = new Link(secondField, firstField, joinOp, this);
      links.add(link);
      return link;
    }
    throw new IllegalArgumentException("Illegal Tablesource names");
  }

  /**
   * @param joins
   * @param field1
   * @param field2
   * @return JoinVO | null
   */
  public static JoinVO findJoin(List<JoinVO> joins, FieldVO field1, FieldVO field2) {
    for (JoinVO join : joins) {
      String name1 = join.getFirstTSName();
      String name2 = join.getSecondTSName();
      if (name1.equals(field1.getTableSourceName()) && name2.equals(field2.getTableSourceName())) {
        return join;
      }
      if (name1.equals(field2.getTableSourceName()) && name2.equals(field1.getTableSourceName())) {
        return join;
      }
    }
    return null;
  }

  /**
   * @param joins
   * @param firstField
   * @param secondField
   * @return boolean
   */
  public static boolean isJoinable(List<JoinVO> joins, FieldVO firstField, FieldVO secondField) {
    if (firstField == null || secondField == null) {
      return false;
    }

    if (firstField.getValueType() != secondField.getValueType()) {
      return false;
    }

    if (firstField.getTableSourceName().equals(secondField.getTableSourceName())) {
      return false;
    }

    if (joins != null) {
      JoinVO join = findJoin(joins, firstField, secondField);
      if (join != null) {
        for (Link link : join.getLinks()) {
          FieldVO rfield1 = link.getFirstField();
          FieldVO rfield2 = link.getSecondField();
          if ((rfield1.equals(firstField) || rfield1.equals(secondField))
              && (rfield2.equals(firstField) || rfield2.equals(secondField))) {
            return false; // this joint exists already
          }
        }
      }
    }

    return true;
  }

  /**
   * @return join type
   */
  public int getJoinType() {
    return joinType;
  }

  /**
   * @param type
   */
  public void setJoinType(int type) {
    if (type < JOINTYPE_INNER || type > JOINTYPE_FULL_OUTER) {
      throw new IllegalArgumentException("illegal argument 'type' "
          + type);
    }
    this.joinType = type;
  }

  /**
   * @return JoinVO
   */
  @Override
  public JoinVO copy() {
    JoinVO join = new JoinVO();
    join.joinType = this.joinType;
    for (Link link : this.links) {
      join.links.add(new Link(
          link.getFirstField(),
          link.getSecondField(),
          link.getJoinOp(),
          join));
    }
    return join;
  }

  /**
   * @param aDocument
   * @param locale
   * @return Element
   */
  @Override
  public Element getXMLElement(Document aDocument, Locale locale) {
    Element join = aDocument.createElement(AdHocXmlTag.Join.name());
    AdHocXmlAttribute.setAttribute(join, AdHocXmlAttribute.type, String.valueOf(joinType));

    for (Link link : this.links) {
      FieldVO firstField = link.getFirstField();
      FieldVO secondField = link.getSecondField();
      int op = link.getJoinOp();

      Element el = aDocument.createElement(AdHocXmlTag.Link.name());
      AdHocXmlAttribute.setAttribute(el, AdHocXmlAttribute.operation, String.valueOf(op));

      el.appendChild(firstField.getXMLElement(aDocument, locale));
      el.appendChild(secondField.getXMLElement(aDocument, locale));

      join.appendChild(el);
    }
    return join;
  }

  /**
   * fill the data structure from an XML element
   *
   * @param aElement
   */
  @Override
  public void readXMLElement(Element aElement) {
    links.clear();
    joinType = Integer.parseInt(AdHocXmlAttribute.getAttribute(aElement, AdHocXmlAttribute.type));

    NodeList list = aElement.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if (AdHocXmlTag.Link.name().equals(node.getNodeName())) {
        Element el = (Element)node;
        String operationStr = AdHocXmlAttribute.getAttribute(el, AdHocXmlAttribute.operation);
        int op = Integer.parseInt(operationStr);
        NodeList nodeList = el.getChildNodes();

        FieldVO firstField = new FieldVO();
        firstField.readXMLElement((Element)nodeList.item(0));
        FieldVO secondField = new FieldVO();
        secondField.readXMLElement((Element)nodeList.item(1));

        Link link = new Link(firstField, secondField, op, this);
        links.add(link);
      }
    }
  }

  /**
   * @param obj  Another JoinVO object
   * @return boolean
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof JoinVO) {
      JoinVO another = ((JoinVO)obj);
      if (joinType != another.joinType) {
        return false;
      }
      return links.equals(another.links);
    }
    return false;
  }

  /**
   * @param op operation
   * @return String
   */
  public static String getJoinOpLabel(int op) {
    switch (op) {
      case JoinVO.JOINOP_EQUALS:
        return Msg.getMsg("VisualLink.equal");
      case JoinVO.JOINOP_GREATER_THAN:
        return Msg.getMsg("VisualLink.greater");
      case JoinVO.JOINOP_GREATER_EQUALS_THAN:
        return Msg.getMsg("VisualLink.greater_equal");
      case JoinVO.JOINOP_LESS_THAN:
        return Msg.getMsg("VisualLink.lesser");
      case JoinVO.JOINOP_LESS_EQUALS_THAN:
        return Msg.getMsg("VisualLink.lesser_equal");
      case JoinVO.JOINOP_NOT_EQUALS:
        return Msg.getMsg("VisualLink.not_equal");
      default:
        return "";
    }
  }

  /**
   * @param tp      join type
   * @return String
   */
  public static String getJoinTypeLabel(int tp) {
    switch (tp) {
      case JoinVO.JOINTYPE_INNER:
        return Msg.getMsg("VisualLink.inner");
      case JoinVO.JOINTYPE_LEFT_OUTER:
        return Msg.getMsg("VisualLink.left_outer");
      case JoinVO.JOINTYPE_RIGHT_OUTER:
        return Msg.getMsg("VisualLink.right_outer");
      case JoinVO.JOINTYPE_FULL_OUTER:
        return Msg.getMsg("VisualLink.full_outer");
      default:
        return "";
    }
  }

  /**
   * @return boolean - true if links is empty and false in other case
   */
  @Override
  public boolean isEmpty() {
    if (links.size() == 0) {
      return true;
    }
    return false;
  }
}
