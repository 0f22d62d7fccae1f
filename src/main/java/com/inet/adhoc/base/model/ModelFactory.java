/*
 * Turns an XML element back into the matching value object: the element's tag name picks a VO
 * subclass, a fresh instance of it is created, and that instance fills itself through its own
 * readXMLElement before being returned. The tag name must exactly match an AdHocXmlTag constant
 * name. The class also offers a null-tolerant comparison helper for sorting values that may be
 * missing.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import org.w3c.dom.Element;

public class ModelFactory {

  /**
   * 
   * create a VO object from element. If the tag has no matching VO type, the method returns null. An element name that
   * is not a known tag leads to an IllegalArgumentException.
   * 
   * @param element
   * @return the created VO
   */
  public static VO readVO( Element element ) {
    VO result;
    String objectName = element.getNodeName();
    // Enum valueOf is case-sensitive and exact, so a tag such as "parameter" instead of
    // "Parameter" throws IllegalArgumentException here, before any VO is created.
    AdHocXmlTag adHocXmlTag = AdHocXmlTag.valueOf( objectName );
    switch( adHocXmlTag ) {
      // Operation falls through to Number, so both tags yield a NumberVO through its
      // package-private empty constructor; its reader parses the value attribute as a Double, so a
      // value written as "5.0" comes back as Double 5.0.
      case Operation:
      case Number:
        result = new NumberVO();
        result.readXMLElement( element );
        break;
      case Expression:
        result = new Expr();
        result.readXMLElement( element );
        break;
      case Field:
        result = new FieldVO();
        result.readXMLElement( element );
        break;
      case ReportType:
        result = new ReportTypeVO();
        result.readXMLElement( element );
        break;
      case Filter:
        result = new FilterVO();
        result.readXMLElement( element );
        break;
      case Datasource:
        result = new DatasourceVO();
        result.readXMLElement( element );
        break;
      case Database:
        result = new DatabaseVO();
        result.readXMLElement( element );
        break;
      case TableSource:
        result = new TableSourceVO();
        result.readXMLElement( element );
        break;
      case JoinList:
        result = new JoinListVO();
        result.readXMLElement( element );
        break;
      case Join:
        result = new JoinVO();
        result.readXMLElement( element );
        break;
      case Column:
        result = new ColumnVO();
        result.readXMLElement( element );
        break;
      case Sort:
        result = new SortVO();
        result.readXMLElement( element );
        break;
      case Document:
        result = new DocumentVO();
        result.readXMLElement( element );
        break;
      case Group:
        result = new GroupVO();
        result.readXMLElement( element );
        break;
      case DataView:
        result = new DataViewVO();
        result.readXMLElement( element );
        break;
      case SumsPageData:
        result = new SumPageDataVO();
        result.readXMLElement( element );
        break;
      case Chart:
        result = new ChartVO();
        result.readXMLElement( element );
        break;
      case MailingLabel:
        result = new MailingLabelVO();
        result.readXMLElement( element );
        break;
      case Sum:
        result = new SumVO();
        result.readXMLElement( element );
        break;
      case CrossTab:
        result = new CrosstabVO();
        result.readXMLElement( element );
        break;
      case VOList:
        result = new VOList<>();
        result.readXMLElement( element );
        break;
      case csvData:
        result = new CSVPropsVO();
        result.readXMLElement( element );
        break;
      case ReportTypeMap:
        result = new ReportTypesMapVO();
        result.readXMLElement( element );
        break;
      case String:
        result = new StringVO();
        result.readXMLElement( element );
        break;
      case FormattedField:
        result = new FormattedFieldVO();
        result.readXMLElement( element );
        break;
      // Parameter's reader restores the serialized value only for class names its isValueClass
      // check accepts; if that fails, the parameter is still returned, with its value left null.
      case Parameter:
        result = new Parameter();
        result.readXMLElement( element );
        break;
      case RefreshResult:
        // The constructor arguments are placeholders; readXMLElement then sets table and missed
        // columns from child elements, and any child that is absent stays null.
        result = new RefreshResultVO( null, null );
        result.readXMLElement( element );
        break;
      // Tags that are valid enum constants but have no case here, for example reportData, give
      // null, so callers must check the result before using it.
      default:
        result = null;
    }
    return result;
  }

  /**
   * compare the two objects with null checking
   * 
   * @param obj1
   * @param obj2
   * @return <code>-1</code> if only the first object is null or it is smaller
   */
  public static int compare( Comparable obj1, Comparable obj2 ) {
    // Null orders before any non-null value: compare(null, 3) returns -1, compare(3, null) returns
    // 1, and compare(null, null) returns 0.
    if( obj1 == null || obj2 == null ) {
      if( obj1 != null ) {
        return 1;
      } else if( obj2 != null ) {
        return -1;
      }
      return 0;
    }
    // When both are non-null, the result is obj1.compareTo(obj2) unchanged, so callers should rely
    // only on its sign, not on it being exactly -1, 0 or 1.
    return obj1.compareTo( obj2 );
  }
}
