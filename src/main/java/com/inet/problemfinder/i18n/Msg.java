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
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * ProblemFinder messages
 */
@SuppressWarnings({"javadoc", "deprecation"})
public class Msg {
    // Loaded once when the class is initialised; a missing bundle is null, so every lookup shows
    // its key.
    private final static ResourceBundle LANGUAGE_RESSOURCES = loadBundle();

    /**
     * Loads the message bundle.
     *
     * @return the bundle or null if it is missing
     */
    private static ResourceBundle loadBundle() {
        try {
            return ResourceBundle.getBundle("com.inet.problemfinder.i18n.LanguageResources");
        } catch (MissingResourceException e) {
            return null;
        }
    }
    /**
     * get a localized message text with 4 parts replaced.
     *
     * @param key
     *            the message key
     * @param arg0
     *            first part text
     * @param arg1
     *            second part text
     * @param arg2
     *            third part text
     * @param arg3
     *            fourth part text
     * @return localized text
     */
    public static String getMsg(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
        return getMsg(key, new Object[] { arg0, arg1, arg2, arg3 });
    }

    /**
     * get a localized message text with 3 parts replaced.
     *
     * @param key
     *            the message key
     * @param arg0
     *            first part text
     * @param arg1
     *            second part text
     * @param arg2
     *            third part text
     * @return localized text
     */
    public static String getMsg(String key, Object arg0, Object arg1, Object arg2) {
        return getMsg(key, new Object[] { arg0, arg1, arg2 });
    }

    /**
     * get a localized message text with 2 parts replaced.
     *
     * @param key
     *            the message key
     * @param arg0
     *            first part text
     * @param arg1
     *            second part text
     * @return localized text
     */
    public static String getMsg(String key, Object arg0, Object arg1) {
        return getMsg(key, new Object[] { arg0, arg1 });
    }

    /**
     * get a localized message text with 1 part replaced.
     *
     * @param key
     *            the message key
     * @param arg0
     *            first part text
     * @return localized text
     */
    public static String getMsg(String key, Object arg0) {
        return getMsg(key, new Object[] { arg0 });
    }

    /**
     * get a localized message text.
     *
     * @param key
     *            the message key
     * @return localized text
     */
    public static String getMsg(String key) {
        String msg;
        try {
            msg = LANGUAGE_RESSOURCES.getString(key);
        } catch (Throwable t) {
            // Missing keys never throw to the caller; the key wrapped in dollar signs is shown, so
            // an untranslated text stays visible in the output.
            msg = '$' + key + '$';
        }
        return msg;
    }

