/*
 * Renders a prompt-request form as HTML bytes from the prompt descriptors of a
 * PromptRequestWarning and the viewer's request properties. buildPage is the entry point. It loads
 * localized labels into static fields and sets the static basePath and debugMode. It then writes
 * the page head with script data and resource links, followed by a form holding a prompt list and
 * one DIV per shown prompt. The rows of each DIV come from writeField, which picks a text,
 * password, logical or date/time writer by descriptor type, and from the checkbox, button,
 * select-box and multi-select writers. All helpers read the static labels, basePath, debugMode and
 * paramCounter, so they depend on buildPage having set them first.
 */
package com.inet.report;

import com.inet.report.i18n.Msg;
import com.inet.report.util.PdfBuffer;
import com.inet.report.util.StringEncoder;
import com.inet.report.util.ViewerResponder;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Has no instance members: every field and method is static, so the labels, base path, debug flag
 * and counter are shared by every page built in the same class loader.
 */
final class PromptRequestHtml {

    /**
     * Default labels, HTML-encoded from the engine's static message bundle when the class loads.
     * loadMessages overwrites them for each buildPage call, so these values are used only if a
     * writer runs before any page has been built.
     */
    private static String submitLabel = StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("submit")); //$NON-NLS-1$
    private static String trueLabel = StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("True")); //$NON-NLS-1$
    private static String falseLabel = StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("False")); //$NON-NLS-1$
    private static String fromLabel = StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("from")); //$NON-NLS-1$
    private static String toLabel = StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("to")); //$NON-NLS-1$
    private static String removeLabel = StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("remove")); //$NON-NLS-1$
    private static String insertLabel = StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("insert")); //$NON-NLS-1$
    private static String dateLabel = StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("date")); //$NON-NLS-1$
    private static String timeLabel = StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("time")); //$NON-NLS-1$

    /**
     * Written raw with PdfBuffer.write after each range checkbox, so it is HTML-encoded and
     * converted to bytes once rather than on every checkbox.
     */
    private static byte[] includeValueBytes = BaseUtils.toBytes(StringEncoder.encodeHtml(Engine.getMsgStatic().getMsg("includeValue"))); //$NON-NLS-1$
    /**
     * These five messages become JavaScript string literals in writeScripts. They are URL-encoded
     * instead of HTML-encoded, and every '+' in the encoded text is turned back into a space
     * before conversion to bytes.
     */
    private static byte[] minimalBiggerMaximalBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(Engine.getMsgStatic().getMsg("minimalBiggerMaximal"), null).replace('+', ' ')); //$NON-NLS-1$
    private static byte[] minimalSmallerBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(Engine.getMsgStatic().getMsg("minimalSmaller"), null).replace('+', ' ')); //$NON-NLS-1$
    private static byte[] maximalBiggerBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(Engine.getMsgStatic().getMsg("maximalBigger"), null).replace('+', ' ')); //$NON-NLS-1$
    private static byte[] onlyNumbersBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(Engine.getMsgStatic().getMsg("onlyNumbers"), null).replace('+', ' ')); //$NON-NLS-1$
    private static byte[] onlyLetterBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(Engine.getMsgStatic().getMsg("onlyLetter"), null).replace('+', ' ')); //$NON-NLS-1$

    /**
     * Source of field names for stored-procedure prompts. Each use reads the current value and
     * then increments it, so successive fields get names such as "sproc0", "1", "2" in the order
     * they are written. It only ever increases, so numbering continues from one buildPage call to
     * the next.
     */
    private static int paramCounter = 0;
    /**
     * Overwritten by every buildPage call from the "debug" property. When true, the carrier inputs
     * written by writeHiddenField, writeDateTimeField and writeMultiSelectField become visible
     * text boxes instead of hidden inputs.
     */
    private static boolean debugMode = true;
    /**
     * Prefix for every image, script and stylesheet URL. setApplicationContext replaces it at the
     * start of each buildPage call, so this initial relative value is seen only by code that runs
     * before a page is built.
     */
    private static String basePath = "crystalclear/";

    /** Builds the HTML page of the prompt request form with its menu divisions and drop-down menus.
    * Additionally a JavaScript part with the data of all prompts is inserted.
    * @param warning             the warning with the prompts to request.
    * @param properties          the viewer properties of the request.
    * @return the bytes of the HTML page
    */
    static final synchronized byte[] buildPage( PromptRequestWarning warning, Properties properties) {
        // The bundle's locale comes from the "locale" property, or from the JVM's user.language
        // when the property is absent. For example, "de" selects the German messages. The cast
        // requires the bundle loaded for that name to be a Msg.
        Msg msg = (Msg) ResourceBundle.getBundle("com.inet.report.i18n.Msg", new Locale(properties.getProperty("locale", System.getProperty("user.language"))),
                BaseUtils.getClassLoader());//$NON-NLS-1$
        // This has to run before any output, because the writers below read the static labels it
        // sets rather than taking the bundle as a parameter.
        loadMessages(msg);
        PdfBuffer buf = new PdfBuffer();

        // Hidden inputs for prompts that are not shown are collected here apart from the main
        // buffer. They are appended inside the FORM after the prompt table, so they are posted
        // along with the visible fields.
        PdfBuffer hiddenFields = new PdfBuffer();

        PromptDescriptor descriptors[] = warning.prompts;
        Vector<Object> noHiddenPrompts = new Vector<Object>();
        //collect the prompts to show; the other prompts are written as hidden fields
        for (int i = 0; i < descriptors.length; i++) {
            // Ignored prompts are dropped completely: they get neither a visible DIV nor a hidden
            // input.
            if (descriptors[i].ignored == false) {
                // A prompt is shown when it is editable, or when it is not editable but has more
                // than one description. Any other prompt is reduced to a single hidden input.
                if ((descriptors[i].editable == false && descriptors[i].descriptions.length > 1) || (descriptors[i].editable == false && descriptors[i].descriptions.length > 1) || (descriptors[i].editable == true)) {
                    noHiddenPrompts.add(descriptors[i]);
                }
                else {
                    // The hidden input is named "prompt" plus the prompt name and carries the
                    // first default value unchanged. With no defaults the value is empty: a
                    // non-editable prompt "Region" with defaults ["'EU'"] posts promptRegion='EU'.
                    XmlElementWriter hiddenInput = new XmlElementWriter();
                    hiddenInput.beginElement("INPUT");
                    hiddenInput.addAttribute("TYPE", "hidden");
                    hiddenInput.addAttribute("NAME", "prompt" + descriptors[i].name);
                    if (descriptors[i].defaultValues == null || descriptors[i].defaultValues.length == 0) {
                        hiddenInput.addAttribute("VALUE", "");
                    }
                    else {
                        hiddenInput.addAttribute("VALUE", descriptors[i].defaultValues[0]);
                    }
                    hiddenInput.writeTag(hiddenFields);
                }

            }
        }
        // The Vector is copied into an array and replaces descriptors. From here on, every index i
        // refers to a position among the shown prompts only, and that position is used in IDs such
        // as DivTable<i> and in the JavaScript calls.
        PromptDescriptor shownPrompts[] = new PromptDescriptor[noHiddenPrompts.size()];
        for (int i = 0; i < noHiddenPrompts.size(); i++) {
            shownPrompts[i] = (PromptDescriptor) noHiddenPrompts.get(i);
        }
        descriptors = shownPrompts;

        //this part sets the base-path to internal html-files and the
        //debug-mode which can be changed by viewer-properties
        String applicationContext = properties.getProperty("application_context");
        // basePath must be set before any URL is written. Every later image, script and stylesheet
        // path is built from it.
        setApplicationContext(applicationContext);
        String debug = properties.getProperty("debug", "false");
        // The property defaults to "false", so debugMode is true only when the request explicitly
        // sends debug=true.
        setDebugMode(debug);

        //this part writes all html-tags and scriptparts to create a html-site
        buf.write(HtmlResources.pageStart);
        buf.write(HtmlResources.htmlStart);
        buf.write(HtmlResources.headStart);
        buf.write(HtmlResources.scriptStart);

        ////////////////////////////////////////////////////////////////////////////////////////////
        //// CONTENT-definition for html-javascript 
        ////////////////////////////////////////////////////////////////////////////////////////////
        writeScripts( buf, descriptors);
        // The same shown-only array that drives the per-prompt DIVs below is passed here, and
        // later to buildRangeScript.
        PromptScriptWriter.writePrompts( buf, descriptors);
        // The base path is HTML-encoded once here and reused for the PFAD script variable and for
        // each script and stylesheet URL in the head. The IMG sources written by the helpers use
        // the raw basePath instead.
        String htmlBasePath = StringEncoder.encodeHtml(basePath);
        buf.print("var PFAD = \"" + htmlBasePath + "\"\n"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Closes the inline script block opened before writeScripts. The external scripts follow,
        // so the variables and prompt data above exist before prompt_request.js and the calendar
        // scripts are loaded.
        buf.write(HtmlResources.scriptEnd);
        buf.write(HtmlResources.scriptSrcStart);
        buf.print(htmlBasePath);
        buf.print("htmlprompt/prompt_request.js"); //$NON-NLS-1$
        buf.write(HtmlResources.scriptSrcEnd);
        buf.write(HtmlResources.scriptSrcStart);
        buf.print(htmlBasePath);
        buf.print("calendar/calendar.js"); //$NON-NLS-1$
        buf.write(HtmlResources.scriptSrcEnd);
        buf.write(HtmlResources.scriptSrcStart);
        buf.print(htmlBasePath);
        buf.print("calendar/calendar-setup.js"); //$NON-NLS-1$
        buf.write(HtmlResources.scriptSrcEnd);
        buf.write(HtmlResources.styleSheetStart);
        buf.print(htmlBasePath);
        buf.print("calendar/calendar-system.css"); //$NON-NLS-1$
        buf.write(HtmlResources.styleSheetEnd);
        buf.write(HtmlResources.styleSheetStart);
        buf.print(htmlBasePath);
        buf.print("htmlprompt/prompt_request.css"); //$NON-NLS-1$
        buf.write(HtmlResources.styleSheetEnd);
        buf.write(HtmlResources.titleStart);
        // The page title comes from the "title" property, falling back to "Prompt Request", and is
        // HTML-encoded because it is written as text.
        buf.print(StringEncoder.encodeHtml(properties.getProperty("title", "Prompt Request")));
        
        buf.write(ViewerResponder.titleEnd);
        buf.write(HtmlResources.headContent);
        buf.write(ViewerResponder.headEnd);
        buf.print("\n<!-- --------------------------- BODY START --------------------------- -->\n"); //$NON-NLS-1$
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("BODY");
        // The background colour defaults to "C6C6C6" when the "bgcolor" property is missing.
        xml.addAttribute("BGCOLOR", properties.getProperty("bgcolor", "C6C6C6"));
        // The body's onload calls start with the URL-encoded locale, then setTable, then whatever
        // buildRangeScript returns, appended directly. For locale "en" the attribute begins
        // "start('en');setTable()".
        xml.addAttribute("ONLOAD", "start('" + StringEncoder.encodeUrl(properties.getProperty( "locale", System.getProperty( "user.language")), null) + "');setTable()" + PromptScriptWriter.buildRangeScript( descriptors));
        xml.writeTag(buf);
        // The outer layout table has a first row 50 pixels high with cells of 50%, 0% and 50%
        // width. Its second row holds an empty cell and then the cell containing the form.
        xml.beginElement("TABLE");
        xml.addAttribute("WIDTH", "100%");
        xml.addAttribute("HEIGHT", "100%");
        xml.addAttribute("ID", "table1");
        xml.writeTag(buf);
        xml.beginElement("TR");
        xml.addAttribute("HEIGHT", "50");
        xml.writeTag(buf);
        xml.beginElement("TD");
        xml.addAttribute("WIDTH", "50%");
        xml.writeTag(buf);
        xml.writeCloseTag("TD", buf);
        xml.beginElement("TD");
        xml.addAttribute("WIDTH", "0%");
        xml.writeTag(buf);
        xml.writeCloseTag("TD", buf);
        xml.beginElement("TD");
        xml.addAttribute("WIDTH", "50%");
        xml.writeTag(buf);
        xml.writeCloseTag("TD", buf);
        xml.writeCloseTag("TR", buf);
        xml.beginElement("TR");
        xml.addAttribute("HEIGHT", "100%");
        xml.writeTag(buf);
        xml.beginElement("TD");
        xml.writeTag(buf);
        xml.writeCloseTag("TD", buf);
        ////////////////////////////////////////////////////////////////////////////////////////////
        //// C0NTENT DEFINITION 
        ////////////////////////////////////////////////////////////////////////////////////////////
        xml.beginElement("TD");
        xml.writeTag(buf);
        xml.beginElement("FORM");
        xml.addAttribute("METHOD", "POST");
        // A missing "report" property makes report.endsWith throw a NullPointerException, so the
        // request must carry it.
        String report = properties.getProperty("report");
        String initId = properties.getProperty("init", "");
        String newReport;
        // When the report ends in ".rpt" and the init id is listed in ReportConfig.initFormats,
        // the last three characters are replaced by the init id. If "pdf" were listed, "sales.rpt"
        // with init "pdf" would become "sales.pdf". Otherwise "&init=" and the id are appended,
        // giving "sales.rpt&init=" when no init is given.
        if (report.endsWith(".rpt") && ReportConfig.initFormats.contains(initId)) {
            // replace the extension "rpt" of the report with the init format
            newReport = report.substring(0, report.length() - 3) + initId;
        } else {
            // the init parameter is appended to the report
            newReport = report + "&init=" + initId;
        }
        // With no "context" property, the form posts to an absolute URL made from the application
        // context. For example, "/app" gives "/app/?report=...", and a missing context gives
        // "/?report=...". With a context, the action is the relative "?report=...".
        if (properties.getProperty("context", "").length() == 0) { // NOI18N
            xml.addAttribute("ACTION", properties.getProperty("application_context", "") + "/?report=" + newReport);
        }
        else {
            xml.addAttribute("ACTION", "?report=" + newReport);
        }
        xml.addAttribute("NAME", "check");
        xml.addAttribute("CLASS", "mainForm");
        xml.writeTag(buf);
        // Every other request property is echoed into the form as a hidden input, so it is posted
        // back with the prompt answers. Properties.keys lists only the table's own keys, not
        // defaults, and the cast to String requires every key to be a String.
        Enumeration<Object> keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Properties starting with "prompt", report keys other than those starting with
            // "page", "report" itself and "WebUserInfo" are skipped. The prompt values are posted
            // by the prompt fields, and the report goes into the ACTION URL.
            if (key.startsWith("prompt") || (ReportKeyFactory.isReportKey(key) && !key.startsWith("page")) || //$NON-NLS-1$ //$NON-NLS-2$
                    key.equals("report") || key.equals("WebUserInfo")) {
                continue;
            }
            xml.beginElement("INPUT");
            xml.addAttribute("TYPE", "hidden");
            xml.addAttribute("NAME", key);
            xml.addAttribute("VALUE", properties.getProperty(key));
            xml.writeTag(buf);
        }
        xml.beginElement("TABLE");
        xml.addAttribute("CLASS", "mainTable");
        xml.writeTag(buf);
        xml.beginElement("TR");
        xml.addAttribute("CLASS", "vTop");
        xml.writeTag(buf);
        xml.beginElement("TD");
        xml.writeTag(buf);
        //AUSWAHL-TD START
        xml.beginElement("SELECT");
        // This 20-row list holds one entry per shown prompt. Its key and mouse handlers call
        // setLastSelectedPrompt and checkLastPrompt, which are defined in the external
        // prompt_request.js.
        xml.addAttribute("SIZE", "20");
        xml.addAttribute("NAME", "SelectPrompt");
        xml.addAttribute("ONKEYDOWN", "setLastSelectedPrompt()");
        xml.addAttribute("ONMOUSEDOWN", "setLastSelectedPrompt()");
        xml.addAttribute("ONCLICK", "checkLastPrompt()");
        xml.addAttribute("ONKEYUP", "checkLastPrompt()");
        xml.addAttribute("ID", "SelectPrompt");
        xml.addAttribute("CLASS", "ParameterSel");
        xml.writeTag(buf);

        for (int i = 0; i < descriptors.length; i++) {
            xml.beginElement("OPTION");
            xml.addAttribute("VALUE", StringEncoder.encodeHtml(descriptors[i].name));
            // The first prompt is preselected. SELECTED is added without a value, as a bare HTML
            // attribute.
            if (i == 0) {
                xml.addAttribute("SELECTED", (String) null);
            }
            xml.writeTag(buf);
            // A non-empty description is appended in parentheses after the display name, and
            // stripHashPrefix is applied to the encoded display name only in this branch.
            // description must not be null.
            if (!descriptors[i].description.equals("")) {
                buf.print(PromptScriptWriter.stripHashPrefix(StringEncoder.encodeHtml(descriptors[i].getDisplayName())) + "("+StringEncoder.encodeHtml(descriptors[i].description)+")");
            }
            else {
                buf.print(StringEncoder.encodeHtml(descriptors[i].getDisplayName()));
            }
            xml.writeCloseTag("OPTION", buf);
        }
        xml.writeCloseTag("SELECT", buf);

        xml.writeCloseTag("TD", buf);
        //AUSWAHL-TD END
        //PROMPTWERTE-TD START
        xml.beginElement("TD");
        xml.writeTag(buf);

        // Each shown prompt gets a DIV "DivTable"+i holding a table. Every row of that table has
        // the same four cells: preContent, content, checkbox and a button cell.
        for (int i = 0; i < descriptors.length; i++) {
            PromptDescriptor descriptor = descriptors[i];
            buf.print("\n<!-- --------------------------- PromptNr:" + i + " ---- " + descriptors[i].name + " --------------------------- -->\n"); //$NON-NLS-1$ //$NON-NLS-2$
            xml.beginElement("DIV");
            xml.addAttribute("ID", "DivTable" + i);
            xml.writeTag(buf);
            xml.beginElement("TABLE");
            xml.addAttribute("CLASS", "stdTable");
            xml.writeTag(buf);
            xml.beginElement("TR");
            xml.writeTag(buf);
            xml.beginElement("TD");
            xml.addAttribute("CLASS", "preContent");
            xml.writeTag(buf);
            xml.writeCloseTag("TD", buf);
            xml.beginElement("TD");
            xml.addAttribute("CLASS", "content");
            xml.writeTag(buf);
            //PROMPT-HEADER-START----------------------------
            String imgLink = "blank.gif";
            // The header icon depends only on the type code. Codes not listed here, including 14,
            // fall back to blank.gif.
            switch (descriptor.type) {
                case 6:
                    imgLink = "col_n.gif";
                    break;
                case 7:
                    imgLink = "col_cur.gif";
                    break;
                case 8:
                    imgLink = "col_b.gif";
                    break;
                case 9:
                    imgLink = "col_d.gif";
                    break;
                case 10:
                    imgLink = "col_t.gif";
                    break;
                case 11:
                    imgLink = "col_s.gif";
                    break;
                case 15:
                    imgLink = "col_dt.gif";
                    break;
                default:
                    imgLink = "blank.gif";
                    break;
            }
            xml.beginElement("IMG");
            xml.addAttribute("SRC", basePath + "htmlprompt/" + imgLink);
            xml.writeTag(buf);
            //PROMPT-HEADER-TITLE
            buf.print("<b>" + StringEncoder.encodeHtml(descriptors[i].name) + "</b>");
            // The bounds part appears only when at least one bound is set. With minimum "1" and no
            // maximum, the header reads the bold name followed by "    ( minimum:1 )".
            if (descriptors[i].minimum != null || descriptors[i].maximum != null) {
                buf.print("    (");
            }
            //PROMPT-HEADER-PARAMETER
            if (descriptors[i].minimum != null) {
                buf.print(" minimum:" + StringEncoder.encodeHtml(descriptors[i].minimum));
            }
            if (descriptors[i].maximum != null) {
                buf.print(" maximum:" + StringEncoder.encodeHtml(descriptors[i].maximum));
            }
            if (descriptors[i].minimum != null || descriptors[i].maximum != null) {
                buf.print(" )");
            }
            xml.writeCloseTag("TD", buf);
            xml.beginElement("TD");
            xml.addAttribute("CLASS", "checkbox");
            xml.writeTag(buf);
            xml.writeCloseTag("TD", buf);
            xml.beginElement("TD");
            xml.addAttribute("CLASS", "buttonTop");
            xml.writeTag(buf);
            xml.writeCloseTag("TD", buf);

            xml.writeCloseTag("TR", buf);

            //PROMPT-HEADER-END----------------------------

            //PROMPT-FIRST-LINE
            if (descriptors[i].promptText.length() > 0) {
                // The prompt-text row is written only for non-empty text. promptText must not be
                // null, because length() is called on it.
                xml.beginElement("TR");
                xml.writeTag(buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "preContent");
                xml.writeTag(buf);
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "content");
                xml.writeTag(buf);
                xml.beginElement("IMG");
                xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
                xml.addAttribute("WIDTH", "22");
                buf.print(StringEncoder.encodeHtml(descriptors[i].promptText));
                xml.writeCloseTag("TD", buf);

                xml.beginElement("TD");
                xml.addAttribute("CLASS", "checkbox");
                xml.writeTag(buf);
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "buttonTop");
                xml.writeTag(buf);
                xml.writeCloseTag("TD", buf);

                xml.writeCloseTag("TR", buf);
            }

            //PROMPT-SECON-LINE
            if (descriptors[i].discrete == true) {
                // The discrete row holds the input written by writeField with side "discrete". An
                // insert button is added only when the prompt accepts multiple values.
                xml.beginElement("TR");
                xml.writeTag(buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "preContent");
                xml.writeTag(buf);

                xml.beginElement("IMG");
                xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");

                xml.addAttribute("WIDTH", "50");
                xml.addAttribute("HEIGHT", "1");
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "content");
                xml.writeTag(buf);
                writeField( buf, descriptors[i], i, "discrete");
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "checkbox");
                xml.writeTag(buf);
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "buttonBottom");
                xml.writeTag(buf);
                if (descriptors[i].multiple == true) {
                    writeInsertButton( buf, descriptors[i], i, "discrete");
                }
                xml.writeCloseTag("TD", buf);
                xml.writeCloseTag("TR", buf);
            }
            //PROMPT-ZWISCHEN-LINE
            if (descriptors[i].range == true && descriptors[i].discrete == true) {
                // A spacer row separates the discrete row from the range rows when a prompt allows
                // both.
                xml.beginElement("TR");
                xml.addAttribute("COLSPAN", "4");
                xml.writeTag(buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "emptyLine");
                xml.writeCloseTag("TD", buf);
                xml.writeCloseTag("TR", buf);
            }
            //PROMPT-THIRD-LINE
            if (descriptors[i].range == true) {
                // A range prompt gets a "from" row and a "to" row. Each row starts with a carrier
                // field from writeHiddenField with side "range", so both carriers carry the ID
                // "range"+i. For a stored-procedure prompt, each carrier also uses up one
                // paramCounter value.
                xml.beginElement("TR");
                xml.writeTag(buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "preContent");
                xml.writeTag(buf);
                writeHiddenField( buf, descriptors[i], i, "range");
                buf.print(fromLabel);
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "content");
                xml.writeTag(buf);
                writeField( buf, descriptors[i], i, "from");
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "checkbox");
                xml.writeTag(buf);
                writeCheckBox( buf, descriptors[i], i, "from");
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "buttonBottom");
                xml.writeTag(buf);
                if (descriptors[i].multiple == true) {
                    // Only the "from" row gets the insert button; the "to" row's button cell stays
                    // empty.
                    writeInsertButton( buf, descriptors[i], i, "range");
                }
                xml.writeCloseTag("TD", buf);
                xml.writeCloseTag("TR", buf);

                xml.beginElement("TR");
                xml.writeTag(buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "preContent");
                xml.writeTag(buf);
                writeHiddenField( buf, descriptors[i], i, "range");
                buf.print(toLabel);
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "content");
                xml.writeTag(buf);
                writeField( buf, descriptors[i], i, "to");
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "checkbox");
                xml.writeTag(buf);
                writeCheckBox( buf, descriptors[i], i, "to");
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "buttonBottom");
                xml.writeTag(buf);
                xml.writeCloseTag("TD", buf);
                xml.writeCloseTag("TR", buf);
                // The select-box row is added at most once, for the first default value that
                // String.split("to") breaks into more than one part. "'A' to 'C'" splits into "'A'
                // " and " 'C'", so it counts. split drops trailing empty parts, so a value that
                // merely ends in "to" does not count.
                if (descriptors[i].defaultValues.length > 0) {
                    for (int t = 0; t < descriptors[i].defaultValues.length; t++) {
                        String check[] = descriptors[i].defaultValues[t].split("to");
                        if (check.length > 1) {
                            xml.beginElement("TR");
                            xml.writeTag(buf);
                            xml.beginElement("TD");
                            xml.addAttribute("CLASS", "preContent");
                            xml.writeTag(buf);
                            xml.writeCloseTag("TD", buf);
                            xml.beginElement("TD");
                            xml.addAttribute("CLASS", "content");
                            xml.writeTag(buf);
                            writeSelectBox( buf, descriptors[i], i, "seldiscrete");
                            xml.writeCloseTag("TD", buf);
                            xml.beginElement("TD");
                            xml.addAttribute("CLASS", "checkbox");
                            xml.writeTag(buf);
                            xml.writeCloseTag("TD", buf);
                            xml.beginElement("TD");
                            xml.addAttribute("CLASS", "buttonBottom");
                            xml.writeTag(buf);
                            xml.writeCloseTag("TD", buf);
                            xml.writeCloseTag("TR", buf);
                            break;
                        }
                    }
                }
            }
            //PROMPT-ZWISCHEN-LINE
            if ((descriptors[i].range == true && descriptors[i].multiple == true) || (descriptors[i].discrete == true && descriptors[i].multiple == true)) {
                xml.beginElement("TR");
                xml.addAttribute("COLSPAN", "4");
                xml.writeTag(buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "emptyLine");
                xml.writeCloseTag("TD", buf);
                xml.writeCloseTag("TR", buf);
            }
            //PROMPT-FOURTH-LINE
            if (descriptors[i].multiple == true) {
                // Multiple-value prompts end with the list written by writeMultiSelectField and a
                // remove button for taking entries out of it.
                xml.beginElement("TR");
                xml.writeTag(buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "preContent");
                xml.writeTag(buf);
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "content");
                xml.writeTag(buf);
                writeMultiSelectField( buf, descriptors[i], i, "multi");
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "checkbox");
                xml.writeTag(buf);
                xml.writeCloseTag("TD", buf);
                xml.beginElement("TD");
                xml.addAttribute("CLASS", "buttonBottom");
                xml.writeTag(buf);
                writeRemoveButton( buf, descriptors[i], i, "multi");
                xml.writeCloseTag("TD", buf);

                xml.writeCloseTag("TR", buf);
            }
            xml.writeCloseTag("TABLE", buf);
            xml.writeCloseTag("DIV", buf);
        }
        //PROMPTWERTE-TD END
        xml.writeCloseTag("TD", buf);
        xml.writeCloseTag("TR", buf);
        xml.writeCloseTag("TABLE", buf);
        // The hidden inputs collected at the start are placed after the prompt table but still
        // inside the FORM, so they are submitted with it.
        hiddenFields.appendTo(buf);
        // The button is of type BUTTON, not submit, so the form is sent only through the checkAll
        // handler. The localized label serves as both its NAME and its VALUE.
        xml.beginElement("INPUT");
        xml.addAttribute("TYPE", "BUTTON");
        xml.addAttribute("NAME", submitLabel);
        xml.addAttribute("VALUE", submitLabel);
        xml.addAttribute("ONCLICK", "checkAll()");
        xml.addAttribute("CLASS", "submitButton");
        xml.writeTag(buf);
        xml.writeCloseTag("FORM", buf);
        xml.writeCloseTag("TD", buf);
        // The remaining cells and rows close the outer layout table. The final HTML close tag
        // matches the htmlStart resource written at the top of the page.
        xml.writeOpenTag("TD", buf);
        xml.writeCloseTag("TD", buf);
        xml.writeCloseTag("TR", buf);
        xml.beginElement("TR");
        xml.addAttribute("HEIGHT", "100%");
        xml.writeTag(buf);
        xml.writeOpenTag("TD", buf);
        xml.writeCloseTag("TD", buf);
        xml.writeOpenTag("TD", buf);
        xml.writeCloseTag("TD", buf);
        xml.writeOpenTag("TD", buf);
        xml.writeCloseTag("TD", buf);
        xml.writeCloseTag("TR", buf);
        xml.writeCloseTag("TABLE", buf);
        xml.writeCloseTag("BODY", buf);
        xml.writeCloseTag("HTML", buf);
        return buf.toBytes();
    }

    /**
     * Declares five JavaScript variables, lang_1 to lang_5, holding the localized messages
     * prepared by loadMessages. Each value is wrapped in single quotes inside the already open
     * script block.
     */
    private static final void writeScripts(PdfBuffer buf, PromptDescriptor prompts[] ) {

        buf.print("\n var lang_1 = '");
        buf.write(minimalBiggerMaximalBytes);
        buf.print("';\n var lang_2 = '");
        buf.write(minimalSmallerBytes);
        buf.print("';\n var lang_3 = '");
        buf.write(maximalBiggerBytes);
        buf.print("';\n var lang_4 = '");
        buf.write(onlyNumbersBytes);
        buf.print("';\n var lang_5 = '");
        buf.write(onlyLetterBytes);
        buf.print("';\n\n");

    }

    private static final void setApplicationContext(String applicationContext) {
        // The base path always ends in "/crystalclear/". A null context gives "/crystalclear/", an
        // empty context gives the same, and "/app" gives "/app/crystalclear/".
        if (applicationContext == null) {
            basePath = "/crystalclear/"; //$NON-NLS-1$
        }
        else {
            basePath = applicationContext + "/crystalclear/"; //$NON-NLS-1$
        }
    }

    private static final void setDebugMode(String debug) {
        // The comparison is exact and case-sensitive, so "TRUE" or "yes" turn debug mode off.
        // buildPage passes "false" as the default, so debug is never null here.
        if (debug.equals("true")) { //$NON-NLS-1$
            debugMode = true;
        }
        else {
            debugMode = false;
        }
    }

    /**
     * Chooses the input widget by type code. 8 goes to the logical writer, and 9, 10 and 15 go to
     * the date/time writer. 11 gets a password input when editMask equals "password" ignoring
     * case, and every other code, including 6, 7 and 14, gets a text input.
     */
    private static final void writeField( PdfBuffer buf, PromptDescriptor descriptor, int index , String side) {
        switch (descriptor.type) {
            case 6:
                writeTextField(buf, descriptor, index , side);
                break;
            case 7:
                writeTextField(buf, descriptor, index , side);
                break;
            case 8:
                writeLogicalField(buf, descriptor, index , side);
                break;
            case 9:
                writeDateTimeField(buf, descriptor, index , side);
                break;
            case 10:
                writeDateTimeField(buf, descriptor, index , side);
                break;
            case 11:
                // For type 11, editMask must not be null, since equalsIgnoreCase is called on it.
                if (descriptor.editMask.equalsIgnoreCase("password")) { //$NON-NLS-1$
                    writePasswordField(buf, descriptor, index , side);
                }
                else {
                    writeTextField(buf, descriptor, index , side);
                }
                break;
            case 14:
                writeTextField(buf, descriptor, index , side);
                break;
            case 15:
                writeDateTimeField(buf, descriptor, index , side);
                break;
            default:
                writeTextField(buf, descriptor, index , side);
                break;

        }
    }

    /**
     * Writes the range carrier input with ID side+index, for example "range3" for prompt 3. It is
     * a text box in debug mode and hidden otherwise.
     */
    private static final void writeHiddenField( PdfBuffer buf, PromptDescriptor descriptor, int index ,String side) {
        buf.print("\n<!-- HiddenLineStart -->\n"); //$NON-NLS-1$
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("INPUT");
        if (debugMode) {
            xml.addAttribute("TYPE", "text"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            xml.addAttribute("TYPE", "hidden"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (descriptor.storedProcedure) {
            // The "prompt"/"sproc" prefix marks the field whose value is submitted as the prompt
            // answer. That is a single-value discrete prompt, a single-value range, or the multi
            // list. Any other case gets the bare name or counter.
            if ((side.equals("discrete") && descriptor.multiple == false && descriptor.range == false) || (side.equals("range") && descriptor.multiple == false) || side.equals("multi")) {
                xml.addAttribute("NAME", "sproc" + Integer.toString(paramCounter++));
            }
            else {
                xml.addAttribute("NAME", Integer.toString(paramCounter++));
            }
        }
        else {
            // Example: a non-stored-procedure prompt "Region" with side "range" and multiple false
            // is named "promptRegion". The same prompt with multiple true is named "Region".
            if ((side.equals("discrete") && descriptor.multiple == false && descriptor.range == false) || (side.equals("range") && descriptor.multiple == false) || side.equals("multi")) {
                xml.addAttribute("NAME", "prompt" + StringEncoder.encodeHtml(descriptor.name));
            }
            else {
                xml.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
            }

        }
        xml.addAttribute("ID", side + index); //$NON-NLS-1$
        xml.writeTag(buf);
        buf.print("<!-- HiddenLineEnd -->\n\n"); //$NON-NLS-1$
    }

    /**
     * Writes a one-row table with a 22-pixel spacer, a one-line SELECT of logical values, and a
     * 19-pixel spacer. Only side "discrete" gets the "prompt"/"sproc" prefix on the SELECT's name.
     */
    private static final void writeLogicalField( PdfBuffer buf, PromptDescriptor descriptor, int index , String side) {
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("TABLE");
        xml.addAttribute("CLASS", "stdTable");
        xml.writeTag(buf);
        xml.beginElement("TR");
        xml.writeTag(buf);

        xml.beginElement("TD");
        xml.addAttribute("CLASS", "calendarButton");
        xml.writeTag(buf);
        xml.beginElement("IMG");
        xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
        xml.addAttribute("WIDTH", "22");
        xml.writeTag(buf);
        xml.writeCloseTag("TD", buf);

        xml.beginElement("TD");
        xml.addAttribute("CLASS", "contentBar");
        xml.writeTag(buf);

        //LOGICALFIELD
        buf.print("\n<!-- LogicalStart -->\n"); //$NON-NLS-1$
        XmlElementWriter field = new XmlElementWriter();
        field.beginElement("SELECT");
        field.addAttribute("SIZE", "1");
        if (descriptor.storedProcedure) {
            if (side.equals("discrete")) {
                field.addAttribute("NAME", "sproc" + Integer.toString(paramCounter++));
            }
            else {
                field.addAttribute("NAME", Integer.toString(paramCounter++));
            }
        }
        else {
            if (side.equals("discrete")) {
                field.addAttribute("NAME", "prompt" + StringEncoder.encodeHtml(descriptor.name));
            }
            else {
                field.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
            }
        }
        field.addAttribute("CLASS", "DateTime");
        field.writeTag(buf);

        // With defaults, each default becomes an option and the first is preselected. The label is
        // the description when showDescriptions is set, so descriptions must have at least as many
        // entries as defaultValues.
        if (descriptor.defaultValues != null && descriptor.defaultValues.length != 0) {
            boolean first = true;
            boolean foundTrue = false;
            boolean foundFalse = false;
            for (int j = 0; j < descriptor.defaultValues.length; j++) {

                // "true" and "false" are matched ignoring case. This only decides whether the
                // missing value has to be added below.
                if (descriptor.defaultValues[j].equalsIgnoreCase("true")) {
                    foundTrue = true;
                }
                if (descriptor.defaultValues[j].equalsIgnoreCase("false")) {
                    foundFalse = true;
                }

                XmlElementWriter option = new XmlElementWriter();
                option.beginElement("OPTION");
                option.addAttribute("VALUE", descriptor.defaultValues[j]);
                option.addAttribute("ID", "lg" + side + index); //$NON-NLS-1$
                if (first) {
                    option.addAttribute("SELECTED", (String) null);
                    first = false;
                }
                option.writeTag(buf);
                if (descriptor.showDescriptions) {
                    buf.print(descriptor.descriptions[j]);
                }
                else {
                    buf.print(descriptor.defaultValues[j]);
                }
                option.writeCloseTag("OPTION", buf);
            }

            // add the missing logical values
            if (!foundFalse) {
                // Missing logical values are appended after the defaults, without selection.
                // Defaults ["true"] give the options true (selected) and then false. Defaults
                // ["x"] give x (selected), false and true.
                XmlElementWriter falseOption = new XmlElementWriter();
                falseOption.beginElement("OPTION");
                falseOption.addAttribute("VALUE", "false");
                falseOption.addAttribute("ID", "lg" + side + index); //$NON-NLS-1$
                falseOption.writeTag(buf);
                buf.print(falseLabel);
                falseOption.writeCloseTag("OPTION", buf);
            }

            if (!foundTrue) {
                XmlElementWriter trueOption = new XmlElementWriter();
                trueOption.beginElement("OPTION");
                trueOption.addAttribute("VALUE", "true");
                trueOption.addAttribute("ID", "lg" + side + index); //$NON-NLS-1$
                trueOption.writeTag(buf);
                buf.print(trueLabel);
                trueOption.writeCloseTag("OPTION", buf);
            }
        }
        else {

            // With no defaults, both values are offered, and false is preselected. Every option in
            // this SELECT shares the ID "lg"+side+index.
            XmlElementWriter option = new XmlElementWriter();
            option.beginElement("OPTION");
            option.addAttribute("VALUE", "false");
            option.addAttribute("ID", "lg" + side + index); //$NON-NLS-1$
            option.addAttribute("SELECTED", (String) null);
            option.writeTag(buf);
            buf.print(falseLabel);
            option.writeCloseTag("OPTION", buf);

            option.beginElement("OPTION");
            option.addAttribute("VALUE", "true");
            option.addAttribute("ID", "lg" + side + index); //$NON-NLS-1$
            option.writeTag(buf);
            buf.print(trueLabel);
            option.writeCloseTag("OPTION", buf);
        }
        field.writeCloseTag("SELECT", buf);
        buf.print("<!-- LogicalEnd -->\n\n"); //$NON-NLS-1$
        //LOGICALFIELD
        xml.writeCloseTag("TD", buf);

        //DROPDOWN
        xml.beginElement("TD");
        xml.addAttribute("CLASS", "dropdown");
        xml.writeTag(buf);
        xml.beginElement("IMG");
        xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
        xml.addAttribute("WIDTH", "19");
        xml.writeTag(buf);
        xml.writeCloseTag("TD", buf);

        xml.writeCloseTag("TR", buf);
        xml.writeCloseTag("TABLE", buf);
    }

    /**
     * Writes an IMG styled with light top/left and dark bottom/right borders. The mouse handlers
     * swap those colours so the image looks pressed while hovered.
     */
    private static final void writeRemoveButton( PdfBuffer buf, PromptDescriptor descriptor, int index, String side) {
        buf.print("\n<!-- RemoveButtonStart -->\n"); //$NON-NLS-1$
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("IMG");
        xml.addAttribute(
                "STYLE",
                "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
        xml.addAttribute("SRC", basePath + "htmlprompt/" + "delete.gif");
        xml.addAttribute("HEIGHT", "20");
        xml.addAttribute("WIDTH", "20");
        // For stored-procedure prompts the button's NAME still uses up a paramCounter value. That
        // shifts the numbers given to later fields.
        if (descriptor.storedProcedure) {
            xml.addAttribute("NAME", Integer.toString(paramCounter++));
        }
        else {
            xml.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
        }

        xml.addAttribute("VALUE", removeLabel);
        xml.addAttribute("ID", "brm" + side + index);
        xml.addAttribute("ONMOUSEOVER",
             "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'");
        xml.addAttribute("ONMOUSEOUT", "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'");
        // Clicking calls removeElement with the prompt index only. The side is used just in the ID
        // "brm"+side+index.
        xml.addAttribute("ONCLICK", "removeElement('" + index + "')");
        xml.writeTag(buf);
        buf.print("<!-- RemoveButtonEnd -->\n\n"); //$NON-NLS-1$
    }

    /**
     * Same raised-image button as writeRemoveButton, but showing plus.gif with the ID
     * "bin"+side+index.
     */
    private static final void writeInsertButton( PdfBuffer buf, PromptDescriptor descriptor, int index, String side) {
        buf.print("\n<!-- InsertButtonStart -->\n"); //$NON-NLS-1$
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("IMG");
        xml.addAttribute(
                "STYLE",
                "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
        xml.addAttribute("SRC", basePath + "htmlprompt/" + "plus.gif");
        xml.addAttribute("HEIGHT", "20");
        xml.addAttribute("WIDTH", "20");
        if (descriptor.storedProcedure) {
            xml.addAttribute("NAME", Integer.toString(paramCounter++));
        }
        else {
            xml.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
        }

        xml.addAttribute("VALUE", insertLabel);
        xml.addAttribute("ID", "bin" + side + index);
        xml.addAttribute("ONMOUSEOVER", "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'");
        xml.addAttribute("ONMOUSEOUT", "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'");
        // addElement receives both the prompt index and the side ("discrete" or "range"), so the
        // script can tell which row's value to add to the list.
        xml.addAttribute("ONCLICK", "addElement('" + index + "','" + side + "')");
        xml.writeTag(buf);
        buf.print("<!-- InsertButtonEnd -->\n\n"); //$NON-NLS-1$
    }

    /**
     * Writes a one-row table: a 22-pixel spacer, a password input with ID side+index, and a
     * 19-pixel spacer in the dropdown cell. There is no dropdown of defaults.
     */
    private static final void writePasswordField(PdfBuffer buf, PromptDescriptor descriptor, int index , String side) {
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("TABLE");
        xml.addAttribute("CLASS", "stdTable");
        xml.writeTag(buf);
        xml.beginElement("TR");
        xml.writeTag(buf);
        xml.beginElement("TD");
        xml.addAttribute("CLASS", "calendarButton");
        xml.writeTag(buf);
        xml.beginElement("IMG");
        xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
        xml.addAttribute("WIDTH", "22");
        xml.writeTag(buf);
        xml.writeCloseTag("TD", buf);
        xml.beginElement("TD");
        xml.addAttribute("CLASS", "contentBar");
        xml.writeTag(buf);

        //PASSWORDLINE
        buf.print("\n<!-- PasswordLineStart -->\n"); //$NON-NLS-1$
        XmlElementWriter input = new XmlElementWriter();
        input.beginElement("INPUT");
        input.addAttribute("TYPE", "password");
        if (descriptor.storedProcedure) {
            if (side.equals("discrete")) {
                input.addAttribute("NAME", "sproc" + Integer.toString(paramCounter++));
            }
            else {
                input.addAttribute("NAME", Integer.toString(paramCounter++));
            }
        }
        else {
            if (side.equals("discrete")) {
                input.addAttribute("NAME", "prompt" + StringEncoder.encodeHtml(descriptor.name));
            }
            else {
                input.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
            }

        }
        // A null current value, or a current value of exactly two quotes, leaves the input without
        // a VALUE.
        if (descriptor.currentValue != null && !descriptor.currentValue.equals("''")) {
            // If the current value starts or ends with a quote, its first and last characters are
            // removed before HTML encoding. For example, 'secret' becomes secret.
            if (descriptor.currentValue.startsWith("'") || descriptor.currentValue.endsWith("'")) {
                input.addAttribute("VALUE", StringEncoder.encodeHtml(descriptor.currentValue.substring(1, descriptor.currentValue.length() - 1)));
            }
            else {
                input.addAttribute("VALUE", StringEncoder.encodeHtml(descriptor.currentValue));
            }
        }
        input.addAttribute("ID", side + index); //$NON-NLS-1$
        input.addAttribute("CLASS", "contentText");
        input.writeTag(buf);

        buf.print("<!-- PasswordLineEnd -->\n\n"); //$NON-NLS-1$

        xml.writeCloseTag("TD", buf);
        //PASSWORDLINE

        //DROPDOWN
        xml.beginElement("TD");
        xml.addAttribute("CLASS", "dropdown");
        xml.writeTag(buf);
        xml.beginElement("IMG");
        xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
        xml.addAttribute("WIDTH", "19");
        xml.writeTag(buf);

        xml.writeCloseTag("TD", buf);

        xml.writeCloseTag("TR", buf);
        xml.writeCloseTag("TABLE", buf);
    }

    /**
     * Writes the "include value" checkbox of a range bound. buildPage calls it only with "from"
     * and "to", so it receives the bare name or a bare counter value. Its ID is "ch"+side+index.
     */
    private static final void writeCheckBox( PdfBuffer buf, PromptDescriptor descriptor, int index, String side) {
        buf.print("\n<!-- CheckBoxStart -->\n"); //$NON-NLS-1$
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("INPUT");
        xml.addAttribute("TYPE", "checkbox");
        if (descriptor.storedProcedure) {
            if (side.equals("discrete")) {
                xml.addAttribute("NAME", "sproc" + Integer.toString(paramCounter++));
            }
            else {
                xml.addAttribute("NAME", Integer.toString(paramCounter++));
            }
        }
        else {
            if (side.equals("discrete")) {
                xml.addAttribute("NAME", "prompt" + StringEncoder.encodeHtml(descriptor.name));
            }
            else {
                xml.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
            }
        }

        // The checkbox carries the HTML-encoded current value, or an empty value when there is
        // none.
        if (descriptor.currentValue != null) {
            xml.addAttribute("VALUE", StringEncoder.encodeHtml(descriptor.currentValue));
        }
        else {
            xml.addAttribute("VALUE", "");
        }
        xml.addAttribute("ID", "ch" + side + index); //$NON-NLS-1$
        // Toggling the box calls parseToRange for this bound, just as typing in the bound's text
        // field does.
        xml.addAttribute("ONCHANGE", "parseToRange('" + index + "','" + side + "')"); //$NON-NLS-1$

        // The boxes are pre-checked only when the current value contains "to". "from" is checked
        // unless the value contains "_to", and "to" is checked unless it contains "to_". "a to b"
        // checks both; "a _to b" checks only "to".
        if (descriptor.currentValue != null && descriptor.currentValue.indexOf("to") > -1) {
            if (descriptor.currentValue.indexOf("_to") == -1 && side.equals("from")) {
                xml.addAttribute("CHECKED", (String) null);
            }
            if (descriptor.currentValue.indexOf("to_") == -1 && side.equals("to")) {
                xml.addAttribute("CHECKED", (String) null);
            }

        }
        xml.writeTag(buf);
        buf.print("<!-- CheckBoxEnd -->\n\n"); //$NON-NLS-1$
        // The localized "include value" text follows the checkbox directly, as raw prepared bytes.
        buf.write(includeValueBytes);
    }

    /**
     * Writes the row that offers whole ranges from the default values (called with side
     * "seldiscrete"). The row is a one-row table with a named element that has ID
     * "selrange"+side+index and a dropdown arrow. A hidden popup DIV follows it, listing the
     * defaults that contain a range.
     */
    private static final void writeSelectBox ( PdfBuffer buf, PromptDescriptor descriptor, int index , String side) {
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("TABLE");
        xml.addAttribute("CLASS", "stdTable");
        xml.writeTag(buf);

        xml.beginElement("TR");
        xml.writeTag(buf);
        xml.beginElement("TD");
        xml.addAttribute("CLASS", "calendarButton");
        xml.writeTag(buf);
        xml.beginElement("IMG");
        xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
        xml.addAttribute("WIDTH", "22");
        xml.writeTag(buf);
        xml.writeCloseTag("TD", buf);

        xml.beginElement("TD");
        xml.writeTag(buf);

        //SELECTBOX
        buf.print("\n<!-- SelectBoxStart -->\n"); //$NON-NLS-1$
        XmlElementWriter field = new XmlElementWriter();
        field.beginElement("text");
        if (descriptor.storedProcedure) {
            field.addAttribute("NAME", Integer.toString(paramCounter++));
        }
        else {
            field.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
        }

        field.addAttribute("CLASS", "contentBar");
        field.addAttribute("ID", "selrange" + side + index); //$NON-NLS-1$
        field.writeTag(buf);
        buf.print("<!-- SelectBoxEnd -->\n\n"); //$NON-NLS-1$
        //SELECTBOX

        xml.writeCloseTag("TD", buf);

        xml.beginElement("TD");
        xml.addAttribute("CLASS", "dropdown");

        //DROPDOWN
        xml.writeTag(buf);
        // The arrow appears only when there are defaults. defaultValues must not be null here.
        if (descriptor.defaultValues.length > 0) {
            xml.beginElement("IMG");
            xml.addAttribute(
                    "STYLE",
                    "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
            xml.addAttribute("SRC", basePath + "htmlprompt/" + "arrow.gif");
            xml.addAttribute("HEIGHT", "20");
            xml.addAttribute("WIDTH", "17");
            xml.addAttribute("ID", "ButtonDropdown" + side + index);
            xml
                    .addAttribute(
                            "ONMOUSEOVER",
                            "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer';");
            xml
                    .addAttribute(
                            "ONMOUSEOUT",
                            "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default';");
            // menuActivate receives four IDs tied to this row: the target "selrange", the popup
            // "div", "sel" and the arrow "ButtonDropdown", each followed by side and index.
            xml.addAttribute("ONCLICK", "menuActivate(" + "'selrange" + side + index + "', " + "'" + "div" + side + index + "', " + "'" + "sel" + side + index + "', " + "'"
                    + "ButtonDropdown" + side + index + "');");
        }
        //DROPDOWN

        xml.writeCloseTag("TD", buf);

        xml.writeCloseTag("TR", buf);

        xml.writeCloseTag("TABLE", buf);

        //SELECTDIV
        buf.print("\n<!-- SelectBoxDivStart -->\n"); //$NON-NLS-1$
        // The popup is positioned absolutely and hidden at first. While the mouse is over it,
        // oOverMenu holds the popup's ID, and it is reset to false when the mouse leaves.
        xml.beginElement("DIV");
        xml.addAttribute("ID", "div" + side + index);
        xml.addAttribute("STYLE", "position:absolute; display:none; top:0px;left:0px;z-index:10000;");
        xml.addAttribute("ONMOUSEOVER", "oOverMenu='div" + side + index + "';");
        xml.addAttribute("ONMOUSEOUT", "oOverMenu=false;");
        xml.writeTag(buf);

        xml.beginElement("SELECT");
        xml.addAttribute("SIZE", "5");
        xml.addAttribute("ID", "");
        xml.addAttribute("STYLE", "width: 378;");

        // Picking an entry copies it into the "selrange" field and the "range" carrier, then calls
        // parseFromRange with side "range". For date/time types 9, 10 and 15, it passes the actual
        // side instead and also calls parseFromTime for both "from" and "to".
        if (descriptor.type != 9 && descriptor.type != 10 && descriptor.type != 15) {
            xml.addAttribute("ONCLICK", "textSet('" + "selrange" + side + index + "',this.value)," + "textSet('" + "range" + index + "',this.value)," + "parseFromRange('"
                    + index + "','" + "range" + "');" //$NON-NLS-1$
                    );

        }
        else {
            xml.addAttribute("ONCLICK", "textSet('" + "selrange" + side + index + "',this.value)," + "textSet('" + "range" + index + "',this.value)," + "parseFromRange('"
                    + index + "','" + side + "'),parseFromTime('" + index + "','" + "from" + "'),parseFromTime('" + index + "','" + "to" + "');" //$NON-NLS-1$
                    );
        }
        xml.addAttribute("ONKEYPRESS", "comboKey('DateTime" + side + index + "',this);");

        xml.writeTag(buf);

        // Only defaults that split around "to" into more than one part are listed, so single
        // values are left to the other fields' popups.
        for (int i = 0; i < descriptor.defaultValues.length; i++) {
            String check[] = descriptor.defaultValues[i].split("to");
            if (check.length > 1) {
                // Every single quote is removed from the listed value. "'A' to 'C'" becomes "A to
                // C", which is used both as the option value and as the label unless descriptions
                // are shown.
                String seldiscrete[] = descriptor.defaultValues[i].split("'");
                String seldiscreteValue = "";
                for (int j = 0; j < seldiscrete.length; j++) {
                    seldiscreteValue += seldiscrete[j];
                }
                xml.beginElement("OPTION");
                xml.addAttribute("VALUE", StringEncoder.encodeHtml(seldiscreteValue));
                xml.writeTag(buf);
                if (descriptor.showDescriptions) {
                    buf.print(StringEncoder.encodeHtml(descriptor.descriptions[i]));
                }
                else {
                    buf.print(StringEncoder.encodeHtml(seldiscreteValue));
                }

                xml.writeCloseTag("OPTION", buf);
            }
        }
        xml.writeCloseTag("SELECT", buf);
        xml.writeCloseTag("DIV", buf);
        buf.print("<!-- SelectBoxDivEnd -->\n\n"); //$NON-NLS-1$
        //SELECTDIV

    }

    /**
     * Writes a one-row table with a spacer, the text input with ID side+index, and a dropdown
     * arrow or spacer. A hidden popup DIV follows, listing the single default values.
     */
    private static final void writeTextField( PdfBuffer buf, PromptDescriptor descriptor, int index, String side) {
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("TABLE");
        xml.addAttribute("CLASS", "stdTable");
        xml.writeTag(buf);

        xml.writeOpenTag("TR", buf);
        xml.beginElement("TD");
        xml.addAttribute("CLASS", "calendarButton");
        xml.writeTag(buf);

        xml.beginElement("IMG");
        xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
        xml.addAttribute("WIDTH", "22");
        xml.writeTag(buf);

        xml.writeCloseTag("TD", buf);
        xml.beginElement("TD");
        xml.addAttribute("CLASS", "contentBar");
        xml.writeTag(buf);

        //TEXTFIELD
        buf.print("\n<!-- TextLineStart -->\n"); //$NON-NLS-1$
        XmlElementWriter input = new XmlElementWriter();
        input.beginElement("INPUT");
        input.addAttribute("TYPE", "text");
        // Naming follows writeHiddenField: the prefix appears only for a single discrete value, a
        // single range or the multi list. So a discrete input of a prompt that also has a range
        // gets the bare name.
        if (descriptor.storedProcedure) {
            if ((side.equals("discrete") && descriptor.multiple == false && descriptor.range == false) || (side.equals("range") && descriptor.multiple == false) || side.equals("multi")) {
                input.addAttribute("NAME", "sproc" + Integer.toString(paramCounter++));
            }
            else {
                input.addAttribute("NAME", Integer.toString(paramCounter++));
            }
        }
        else {
            if ((side.equals("discrete") && descriptor.multiple == false && descriptor.range == false) || (side.equals("range") && descriptor.multiple == false) || side.equals("multi")) {
                input.addAttribute("NAME", "prompt" + StringEncoder.encodeHtml(descriptor.name));
            }
            else {
                input.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
            }

        }

        input.addAttribute("CLASS", "contentText");
        input.addAttribute("ID", side + index); //$NON-NLS-1$
        // Typing in a bound field calls parseToRange, so the range carrier stays in step with the
        // "from" and "to" inputs.
        if (side.equals("from") || side.equals("to")) {
            input.addAttribute("ONKEYUP", "parseToRange('" + index + "','" + side + "');");
        }
        // A single-value field on a side other than "from"/"to" shows the current value formatted
        // by formatValueText. Without a current value it shows getDefaultValueText, but only when
        // there are defaults.
        if (descriptor.multiple == false && !side.equals("from") && !side.equals("to")) {
            if (descriptor.currentValue != null) {
                input.addAttribute("VALUE", PromptScriptWriter.formatValueText(descriptor.currentValue));
            }
            else {
                if (descriptor.defaultValues != null && descriptor.defaultValues.length > 0) {
                    input.addAttribute("VALUE", PromptScriptWriter.getDefaultValueText(descriptor));
                }
            }
        }
        // only the first default value is checked for a range
        if (descriptor.multiple == false && side.equals("from") && !side.equals("to")) {
            if (descriptor.currentValue != null) {
                input.addAttribute("VALUE", PromptScriptWriter.splitRange(descriptor.currentValue)[0]);
            }
            else {
                for (int j = 0; j < descriptor.defaultValues.length; j++) {
                    int p = descriptor.defaultValues[j].indexOf("to");
                    if (p > -1) {
                        input.addAttribute("VALUE", PromptScriptWriter.splitRange(descriptor.defaultValues[j])[0]);
                        break;
                    }
                    input.addAttribute("VALUE", PromptScriptWriter.getDefaultValueText(descriptor));
                    break;
                }
            }
        }
        // The "to" bound mirrors the "from" case but takes part 1 of splitRange. Both loops stop
        // at the first default whatever it contains.
        if (descriptor.multiple == false && !side.equals("from") && side.equals("to")) {
            if (descriptor.currentValue != null) {
                input.addAttribute("VALUE", PromptScriptWriter.splitRange(descriptor.currentValue)[1]);
            }
            else {
                for (int k = 0; k < descriptor.defaultValues.length; k++) {
                    int z = descriptor.defaultValues[k].indexOf("to");
                    if (z > -1) {
                        input.addAttribute("VALUE", PromptScriptWriter.splitRange(descriptor.defaultValues[k])[1]);
                        break;
                    }
                    input.addAttribute("VALUE", PromptScriptWriter.getDefaultValueText(descriptor));
                    break;
                }
            }
        }

        // A multiple-value prompt's input is prefilled with getDefaultValueText whenever defaults
        // exist, whatever the side. None of the single-value branches above apply to it.
        if (descriptor.multiple && descriptor.defaultValues != null && descriptor.defaultValues.length > 0) {
            input.addAttribute("VALUE", PromptScriptWriter.getDefaultValueText(descriptor));
        }
        // A non-editable prompt gets a disabled input. Browsers leave disabled controls out of a
        // form submission.
        if (!(descriptor.editable)) {
            input.addAttribute("DISABLED", (String) null);
        }
        input.writeTag(buf);

        buf.print("<!-- TextLineEnd -->\n\n"); //$NON-NLS-1$
        //TEXTFIELD
        xml.writeCloseTag("TD", buf);
        xml.beginElement("TD");
        xml.addAttribute("CLASS", "dropdown");
        xml.writeTag(buf);

        //DROPDOWN
        if (descriptor.defaultValues.length > 0) {
            // With defaults, the 17-by-20 arrow opens the popup through menuActivate, targeting
            // the input side+index. With no defaults, a 19-pixel blank keeps the column width.
            xml.beginElement("IMG");
            xml.addAttribute("SRC", basePath + "htmlprompt/" + "arrow.gif");
            xml.addAttribute("WIDTH", "17");
            xml.addAttribute("HEIGHT", "20");
            xml.addAttribute("ID", "ButtonDropdown" + side + index);
            xml
                    .addAttribute(
                            "STYLE",
                            "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
            xml
                    .addAttribute(
                            "ONMOUSEOVER",
                            "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'");
            xml
                    .addAttribute(
                            "ONMOUSEOUT",
                            "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'");
            xml.addAttribute("ONCLICK", "menuActivate('" + side + index + "', " + "'" + "div" + side + index + "', " + "'" + "sel" + side + index + "', " + "'"
                    + "ButtonDropdown" + side + index + "');");
            xml.writeTag(buf);
        }
        else {
            xml.beginElement("IMG");
            xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
            xml.addAttribute("WIDTH", "19");
            xml.writeTag(buf);
        }

        //DROPDOWN

        xml.writeCloseTag("TD", buf);
        xml.writeCloseTag("TR", buf);
        xml.writeCloseTag("TABLE", buf);
        //TEXTDIV
        buf.print("\n<!-- TextLineDivStart -->\n"); //$NON-NLS-1$
        xml.beginElement("DIV");
        xml.addAttribute("ID", "div" + side + index);
        xml.addAttribute("STYLE", "position:absolute; display:none; top:0px;left:0px;z-index:10000");
        xml.addAttribute("ONMOUSEOVER", "oOverMenu='div" + side + index + "';");
        xml.addAttribute("ONMOUSEOUT", "oOverMenu=false;");
        xml.writeTag(buf);

        xml.beginElement("SELECT");
        xml.addAttribute("SIZE", "5");
        xml.addAttribute("ID", "");
        xml.addAttribute("STYLE", "width: 378;");
        // Choosing a popup entry writes it into the input with textSet. For "from" and "to" it
        // also calls parseToRange, matching what typing in those fields does.
        if (side.equals("from") || side.equals("to")) {
            xml.addAttribute("ONCLICK", "textSet('" + side + index + "',this.value)," + "textSet('" + side + index + "',this.value)" //$NON-NLS-1$
                    + ",parseToRange('" + index + "','" + side + "');");
        }
        else {
            xml.addAttribute("ONCLICK", "textSet('" + side + index + "',this.value)," + "textSet('" + side + index + "',this.value);");
        }
        xml.addAttribute("ONKEYPRESS", "comboKey('" + side + index + "',this);");

        xml.writeTag(buf);

        // Only defaults that String.split("to") leaves in one piece are listed, so ranges such as
        // "'A' to 'C'" stay out of this popup.
        for (int i = 0; i < descriptor.defaultValues.length; i++) {
            String check[] = descriptor.defaultValues[i].split("to");
            if (check.length == 1) {

                xml.beginElement("OPTION");
                // One pair of surrounding quotes is removed for the option value: "'DE'" becomes
                // DE.
                if (descriptor.defaultValues[i].startsWith("'") && descriptor.defaultValues[i].endsWith("'")) {
                    xml.addAttribute("VALUE", StringEncoder.encodeHtml(descriptor.defaultValues[i].substring(1, descriptor.defaultValues[i].length() - 1)));
                }
                else {
                    xml.addAttribute("VALUE", StringEncoder.encodeHtml(descriptor.defaultValues[i]));
                }
                xml.writeTag(buf);

                // With showDescriptions, the label is the description alone, without its
                // surrounding quotes. descriptions must have at least as many entries as
                // defaultValues.
                if (descriptor.showDescriptions) {
                    if (descriptor.descriptions[i].startsWith("'") && descriptor.descriptions[i].endsWith("'")) {
                        buf.print(StringEncoder.encodeHtml(descriptor.descriptions[i].substring(1, descriptor.descriptions[i].length() - 1)));
                    }
                    else {
                        if (descriptor.descriptions[i] != null) {
                            buf.print(StringEncoder.encodeHtml(descriptor.descriptions[i]));
                        }
                    }
                }
                else {
                    // Without showDescriptions, the label is the unquoted value, followed by " - "
                    // and the description when that is non-empty. "'DE'" with the description
                    // "Germany" shows "DE - Germany".
                    if (descriptor.defaultValues[i].startsWith("'") && descriptor.defaultValues[i].endsWith("'")) {
                        if ("".equals(descriptor.descriptions[i])) {
                            buf.print(StringEncoder.encodeHtml(descriptor.defaultValues[i].substring(1, descriptor.defaultValues[i].length() - 1)));
                        }
                        else {
                            buf.print(StringEncoder.encodeHtml(descriptor.defaultValues[i].substring(1, descriptor.defaultValues[i].length() - 1)));
                            if (descriptor.descriptions[i] != null) {
                                buf.print(" - ");
                                buf.print(StringEncoder.encodeHtml(descriptor.descriptions[i]));
                            }
                        }
                    }
                    else {
                        if ("".equals(descriptor.descriptions[i])) {
                            buf.print(StringEncoder.encodeHtml(descriptor.defaultValues[i]));
                        }
                        else {
                            buf.print(StringEncoder.encodeHtml(descriptor.defaultValues[i]));
                            if (descriptor.descriptions[i] != null) {
                                buf.print(" - ");
                                buf.print(StringEncoder.encodeHtml(descriptor.descriptions[i]));
                            }
                        }
                    }
                }

                xml.writeCloseTag("OPTION", buf);
            }
        }
        xml.writeCloseTag("SELECT", buf);
        xml.writeCloseTag("DIV", buf);
        buf.print("<!-- TextLineDivEnd -->\n\n"); //$NON-NLS-1$
        //TEXTDIV
    }

    /**
     * Writes the carrier input "DateTime"+side+index holding the whole date/time expression. After
     * it come a table with separate Date and Time inputs, a calendar button and a dropdown, a
     * popup of single defaults, and a script that wires up the calendar for this field.
     */
    private static final void writeDateTimeField( PdfBuffer buf, PromptDescriptor descriptor, int index, String side) {
        buf.print("\n<!-- DateTimeBlockStart -->\n"); //$NON-NLS-1$
        //DATETIMEFIELD
        XmlElementWriter input = new XmlElementWriter();
        input.beginElement("INPUT");
        // In debug mode the carrier is a visible text box, so the expression that will be posted
        // can be seen.
        if (debugMode) {
            input.addAttribute("TYPE", "text"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            input.addAttribute("TYPE", "hidden"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The carrier is the field that posts the value. It always gets the "prompt"/"sproc"
        // prefix, whatever the side, while the Date and Time inputs below carry the bare name.
        if (descriptor.storedProcedure) {
            input.addAttribute("NAME", "sproc" + Integer.toString(paramCounter++));
        }
        else {
            input.addAttribute("NAME", "prompt" + StringEncoder.encodeHtml(descriptor.name));
        }
        input.addAttribute("ID", "DateTime" + side + index); //$NON-NLS-1$
        input.addAttribute("CLASS", "DateTime");
        // The current value takes priority over the defaults. A current value of exactly two
        // quotes leaves the carrier empty and does not fall back to the defaults.
        if (descriptor.currentValue != null) {
            if (!descriptor.currentValue.equals("''")) {
                // For a bracketed list, only its first element becomes the value. Because the list
                // is tokenized on commas, the split pieces have to be glued back together below.
                if (descriptor.currentValue.startsWith("[") && descriptor.currentValue.endsWith("]")) {
                    String content = descriptor.currentValue.substring(1, (descriptor.currentValue.length()) - 1);
                    StringTokenizer tokens = new StringTokenizer(content, ",");
                    if (tokens.hasMoreTokens()) {
                        String work = new String(tokens.nextToken());
                        // A "Date(" element takes two more tokens: "[Date(y, m, d), ...]" gives
                        // "Date(y", " m", " d)", which are joined back into "Date(y, m, d)".
                        // "DateTime(" takes five more. Too few pieces make nextToken throw
                        // NoSuchElementException.
                        if (work.startsWith("Date(")) {
                            work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                        }

                        if (work.startsWith("Time(")) {
                            work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                        }

                        if (work.startsWith("DateTime(")) {
                            work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                            work = work + "," + tokens.nextToken() + "," + tokens.nextToken() + "," + tokens.nextToken();
                        }

                        // a quoted string may contain commas
                        if (work.startsWith("'") && !work.endsWith("'")) {
                            // A quoted text split by inner commas keeps taking tokens until one
                            // ends in a quote. "['a,b']" gives "'a" and "b'", which become
                            // "'a,b'", and the quote stripping below makes that a,b.
                            String s = "";
                            do {
                                s = new String(tokens.nextToken());
                                work = work + "," + s;
                            } while (!(s.endsWith("'")));
                        }

                        if (work.startsWith("'") && work.endsWith("'")) {
                            work = work.substring(1, work.length() - 1);
                        }
                        input.addAttribute("VALUE", StringEncoder.encodeHtml(work));
                    }
                }
                else {
                    // A value without brackets is put into the carrier as is, only HTML-encoded.
                    input.addAttribute("VALUE", StringEncoder.encodeHtml(descriptor.currentValue));
                }
            }
        }
        else {
            // With no current value, the first default is parsed the same way. defaultValues must
            // not be null, and a null first default leaves the carrier empty.
            if (descriptor.defaultValues.length != 0 && descriptor.defaultValues[0] != null) {
                if (descriptor.defaultValues[0].startsWith("[") && descriptor.defaultValues[0].endsWith("]")) {
                    String content = descriptor.defaultValues[0].substring(1, (descriptor.defaultValues[0].length()) - 1);
                    StringTokenizer tokens = new StringTokenizer(content, ",");
                    if (tokens.hasMoreTokens()) {
                        String work = new String(tokens.nextToken());
                        if (work.startsWith("Date(")) {
                            work = work + "," + tokens.nextToken() + "," + tokens.nextToken();

                        }
                        if (work.startsWith("Time(")) {
                            work = work + "," + tokens.nextToken() + "," + tokens.nextToken();

                        }
                        if (work.startsWith("DateTime(")) {
                            work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                            work = work + "," + tokens.nextToken() + "," + tokens.nextToken() + "," + tokens.nextToken();

                        }
                        if (work.startsWith("'") && !work.endsWith("'")) {
                            String s = "";
                            do {

                                s = new String(tokens.nextToken());
                                work = work + "," + s;

                            } while (!(s.endsWith("'")));
                        }

                        if (work.startsWith("'") && work.endsWith("'")) {
                            work = work.substring(1, work.length() - 1);
                        }
                        input.addAttribute("VALUE", StringEncoder.encodeHtml(work));
                    }
                }
                else {
                    input.addAttribute("VALUE", StringEncoder.encodeHtml(descriptor.defaultValues[0]));
                }
            }
        }
        input.writeTag(buf);
        buf.print("<!-- DateTimeBlockEnd -->\n\n"); //$NON-NLS-1$

        //DROPDOWN
        XmlElementWriter table = new XmlElementWriter();
        // The first row of this table only labels the columns: the date label for types 9 and 15,
        // and the time label for types 10 and 15.
        table.beginElement("TABLE");
        table.addAttribute("CLASS", "stdTable");
        table.writeTag(buf);

        table.writeOpenTag("TR", buf);
        table.beginElement("TD");
        table.addAttribute("CLASS", "calendarButton");
        table.writeTag(buf);

        table.beginElement("IMG");
        table.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
        table.addAttribute("WIDTH", "22");
        table.writeTag(buf);
        table.writeCloseTag("TD", buf);

        table.beginElement("TD");
        table.addAttribute("CLASS", "DateTime");
        table.writeTag(buf);
        if (descriptor.type == 9|| descriptor.type == 15) {
            buf.print(dateLabel);
        }
        table.writeCloseTag("TD", buf);

        table.beginElement("TD");
        table.addAttribute("CLASS", "DateTime");
        table.writeTag(buf);
        if (descriptor.type == 10|| descriptor.type == 15) {
            buf.print(timeLabel);
        }
        table.writeCloseTag("TD", buf);

        table.beginElement("TD");
        table.addAttribute("CLASS", "dropdownButton");
        table.writeTag(buf);
        table.beginElement("IMG");
        table.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
        table.addAttribute("WIDTH", "19");
        table.writeTag(buf);
        table.writeCloseTag("TD", buf);
        table.writeCloseTag("TR", buf);

        table.writeOpenTag("TR", buf);

        table.beginElement("TD");
        table.addAttribute("CLASS", "calendarButton");
        table.writeTag(buf);
        // Every type except 10 gets the calendar button with ID "ButtonDateTime"+side+index. The
        // Calendar.setup call below refers to that ID.
        if (descriptor.type != 10) {
            table.beginElement("IMG");

            table.addAttribute("SRC", basePath + "htmlprompt/" + "date.gif");
            table.addAttribute("WIDTH", "20");
            table.addAttribute("HEIGHT", "20");
            table.addAttribute("ID", "ButtonDateTime" + side + index);
            table
                    .addAttribute(
                            "STYLE",
                            "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
            // Hovering the calendar button runs parseToCalendar, and leaving it runs parseFromTime
            // and then parseToTime, besides swapping the border colours for the pressed look.
            table.addAttribute("ONMOUSEOVER", "parseToCalendar('" + index + "','" + side + "'),"
                    + "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'");
            table.addAttribute("ONMOUSEOUT", "parseFromTime('" + index + "','" + side + "'),parseToTime('" + index + "','" + side + "'),"
                    + "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'");
            table.writeTag(buf);
        }
        table.writeCloseTag("TD", buf);

        table.beginElement("TD");
        table.addAttribute("CLASS", "DateTime");
        table.writeTag(buf);

        // The writer used for the carrier is reused for the Date input. Date is a text box for
        // types 9 and 15 and hidden for type 10.
        input.beginElement("INPUT");
        if (descriptor.type == 9|| descriptor.type == 15) {
            input.addAttribute("TYPE", "text");
        }
        else {
            input.addAttribute("TYPE", "hidden");
        }
        input.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
        input.addAttribute("ID", "Date" + side + index);
        // Typing in the Date or Time input calls parseToTime for the side. The range sides also
        // call parseToRange, so the range carrier follows the edit.
        if(side.equals("discrete"))
        	input.addAttribute("ONKEYUP","parseToTime('"+ index+"','discrete');");
        if (side.equals("from")) {
            input.addAttribute("ONKEYUP","parseToTime('"+ index+"','"+"from"+"'), parseToRange('"+index+"','from');");       
        }
        if (side.equals("to")) {
        	  input.addAttribute("ONKEYUP","parseToTime('"+ index+"','"+"to"+"'), parseToRange('"+index+"','to');");
        }
        
        input.addAttribute("CLASS", "DateTime");
        if (!(descriptor.editable)) {
            input.addAttribute("DISABLED", (String) null);
        }
        input.writeTag(buf);
        table.writeCloseTag("TD", buf);

        table.beginElement("TD");
        table.addAttribute("CLASS", "DateTime");
        table.writeTag(buf);

        input.beginElement("INPUT");
        // Time is a text box for types 10 and 15 and hidden otherwise. It has the same key
        // handlers and disabling rules as the Date input.
        if (descriptor.type == 10|| descriptor.type == 15) {
            input.addAttribute("TYPE", "text");

        }
        else {
            input.addAttribute("TYPE", "hidden");

        }
        input.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
        input.addAttribute("ID", "Time" + side + index);
        if(side.equals("discrete"))
        	input.addAttribute("ONKEYUP","parseToTime('"+ index+"','discrete');");
        
        if (side.equals("from")) {
            input.addAttribute("ONKEYUP","parseToTime('"+ index+"','"+"from"+"'), parseToRange('"+index+"','from');");
        }
        if (side.equals("to")) {
            input.addAttribute("ONKEYUP","parseToTime('"+ index+"','"+"to"+"'), parseToRange('"+index+"','to');");
        }
        input.addAttribute("CLASS", "DateTime");
        if (!(descriptor.editable)) {
            input.addAttribute("DISABLED", (String) null);
        }
        input.writeTag(buf);
        table.writeCloseTag("TD", buf);

        table.beginElement("TD");
        table.addAttribute("CLASS", "dropdown");
        table.writeTag(buf);

        //DROPDOWN
        if (descriptor.defaultValues.length > 0) {
            // The dropdown arrow targets the carrier "DateTime"+side+index rather than the Date or
            // Time input. Picking from the popup therefore replaces the whole expression.
            table.beginElement("IMG");
            table.addAttribute("SRC", basePath + "htmlprompt/" + "arrow.gif");
            table.addAttribute("WIDTH", "17");
            table.addAttribute("HEIGHT", "20");
            table.addAttribute("ID", "ButtonDropdown" + side + index);
            table.addAttribute(
                    "STYLE",
                    "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
            table.addAttribute("ONMOUSEOVER",
                    "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'");
            table.addAttribute("ONMOUSEOUT",
                    "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'");
            table.addAttribute("ONCLICK", "menuActivate(" + "'DateTime" + side + index + "', " + "'" + "div" + side + index + "', " + "'" + "sel" + side + index + "', " + "'"
                    + "ButtonDropdown" + side + index + "');");
            table.writeTag(buf);

        }
        //DROPDOWN
        table.writeCloseTag("TD", buf);

        table.writeCloseTag("TR", buf);

        table.writeCloseTag("TABLE", buf);

        //DATETIMEDIV
        table.beginElement("DIV");
        // The popup has the same ID scheme and oOverMenu handling as the text field popup. This
        // lets menuActivate treat all field types alike.
        table.addAttribute("ID", "div" + side + index);
        table.addAttribute("STYLE", "position:absolute; display:none; top:0px;left:0px;z-index:10000");
        table.addAttribute("ONMOUSEOVER", "oOverMenu='div" + side + index + "';");
        table.addAttribute("ONMOUSEOUT", "oOverMenu=false;");
        table.writeTag(buf);
        table.beginElement("SELECT");
        table.addAttribute("SIZE", "5");
        table.addAttribute("ID", "");
        table.addAttribute("STYLE", "width: 378;");
        // Each side copies the chosen entry into the carrier and then calls parseFromTime, so the
        // Date and Time inputs are refilled. "from" and "to" also call parseToRange.
        if (side.equals("from")) {
            table.addAttribute("ONCLICK", "textSet('DateTime" + side + index + "',this.value)," + "parseFromTime('" + index + "','" + side + "')" + ",parseToRange('" + index + "','from');"); //$NON-NLS-1$
        }
        if (side.equals("to")) {
            table.addAttribute("ONCLICK", "textSet('DateTime" + side + index + "',this.value)," + "parseFromTime('" + index + "','" + side + "')" + ",parseToRange('" + index + "','to');"); //$NON-NLS-1$
        }
        if (side.equals("discrete")) {
            table.addAttribute("ONCLICK", "textSet('DateTime" + side + index + "',this.value)," + "parseFromTime('" + index + "','" + side + "');"); //$NON-NLS-1$
        }
        table.addAttribute("ONKEYPRESS", "comboKey('" + "DateTime" + side + index + "',this);");

        table.writeTag(buf);

        // Only single defaults are listed, and the option value is the raw default without quote
        // stripping. The label is the HTML-encoded description or the raw default.
        for (int i = 0; i < descriptor.defaultValues.length; i++) {
            String check[] = descriptor.defaultValues[i].split("to");
            if (check.length == 1) {

                table.beginElement("OPTION");
                table.addAttribute("VALUE", descriptor.defaultValues[i]);
                table.writeTag(buf);
                if (descriptor.showDescriptions) {
                    buf.print(StringEncoder.encodeHtml(descriptor.descriptions[i]));
                }
                else {
                    buf.print(descriptor.defaultValues[i]);
                }
                table.writeCloseTag("OPTION", buf);
            }
        }
        table.writeCloseTag("SELECT", buf);
        table.writeCloseTag("DIV", buf);
        //DATETIMEDIV

        //BUTTONJAVASCRIPT
        buf.print("\n<!-- JSCalendarStart -->\n"); // $NON-NLS-1$
        table.beginElement("SCRIPT");
        table.addAttribute("TYPE", "text/javascript");
        table.writeTag(buf);
        // The global end function is defined again by every date/time field written, with the same
        // body each time. It refreshes the Date and Time parts of every prompt in the script's
        // prompts array, and the range carrier of range prompts.
        buf
                .print("function end(cal) {"
                        + "for (var i=0; i < prompts.length; i++){"
                        + "if (prompts[i].discrete == true){parseFromTime(i,'discrete');}"
                        + "if (prompts[i].range == true){" + "parseFromTime(i,'from');parseFromTime(i,'to');" + "parseToRange(i, 'range' );   }}}");

        // Calendar.setup from the calendar scripts linked in the head is bound to this field's
        // carrier and button.
        buf.print("Calendar.setup({\n");
        // The input format matches the expression syntax parsed above, for example "Date(%Y, %m,
        // %d)" for type 9. No format is written for other types.
        if (descriptor.type == 9) {
            buf.print("ifFormat      : \"Date(%Y, %m, %d)\",");
        }
        if (descriptor.type == 10) {
            buf.print("ifFormat      : \"Time(%H, %M, %S)\",");
        }
        if (descriptor.type == 15) {
            buf.print("ifFormat      : \"DateTime(%Y, %m, %d, %H, %M, %S)\",");
        }
        buf.print("inputField    : \"DateTime" + side + index + "\", ");

        buf.print("button        : \"ButtonDateTime" + side + index + "\", ");
        buf.print("align         : \"Tr\",");
        if (descriptor.type == 15){
        	buf.print("showsTime     : true,");
        }
        // After each calendar pick, end runs, so the visible Date and Time parts follow the
        // carrier. firstDay 1 makes the week start on Monday.
        buf.print("onUpdate      : end,");
        buf.print("firstDay      : 1");
        buf.print("});       ");
        table.writeCloseTag("SCRIPT", buf);
        buf.print("<!-- JSCalendarEnd -->\n\n"); // $NON-NLS-1$
        //BUTTONJAVASCRIPT

    }

    /**
     * Writes the list of a multiple-value prompt: a carrier input with ID side+index, followed by
     * the DIV "DivSelect"+index holding a five-row SELECT "sel"+side+index. Both are filled from
     * the current value only, never from the defaults.
     */
    private static final void writeMultiSelectField( PdfBuffer buf, PromptDescriptor descriptor, int index, String side) {
        XmlElementWriter xml = new XmlElementWriter();
        xml.beginElement("TABLE");
        xml.addAttribute("CLASS", "stdTable");
        xml.writeTag(buf);

        xml.writeOpenTag("TR", buf);
        xml.beginElement("TD");
        xml.addAttribute("CLASS", "calendarButton");
        xml.writeTag(buf);
        xml.beginElement("IMG");
        xml.addAttribute("SRC", basePath + "htmlprompt/" + "blank.gif");
        xml.addAttribute("WIDTH", "22");
        xml.writeTag(buf);
        xml.writeCloseTag("TD", buf);
        xml.writeOpenTag("TD", buf);

        XmlElementWriter input = new XmlElementWriter();

        input.beginElement("INPUT");
        if (debugMode) {
            input.addAttribute("TYPE", "text");
        }
        else {
            input.addAttribute("TYPE", "hidden");
        }
        // The carrier always gets the "prompt"/"sproc" prefix, while the SELECT below gets the
        // bare name or the next counter value.
        if (descriptor.storedProcedure) {
            input.addAttribute("NAME", "sproc" + Integer.toString(paramCounter++));
        }
        else {
            input.addAttribute("NAME", "prompt" + StringEncoder.encodeHtml(descriptor.name));
        }
        input.addAttribute("ID", side + index);

        // the values are joined with "|"
        if (descriptor.currentValue != null && !descriptor.currentValue.equals("''")) {
            // Only a bracketed current value fills the carrier. Any other current value leaves it
            // without VALUE, and the list below stays empty.
            if (descriptor.currentValue.startsWith("[") && descriptor.currentValue.endsWith("]")) {
                String content = descriptor.currentValue.substring(1, (descriptor.currentValue.length()) - 1);
                StringTokenizer tokens = new StringTokenizer(content, ",");
                boolean found = false;
                boolean first = true;
                while (tokens.hasMoreTokens()) {
                    String work = new String(tokens.nextToken());

                    // Date, Time and DateTime elements are glued back from their comma-split
                    // pieces, as in writeDateTimeField. The same NoSuchElementException occurs
                    // when pieces are missing.
                    if (work.startsWith("Date(")) {
                        if (found) {
                            work = "|" + work;
                            found = false;
                        }
                        work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                        found = true;

                    }
                    if (work.startsWith("Time(")) {
                        if (found) {
                            work = "|" + work;
                            found = false;
                        }
                        work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                        found = true;
                    }
                    if (work.startsWith("DateTime(")) {
                        if (found) {
                            work = "|" + work;
                            found = false;
                        }
                        work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                        work = work + "," + tokens.nextToken() + "," + tokens.nextToken() + "," + tokens.nextToken();
                        found = true;
                    }
                    // A quoted text broken at commas is rejoined, with its opening quote removed
                    // here and its closing quote removed after the loop.
                    if (work.startsWith("'") && !work.endsWith("'")) {
                        String s = "";
                        work = work.substring(1, work.length());
                        if (found) {
                            work = "|" + work;
                            found = false;
                        }
                        do {

                            s = new String(tokens.nextToken());
                            work = work + "," + s;

                        } while (!(s.endsWith("'")));
                        found = true;
                        work = work.substring(0, work.length() - 1);
                    }

                    if (work.startsWith("'") && work.endsWith("'")) {
                        work = work.substring(1, work.length() - 1);
                    }
                    // Every element after the first is prefixed with "|" before addAttribute is
                    // called. "['a','b']" yields "a" and then "|b".
                    if (!first) {
                        work = "|" + work;
                    }
                    first = false;
                    input.addAttribute("VALUE", StringEncoder.encodeHtml(work));
                }
            }
        }

        input.writeTag(buf);

        xml.beginElement("DIV");
        xml.addAttribute("ID", "DivSelect" + index);
        xml.writeTag(buf);

        //SELECTBOX
        xml.beginElement("SELECT");
        // The visible list gets the bare name or the next counter value, so for a stored-procedure
        // prompt it is numbered after the carrier.
        xml.addAttribute("SIZE", "5");
        if (descriptor.storedProcedure) {
            xml.addAttribute("NAME", Integer.toString(paramCounter++));
        }
        else {
            xml.addAttribute("NAME", StringEncoder.encodeHtml(descriptor.name));
        }
        xml.addAttribute("ID", "sel" + side + index); //$NON-NLS-1$
        xml.addAttribute("CLASS", "MultiSel");
        xml.writeTag(buf);

        // The list is filled by parsing the current value a second time in the same way, without
        // the "|" separators. "['a','b']" gives the options a and b.
        if (descriptor.currentValue != null && !descriptor.currentValue.equals("''")) {
            if (descriptor.currentValue.startsWith("[") && descriptor.currentValue.endsWith("]")) {
                String content = descriptor.currentValue.substring(1, (descriptor.currentValue.length()) - 1); //$NON-NLS-1$
                StringTokenizer tokens = new StringTokenizer(content, ",");
                while (tokens.hasMoreTokens()) {
                    String work = new String(tokens.nextToken());
                    if (work.startsWith("Date(")) {
                        work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                    }
                    if (work.startsWith("Time(")) {
                        work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                    }
                    if (work.startsWith("DateTime(")) {
                        work = work + "," + tokens.nextToken() + "," + tokens.nextToken();
                        work = work + "," + tokens.nextToken() + "," + tokens.nextToken() + "," + tokens.nextToken();
                    }
                    if (work.startsWith("'") && !work.endsWith("'")) {
                        String s = ""; //$NON-NLS-1$
                        do {

                            s = new String(tokens.nextToken());
                            work = work + "," + s;

                        } while (!(s.endsWith("'")));
                    }
                    if (work.startsWith("'") && work.endsWith("'")) {
                        work = work.substring(1, work.length() - 1);
                    }
                    // Each element becomes an option whose value and label are the same
                    // HTML-encoded text.
                    xml.beginElement("OPTION");
                    xml.addAttribute("VALUE", StringEncoder.encodeHtml(work));
                    xml.writeTag(buf);
                    buf.print(StringEncoder.encodeHtml(work));
                    xml.writeCloseTag("OPTION", buf);

                }
            }
        }
        xml.writeCloseTag("SELECT", buf);
        xml.writeCloseTag("DIV", buf);
        xml.writeCloseTag("TD", buf);

        xml.writeCloseTag("TR", buf);
        xml.writeCloseTag("TABLE", buf);
    }

    // for internalization
    public static void loadMessages(Msg msg) {
        // Replaces every static label with the given bundle's messages, using the same encodings
        // as the field initializers. Because the fields are static, the result applies to every
        // later page until the next call.
        submitLabel = StringEncoder.encodeHtml(msg.getMsg("submit")); //$NON-NLS-1$
        trueLabel = StringEncoder.encodeHtml(msg.getMsg("True")); //$NON-NLS-1$
        falseLabel = StringEncoder.encodeHtml(msg.getMsg("False")); //$NON-NLS-1$
        fromLabel = StringEncoder.encodeHtml(msg.getMsg("from")); //$NON-NLS-1$
        toLabel = StringEncoder.encodeHtml(msg.getMsg("to")); //$NON-NLS-1$
        removeLabel = StringEncoder.encodeHtml(msg.getMsg("remove")); //$NON-NLS-1$
        insertLabel = StringEncoder.encodeHtml(msg.getMsg("insert")); //$NON-NLS-1$
        dateLabel = StringEncoder.encodeHtml(msg.getMsg("date"));
        timeLabel = StringEncoder.encodeHtml(msg.getMsg("time"));

        includeValueBytes = BaseUtils.toBytes(StringEncoder.encodeHtml(msg.getMsg("includeValue"))); //$NON-NLS-1$
        minimalBiggerMaximalBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(msg.getMsg("minimalBiggerMaximal"), null).replace('+', ' ')); //$NON-NLS-1$
        minimalSmallerBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(msg.getMsg("minimalSmaller"), null).replace('+', ' ')); //$NON-NLS-1$
        maximalBiggerBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(msg.getMsg("maximalBigger"), null).replace('+', ' ')); //$NON-NLS-1$
        onlyNumbersBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(msg.getMsg("onlyNumbers"), null).replace('+', ' ')); //$NON-NLS-1$
        onlyLetterBytes = BaseUtils.toBytes(StringEncoder.encodeUrl(msg.getMsg("onlyLetter"), null).replace('+', ' ')); //$NON-NLS-1$
    }
}
