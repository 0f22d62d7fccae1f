/*
 * Receives prompt answers from the client and parks them in the session for RenderService. Every
 * request parameter whose name starts with "prompt" is copied into a Properties object. A
 * non-empty set is stored under KEY_PROMPPROPERTIES with render state promptsSet, and
 * RenderService merges and removes it on its next request. Without prompt parameters, the prompts
 * page that RenderService stored after a prompt error is written back. A "gwt" parameter hands the
 * whole request to a new PromptServlet instead. That servlet answers cascading default-value
 * lookups by running the export with the chosen values until the engine reports the prompts it
 * still needs.
 */
package com.inet.remote.gui.modules.adhoc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.WrapException;
import com.inet.report.BaseUtils;
import com.inet.report.prompt.client.PromptService;
import com.inet.report.util.Base64Util;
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
 * Service to propagate prompts to the attached JavaGUI.
 *  
 *
 */
public class PromptDialogService implements Service {

    /**
     * The instance of this service.
     */
    public static final PromptDialogService INSTANCE = new PromptDialogService();

    /**
     * The key in the java session containing the received prompt properties.
     */
    public static final String KEY_PROMPPROPERTIES = "promptProperties";
    
    /**
     * Request parameters are kept only if they start with this prefix, and PromptServlet uses it
     * to build prompt property keys.
     */
    private final static String PREFIX_PROMPT = "prompt"; 
    /**
     * Prepended to each cascading parameter value before it is passed to the render data.
     */
    private final static String PREFIX_FORMULA = "formula:";
    
