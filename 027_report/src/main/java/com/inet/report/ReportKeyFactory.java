package com.inet.report;

import com.inet.report.serverutilities.ServerStringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * this class creates a unique, sortable key from the input properties
 */

public class ReportKeyFactory implements Serializable
{

  /**
   * returns an empty key
   */
  ReportKeyFactory()
  {
    properties = null;
  }//ReportKeyFactory

  /**
   * this method provides the not reserved parameters as sorted URL attributes
   *
   * @param params the parameter input props
   * @return the sorted parameters joined with "&"
   */
  public static String getRelevantParams(final Properties params)
  {
    return buildParamString(params, true);
  }//getRelevantParams


  /**
   * this method provides the not reserved parameters as unsorted URL attributes
   *
   * @param params the parameter input props
   * @return the parameters joined with "&"
   */
  public static String getRelevantParamsNoSort(final Properties params)
  {
    return buildParamString( params, false );
  }//getRelevantParamsNoSort


  /**
   * builds a string with URL attributes for HttpSevletRequests
   *
   * @param params    the parameter input props
   * @param existSort true if the key is sorted false otherwise
   * @return the parameters without the reserved ones
   */
  private static String buildParamString(final Properties params, final boolean existSort)
  {
    StringBuffer buffer = new StringBuffer();
    String sortArray[];
    String currentParam;
    int count = 0;
    sortArray = new String[params.size()];
    for (Enumeration<?> e = params.keys(); e.hasMoreElements();)
    {// translate parameter list into string array and keep order
      currentParam = (String)e.nextElement();
      if (reservedParams.get(currentParam) == null)
      {
        sortArray[count++] = currentParam;
      }//if (reservedParams.get(currentParam)==null)
    }
    if (existSort)
    {// sort the param if existant
      Arrays.sort(sortArray, 0, count, sortComparator);
    }
    for (int i = 0; i < count; i++)
    {
      String sortStr;   // now concat it to a string
      if (i != 0)
      {
        buffer.append("&");
      }//if (i!=0)

      buffer.append((sortStr = (sortArray[i])));

      buffer.append("=");

      String value = params.getProperty(sortStr, "");
      if ("password".equalsIgnoreCase(sortStr))
      {// the password value is decoded and encoded again
        value = ReportLogger.decodeValue(value);
        if (existSort)
        {
          value = ReportLogger.xorString(value);
        }//if (existSort)
        else
        {
          value = ReportLogger.encodeValue(value);
        }//else
      }//if ("password".equalsIgnoreCase(sortStr))

      buffer.append(encodeText(value));
    }//for (int i=0;;i=count)
    return buffer.toString();
  }//buildParamString


  /**
   * this method build a sorted String array from the porperties struct includeng ALL params
   * this is needed to be able to generate a unique key for internal cache functions
   * the <i>sortComparator</i> is used for conzerting to string and then compare for order
   * everything in one step returns a stringbuffer for inherted cache keys
   * in the compare symetric order does not matter
   *
   * @param params properties too sort
   * @return the sorted version of the properties with additional private props
   */
  static StringBuffer concatSortedParams(final Properties params)
  {
    StringBuffer buffer = new StringBuffer();
    Object sortArray[];
    Object currentParam;
    int count = 0;
    sortArray = new Object[params.size()];
    for (Enumeration<?> e = params.keys(); e.hasMoreElements();)
    {// translate parameter list into string array and keep order
      if ((currentParam = e.nextElement()) == "password" || reservedParams.get(currentParam) != null)
      {//never!
        continue;
      }//if (currentParam=="password")
      sortArray[count++] = currentParam;
    }
    // sort the param
    Arrays.sort(sortArray, 0, count, sortComparator);
    for (int i = 0; i < count; i++)
    {// now concat it to a string
      buffer.append(sortArray[i]).append(params.get(sortArray[i]));
    }
    return buffer;
  }//concatSortedParams


  /**
   * Constructor for ReportKeyFactory
   *
   * @param params is a set of the paramter for a report
   */
  public ReportKeyFactory(final Properties params)
  {
    properties = params;
  }//ReportKeyFactory

