/*
 * Turns resource-bundle keys and report-model objects into readable strings for problem warnings.
 * getMessage and the formatMessage overloads look keys up in one shared bundle and never throw for
 * a missing key. Instead they return text wrapped in dollar signs, so gaps stay visible in the
 * output. The describe and type-name helpers map element, field, area and section kinds to
 * localized labels through getMessage. They then combine those labels with names, titles or text
 * content into short descriptions; only getDataTypeName returns fixed English words.
 */
package com.inet.problemfinder.i18n;

import com.inet.report.AbstractFontElement;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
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
 * A handler for messages.
 */
public class ProblemFinderMessages {

    /**
     * Loaded once when the class is initialized, using the default locale; every lookup below
     * reads from this single bundle.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.inet.problemfinder.i18n.LanguageResources");

    /**
     * Format the message specified by messageKey using the Object args.
     * 
     * @param messageKey a key to the message
     * @param arg0 an object
     * @param arg1 an object
     * @return the formatted message
     */
    public static String formatMessage(final String messageKey, final Object arg0, final Object arg1) {
        // Wraps both arguments into an array so the array overload does all lookup and fallback
        // handling; arg0 fills {0} and arg1 fills {1}.
        return formatMessage(messageKey, new Object[]{arg0, arg1});
    }

    /**
     * Format the message specified by messageKey using the Object args.
     * 
     * @param messageKey a key to the message
     * @param arg0 an object
     * @return the formatted message
     */
    public static String formatMessage(final String messageKey, final Object arg0) {
        // Single-argument variant; arg0 fills {0} through the same array overload.
        return formatMessage(messageKey, new Object[]{arg0});
    }

    /**
     * Get the specified message.
     * 
     * @param messageKey a key to the message
     * @return the message or $'message key'$ if message does not exist.
     */
    public static String getMessage(final String messageKey) {
        String message = null;
        try {
            // Catching Throwable means a missing or null key yields the key between dollar signs
            // instead of an exception, e.g. an absent key "Box" returns "$Box$".
            message = bundle.getString(messageKey);
        } catch (Throwable th) {
            message = '$' + messageKey + '$';
        }
        return message;
    }

