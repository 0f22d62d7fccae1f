package com.inet.problemfinder.i18n;

import com.inet.report.AbstractFontElement;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldPart;
import com.inet.report.Group;
import com.inet.report.Paragraph;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.TextPart;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Resolves every message ID against one bundle loaded when the class initialises; a missing ID
 * never throws, it comes back wrapped in dollar signs.
 */
public class Msg {

	/**
	 * hier wird die ResourceBundle enthalten sein.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.inet.problemfinder.i18n.LanguageResources");

 
   	/**
	 *  liefert  die Nachricht der zugehörigen MessageID + den Wert der Parameter..
	 *  @param msgID Message ID
	 *  @param value0 Parameter 
	 *  @param value1 Parameter
	 *  @param value2 Parameter
	 *  @param value3 Parameter
	 *  @return ResourceBundle String
	 */
	public static String getMsg(String msgID, Object value0, Object value1,
			Object value2, Object value3) {
		return getMsg(msgID, new Object[] { value0, value1, value2,value3 });
	}

	/**
	 *  liefert  die Nachricht der zugehörigen MessageID + den Wert der Parameter.
	 *  @param value0 Parameter
	 *  @param value1 Parameter
	 *  @param value2 Parameter
	 *  @param msgID Message ID
	 *  @return ResourceBundle String
	 */
	public static String getMsg(String msgID, Object value0, Object value1,
			Object value2) {
		return getMsg(msgID, new Object[] { value0, value1, value2 });
	}

	/**
	 *  liefert  die Nachricht der zugehörigen MessageID + den Wert der Parameter
	 *  @param msgID         Message ID
	 *  @param value0        Parameter
	 *  @param value1        Parameter
	 *  @return ResourceBundle String
	 */
	public static String getMsg(String msgID, Object value0, Object value1) {
		return getMsg(msgID, new Object[] { value0, value1 });
	}

	/**
	 *  liefert  die Nachricht der zugehörigen MessageID + den Wert der Parameter.
	 *  @param value0 Parameter
	 *  @param msgID Message ID
	 *  @return ResourceBundle String
	 */
	public static String getMsg(String msgID, Object value0) {
		return getMsg(msgID, new Object[] { value0 });
	}

	/**
	 * liefert die Nachricht der zugehörigen MessageID.
	 * @param msgID Message ID
	 * @return ResourceBundle String
	 */
	public static String getMsg(String msgID) {
		String msg;
		try {
			msg = resourceBundle.getString(msgID);
		} catch (Throwable e) {
			//Msg ID is missing in the resource file.
			msg = "$" + msgID + "$";
		}
		return msg;
	}

	/**
	 * gibt true oder false zurück, je nachdem ob die Message ID exisitiert
	 * @param msgID ID der Nachricht
	 * @return true, wenn Message schon in Resource vorhanden, false bei nicht vorhanden
	 */
	public static boolean existsMsg(String msgID) {
		try {
			resourceBundle.getString(msgID);
			return true;
		} catch (Throwable e) {
			//Msg ID is missing in the resource file.
			return false;
		}
	}

	/**
	 * liefert die Nachricht der zugehörigen MessageID mit Doppelpunkt am Ende
	 *
	 * @param msgID  Message ID
	 * @return ResourceBundle String
	 */
	public static String getMsgColon(String msgID) {
		String msg;
		try {
			msg = resourceBundle.getString(msgID);
		} catch (Throwable e) {
			// A missing ID returns "$ID$" with no colon appended, so callers can tell a missing ID
			// from a real label.
			msg = "$" + msgID + "$"; //Msg ID is missing in the resource
			//file.
			return msg;
		}
		return msg + ":";
	}

	/**
	 * liefert  die Nachricht der zugehörigen MessageID+den Wert der Parameter
	 *
	 * @param msgID Message ID
	 * @param msgParameter Wert der auszugebenen String-Parameter
	 * @return Message Message+Variablenwert
	 */
	public static  String getMsg(String msgID, Object[] msgParameter) {

		String msg;
		try {
			msg = resourceBundle.getString(msgID);
		} catch (Throwable e) {
			//MessageId wasn't founded
			StringBuffer buf = new StringBuffer();
			buf.append(msgID); //append the id
			buf.append('('); //( sign
			// Builds a fallback pattern "msgID({0},{1})" so the parameters still appear; with two
			// values "a","b" and ID "X" the result is "$X(a,b)$".
			for (int i = 0; i < msgParameter.length; i++) {
				//count for all given parameter 
				if (i > 0) {// if it isn't the first parameter
					buf.append(','); //net sign| , |
				}
				buf.append('{'); //left|
				buf.append(i); //append current digit
				buf.append('}'); //right}
			}
			buf.append(')');
			// An ID containing quotes or braces is itself read as a MessageFormat pattern here,
			// and that can throw inside the catch block.
			msg = "$" + MessageFormat.format(buf.toString(), msgParameter) //parse msgID(string)in msgID(I);
					+ "$";
		}
		String result;
		// Formatting runs even on the fallback text from above; a malformed pattern in the bundle
		// is caught below instead of being passed up.
		try {
			result = MessageFormat.format(msg, msgParameter);
		} catch (Throwable e) {
			// On a format failure the result still holds the exception text, the ID and the raw
			// parameters, so the problem stays visible in the output.
			StringBuffer buf = new StringBuffer();
			buf.append('$');
			buf.append(e.toString());
			buf.append('_');
			buf.append(msgID);
			buf.append('(');
			for (int i = 0; i < msgParameter.length; i++) {
				if (i > 0) {
					buf.append(',');
				}
				buf.append(msgParameter[i]);
			}
			buf.append(')');
			buf.append('$');
			result = buf.toString();
		}
		return result;
	}

