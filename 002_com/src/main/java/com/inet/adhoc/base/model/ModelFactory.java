/*
 * Rebuilds a value object from its serialized XML element. readVO turns the element's node name
 * into an AdHocXmlTag constant and creates an empty instance of the matching type. That instance
 * then fills itself through its own readXMLElement, so each VO type owns its own XML layout.
 * compare is a separate helper that orders Comparable values and lets null take part.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import org.w3c.dom.Element;

/**
 * Utility Class to create Value Objects
 */
public class ModelFactory {
   
  /**
 * This function wraps the VO creation from an xml element.
 * @param childNode the xml element that represents a serialized VO
 * @return a corresponding VO object.
 */
public static VO readVO(Element childNode) {
    String name = childNode.getNodeName();
    VO result = null;
    // Enum.valueOf throws IllegalArgumentException for a node name that matches no AdHocXmlTag
    // constant. A known tag that has no case below leaves result null.
    switch (AdHocXmlTag.valueOf(name)) {
      case Chart:
        result = new ChartVO();
        break;
      case reportData:
        // The node name is passed in as the file name. readXMLElement replaces it only if the
        // element has a filename child.
        result = new ReportInfoVO(null, name);
        break;
      case Column:
        result = new ColumnVO();
        break;
      case CrossTab:
        result = new CrosstabVO();
        break;
      case csvData:
        result = new CSVPropsVO();
        break;
      case Datasource:
        result = new DatasourceVO();
        break;
      case Document:
        result = new DocumentVO();
        break;
      case DataView:
        result = new DataViewVO();
        break;
      case Field:
        result = new FieldVO();
        break;
      case Expression:
        result = new Expr();
        break;
      case Database:
        result = new DatabaseVO();
        break;
      case FormattedField:
        result = new FormattedFieldVO();
        break;
      case MailingLabel:
        result = new MailingLabelVO();
        break;
      case Filter:
        result = new FilterVO();
        break;
      case Group:
        result = new GroupVO();
        break;
      case Join:
        result = new JoinVO();
        break;
      case JoinList:
        result = new JoinListVO();
        break;
      case VOList:
        result = new VOList<>();
        break;
      // Both tags map to the same type, so an Operation element is read back as a NumberVO.
      case Operation:
      case Number:
        result = new NumberVO();
        break;
      case ReportType:
        result = new ReportTypeVO();
        break;
      case ReportTypeMap:
        result = new ReportTypesMapVO();
        break;
      case Sort:
        result = new SortVO();
        break;
      case Sum:
        result = new SumVO();
        break;
      case SumsPageData:
        result = new SumPageDataVO();
        break;
      case TableSource:
        result = new TableSourceVO();
        break;
      case Parameter:
        result = new Parameter();
        break;
      case String:
        result = new StringVO();
        break;
      case RefreshResult:
        // The constructor needs arguments, so it gets placeholders. readXMLElement then sets each
        // part that the element actually contains.
        result = new RefreshResultVO(null, null, null);
        break;
    }
    // Only types that were created get read, so tags without a case return null instead of
    // failing.
    if (result != null) {
      result.readXMLElement(childNode);      
    }
    return result;
  }

  /**
   * Utility to compare two Comparable objects.
   * 
   * @param o1 first object
   * @param o2 second object
   * @return -1, 0 or 1, null values are less than others
   */
  public static int compare(Comparable o1, Comparable o2) {
    // Null sorts before any value. compare(null, "a") gives -1, compare("a", null) gives 1 and
    // compare(null, null) gives 0. When both are non-null, the result of compareTo is returned as
    // it is, so it may be any int, not just -1 or 1.
    if (o1 == null || o2 == null) {
      if (o1 != null) {
        return 1;
      } else if (o2 != null) {
        return -1;
      } else {
        return 0;
      }
    } else {
      return o1.compareTo(o2);
    }
  }
}