  /**
   * decode the input string without a character set
   *
   * @param str the String to decode
   * @return the decoded string
   */
  static String decodeText(final String str)
  {
    return decodeValueNoFlag(str, null);
  }//decodeText

  /**
   * Decode the URL decoded input string to read from
   *
   * @param input   the String to decode
   * @param charSet the character encoded inside the internal string
   * @return the decoded string representation
   */
  static String decodeValueNoFlag(final String input, final String charSet)
  {
    return decodeValue(input, charSet, false);
  }//decodeValueNoFlag

  /**
   * Decode the URL decoded input string to read from
   *
   * @param input   the String to decode
   * @param charSet the character encoded inside the internal string
   * @param plus    the flag that indicates that the plus sign should be decoded
   * @return the decoded string representation
   */
  static String decodeValue(final String input, final String charSet, final boolean plus)
  {
    return ServerStringUtils.decodeValue(input, charSet, plus);
  }//decodeValue


  /**
   * encode a String to make it useble in URI and cookies
   *
   * @param input is the value to encode.
   * @return The String with encoded characters.
   */
  static String encodeText(final String input)
  {
    return ServerStringUtils.encodeText(input);
  }//encodeText

  /**
   * decode the input string using the character set specified
   *
   * @param str     the String to decode
   * @param charSet the character set to use for encoding as String
   * @return the decoded string
   */
  static String decodeWithCharset(final String str, final String charSet)
  {
    return ServerStringUtils.decodeWithCharset(str, charSet);
  }//decodeWithCharset

  /**
   * decodes a parameter list with the default char set
   *
   * @param props is the properties you want to decode
   * @throws Exception if the value cannot be decoded
   */
  public static void decodeProps(final Properties props) throws Exception
  {
    decodeAll(props, false);
  }//decodeProps

  /**
   * inner decodfunction
   *
   * @param props         the properties to process
   * @param plusSignCheck if a + sign should be decoded or not.
   * @throws Exception if a value cannot be decoded
   */
  static void decodeAll(final Properties props, final boolean plusSignCheck) throws Exception
  {
    String charSet = props.getProperty("charset");
    for (Enumeration<?> e = Collections.enumeration(new ArrayList<Object>(props.keySet())); e.hasMoreElements();)
    {
      String key = (String)e.nextElement();
      if ("content".equals(key))
      {  //special case is never decoded
        continue;
      }//if  ("content".equals(key))
      String value = (String)props.get(key);
      String nkey;
      String tkey;
      nkey = decodeValue(tkey = key.toLowerCase(), charSet, plusSignCheck);

      if (!key.equals(nkey))
      {
        props.remove(key);
        key = nkey;
      }//if (!key.equals(nkey))
      props.put(key, decodeValue(value, charSet, plusSignCheck));
    }//for (Enumeration e=props.keys();e.hasMoreElements();)
  }//decodeAll


  /**
   * parses a Url part (no header) and creates the key from its parameters.<br>
   * Format of the paramterstring: a=1&b=2&aaaaa=dddddd&x=dddddd<br>
   *
   * @param str         a parameter GET string
   * @throws Exception if the value cannot be decoded
   */
  public ReportKeyFactory(final String str) throws Exception
  {
    Properties params = new Properties();
    ReportLogger.parseParams(str, params, true);

    /** decode the parameter for better URL readable representation of the keys **/
    decodeProps(params);
    properties = params;
  }//Constructor

  /**
   * returns the REPORT ID for this key
   *
   * @return the report id as String
   */
  public String getReportId()
  {
    if (reportIdCache == null)
    {
      reportIdCache = ReportKeyFactory.getRelevantParams(properties).toString();
    }//if (reportIdCache==null)
    return reportIdCache;
  } // getReportId

  /**
   * returns the REPORT ID for this key
   *
   * @return the report id as String
   */
  public String getReportName()
  {
    return getReportId();
  }//getReportName


  /**
   * returns the parameter to html page properties
   *
   * @return the props.
   */
  public Properties getProperties()
  {
    return properties;
  }//getProperties

  /**
   * return the outputFormat requested
   *
   * @return export_fmt as String
   */
  public String getOutputFormat()
  {
    return trimExportFormat(properties.getProperty("export_fmt"));
  }//getOutputFormat

