package com.inet.remote.gui.modules.adhoc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.WrapException;
import com.inet.report.BaseUtils;
import com.inet.report.prompt.client.PromptService;
import com.inet.report.util.Base64;
import com.inet.viewer.PromptData;
import com.inet.viewer.PromptValue;
import com.inet.viewer.ViewerException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

/**
 *
 * Service to support "dynamic cascading" prompts in the prompt dialog
 *
 */
public class PromptDialogService implements Service {

    /**
     * The singleton instance of this service.
     */
    public final static PromptDialogService INSTANCE = new PromptDialogService();

    /**
     * @see Service#getId()
     */
    @Override
    public String getId() {
        return "adhoc.promptdialog";
    }

    /**
     * @see Service#getVersion()
     */
    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * Stores posted prompt values in the session, delegates GWT requests to the {@link PromptDataServlet} or writes
     * the current prompts page.
     *
     * @param connection the Connection object.
     * @throws IOException if writing the response fails
     */
    @Override
    public void service(Connection connection) throws IOException {

        HttpServletRequest request = connection.getRequest();
        HttpSession session = connection.getUserInstance().getSession();

        if (BaseUtils.isInfo()) {
            BaseUtils.info("PromptDialogService called...");
        }

        Properties properties = new Properties();

        for (Enumeration paramEnums = request.getParameterNames(); paramEnums.hasMoreElements();) {

            Object qname = paramEnums.nextElement();

            if (qname instanceof String) {
                String pvalue = request.getParameter(qname.toString());

                if (BaseUtils.isInfo()) {
                    BaseUtils.info("Recieved Prompt-Service Value: " + qname + "=" + pvalue);
                }

                if (qname.toString().startsWith("prompt")) {
                    properties.put(qname, pvalue);

                    // .. GWT RPC request
                } else if ("gwt".equals(qname.toString())) {
                    try {
                        PromptDataServlet pds = new PromptDataServlet(session);
                        pds.init(connection.getServlet().getServletConfig());
                        pds.service(connection.getRequest(), connection.getResponse());
                        return;
                    } catch (ServletException e) {
                        if (BaseUtils.isError()) {
                            BaseUtils.error(e);
                        }
                        return; // without calling outputStream.write
                    }
                }

            } else {
                if (BaseUtils.isInfo()) {
                    BaseUtils.info("Recieved Prompt-Service Value: " + qname);
                }

            }
        }

        if (properties.size() > 0) {
            session.setAttribute("promptProperties", properties);
            AdHocRenderService.setRenderState(session, AdHocRenderService.RenderState.promptsSet);

        } else {
            // .. just get the current html
            Object textResult = session.getAttribute("ahPromptsPage");

            if (textResult instanceof String) {
                byte[] pageBytes = ((String)textResult).getBytes();
                connection.getOutputStream().write(pageBytes);

            }
        }


    }

    /**
     *
     * Servlet to handle {@link PromptService} requests.
     *
     * The servlet needs a {@link HttpSession} object to get the {@link AdHocRenderData} object for give dynamic data to
     * the {@link PromptService} Request.
     */
    public static class PromptDataServlet extends RemoteServiceServlet implements PromptService {

        private final HttpSession session;

        /**
         * Create a new instance of PromptDataServlet
         *
         * @param session the session holding the render data
         */
        public PromptDataServlet(HttpSession session) {
            this.session = session;
        }

        /**
         * Puts all prompts <code>{name, value}</code> in a {@link Properties} object and gets the new cascading value
         * from the {@link AdHocRenderData} object.<br>
         * The new value will be returned if the {@link PromptData} has data in his defaultValues-field and the name of
         * this field is the same as the search name. <br>
         *
         * @param parent name of the triggering prompt <code>( . -> .. )</code>
         * @param name name of the dependent prompt
         * @param values string array of all current values, but if there is a better representation also these
         *            <em>internal</em> values of the prompt parent
         * @param valueNames string array of corresponding value names
         * @return an array of arrays for the new cascading list. Inbound array is the value list: [ {'1', 'Value2'},
         *         {'2', 'Value2'} ].
         */
        @Override
        public String[][] getCascadingDefaultValues(String parent, String name, String[] values, String[] valueNames) {

            Object rawData = session.getAttribute("ahRenderData"); // get the AdHocRenderData object

            if (rawData instanceof AdHocRenderData) {

                String[][] values2 = null;

                AdHocRenderData rd = (AdHocRenderData)rawData;

                try {
                    // rendering with the current values reports the prompts that are still needed
                    Properties properties = new Properties();

                    for (int i = 0; i < valueNames.length; i++) {
                        String vname = valueNames[i];
                        properties.setProperty("prompt" + vname, "formula:" + values[i]);
                    }

                    rd.getExportChunkCount(properties);
                    rd.getPageCount();

                } catch (ViewerException ve) {
                    if (ve instanceof WrapException && ((WrapException)ve).isNeedPrompts()) {

                        for (PromptData promptData : ((WrapException)ve).getPrompts()) {
                            String som = promptData.getName();

                            // .. pick the prompt with the requested name
                            if (som != null && som.equals(name)) {

                                Vector defaults = promptData.getDefaultValues();
                                values2 = new String[defaults.size()][2];

                                for (int i = 0; i < defaults.size(); i++) {

                                    values2[i] = formatPromptValue(defaults.get(i), promptData.getType());
                                }
                                return values2;
                            }
                        }
                    }
                }

                return null;

            } else {
                return null;
            }
        }

        /**
         * Formats the value of a prompt as a formula literal: a date value as <code>Date</code>, <code>Time</code> or
         * <code>DateTime</code> depending on the prompt type, a string as a quoted string, an array as a list in
         * brackets and a byte array as Base64.
         *
         * @param rawValue the source value, may be a {@link PromptValue}
         * @param type the prompt type
         * @return an array of 2 {@link String} values. First element contains the value and the second the name for the
         *         value
         */
        private String[] formatPromptValue(Object rawValue, int type) {

            Object value = rawValue;
            Object name = null;

            if (rawValue instanceof PromptValue) {
                value = ((PromptValue)rawValue).getValue();
                name = ((PromptValue)rawValue).getDescription();
            }

            if (value instanceof Date) {

                String text = "";

                switch (type % 128) {
                case 9:
                case 265:
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy, MM, dd");
                    text = "Date(" + sdf.format(value) + ")";
                    break;
                case 10:
                case 266:
                    sdf = new SimpleDateFormat("H, m, s");
                    text = "Time(" + sdf.format(value) + ")";
                    break;
                case 15:
                case 271:
                    sdf = new SimpleDateFormat("yyyy, MM, dd, H, m, s");
                    text = "DateTime(" + sdf.format(value) + ")";
                    break;
                }

                value = text;

            } else if (value instanceof Object[]) {

                Object[] array = (Object[])value;

                StringBuffer buffer = new StringBuffer("[");

                for (int i = 0; i < array.length; i++) {
                    Object a = array[i];

                    if (i != 0) {
                        buffer.append(",");
                    }

                    buffer.append((formatPromptValue(a, type)[0]));
                }

                buffer.append("]");

                value = buffer.toString();

            } else if (value instanceof String) {
                String s = ((String)value).replace("'", "''");

                value = '\'' + s + '\'';

            } else if (value instanceof byte[]) {
                value = Base64.encodeBytes((byte[])value);
            }

            return new String[] {String.valueOf(value), name != null ? name.toString() : null};
        }

        /**
         * Returns the current time of the server.
         * @return the local time from the server
         */
        @Override
        public Date getTime() {
            return new Date();
        }
    }


}
