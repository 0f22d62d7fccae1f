package com.inet.remote.gui.helper;

import com.inet.lib.util.IOFunctions;
import com.inet.report.config.datasource.swing.DataSourceMessages;

import echopointng.DirectHtml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;

/**
 * Helping Class for Renderer Help in HelpPane
 *
 */
public class HelpRenderer {

    /**
     * Read the html file of the class type and print them in the help area.
     *
     * @param parent the parent grid for helpPane
     * @param localeObj the class used to load the localized resource
     * @param resourceName the name of the HelpText
     */
    public static void showHelpResource(Grid parent, Class<?> localeObj, String resourceName) {
        Locale l = ApplicationInstance.getActive().getLocale();
        String lang = l.getLanguage();
        InputStream in = localeObj.getResourceAsStream(resourceName + "_" + lang + "_" + l.getCountry() + ".html");
        if (in == null) {
            in = localeObj.getResourceAsStream(resourceName + "_" + lang + ".html");
        }
        if (in == null && lang.contains("_")) {
            in = localeObj.getResourceAsStream(resourceName + "_" + lang.substring(0, lang.indexOf('_')) + ".html");
        }
        if (in == null) {
            in = localeObj.getResourceAsStream(resourceName + ".html");
        }
        if (in != null) {
            String t;
            try {
                t = IOFunctions.readAsciiString(in);
                in.close();
                parent.add(new DirectHtml(t.replaceAll("<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">")));
                Component p = parent.getParent();
                if (p instanceof ContentPane) {
                    ((ContentPane)p).setVerticalScroll(new Extent(0));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create a table for the helptext of widgetfunctions and print them in the
     * helppane
     *
     * @param parent the parent grid for helppane
     * @param widget the widgettype
     */
    public static void showWidgetHelp(Grid parent, com.inet.report.config.datasource.widget.Widget widget) {
        String t = buildWidgetHelp(widget);
        parent.add(new DirectHtml(t.replaceAll("<a\\s+href=\"(http://.*?)>", "<a href=\"$1 target=\"_blank\">")));
        Component p = parent.getParent();
        if (p instanceof ContentPane) {
            ((ContentPane)p).setVerticalScroll(new Extent(0));
        }

    }

    /**
     * Build the html to present the help text. If the widget has no help text yet,
     * it is built here, stored in the widget and returned.
     *
     * @param widget the widget to describe
     * @return the help text as html
     */
    private static String buildWidgetHelp(com.inet.report.config.datasource.widget.Widget widget) {

        DataSourceMessages msg = DataSourceMessages.getInstance(ApplicationInstance.getActive().getLocale());

        if (widget.getHelp().length() > 0) {
            return widget.getHelp();
        }
        StringBuffer html = new StringBuffer();
        html.append("<html>\n  <head>\n    <style type=\"text/css\">\n      <!--\n        body { font-family: Arial, Verdana; }\n      -->\n    </style>\n  </head>\n  <body>\n    <table cellspacing=\"0\" cellpadding=\"4\">\n");
        String currentGroup = null;
        for (int i = 0; i < widget.getPropertyCount(); i++) {
            com.inet.report.config.datasource.widget.WidgetProperty param = widget.getProperty(i);
            String name = param.getName();
            String label = param.getDisplayName();
            if (label == null || label.length() == 0) {
                label = msg.getMsg(name);
            }
            if (currentGroup == null && param.getGroup() != null || (currentGroup != null && !currentGroup.equals(param.getGroup()))) {
                if (currentGroup != null) {
                    html.append("      <tr><td colspan=\"2\">&nbsp</td></tr>");
                }
                currentGroup = param.getGroup();
                String groupLabel = param.getGroupDisplayName();
                if (groupLabel == null || groupLabel.length() == 0) {
                    groupLabel = msg.getMsg(currentGroup);
                }
                html.append("      <tr><td colspan=\"2\">").append("        <h3>").append(groupLabel).append(
                        "</h3>\n").append("      </td></tr>");
                html.append("      <tr><td><b>").append(msg.getMsg("property_name")).append("</b></td>").append(
                        "        <td><b>").append(msg.getMsg("property_descr")).append("</b></td>").append(
                        "      </tr>");
            }
            String descr = param.getHelp();
            html.append("      <tr>").append("        <td valign=\"top\">").append(label).append("</td>").append(
                    "        <td valign=\"top\">").append(descr).append("</td>").append("      </tr>");
        }
        html.append("    </table>  </body>\n</html>\n");
        widget.cacheHelp(html.toString());
        return html.toString();
    }
}