  /**
   * return the outputFormat requested
   *
   * @return export_fmt as String
   */
  public String getExportFormat()
  {
    return trimExportFormat(properties.getProperty("export_fmt"));
  }//getExportFormat


  /**
   * cuts the postfix after the last ':' of the format
   *
   * @param format the format to cut
   * @return the format without the postfix
   */
  final String trimExportFormat(String format)
  {
    if (format == null || format.length() == 0)
    {
      return format;
    }//if (format==null || format.length()==0)
    String retValue = format;
    if (properties.getProperty("init", "").length() > 0)
    {// with init the format is kept as it is
      return retValue;
    }//if (properties.getProperty("init","").length()>0)
    int iPos = retValue.lastIndexOf(':');
    if (iPos != -1)
    {
      retValue = retValue.substring(0, iPos);
    }//if (iPos!=-1)
    return retValue;
  }//trimExportFormat


  public String toString()
  {
    return getReportId();
  }//toString


  /**
   * Field properties
   **/
  private final Properties properties;

  /**
   * Field reportIdCache
   **/
  private String reportIdCache;

  /**
   * Field sortComparator
   **/
  private final static Comparator sortComparator = new Comp();
  /**
   * this internal hashmap keep all reserved properties
   */
  private final static HashMap reservedParams = new HashMap(25);

  static
  {
    reservedParams.put("context", "context");
    reservedParams.put("grouptree", "grouptree");
    reservedParams.put("cmd", "cmd");
    reservedParams.put("init", "init");
    reservedParams.put("vgen", "vgen");
    reservedParams.put("locale", "locale");
    reservedParams.put("vfmt", "vfmt");
    reservedParams.put("page", "page");
    reservedParams.put("viewer", "viewer");
    reservedParams.put("pversion", "pversion");
    reservedParams.put("promptonrefresh", "promptonrefresh");
    reservedParams.put("incomplete_page", "incomplete_page");
    reservedParams.put("incomplete_page_count", "incomplete_page_count");
    reservedParams.put("ttl_info", "ttl_info");
    reservedParams.put("content", "content");
    reservedParams.put("http_server", "http_server");
    reservedParams.put("http_server_port", "http_server_port");
    reservedParams.put("http_server_base", "http_server_base");
    reservedParams.put("http_method", "http_method");
    reservedParams.put("http_url", "http_url");
    reservedParams.put("cookie", "cookie");
    reservedParams.put("clientadress", "clientadress");
    reservedParams.put("getscheduleinprocessreport", "getscheduleinprocessreport");
    reservedParams.put("PropertyChecker", "PropertyChecker");
  }//static

  /**
   * remove a reserved name from the internal list
   *
   * @param paramName the parameter to remove as reserved is allowed
   */
  static void removeReservedParam(final String paramName)
  {
    reservedParams.remove(paramName);
  }//removeReservedParam

  /**
   * check if parameter is a reserved
   *
   * @param paramName the parameter to check
   * @return true if <i>paramName</i> is reserved false otherwise
   */
  static boolean isReservedParam(final String paramName)
  {
    if (reservedParams.get(paramName) != null)
    {
      return true;
    }//if(reservedParams.get(paramName)!=null)
    return false;
  }//isReservedParam

  /**
   * compares objects by their hash code in descending order
   */
  final static class Comp implements Comparator
  {
    /**
     * Method compare.
     *
     * @param obj1 - first Object
     * @param obj2 - second Object
     * @return int
     */
    public final int compare(Object obj1, Object obj2)
    {


      if (obj1.hashCode() < obj2.hashCode())
      {
        return 1;
      }
      else if (obj1.hashCode() == obj2.hashCode())
      {
        return 0;
      }
      return -1;
    }//compare(Object str1,Object str2)
  }//class Comp

  /**
   * this methode helps to check the name of the parameter for allowence
   * on server side you may not use all post or get inputs there are some reserved inputs for the instance
   *
   * @param parameterName parameter name to check
   * @return true if the parameter is not reserved
   */
  public static boolean isAllowedParameter(final String parameterName)
  {
    if (!reservedParams.containsKey(parameterName))
    {
      return true;
    }//if (!reservedParams.containsKey(parameterName))
    return false;
  }//isAllowedParameter
}