    private final static int FORMULA_RANGE = 128;
    private final static int FORMULA_ARRAY = FORMULA_RANGE+128; //array types are the single type plus this offset
    /**
     * 265 reduces modulo FORMULA_RANGE to 9, 266 to 10 and 271 to 15, matching the single date,
     * time and datetime cases in formatPromptValue.
     */
    private final static int DATE_ARRAY = 265;
    private final static int TIME_ARRAY = 266;
    private final static int DATETIME_ARRAY = 271;
    
    
    @Override
    public String getId() {
        return "adhoc.promptdialog";
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void service(Connection conn) throws IOException {
        HttpServletRequest request = conn.getRequest();
        HttpSession session = conn.getUserInstance().getSession();
        if (BaseUtils.isInfo()) {
            BaseUtils.info("PromptDialogService called...");
        }
        Properties props = new Properties();
        // Parameter names that are not Strings are only logged.
        for (Enumeration<?> e=request.getParameterNames();e.hasMoreElements();) {
            Object key = e.nextElement();
            if (key instanceof String) {
                String value = request.getParameter(key.toString());
                if (BaseUtils.isInfo()) {
                    BaseUtils.info("Recieved Prompt-Service Value: "+key+"="+value);
                }
                if (key.toString().startsWith(PREFIX_PROMPT)) {
                    props.put(key, value);
                } else if ("gwt".equals(key.toString())) {//can use gwt service
                    try {
                        PromptServlet promptService = new PromptServlet(session);
                        promptService.init(conn.getServlet().getServletConfig());
                        promptService.service(conn.getRequest(), conn.getResponse());
                    } catch (ServletException t) {
                        if (BaseUtils.isError()) {
                            BaseUtils.error(t);
                        }
                    }
                    return;
                }
            } else {
                if (BaseUtils.isInfo()) {
                    BaseUtils.info("Recieved Prompt-Service Value: "+key);
                }
            }
        }
        // Storing the properties and switching to promptsSet together lets RenderService pick up
        // the answers on its next request.
        if (props.size() > 0) {
            session.setAttribute(KEY_PROMPPROPERTIES, props);
            RenderService.setRenderState(session, RenderService.RenderState.promptsSet);
        } else {
            // Nothing is written if no prompts page is stored.
            Object obj = session.getAttribute(RenderService.KEY_PROMPTS_PAGE);
            if (obj instanceof String) {
                byte[] data = ((String)obj).getBytes();
                conn.getOutputStream().write(data);
            }
        }
    }


    /**
     * Service to access the ComboBoxes with review to cascading prompts in
     * the Report Engine.
     *
     */
    public static class PromptServlet extends RemoteServiceServlet
    implements PromptService {

        /**
         * The user's session, from which the render data stored by RenderService is read.
         */
        private final HttpSession session;

        /**
         * Create (servlet) Service to propagate values for combo boxes
         * from java to GWT GUI.
         * 
         * @param session the session
         */
        public PromptServlet(HttpSession session) {
            this.session = session;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String[][] getCascadingDefaultValues(final String sessionID,
            final String promptID, final String[] parameterValues, final String[] parameterIds)
        {
            // Without render data in the session the lookup returns null.
            Object renderData = session.getAttribute(RenderService.KEY_RENDERDATA);
            if (renderData instanceof AdHocRenderData) {
                AdHocRenderData pageData = (AdHocRenderData)renderData;
                try {
                    Properties properties = new Properties();
                    // Pairs parameterIds[i] with parameterValues[i], so parameterValues must be at
                    // least as long as parameterIds. For example, id Country with value 'DE'
                    // becomes promptCountry=formula:'DE'.
                    for (int i=0;i<parameterIds.length;i++) {
                        final String paramId = parameterIds[i];
                        properties.setProperty(PREFIX_PROMPT+paramId, PREFIX_FORMULA+parameterValues[i]);
                    }
                    // These calls only serve to make the engine throw a WrapException listing the
                    // prompts. If both complete normally, or the exception needs no prompts, the
                    // method falls through to null.
                    pageData.getExportChunkCount(properties);
                    pageData.getPageCount();
                } catch (ViewerException t) {
                    if (t instanceof WrapException && ((WrapException)t).isNeedPrompts()) {
                        Vector<PromptData> prompts = ((WrapException)t).getPrompts();
                        for (PromptData promptData:prompts) {
                            String name = promptData.getName();
                            // Only the first prompt whose name equals promptID is answered.
                            if (name!=null && name.equals(promptID)) {
                                Vector<?> vec = promptData.getDefaultValues();
                                // Each row holds the formatted value and its display text,
                                // possibly null.
                                String[][] result = new String[vec.size()][2];
                                for (int i=0;i<vec.size();i++) {
                                    Object obj = vec.get(i);
                                    result[i] = formatPromptValue(obj, promptData.getType());
                                }
                                return result;
                            }
                        }
                    }
                }
            } 
            return null;
        }

        /**
         * Formate the given promptValue as String for propagation to GWT. Requires
         * Field-dataType to convert dateFields.
         * 
         * @param promptValue the value or a PromptValue from report engine
         * @param type the type of the promptField
         * @return first value of array represents the value-String, the second the displayText.
         */
        private String[] formatPromptValue(Object promptValue, int type) {
            // A PromptValue is unwrapped into its value and description; any other object is
            // formatted as it is with no description.
            Object obj = promptValue;
            Object desc = null;
            if (promptValue instanceof PromptValue) {
                PromptValue pv = (PromptValue)promptValue;
                obj = pv.getValue();
                desc = pv.getDescription();
            }
            
            if (obj instanceof Date) {
                Date date = (Date)obj;
                String result = "";
                // A type outside the three date kinds leaves the result as an empty string. For
                // example, 9:05:07 with type 10 gives Time(9, 5, 7).
                switch (type % FORMULA_RANGE) {
                    case 9:
                    case DATE_ARRAY:
                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy, MM, dd");
                        result  = "Date("+sdfDate.format(date)+")";
                        break;
                    case 10:
                    case TIME_ARRAY:
                        SimpleDateFormat sdfTime = new SimpleDateFormat("H, m, s");
                        result  = "Time("+sdfTime.format(date)+")";
                        break;
                    case 15:
                    case DATETIME_ARRAY:
                        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy, MM, dd, H, m, s");
                        result  = "DateTime("+sdfDateTime.format(date)+")";
                        break;
                }
                obj = result;
            } else if (obj instanceof Object[]) {
                Object[] array = (Object[])obj;
                StringBuffer buf = new StringBuffer();
                buf.append("[");
                for (int i=0; i<array.length;i++) {
                    Object paramValue = array[i];
                    if (i != 0) {
                        buf.append(",");
                    }
                    buf.append(formatPromptValue(paramValue, type)[0]);
                }
                buf.append("]");
                obj = buf.toString();
            } else if (obj instanceof String) {//for escaping
                String value = (String)obj;
                // Single quotes are doubled before wrapping, so O'Neil becomes 'O''Neil'.
                String tmp = value.replace("'", "''");
                obj = "'"+tmp+"'";
            } else if (obj instanceof byte[]) {
                obj = Base64Util.encodeBytes((byte[])obj);
            }
            // A null value becomes the text "null" through String.valueOf.
            return new String[] {String.valueOf(obj), desc!=null?desc.toString():null};
        }


        /**
         * Returns the server's current time on each call.
         */
        @Override
        public Date getTime() {
            return new Date();
        }
    }

}