    /**
     * Returns if a msg exists
     *
     * @param key
     *            the message key
     * @return true if a message with the given key exists.
     */
    public static boolean existsMsg(String key) {
        try {
            LANGUAGE_RESSOURCES.getString(key);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * get a message text ("xxx:") with a colon and the end.
     *
     * @param key
     *            the message key
     * @return localized text with a colon suffix
     */
    public static String getMsgColon(String key) {
        String msg;
        try {
            msg = LANGUAGE_RESSOURCES.getString(key);
        } catch (Throwable t) {
            // A missing key gets no colon, so the fallback looks the same as the one from
            // getMsg(String).
            return '$' + key + '$';
        }
        return msg + ':';
    }

    /**
     * get a localized general message with the given parts replaced.
     *
     * @param key
     *            the message key
     * @param args
     *            message argument
     * @return localized text
     */
    public static String getMsg(String key, Object args[]) {
        // Both the lookup and the formatting have fallbacks, so this method never throws for an
        // unknown key or a bad pattern; a null args array still fails on args.length in either
        // fallback.
        String fmt;
        try {
            fmt = LANGUAGE_RESSOURCES.getString(key);
        } catch (Throwable t) {
            // Builds a pattern such as "key({0},{1})" for two arguments, so an untranslated
            // message still shows its arguments, e.g. "$key(a,b)$".
            StringBuffer keyBuf = new StringBuffer();
            keyBuf.append(key);
            keyBuf.append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    keyBuf.append(',');
                }
                keyBuf.append('{');
                keyBuf.append(i);
                keyBuf.append('}');
            }
            keyBuf.append(')');
            // The result is wrapped in dollar signs and then formatted a second time below; an
            // argument text that contains braces or quotes can make that second pass throw and
            // fall through to the catch.
            fmt = "$" + MessageFormat.format(keyBuf.toString(), args) + "$";
        }

        try {
            return MessageFormat.format(fmt, args);
        } catch (Throwable t) {
            StringBuffer out = new StringBuffer();
            // Last resort: the exception text, the key and the raw arguments, e.g.
            // "$java.lang.IllegalArgumentException: ..._key(a,b)$".
            out.append('$').append(t.toString()).append('_').append(key).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    out.append(',');
                }
                out.append(args[i]);
            }
            out.append(')').append('$');
            return out.toString();
        }
    }

    /**
     * Get the ResourcesBundle of this class.
     *
     * @return resourcesBundle
     */
    public static ResourceBundle getLanguageResources() {
        return LANGUAGE_RESSOURCES;
    }

    /**
     *
     * @param element
     *            the Element
     *
     * @return the type name.
     */
    public static String getElementDisplayName(Element element) {
        // Computed for every type, although field elements return without using it.
        String type = Msg.getElementTypeName(element.getType());

        switch (element.getType()) {
        case 36: // field
            return getFieldDisplayName(element.getField());
        case 35: // text
            String s = getTotalText((Text)element);
            // Texts longer than 13 characters are cut to 10 plus "...", so the shown text is never
            // longer than 13 characters.
            if (s.length() > 13) {
                s = s.substring(0, 10) + "...";
            }
            return type + " \"" + s + "\"";
        case 39: // subreport
            Subreport subreport = (Subreport)element;
            try {
                return type + " \"" + subreport.getEngine().getReportTitle() + "\"";
            } catch (ReportException e) {
                // No break here: if the title cannot be read, control falls through to default and
                // only the type name is returned.
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
            }
        default:
            return type;
        }
    }

    /**
     *
     *
     * @param text
     *            the text element
     * @return the total text of a text object
     */
    public static String getTotalText(Text text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.getParagraphCount(); i++) {
            Paragraph par = text.getParagraph(i);
            for (int j = 0; j < par.getPartCount(); j++) {
                // Every paragraph part is cast to AbstractFontElement; a part of any other kind
                // throws ClassCastException.
                AbstractFontElement part = (AbstractFontElement)par.getPart(j);
                if (part instanceof FieldPart) {
                    // Field parts add their placeholder name rather than a value, since no data is
                    // evaluated here.
                    sb.append(part.getField().getPlaceholderName());
                }
                if (part instanceof TextPart) {
                    sb.append(((TextPart)part).getText());
                }
            }
        }

        return sb.toString();
    }

    /**
     * get the element type name, i.e. 'formula "fff"' as localized text
     */
    public static String getFieldDisplayName(Field field) {
        StringBuilder sb = new StringBuilder(getLocalizedFieldTypeName(field.getType()));

        sb.append(" \"");
        // The result ends with a trailing space after the closing quote, e.g. Formula "fff"
        // followed by a space.
        sb.append(field.getName()).append("\" ");

        return sb.toString();
    }

    /**
     * Get the Locallized human readable field type name.
     *
     * @return the localized field type name
     */
    public static String getLocalizedFieldTypeName(int type) {
        switch (type) {
        case 13:
            return getMsg("Formula_Field");
        case 12:
            return getMsg("Group_Name_Field");
        case 16:
            return getMsg("prompt.field");
        case 10:
            return getMsg("Special_Field");
        case 14:
            return getMsg("Database_Field");
        case 11:
            return getMsg("Summary_Field");
        case 17:
            return getMsg("SQL_Expression_Field");
        case 15:
            return getMsg("Sort_Field");
        default:
            return getMsg("Unknown");
        }
    }

    /**
     *
     * @param type
     *            the element type
     *
     * @return the type name.
     */
    public final static String getElementTypeName(int type) {
        switch (type) {
        case 38:
            return getMsg("Box");
        case 42:
            return getMsg("Chart");
        case 49:
            return getMsg("CrossTab");
        case 48:
            return getMsg("Database_Picture");
        case 68:
            return getMsg("JavaBean");
        case 37:
            return getMsg("Line");
        case 46:
            return getMsg("Picture");
        case 70:
            return getMsg("Signature");
        case 39:
            return getMsg("Subreport");
        case 35:
            return getMsg("TextObject");
        default:
            return getMsg("Unknown");
        }
    }

    /**
     * Get a single name of a {@link Area}. for example "GroupHeader 2" WARNING: this methode does't returns always the same on every engine call -
     * when you delete a group or a group changed his group column the group number can be switched.
     *
     * @param area
     *            the area
     * @return a unique name of the area depend on type.
     */
    public static String getAreaName(Area area) {
        switch (area.getType()) {
        case 0:
            return getMsg("Report_Header");
        case 1:
            return getMsg("Page_Header");
        case 4:
            return getMsg("Page_Footer");
        case 2:
            return getMsg("Detail");
        case 5:
            Group group = (Group)area.getParent();
            // The group's index is placed into the message, so the text changes when groups are
            // removed or reordered.
            return getMsg("groupHeader", new Integer(group.indexOf()));
        case 6:
            group = (Group)area.getParent();
            return getMsg("groupFooter", new Integer(group.indexOf()));
        case 3:
            return getMsg("Report_Footer");
        default:
            return getMsg("Utils.Unknown_Area");
        }
    }

    /**
     * Get a single name of a {@link Section}. for example "GroupHeader 2 - Section 1" WARNING: this methode does't returns always the same on every
     * engine call - when you delete a group or a group changed his group column the group number can be switched.
     *
     * @param s
     *            the section
     * @return a unique name of the section depend on type.
     */
    public static String getSectionName(Section s) throws IllegalStateException, ReportException {
        // get area name of the parent area
        Area a = (Area)s.getParent();
        String areaName = Msg.getAreaName(a);
        int sectionNumber = s.indexOf();

        // Joins the area name and the section name, e.g. "GroupHeader 2 - Section 1".
        return areaName + " - " + s.getSectionNameByNumber(sectionNumber);
    }

    /**
     * Get the string representation of a value type
     *
     * @param field
     *            the value type
     * @return the string, f.e. "NUMBER"
     */
    public static String getValueTypeString(int field) {
        switch (field) {
        case 6:
            return "NUMBER";
        case 7:
            return "CURRENCY";
        case 11:
            return "STRING";
        case 15:
            return "DATETIME";
        case 9:
            return "DATE";
        case 10:
            return "TIME";
        case 8:
            return "BOOLEAN";
        case 14:
            return "BINARY";
        case -10:
            return "CURSOR";
        default:
            return "UNKNOWN";
        }
    }
}