    /**
     * Format the array of Objects for specified messageKey.
     * 
     * @param messageKey a key to the message
     * @param args an array of objects
     * @return the formatted message
     */
    public static String formatMessage(final String messageKey, final Object[] args) {
        String formatStr = null;
        try {
            formatStr = bundle.getString(messageKey);
        } catch (Throwable th) {
            // create a pattern, as general fallback solution
            final StringBuffer sb = new StringBuffer();
            // When the key is missing, a pattern with one placeholder per argument is built and
            // filled: key "x" with args {"a", 5} gives "x({0},{1})", then "$x(a,5)$". That string
            // still goes through the formatting step below, like a pattern found in the bundle.
            sb.append(messageKey);
            sb.append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append('{');
                sb.append(i);
                sb.append('}');
            }
            sb.append(')');
            formatStr = "$" + MessageFormat.format(sb.toString(), args) + "$";
        }
        String msg = null;
        try {
            // Formats the pattern with the arguments; a pattern that MessageFormat rejects lands
            // in the catch below.
            msg = MessageFormat.format(formatStr, args);
        } catch (Throwable th) {
            final StringBuffer sb = new StringBuffer();
            // If formatting throws, the message is built by hand from the exception text, the key
            // and each argument's string form, e.g. "$<exception>_x(a,5)$", so the caller still
            // gets a string.
            sb.append('$').append(th.toString()).append('_').append(messageKey).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(args[i]);
            }
            sb.append(')').append('$');
            msg = sb.toString();
        }
        return msg;
    }

    public static String describeElement(Element element) {
        // The type label is computed up front, but only the Text, Subreport and default cases use
        // it; fields are described by describeField instead.
        String type = getElementTypeName(element.getType());
        switch (element.getType()) {
            case Element.FIELD:
                return describeField(element.getField());
            case Element.TEXT:
                String text = getTextContent((Text)element);
                // Text longer than 13 characters is cut to its first 10 plus "...", so a
                // 14-character text becomes 13 characters, while text of 13 or fewer characters
                // stays whole.
                if(text.length()>13){
                    text = text.substring(0, 10)+"...";
                }
                return type + " \"" + text+"\"";
            case Element.SUBREPORT:
                Subreport subreport = (Subreport)element;
                try {
                    // If reading the subreport title throws a ReportException, control falls
                    // through into the default case and only the type label is returned.
                    return type + " \"" + subreport.getEngine().getReportTitle()+'\"';
                } catch (ReportException e) {
                    if(BaseUtils.isDebug()){
                        BaseUtils.debug(e);
                    }
                }
            default:
                return type;
        }
    }

    /**
     * Concatenates the parts of every paragraph in order, with no separator between parts or
     * paragraphs: field parts contribute their placeholder name and text parts their literal text.
     */
    public static String getTextContent(Text element) {
        Text text = element;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.getParagraphCount(); i++) {
            Paragraph paragraph = text.getParagraph(i);
            for (int o = 0; o < paragraph.getPartCount(); o++) {
                AbstractFontElement fontElement = (AbstractFontElement)paragraph.getPart(o);
                if (fontElement instanceof FieldPart) {
                    sb.append(fontElement.getField().getPlaceholderName());
                }
                if (fontElement instanceof TextPart) {
                    sb.append(((TextPart)fontElement).getText());
                }
            }
        }
        return sb.toString();
    }

    public static String describeField(Field field) {
        // Result has the form type label, space, quoted field name, trailing space, e.g. the
        // formula label followed by "\"total\" ".
        StringBuilder sb = new StringBuilder(getFieldTypeName(field.getType()));
        sb.append(" \"");
        sb.append(field.getName());
        sb.append("\" ");
        return sb.toString();
    }

    /**
     * Maps a Field kind constant to its localized label; any unmatched kind uses the "Unknown"
     * key.
     */
    public static String getFieldTypeName(int type) {
        switch (type) {
            case Field.DATABASE:
                return getMessage("Database_Field");
            case Field.GROUPNAME:
                return getMessage("Group_Name_Field");
            case Field.FORMULA:
                return getMessage("Formula_Field");
            case Field.SPECIAL:
                return getMessage("Special_Field");
            case Field.SUMMARY:
                return getMessage("Summary_Field");
            case Field.SQLEXPRESSION:
                return getMessage("SQL_Expression_Field");
            case (Field.PARAMETER):
                return getMessage("prompt.field");
            case (Field.SORT):
                return getMessage("Sort_Field");
            default:
                return getMessage("Unknown");
        }
    }

    /**
     * @param elementType the type of the element
     * @return the element name
     */
    static public final String getElementTypeName(int elementType) {
        // Maps an Element kind constant to its localized label; any unmatched kind uses the
        // "Unknown" key.
        switch (elementType) {
            case Element.BOX:
                return getMessage("Box");
            case Element.CHART:
                return getMessage("Chart");
            case Element.LINE:
                return getMessage("Line");
            case Element.PICTURE:
                return getMessage("Picture");
            case Element.TEXT:
                return getMessage("TextObject");
            case Element.SUBREPORT:
                return getMessage("Subreport");
            case Element.JAVABEAN:
                return getMessage("JavaBean");
            case Element.CROSSTAB:
                return getMessage("CrossTab");
            case Element.SIGNATURE:
                return getMessage("Signature");
            case Element.DATABASE_PICTURE:
                return getMessage("Database_Picture");
            default:
                return getMessage("Unknown");
        }
    }

    public static String describeArea(Area area) {
        // Group header and footer descriptions are formatted with the owning group's indexOf
        // value, which needs the area's parent to be a Group. Unmatched area types use the
        // "Utils.Unknown_Area" key.
        switch (area.getType()) {
            case Area.DETAIL:
                return getMessage("Detail");
            case Area.GROUP_FOOTER:
                Group groupFooter = (Group)area.getParent();
                return formatMessage("groupFooter", new Integer(groupFooter.indexOf()));
            case Area.GROUP_HEADER:
                Group groupHeader = (Group)area.getParent();
                return formatMessage("groupHeader", new Integer(groupHeader.indexOf()));
            case Area.PAGE_FOOTER:
                return getMessage("Page_Footer");
            case Area.PAGE_HEADER:
                return getMessage("Page_Header");
            case Area.REPORT_FOOTER:
                return getMessage("Report_Footer");
            case Area.REPORT_HEADER:
                return getMessage("Report_Header");
            default:
                return getMessage("Utils.Unknown_Area");
        }
    }

    /**
     * Returns fixed upper-case names that are not taken from the bundle; unmatched codes give
     * "UNKNOWN".
     */
    public static String getDataTypeName(int dataType) {
        switch (dataType) {
            case Field.BINARY:
                return "BINARY";
            case Field.BOOLEAN:
                return "BOOLEAN";
            case Field.CURRENCY:
                return "CURRENCY";
            case Field.CURSOR:
                return "CURSOR";
            case Field.DATE:
                return "DATE";
            case Field.DATETIME:
                return "DATETIME";
            case Field.NUMBER:
                return "NUMBER";
            case Field.STRING:
                return "STRING";
            case Field.TIME:
                return "TIME";
            default:
                return "UNKNOWN";
        }
    }

    public static String describeSection(Section section) throws IllegalStateException, ReportException {
        // Joins the description of the section's parent area with the section's name for its own
        // index, e.g. the Detail label, " - ", then the section name. The parent is cast to Area.
        return ProblemFinderMessages.describeArea((Area)section.getParent()) + " - "
            + section.getSectionNameByNumber(section.indexOf());
    }
}