	/**
	 * Gibt die LanguageResource zurück
	 * @return resource
	 */
	public static ResourceBundle getLanguageResources() {
		return resourceBundle;
	}

	public static String getElementDisplayName(Element element)
	{
		String displayName = getElementTypeName(element.getType());
		switch (element.getType())
		{
			// Text labels are cut to 10 characters plus "..." once longer than 13; a 14-character
			// text shows its first 10 characters and "...".
			case 35:
				String totalText = getTotalText((Text)element);
				if(totalText.length() > 13)
				{
					totalText = totalText.substring(0,10) + "...";
				}
				displayName += " \"" +totalText+"\"";
				break;
			case 36:
				Field field = element.getField();
				// For fields the type name is replaced, not extended, by the field's own display
				// name.
				displayName = getFieldDisplayName(field);
				break;
			case 39:
				Subreport subreport = (Subreport)element;
				try {
					Engine subReportEngine = subreport.getEngine();
					displayName = displayName + " \"" + subReportEngine.getReportTitle()+"\"";
				} catch (ReportException e) {
					if(BaseUtils.isDebug())
						BaseUtils.debug(e);
				}
				break;

			default:
				break;
		}
		return displayName;
	}

	public static String getTotalText(Text input){
		StringBuilder displayName = new StringBuilder();
		for (int cnt = 0; cnt < input.getParagraphCount(); cnt++)
		{
			Paragraph par = input.getParagraph(cnt);
			for (int partsCnt = 0; partsCnt < par.getPartCount(); partsCnt++)
			{
				// Every paragraph part is cast to AbstractFontElement; a part of another type
				// would throw ClassCastException.
				AbstractFontElement part = (AbstractFontElement) par.getPart(partsCnt);
				if (part instanceof FieldPart)
				{
					displayName.append(part.getField().getPlaceholderName());
				}
				if (part instanceof TextPart)
				{
					displayName.append(((TextPart) part).getText());
				}
			}
		}
		return displayName.toString();
	}

	public static String getFieldDisplayName(Field field)
	{
		StringBuilder displayName =new StringBuilder(getLocalizedFieldTypeName(field.getType()));
		displayName.append(" \"");
		displayName.append(field.getName());
		displayName.append("\" ");
		// The result always ends with a trailing space after the closing quote.
		return displayName.toString();
	}

	public static String getLocalizedFieldTypeName(int type)
	{
		switch (type)
		{
			case 10:
				return Msg.getMsg("Special_Field");
			case 11:
				return Msg.getMsg("Summary_Field");
			case 12:
				return Msg.getMsg("Group_Name_Field");
			case 13:
				return Msg.getMsg("Formula_Field");
			case 14:
				return Msg.getMsg("Database_Field");
			case 15:
				return Msg.getMsg("Sort_Field");
			case 16:
				return Msg.getMsg("prompt.field");
			case 17:
				return Msg.getMsg("SQL_Expression_Field");
			default:
				return Msg.getMsg("Unknown");
		}
	}

	public final static String  getElementTypeName(int elementtype){
		String msgId = "";
		switch (elementtype) {
			case 48:
				msgId ="Database_Picture";
				break;

			case 38:
				msgId ="Box";
				break;
			case 42:
				msgId = "Chart";
				 break;
			case 49:
				msgId = "CrossTab" ;
				break;
			case 68:
				msgId = "JavaBean";
				break;
			case 37:
				msgId = "Line";
				break;
			case 46:
				msgId = "Picture";

				break;
			case 70:
				msgId = "Signature";
				break;
			case 39:
				msgId = "Subreport";
				break;
			case 35:
				msgId = "TextObject";
				break;
			default: msgId = "Unknown"; break;
			}
		// Every type that is not listed resolves through the "Unknown" message ID.
		return Msg.getMsg(msgId);
	}

	public static String getAreaName(Area area)
	{
		// switch by type (constants we did support)
		String msgId;
		switch (area.getType())
		{
			case 0:
				msgId = "Report_Header";
				break;
			case 1:
				msgId = "Page_Header";
				break;
			case 5:
				// group header
				Group groupHeader = (Group)area.getParent();
				// Group header and footer messages take the group index as their one parameter,
				// and so skip the msgId lookup below.
				return Msg.getMsg("groupHeader", new Integer(groupHeader.indexOf()));
			case 2:
				msgId = "Detail";
				break;
			case 6:
				// special handling for group footer
				Group groupFooter = (Group)area.getParent();
				return Msg.getMsg("groupFooter", new Integer(groupFooter.indexOf()));
			case 4:
				msgId = "Page_Footer";
				break;
			case 3:
				msgId = "Report_Footer";
				break;
			default:
				msgId = "Utils.Unknown_Area";
		}
		return Msg.getMsg(msgId);
	}

	public static String getValueTypeString(int type)
	{
		switch (type)
		{
			case 6:
				return "NUMBER";
			case 7:
				return "CURRENCY";
			case 8:
				return "BOOLEAN";
			case 9:
				return "DATE";
			case 10:
				return "TIME";
			case 11:
				return "STRING";
			case 14:
				return "BINARY";
			case 15:
				return "DATETIME";
			case -10:
				return "CURSOR";
			default:
				return "UNKNOWN";
		}
	}

	public static String getSectionName( Section section ) throws IllegalStateException, ReportException {
		Area area = (Area) section.getParent();
		// The parent of the section must be an Area, or the cast throws.
		return getAreaName(area) + " - " + section.getSectionNameByNumber(section.indexOf());
	}
}
