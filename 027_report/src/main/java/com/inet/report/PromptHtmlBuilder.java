/*
 * Renders the prompt-request page as HTML bytes. buildPage splits the report's prompts into shown
 * ones and preserved hidden inputs, then writes the head with script variables, script links and
 * stylesheets. It then writes a body whose form holds a list of prompts on the left and one table
 * per shown prompt on the right. Each prompt table is assembled from the private writers, and
 * writeField picks a text, password, boolean-select or date/time widget from the prompt's
 * maxLength. The methods share static state: buildPage sets basePath, scriptBasePath and
 * textFieldMode before any writer reads them, and every sortable field is named from sprocCounter,
 * so the call order fixes those names.
 */
package com.inet.report;

import com.inet.report.serverutilities.ServerStringUtils;
import com.inet.report.util.ByteWriter;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utility class for the prompt request dialog which creates all html text
 */
final class PromptHtmlBuilder {
	
	/**
	 * Localized captions, HTML-encoded once when the class loads and written straight into markup.
	 * submitText is the submit button's name and value, trueText and falseText label the boolean
	 * select's options, fromText and toText label the range rows, removeText and insertText are
	 * button values, and dateText and timeText caption the date/time block.
	 */
	private static String   submitText	= ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("submit"));
	private static String   trueText    = ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("True"));
	private static String   falseText   = ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("False"));
	private static String   fromText	= ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("from"));
	private static String   toText	    = ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("to"));
	private static String   removeText  = ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("remove"));
	private static String   insertText  = ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("insert"));
	private static String   dateText   = ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("date"));
	private static String   timeText   = ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("time"));
	
	/**
	 * HTML-encoded message kept as bytes; writeCheckBox writes it right after every checkbox, so
	 * it serves as the box's caption text.
	 */
	private static byte[]	checkboxScript = ReportViewerSupport.stringToBytes(ServerStringUtils.encodeHtml(Engine.getMsgStatic().getMsg("includeValue")));
	
	// Engine language vars
	private static byte[] minimalBiggerMaximalBytes = ReportViewerSupport.stringToBytes(ServerStringUtils.encodeUrl(Engine.getMsgStatic().getMsg("minimalBiggerMaximal"), null).replace('+',' '));
	/**
	 * Like the field above, each validation message is URL-encoded, every '+' in the result is
	 * turned into a space, and the bytes are kept. writeLanguageVars writes them between single
	 * quotes as lang_1 to lang_5, in the order of these fields, so swapping two fields swaps the
	 * page variables.
	 */
	private static byte[] minimalSmallerBytes = ReportViewerSupport.stringToBytes(ServerStringUtils.encodeUrl(Engine.getMsgStatic().getMsg("minimalSmaller"), null).replace('+',' '));
	private static byte[]maximalBiggerBytes = ReportViewerSupport.stringToBytes(ServerStringUtils.encodeUrl(Engine.getMsgStatic().getMsg("maximalBigger"), null).replace('+',' '));
    private static byte[]onlyNumbersBytes = ReportViewerSupport.stringToBytes(ServerStringUtils.encodeUrl(Engine.getMsgStatic().getMsg("onlyNumbers"), null).replace('+',' '));
    private static byte[]onlyLettersBytes = ReportViewerSupport.stringToBytes(ServerStringUtils.encodeUrl(Engine.getMsgStatic().getMsg("onlyLetter"), null).replace('+',' '));
    
	/**
	 * Running number for names of sortable prompt fields. Each writer that names a sortable field
	 * uses the current value and then increments it, e.g. 4 gives "sproc4" or "4" and leaves 5. It
	 * is static and only ever incremented in this class, so numbers continue from one built page
	 * to the next and depend on the exact order of writer calls.
	 */
	private static int      sprocCounter = 0;
	/**
	 * Set by buildPage from the debug property. When true, the inputs that carry assembled values
	 * (hidden line, date/time value, multi value) are written as visible text boxes instead of
	 * hidden inputs.
	 */
	private static boolean  textFieldMode = true;

	/**
	 * URL prefix for images, stylesheets and script includes, already HTML-encoded; setBasePath
	 * replaces this default with the server base plus "/crystalclear/".
	 */
	private static String basePath = "crystalclear/";
	/**
	 * The same prefix without HTML encoding, written into the page script as PFAD after
	 * encodeJsString.
	 */
	private static String scriptBasePath = "crystalclear/";

	/**
	 * Builds the prompt page
	 */
    final static byte[] buildPage(PromptRequestWarning pr, Properties properties){	
    	// preserve collects the hidden inputs of prompts that get no widget. It is copied into the
    	// form just before the submit button, so those values are posted together with the shown
    	// ones.
    	ByteWriter out = new ByteWriter();
    	ByteWriter preserve = new ByteWriter();		//hidden inputs of the prompts that are not shown
    	
    	StyleSettings[] prompts = pr.prompts;
    	Vector showPrompts = new Vector();
        // split the prompts into shown ones and hidden inputs
    	for (int i = 0; i < prompts.length; i++) {
    		// A prompt gets a widget when it is visible or when it has more than one values entry.
    		// Otherwise it is posted as a hidden input named "prompt" plus fontName with
    		// options[0] as value, e.g. an invisible prompt with one value. Such a prompt needs at
    		// least one option, or this throws ArrayIndexOutOfBoundsException.
    		if ((!prompts[i].visible &&
    			prompts[i].values.length > 1) ||
    			(!prompts[i].visible && prompts[i].values.length > 1) ||
    			prompts[i].visible) 
    		{
    			showPrompts.add(prompts[i]);
    		} else {
    		//Append as hidden
				HtmlTag input_tg = new HtmlTag();
				input_tg.setName("INPUT");
				input_tg.addAttribute("TYPE", "hidden");
				input_tg.addAttribute("NAME","prompt"+prompts[i].fontName);
				input_tg.addAttribute("VALUE",prompts[i].options[0]);
				// writeStart alone is enough here, since an INPUT has no content or end tag.
				input_tg.writeStart(preserve);
    		}
    	}
    	
        //only use the shown prompts
    	prompts = new StyleSettings[showPrompts.size()];
    	// Rebuilds the array from the shown prompts only, keeping their order. From here on, index
    	// i is the prompt number that ends every element ID, such as "DivTable" + i or "from" + i.
    	for (int i = 0; i < showPrompts.size(); i++) {
    		prompts[i] = (StyleSettings)showPrompts.get(i);
    	}
    	
        //set basepath for js servlet embedding
		if (properties.getProperty("http_server_base") != null){
			// http_server_base wins over http_server_port. One of them must be set, because
			// setBasePath calls concat on the value and a null throws NullPointerException. The
			// prefix is chosen before any script, image or stylesheet link is written.
			setBasePath(properties.getProperty("http_server_base"));
		}
		else {
	    	setBasePath(properties.getProperty("http_server_port"));
		}
	    // Only a debug value of exactly "true" turns text-field mode on; a missing key counts as
	    // "false".
	    setTextFieldMode(properties.getProperty("debug","false"));

        // The head's inline script receives, in order, the language variables, the prompt
        // variables from PromptValues and PFAD, before the external scripts are included.
        out.write(HtmlFragments.documentStart);
	    out.write(HtmlFragments.htmlStart);
        out.write(HtmlFragments.headStart);
        out.write(HtmlFragments.scriptStart);
    
        //set formating language
        writeLanguageVars(out);
       
        // prompt Vars
        PromptValues.writePromptVars(out, prompts);
       
       	// PFAD gives the page script the unencoded base path. encodeJsString escapes quotes,
       	// backslashes and control characters, so the path cannot end the double-quoted literal
       	// early.
       	out.writeString("var PFAD = \"" + encodeJsString(scriptBasePath) + "\"\n");
        out.write(HtmlFragments.scriptEnd);
    	
        out.write(HtmlFragments.scriptSrcStart);
        // Every script and stylesheet below is loaded relative to basePath, so changing
        // setBasePath moves all of them.
        out.writeString(basePath);
        out.writeString("prompt_request.js");
        out.write(HtmlFragments.scriptSrcEnd);

        out.write(HtmlFragments.scriptSrcStart);
        out.writeString(basePath);
        out.writeString("calendar/calendar.js");
	    out.write(HtmlFragments.scriptSrcEnd);

        out.write(HtmlFragments.scriptSrcStart);
        out.writeString(basePath);
        out.writeString("calendar/calendar-setup.js");
        out.write(HtmlFragments.scriptSrcEnd);
	    
	     out.write(HtmlFragments.cssLinkStart);
        out.writeString(basePath);
        out.writeString("calendar/calendar-system.css");
        out.write(HtmlFragments.cssLinkEnd);

        out.write(HtmlFragments.cssLinkStart);
        out.writeString(basePath);
        out.writeString("prompt_request.css");
        out.write(HtmlFragments.cssLinkEnd);
       
        //write title und JS init values
        out.write(HtmlFragments.titleStart);
        // Title comes from the title property, HTML-encoded, with "Prompt Request" as default.
        out.writeString(ServerStringUtils.encodeHtml(properties.getProperty("title", "Prompt Request")));
	    out.write(ReportViewerSupport.titleEnd);
        
        out.write(HtmlFragments.headExtra);
        out.write(ReportViewerSupport.headEnd);
        
//////////////////////////////////////////////////////////////////////////////////////////
//////////////////////// HTML table formating ///////////////////////////////////////////
        out.writeString("\n<!-- --------------------------- BODY START --------------------------- -->\n");
        
        HtmlTag table_tg = new HtmlTag();
        table_tg.setName("BODY");
	    // Background colour comes from bgcolor, default C6C6C6. ONLOAD calls start with the locale
	    // property, or with the JVM's user.language when it is missing, JS-escaped inside single
	    // quotes. It then calls setTable, followed by the script that PromptValues builds for the
	    // shown prompts.
	    table_tg.addAttribute("BGCOLOR", ServerStringUtils.encodeHtml(properties.getProperty("bgcolor", "C6C6C6")));
	    table_tg.addAttribute("ONLOAD", "start(\'" + encodeJsString(properties.getProperty("locale", System.getProperty("user.language"))) + "\');setTable()" +
	               PromptValues.getOnLoadScript(prompts) );  
        table_tg.writeStart(out);
       
	    // Outer full-size layout table: a first row 50 high with three cells of 50%, 0% and 50%
	    // width, then a row whose middle cell holds the form. A third row with three empty cells
	    // is written after the form.
	    table_tg.setName("TABLE");
	    table_tg.addAttribute("WIDTH", "100%");
	    table_tg.addAttribute("HEIGHT", "100%");
	    table_tg.addAttribute("ID", "table1");
	    table_tg.writeStart(out);
        
        table_tg.setName("TR");
        table_tg.addAttribute("HEIGHT", "50");
        table_tg.writeStart(out);
            table_tg.setName("TD");
            table_tg.addAttribute("WIDTH", "50%");
            table_tg.writeStart(out);
            table_tg.writeEnd("TD", out);
            table_tg.setName("TD");
            table_tg.addAttribute("WIDTH", "0%");
            table_tg.writeStart(out);
            table_tg.writeEnd("TD", out);
            table_tg.setName("TD");
            table_tg.addAttribute("WIDTH", "50%");
            table_tg.writeStart(out);
            table_tg.writeEnd("TD", out);
        table_tg.writeEnd("TR", out);
        
        table_tg.setName("TR");
        table_tg.addAttribute("HEIGHT", "100%");
        table_tg.writeStart(out);
            table_tg.setName("TD");
            table_tg.writeStart(out);
            table_tg.writeEnd("TD", out);
             
                table_tg.setName("TD");
                table_tg.writeStart(out);
                
////////////////// GENERATE FORM //////////////////////////////
/////////////////////// write form and set event handle variables ////////////////
                table_tg.setName("FORM");
                table_tg.addAttribute("METHOD", "POST");
                // The form posts to the same base chosen for the script paths, followed by context
                // and a query holding report and init. Missing context, report or init become
                // empty strings. The whole URL is HTML-encoded because it lands in an attribute.
                if (properties.getProperty("http_server_base") == null) { 
                    table_tg.addAttribute("ACTION",  ServerStringUtils.encodeHtml(properties.getProperty("http_server_port") + properties.getProperty("context", "") + "?report=" + properties.getProperty("report", "") + "&init=" + properties.getProperty("init", "")));
                } else {
                    table_tg.addAttribute("ACTION", ServerStringUtils.encodeHtml(properties.getProperty("http_server_base") + properties.getProperty("context", "") + "?report=" + properties.getProperty("report", "") + "&init=" + properties.getProperty("init", "")));
                }
                table_tg.addAttribute("NAME", "check");
                table_tg.addAttribute("CLASS", "mainForm");
                table_tg.writeStart(out);
                
                // Every other property is echoed back as a hidden input, so the next request sees
                // the same settings. Keys beginning with "prompt" are skipped because the prompt
                // widgets post those names themselves. Report keys are skipped unless they start
                // with "page". Only direct entries are visited, not defaults, and a non-String key
                // would throw ClassCastException.
                Enumeration enu = properties.keys();
                while (enu.hasMoreElements()) {
                	String tempStr = (String)enu.nextElement();
                	if (tempStr.startsWith("prompt")) continue;
                	if (ReportKeyFactory.isReportKey(tempStr) && !tempStr.startsWith("page")) continue;
					table_tg.setName("INPUT");
					table_tg.addAttribute("TYPE", "hidden");
					table_tg.addAttribute("NAME", ServerStringUtils.encodeHtml(tempStr));
					String tempValue = properties.getProperty(tempStr);
					// getProperty gives null when a key maps to a non-String value; VALUE is then
					// null instead of encoded text.
					table_tg.addAttribute("VALUE", tempValue == null ? null : ServerStringUtils.encodeHtml(tempValue));
					table_tg.writeStart(out);
				}
                
//////////////////////////// write the main table  ////////////////////////////

////////////////////////////write left column ////////////////////////////
////////////////////////////write combo box////////////////////////////
                table_tg.setName("TABLE");
                table_tg.addAttribute("CLASS", "mainTable");
                table_tg.writeStart(out);
                    table_tg.setName("TR");
                    table_tg.addAttribute("CLASS", "vTop");
                    table_tg.writeStart(out);
                        table_tg.setName("TD");	                //Column with listbox
                        table_tg.writeStart(out);
                            // Left column: a 20-row list of the shown prompts with fontName as
                            // value. Key or mouse down records the last selection, and click or
                            // key up checks it again through the page script.
                            table_tg.setName("SELECT");
	                        table_tg.addAttribute("SIZE", "20"); 
	                        table_tg.addAttribute("NAME", "SelectPrompt"); 
	                        table_tg.addAttribute("ONKEYDOWN", "setLastSelectedPrompt()"); 
	                        table_tg.addAttribute("ONMOUSEDOWN", "setLastSelectedPrompt()"); 
	                        table_tg.addAttribute("ONCLICK", "checkLastPrompt()"); 
	                        table_tg.addAttribute("ONKEYUP", "checkLastPrompt()"); 
	                        table_tg.addAttribute("ID", "SelectPrompt"); 
	                        table_tg.addAttribute("CLASS", "ParameterSel"); 
	                        table_tg.writeStart(out);
	                        
	                        // Options are written in prompt order with the first preselected, so
	                        // the entry at position i belongs to the DIV with ID "DivTable" + i.
	                        for (int i = 0; i < prompts.length; i++) {
    	                        table_tg.setName("OPTION");
    	                        table_tg.addAttribute("VALUE", ServerStringUtils.encodeHtml(prompts[i].fontName));
    	                        if (i == 0) table_tg.addAttribute("SELECTED", null);
    	                        table_tg.writeStart(out);
    	                        // A non-empty prefix is appended in parentheses after the
    	                        // description, which is passed through formatLabel. Without a
    	                        // prefix, the plain encoded description is shown.
    	                        if(!prompts[i].prefix.equals("")){
    	                            out.writeString(PromptValues.formatLabel(ServerStringUtils.encodeHtml(prompts[i].getDescription())) + "(" + ServerStringUtils.encodeHtml(prompts[i].prefix) + ")");
    	                            }else{
    	                            out.writeString(ServerStringUtils.encodeHtml(prompts[i].getDescription()));
								}
    	                        table_tg.writeEnd("OPTION", out);
                            }
                            
	                        table_tg.writeEnd("SELECT", out);
                        table_tg.writeEnd("TD", out);

////////////////////////////write main Table////////////////////////////
                        table_tg.setName("TD");                         //write right column with
                        table_tg.writeStart(out);                       //each prompt parameter table
/**
 * outer loop over all prompts
 */
                        for (int i = 0; i < prompts.length; i++) {
                            //build prompt table for each parameter
                            StyleSettings prompt = prompts[i];
                            
                            out.writeString("\n<!-- --------------------------- PromptNr:" + i +" ---- " + prompts[i].fontName + " --------------------------- -->\n");
	                        // Each shown prompt gets a DIV "DivTable" + i holding one stdTable.
	                        // Its rows depend on the prompt's flags: a format adds a caption row,
	                        // multiSelect a "discrete" entry row, readOnly a from/to pair with an
	                        // optional preset picker, and hidden a list row with a remove button.
	                        table_tg.setName("DIV");
	                        table_tg.addAttribute("ID", "DivTable" + i);
	                        table_tg.writeStart(out);

	                        table_tg.setName("TABLE");
	                        table_tg.addAttribute("CLASS", "stdTable");
	                        table_tg.writeStart(out);
                                //prompt label

                                if (prompt.format.length() > 0) {
            	                     // Caption row, written only for a non-empty format. The
            	                     // format text sits in the content cell, and the other three
            	                     // cells stay empty to keep the four-column grid used by every
            	                     // row.
            	                     table_tg.setName("TR");
	                     		     table_tg.writeStart(out);
	                        		 table_tg.setName("TD");
	                        		 table_tg.addAttribute("CLASS", "preContent");
	                	             table_tg.writeStart(out);
	                	             table_tg.writeEnd("TD", out);
	                	             table_tg.setName("TD");
	                        		 table_tg.addAttribute("CLASS", "content");
	                	             table_tg.writeStart(out);
                                    table_tg.setName("IMG");
                                	table_tg.addAttribute("SRC", basePath + "blank.gif"); 
                                	table_tg.addAttribute("WIDTH", "22");
                                
	                	            out.writeString(ServerStringUtils.encodeHtml(prompt.format));
	                	            table_tg.writeEnd("TD", out);
	                	            table_tg.setName("TD");
	                	            table_tg.addAttribute("CLASS", "checkbox");
	                	            table_tg.writeStart(out);
		                        table_tg.writeEnd("TD", out);
	                	            
	                	            
	                	            table_tg.setName("TD");
	                	            table_tg.addAttribute("CLASS", "buttonTop");
	                	            table_tg.writeStart(out);
	                	            table_tg.writeEnd("TD", out);
	                	            
	                            table_tg.writeEnd("TR", out);
                                }

//discrete value
                                if(prompt.multiSelect){
	                             // Single-value entry row. The first cell holds a 50-wide spacer
	                             // and the content cell the widget chosen by writeField.
	                             table_tg.setName("TR");
	                             table_tg.writeStart(out);
                		             table_tg.setName("TD");
                		             table_tg.addAttribute("CLASS", "preContent");
	                		         table_tg.writeStart(out);
                			         table_tg.setName("IMG");
	                	     		 table_tg.addAttribute("SRC", basePath + "blank.gif");
		                	     	 table_tg.addAttribute("WIDTH", "50");
		                	     	 table_tg.addAttribute("HEIGHT", "1");
		                		         table_tg.writeEnd("TD", out);
                    		             table_tg.setName("TD");
		                		         table_tg.addAttribute("CLASS", "content");
		            	                 table_tg.writeStart(out);
	                	                
		            	                 // Passing "discrete" makes the widget's IDs end in
		            	                 // "discrete" + i, which the page script and the insert
		            	                 // button refer to.
		            	                 writeField(out, prompt, i, "discrete");
                		         table_tg.writeEnd("TD", out);
		                		         table_tg.setName("TD");
                    		             table_tg.addAttribute("CLASS", "checkbox");
                    		   	         table_tg.writeStart(out);
		                    	         table_tg.writeEnd("TD", out);
	            			             table_tg.setName("TD");
	                    	             table_tg.addAttribute("CLASS", "buttonBottom");
                			             table_tg.writeStart(out);
                    		             // The insert button appears only for hidden prompts,
                    		             // whose chosen values are collected in the list row
                    		             // written further down.
                    		             if (prompt.hidden) writeInsertButton(out, prompt, i, "discrete");
		            	                 table_tg.writeEnd("TD", out);
		            	                 
		            	            table_tg.writeEnd("TR", out);  
				            	} 
				       
//Zwischenzeile
			            if (prompt.readOnly && prompt.multiSelect){
	           	                 // Spacer row between the discrete row and the range rows, written
	           	                 // only when both exist.
	           	                 table_tg.setName("TR");
			                 	 table_tg.addAttribute("COLSPAN", "4");
			                 	 table_tg.writeStart(out);
		        	             table_tg.setName("TD");
		            	         table_tg.addAttribute("CLASS", "emptyLine");
			                 	 table_tg.writeEnd("TD", out);;
			                 	 table_tg.writeEnd("TR", out);
                        }

//Range
				        if (prompt.readOnly){
                            // Range start row: a value input with ID "range" + i, the from
                            // caption, the widget for count "from", and the inclusion checkbox.
                            // The insert button appears only on this row and only for hidden
                            // prompts.
                            table_tg.setName("TR");
                            table_tg.writeStart(out);
		            	         table_tg.setName("TD");
		                	     table_tg.addAttribute("CLASS", "preContent");
		            	         table_tg.writeStart(out);
		                    	 // Writing the range input inside the caption cell keeps it out of
		                    	 // the grid; in text-field mode it shows up there as a visible
		                    	 // box.
		                    	 writeHiddenLine(out, prompt, i, "range");
		                    	 out.writeString(fromText);	
		                	     table_tg.writeEnd("TD", out);
		                		 table_tg.setName("TD");
		                		 table_tg.addAttribute("CLASS", "content");
		            	         table_tg.writeStart(out);
                                 writeField(out, prompt, i, "from");
		            	        table_tg.writeEnd("TD", out);
		            	        table_tg.setName("TD");
		            	        table_tg.addAttribute("CLASS", "checkbox");
		            	        table_tg.writeStart(out);
    	                        writeCheckBox(out, prompt, i, "from");
				                table_tg.writeEnd("TD", out);
		                	    table_tg.setName("TD");
		                	    table_tg.addAttribute("CLASS", "buttonBottom");
		                	    table_tg.writeStart(out);
		                	    if(prompt.hidden) writeInsertButton(out, prompt, i, "range");
		            	        table_tg.writeEnd("TD", out);
		            	             
		            	        table_tg.writeEnd("TR", out);  
				                
				                // Range end row, built like the start row with count "to".
				                // writeHiddenLine again writes an input with ID "range" + i, and
				                // the button cell stays empty.
				                table_tg.setName("TR");
		            	        table_tg.writeStart(out);
		            	        table_tg.setName("TD");
		               	        table_tg.addAttribute("CLASS", "preContent");
		            	        table_tg.writeStart(out);
				                writeHiddenLine(out, prompt, i, "range");
		                        out.writeString(toText);	
		                	    table_tg.writeEnd("TD", out);
		                	    table_tg.setName("TD");
		                	    table_tg.addAttribute("CLASS", "content");
		            	        table_tg.writeStart(out);
		                	    writeField(out, prompt, i, "to");
		            	        table_tg.writeEnd("TD", out);
		                	    table_tg.setName("TD");
		                	    table_tg.addAttribute("CLASS", "checkbox");
		            	        table_tg.writeStart(out);
				                writeCheckBox(out, prompt, i, "to");
	         	                table_tg.writeEnd("TD", out);
			               	    table_tg.setName("TD");
			               	    table_tg.addAttribute("CLASS", "buttonBottom");
				                table_tg.writeStart(out);
	                            table_tg.writeEnd("TD", out);
	                        table_tg.writeEnd("TR", out);
	                        
				            if(prompt.options.length>0){
				            	for (int dd = 0; dd < prompt.options.length; dd++) {
					    			// A preset-range picker row is added when some option splits
					    			// around "to" into more than one part, e.g. "1to5" gives
					    			// ["1","5"]. Only the first such option is needed because of
					    			// the break, and writeSelectBox itself lists every matching
					    			// option. split drops trailing empty parts, so "pluto" gives
					    			// one part and does not count, while "tomato" gives ["", "ma"]
					    			// and does.
					    			String[] tokenDiscrete = prompt.options[dd].split("to");
									if(tokenDiscrete.length>1){
				                		table_tg.setName("TR");
					            	    table_tg.writeStart(out);
					                    table_tg.setName("TD");
					                    table_tg.addAttribute("CLASS", "preContent");
					            	    table_tg.writeStart(out);
			                	        table_tg.writeEnd("TD", out);
			                	        table_tg.setName("TD");
			               	        	table_tg.addAttribute("CLASS", "content");
				            	        table_tg.writeStart(out);
			                	        // Passing "seldiscrete" makes the picker's IDs
			                	        // "selrangeseldiscrete" + i and "divseldiscrete" + i.
			                	        writeSelectBox(out, prompt, i, "seldiscrete");
				            	        table_tg.writeEnd("TD", out);
				                	    table_tg.setName("TD");
				                	    table_tg.addAttribute("CLASS", "checkbox");
			            	    	    table_tg.writeStart(out);
			            	    	    table_tg.writeEnd("TD", out);
				                	    table_tg.setName("TD");
					                    table_tg.addAttribute("CLASS", "buttonBottom");
				                	    table_tg.writeStart(out);
	                        			table_tg.writeEnd("TD", out);
					                    table_tg.writeEnd("TR", out);  		                			                			                		
						               	break;
					            	}
					            }
		        	        }
	                 }
	                 
//Zwischenzeile
	             if ((prompt.readOnly && prompt.hidden ) || 
	                 (prompt.multiSelect && prompt.hidden)){
			         // Spacer row before the list row, written when a hidden prompt also has a
			         // discrete or range row above it.
			         table_tg.setName("TR");
			         table_tg.addAttribute("COLSPAN", "4");
			         table_tg.writeStart(out);
			              table_tg.setName("TD");
			              table_tg.addAttribute("CLASS", "emptyLine");
			              table_tg.writeEnd("TD", out);
			         table_tg.writeEnd("TR", out);        
	             }
	                   
//Hidden Part with list 
	             if(prompt.hidden){
		             // List row for hidden prompts: writeMultiSelect writes the input that carries
		             // all chosen values plus the visible list, and the remove button sits beside
		             // it.
		             table_tg.setName("TR");
		             table_tg.writeStart(out);
                		 table_tg.setName("TD");
		                 table_tg.addAttribute("CLASS", "preContent");
	                	 table_tg.writeStart(out);
			             table_tg.writeEnd("TD", out);
			    	     table_tg.setName("TD");
	                	 table_tg.addAttribute("CLASS", "content");
			             table_tg.writeStart(out);
			                    
			             writeMultiSelect(out, prompt, i, "multi");
			             table_tg.writeEnd("TD", out);
			             table_tg.setName("TD");
	                	 table_tg.addAttribute("CLASS", "checkbox");
			             table_tg.writeStart(out);
			             table_tg.writeEnd("TD", out);
			
			             table_tg.setName("TD");
				         table_tg.addAttribute("CLASS", "buttonBottom");
			             table_tg.writeStart(out);
			             // The remove button gets count "multi", so its ID is "brmmulti" + i.
			             writeRemoveButton(out, prompt, i, "multi");
			             table_tg.writeEnd("TD", out);
			             table_tg.writeEnd("TR", out);  
	             }
	                    
//Prompt Table  
		         table_tg.writeEnd("TABLE", out);  
		         // Each prompt's table and DIV are closed inside the loop, so every DIV holds
		         // exactly one prompt.
		         table_tg.writeEnd("DIV", out);
                       
	   		}//for-loop

	         // Closes the right-hand cell, the row and the main table opened before the prompt
	         // list. The preserved inputs and the submit button therefore follow the main table,
	         // still inside the form.
	         table_tg.writeEnd("TD", out);
	         table_tg.writeEnd("TR", out);
	     table_tg.writeEnd("TABLE", out);
	
			//write the hidden inputs of the prompts that are not shown
         	preserve.writeTo(out);

//write submit button
            table_tg.setName("INPUT");
            // The submit control is a plain BUTTON input, so clicking it does not submit the form
            // by itself; it runs checkAll in the page script instead. Its name and value are the
            // localized submit caption.
            table_tg.addAttribute("TYPE", "BUTTON");
            table_tg.addAttribute("NAME", submitText);
	        table_tg.addAttribute("VALUE", submitText);
	        table_tg.addAttribute("ONCLICK", "checkAll()");
	        table_tg.addAttribute("CLASS", "submitButton");
	        table_tg.writeStart(out);
       table_tg.writeEnd("FORM", out);
       
////////////////// END FORM SECTION ////////////////////
///////////////// closing tags and tables//////////////////
             table_tg.writeEnd("TD", out);
             // Closes the middle layout cell, adds the empty right-hand cell and ends the row.
             table_tg.writePlainStart("TD", out);
             table_tg.writeEnd("TD", out);
    	     table_tg.writeEnd("TR", out);
    	     
		table_tg.setName("TR");
    	table_tg.addAttribute("HEIGHT", "100%");   
    	table_tg.writeStart(out);
    	
        // Third layout row of three empty cells, matching the three-cell first row.
        table_tg.writePlainStart("TD", out);
        table_tg.writeEnd("TD", out);
        
        table_tg.writePlainStart("TD", out);
        table_tg.writeEnd("TD", out);
        table_tg.writePlainStart("TD", out);
        table_tg.writeEnd("TD", out);
        
	     table_tg.writeEnd("TR", out);
	 table_tg.writeEnd("TABLE", out);
	 //write end body tag
    table_tg.writeEnd("BODY", out);
    table_tg.writeEnd("HTML", out);
    
    // Only the bytes are returned; basePath, scriptBasePath, textFieldMode and sprocCounter keep
    // the values this call left.
    return out.toBytes();
   }

    /**
     * Writes five JavaScript variables, lang_1 to lang_5, each holding one encoded validation
     * message between single quotes and ended by a semicolon. buildPage calls it between
     * scriptStart and scriptEnd, so the text lands inside the inline head script.
     */
    private final static void writeLanguageVars(ByteWriter out) {
        out.writeString("\n var lang_1 = \'");
        out.write(minimalBiggerMaximalBytes);
        out.writeString("\';\n var lang_2 = \'");
        out.write(minimalSmallerBytes);
        out.writeString("\';\n var lang_3 = \'");
        out.write(maximalBiggerBytes);
        out.writeString("\';\n var lang_4 = \'");
        out.write(onlyNumbersBytes);
        out.writeString("\';\n var lang_5 = \'");
        out.write(onlyLettersBytes);
        out.writeString("\';\n\n");
    }

    /**
     * Derives both path fields from a server base, e.g. "/app" gives scriptBasePath
     * "/app/crystalclear/" for the script variable and the same text, HTML-encoded, in basePath
     * for attributes. The base is used as given, so a base ending in "/" produces a double slash,
     * and a null base throws NullPointerException.
     */
    private final static void setBasePath(String base){
		scriptBasePath = base.concat("/crystalclear/");
		basePath = ServerStringUtils.encodeHtml(scriptBasePath);
	}

    private static String encodeJsString(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x2028 || c == 0x2029 || "\\\"'<>&".indexOf(c) >= 0) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // Pads the hex code to four digits. The largest escaped character is U+2029, so
                // four digits always suffice.
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Any value other than exactly "true", including "TRUE" or "yes", turns text-field mode off. A
     * null argument would throw, which buildPage avoids by defaulting to "false".
     */
    private final static void setTextFieldMode(String name) {
    	if (name.equals("true")){
			textFieldMode = true;
		} else {
			textFieldMode = false;
		}
	}

	/**
	 * Chooses the entry widget from maxLength. 6, 7, 14 and every unlisted value give a text line;
	 * 8 gives the false/true select of writeCalendarLine; 9, 10 and 15 give the date/time block.
	 * 11 gives a password field when separator equals "password" ignoring case, else a text line.
	 * count is passed through unchanged and becomes part of every ID, so the page script finds the
	 * field as count + nr.
	 */
	private final static void writeField(ByteWriter out, StyleSettings prompt, int nr, String count){
	    switch(prompt.maxLength){
		    case 6:
		    case 7:
                writeTextLine(out, prompt, nr, count);
				break;
			case 8:
                writeCalendarLine(out, prompt, nr, count);
				break;
			case 9:
			case 10:
			case 15:
                writeDateTimeBlock(out, prompt, nr, count);
				break;
			case 11:
			    if(prompt.separator.equalsIgnoreCase("password")){
                    writePasswordLine(out, prompt, nr, count);
				}else{
                    writeTextLine(out, prompt, nr, count);
                }	
				break;
            case 14:
                writeTextLine(out, prompt, nr, count);
                break;
			default :
                writeTextLine(out, prompt, nr, count);
		    	break;
		}
	}
	
	/**
	 * Writes one input that carries a whole prompt value for the page script, as text in
	 * text-field mode and hidden otherwise.
	 */
	private final static void writeHiddenLine(ByteWriter out, StyleSettings prompt, int nr, String count){
		out.writeString("\n<!-- HiddenLineStart -->\n");
	 	HtmlTag tg = new HtmlTag();
	    tg.setName("INPUT");
	    if(textFieldMode){
	    	tg.addAttribute("TYPE", "text");
	    } else {
	    	tg.addAttribute("TYPE", "hidden");
	    }
	    //generate different keys for the same parameters
        if (prompt.sortable) {
			// The name decides what the server receives. A visible discrete field, a range field
			// of a non-hidden prompt and any multi field get the "sproc" or "prompt" prefix; all
			// other cases get the bare counter or fontName. Example: a non-sortable prompt with
			// fontName "x" and count "range" gives "promptx" when not hidden and "x" when hidden.
			if ((count.equals("discrete") && !prompt.hidden && !prompt.readOnly) || 
			    ((count.equals("range") && !prompt.hidden)) || 
			    (count.equals("multi"))) {
                // A sortable prompt names the field from the counter instead of fontName, e.g.
                // counter 7 gives "sproc7" and leaves 8.
                tg.addAttribute("NAME", "sproc" + Integer.toString(sprocCounter++));
			}else{
                tg.addAttribute("NAME", Integer.toString(sprocCounter++));
			}
		} else {
			if ((count.equals("discrete") && !prompt.hidden && !prompt.readOnly) || 
			    (count.equals("range") && !prompt.hidden) || 
			    (count.equals("multi"))) {
                tg.addAttribute("NAME", "prompt" + ServerStringUtils.encodeHtml(prompt.fontName));
			}else{
                tg.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
			}
		}
		// ID is count + nr, e.g. "range2"; buildPage calls this twice per range prompt, once in
		// each bound's row.
		tg.addAttribute("ID", count + nr);
		tg.writeStart(out);
		out.writeString("<!-- HiddenLineEnd -->\n\n");
	}

	/**
	 * Writes a one-row table whose middle cell is a single-line select offering the prompt's
	 * options plus whichever of false and true is missing. The outer cells hold spacer images of
	 * width 22 and 19. It is used for maxLength 8.
	 */
	private final static void writeCalendarLine(ByteWriter out, StyleSettings prompt, int nr, String count){
	 	HtmlTag tg = new HtmlTag();
	    tg.setName("TABLE");
		tg.addAttribute("CLASS", "stdTable");
		tg.writeStart(out);
			tg.setName("TR");
			tg.writeStart(out);
	 		    tg.setName("TD"); 	// write button 
		        tg.addAttribute("CLASS", "calendarButton"); 
		        tg.writeStart(out);
                tg.setName("IMG");
				tg.addAttribute("SRC", basePath + "blank.gif"); 
				tg.addAttribute("WIDTH", "22");
				tg.writeStart(out);
			tg.writeEnd("TD", out);
			tg.setName("TD"); 	//write Logic String
		    tg.addAttribute("CLASS", "contentBar"); 
			tg.writeStart(out);
			out.writeString("\n<!-- LogicalStart -->\n");
			HtmlTag select = new HtmlTag();
			select.setName("SELECT");
			select.addAttribute("SIZE", "1");
			//generate different keys for the same parameters
	        if(prompt.sortable){
				if(count.equals("discrete")){
                    select.addAttribute("NAME", "sproc" + Integer.toString(sprocCounter++));
				}else{
                    select.addAttribute("NAME", Integer.toString(sprocCounter++));
				}
			}else{
				if(count.equals("discrete")){
                    select.addAttribute("NAME", "prompt"+ ServerStringUtils.encodeHtml(prompt.fontName));
				}else{
                    select.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
				}
			}
		
	        select.addAttribute("CLASS", "DateTime");
	        select.writeStart(out);
			//write all available options
			if(prompt.options != null && prompt.options.length != 0){
				boolean empty = true;
				boolean hasTrue = false;
				boolean hasFalse = false;
				for (int dd = 0; dd < prompt.options.length; dd++) {
		            if(prompt.options[dd].equalsIgnoreCase("true")){
		        	   hasTrue = true;
		            }
		            if(prompt.options[dd].equalsIgnoreCase("false")){
		        	   hasFalse = true;
		            }
				        // the first option is the default
				        HtmlTag item = new HtmlTag();
				        item.setName("OPTION");
				        item.addAttribute("VALUE", ServerStringUtils.encodeHtml(prompt.options[dd]));
				        // Every option of this select gets the same ID, "lg" + count + nr.
				        item.addAttribute("ID", "lg" + count + nr);
				        if (empty) {
				            item.addAttribute("SELECTED", null);
					        empty = false;
				        }
				        item.writeStart(out);
				        if(prompt.required){
                            out.writeString(ServerStringUtils.encodeHtml(prompt.values[dd]));
				        }else{
                            out.writeString(ServerStringUtils.encodeHtml(prompt.options[dd]));
				        }
				        item.writeEnd("OPTION", out);
				}
				// After the given options, false and then true are appended when no option equals
				// them ignoring case, e.g. options {"true"} give true (selected) followed by
				// false.
				if(!hasFalse){
  			        HtmlTag item = new HtmlTag();
			        item.setName("OPTION");
			        item.addAttribute("VALUE", "false");
				    item.addAttribute("ID", "lg" + count + nr);
			        item.writeStart(out);
                    out.writeString(falseText);
			        item.writeEnd("OPTION", out);
				}
		        if(!hasTrue){
	     			    HtmlTag item = new HtmlTag();
	     			    item.setName("OPTION");
		     	        item.addAttribute("VALUE", "true");
		     	        item.addAttribute("ID", "lg" + count + nr);
		     	        item.writeStart(out);
                		out.writeString(trueText);
		     	        item.writeEnd("OPTION", out);
	
		     	 }									     		
			}else{
				// no options given: write false and true
				HtmlTag item = new HtmlTag();
				item.setName("OPTION");
				item.addAttribute("VALUE", "false");
				item.addAttribute("ID", "lg" + count + nr);
				item.addAttribute("SELECTED", null);	
				item.writeStart(out);
                out.writeString(falseText);
				item.writeEnd("OPTION", out);
					    		
				item = new HtmlTag();
				item.setName("OPTION");
				item.addAttribute("VALUE", "true");
				item.addAttribute("ID", "lg" + count + nr);
				item.writeStart(out);
                out.writeString(trueText);
				item.writeEnd("OPTION", out);
	 		}
			
			select.writeEnd("SELECT", out);
			out.writeString("<!-- LogicalEnd -->\n\n");
			tg.writeEnd("TD", out);
			tg.setName("TD");						//write "pull down" Button
			tg.addAttribute("CLASS", "dropdown"); 
			tg.writeStart(out);
			tg.setName("IMG");
			tg.addAttribute("SRC", basePath + "blank.gif");
			tg.addAttribute("WIDTH", "19");
	        tg.writeStart(out);
	        tg.writeEnd("TD", out);
        
        tg.writeEnd("TR", out);
    tg.writeEnd("TABLE", out);
 }
	
 	/**
 	 * Writes the bevelled delete image for a prompt's value list; its click calls removeElement
 	 * with the prompt index. Mouse-over swaps the light and dark border colours so the image looks
 	 * pressed, and mouse-out restores them. A sortable prompt spends one sprocCounter value on its
 	 * name.
 	 */
 	private final static void writeRemoveButton(ByteWriter out, StyleSettings prompt, int nr, String count){
        out.writeString("\n<!-- RemoveButtonStart -->\n");
		HtmlTag tg = new HtmlTag();
	    tg.setName("IMG");
	    tg.addAttribute("STYLE", "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
	    tg.addAttribute("SRC", basePath + "delete.gif"); 
	    tg.addAttribute("HEIGHT", "20");
        tg.addAttribute("WIDTH", "20");
  	    if(prompt.sortable){
  	        tg.addAttribute("NAME", Integer.toString(sprocCounter++));
  	    }else{
  	        tg.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));	
		}
  	    tg.addAttribute("VALUE", removeText);
  	    // ID is "brm" + count + nr, e.g. "brmmulti3" for the list row of prompt 3.
  	    tg.addAttribute("ID", "brm" + count + nr);
  	    tg.addAttribute("ONMOUSEOVER", "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'");
  	    tg.addAttribute("ONMOUSEOUT", "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'");
  		tg.addAttribute("ONCLICK", "removeElement(\'" + nr + "\')");
  		tg.writeStart(out);
 	    out.writeString("<!-- RemoveButtonEnd -->\n\n");
	}

 	/**
 	 * Writes the bevelled plus image that adds an entry to the prompt's list. Its ID is "bin" +
 	 * count + nr, and a sortable prompt spends one counter value on its name, like the remove
 	 * button.
 	 */
 	private final static void writeInsertButton(ByteWriter out, StyleSettings prompt, int nr, String count){
 	    out.writeString("\n<!-- InsertButtonStart -->\n");
        HtmlTag tg = new HtmlTag();
	    tg.setName("IMG");
	    tg.addAttribute("STYLE", "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
  		tg.addAttribute("SRC", basePath + "plus.gif");
  		tg.addAttribute("HEIGHT", "20");
        tg.addAttribute("WIDTH", "20");
        if(prompt.sortable){	 		
  			tg.addAttribute("NAME", Integer.toString(sprocCounter++)); 
  		}else{
  			tg.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
		}
		tg.addAttribute("VALUE", insertText);
		tg.addAttribute("ID", "bin" + count + nr);
		tg.addAttribute("ONMOUSEOVER", "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'");
		tg.addAttribute("ONMOUSEOUT", "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'");
		// The click passes both the prompt index and count, e.g. addElement('3','range'), so the
		// script knows which row's fields to read.
		tg.addAttribute("ONCLICK", "addElement(\'" + nr + "\',\'" + count + "\')");
		tg.writeStart(out);
		out.writeString("<!-- InsertButtonEnd -->\n\n");
	}
	
	/**
	 * Password variant of the text line, used for maxLength 11 with separator "password". The same
	 * spacer cells surround a password input of ID count + nr, and there is no dropdown list.
	 */
	private final static void writePasswordLine(ByteWriter out, StyleSettings prompt, int nr, String count){
	 	HtmlTag tg = new HtmlTag();
	    tg.setName("TABLE");
		tg.addAttribute("CLASS", "stdTable");
		tg.writeStart(out);
			tg.setName("TR");
			tg.writeStart(out);
	 		    tg.setName("TD"); 	// write button 
		        tg.addAttribute("CLASS", "calendarButton"); 
		        tg.writeStart(out);
                tg.setName("IMG");
				tg.addAttribute("SRC", basePath + "blank.gif"); 
				tg.addAttribute("WIDTH", "22");
				tg.writeStart(out);
			tg.writeEnd("TD", out);
			tg.setName("TD"); 	//write Text String
		    tg.addAttribute("CLASS", "contentBar"); 
			tg.writeStart(out);
			out.writeString("\n<!-- PasswordLineStart -->\n");
	        HtmlTag item = new HtmlTag();
	        item.setName("INPUT");
	        item.addAttribute("TYPE", "password");
	        // Only a "discrete" field gets the "sproc" or "prompt" prefix; from and to fields get
	        // the bare counter or fontName.
	        if(prompt.sortable){
	            if(count.equals("discrete")){
				    item.addAttribute("NAME", "sproc" + Integer.toString(sprocCounter++));
				}else{
					item.addAttribute("NAME", Integer.toString(sprocCounter++));
				}
			}else{
				if(count.equals("discrete")){
					item.addAttribute("NAME", "prompt" + ServerStringUtils.encodeHtml(prompt.fontName));
				}else{
					item.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
				}
			}
	        // The preset comes from pattern. "''" gives no value, text with neither a leading nor
	        // a trailing quote is used as it is, and anything else loses its first and last
	        // character, e.g. "'abc'" becomes "abc".
	        if (prompt.pattern != null) {
	            if(!prompt.pattern.equals("''")){
			       if(!prompt.pattern.startsWith("'") && !prompt.pattern.endsWith("'")){
                       item.addAttribute("VALUE", ServerStringUtils.encodeHtml(prompt.pattern));
				   }else{
       			       item.addAttribute("VALUE",ServerStringUtils.encodeHtml(prompt.pattern.substring(1,prompt.pattern.length()-1)));
				   }
	           }
	        }
	        item.addAttribute("ID", count + nr);
	        item.addAttribute("CLASS", "contentText");
	        item.writeStart(out);
			out.writeString("<!-- PasswordLineEnd -->\n\n");
					
			tg.writeEnd("TD", out);
			tg.setName("TD");							//write "pull down" Button
			tg.addAttribute("CLASS", "dropdown"); 
			tg.writeStart(out);
			tg.setName("IMG");
            tg.addAttribute("SRC", basePath + "blank.gif");
		    tg.addAttribute("WIDTH", "19");
	        tg.writeStart(out);
	        tg.writeEnd("TD", out);
        
        tg.writeEnd("TR", out);
    tg.writeEnd("TABLE", out);
 }

 	/**
 	 * Writes the inclusion checkbox for a range bound. buildPage calls it only with "from" and
 	 * "to", so the name is the bare counter or fontName. Its value is the encoded pattern, or
 	 * empty without one, and its ID is "ch" + count + nr.
 	 */
 	private final static void writeCheckBox(ByteWriter out, StyleSettings prompt, int nr, String count){
		out.writeString("\n<!-- CheckBoxStart -->\n");
	    HtmlTag tg = new HtmlTag();
	    tg.setName("INPUT");
	    tg.addAttribute("TYPE", "checkbox");
	    
	    //generate different keys for the same parameters
        if(prompt.sortable){
			if(count.equals("discrete")){
                tg.addAttribute("NAME", "sproc" + Integer.toString(sprocCounter++));	
			}else{
                tg.addAttribute("NAME", Integer.toString(sprocCounter++));
			}
		}else{
			if(count.equals("discrete")){
                tg.addAttribute("NAME", "prompt" + ServerStringUtils.encodeHtml(prompt.fontName));
			}else{
                tg.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
			}
		}
		if (prompt.pattern != null) {
            tg.addAttribute("VALUE", ServerStringUtils.encodeHtml(prompt.pattern));
		} else {
            tg.addAttribute("VALUE", "");
        }
		tg.addAttribute("ID", "ch" + count + nr);
		// A change calls parseToRange for this bound, so the range value is rebuilt whenever
		// inclusion is toggled.
		tg.addAttribute("ONCHANGE", "parseToRange(\'" + nr + "\',\'" + count + "\')");
		// A pattern containing "to" presets the box: from is checked unless the pattern contains
		// "_to", and to is checked unless it contains "to_". Example: "1to5" checks both, "1_to5"
		// checks only to, and "1_to_5" checks neither. Without "to" in the pattern, both boxes
		// stay unchecked.
		if(prompt.pattern != null){
			if(prompt.pattern.indexOf("to")>-1){
				if(prompt.pattern.indexOf("_to") == -1 && count.equals("from")){
                    tg.addAttribute("CHECKED", null);
				}
				if(prompt.pattern.indexOf("to_") == -1 && count.equals("to")){
                    tg.addAttribute("CHECKED", null);
				}
			}
		}
		tg.writeStart(out);
		out.writeString("<!-- CheckBoxEnd -->\n\n");
		// The caption bytes follow the box directly, after the closing comment marker.
		out.write(checkboxScript);
	}
	    
	 /**
	  * Writes the picker for preset ranges: a row with an element of ID "selrange" + count + nr
	  * and an arrow button when options exist. It is followed by a hidden, absolutely positioned
	  * DIV "div" + count + nr holding a five-row select.
	  */
	 private final static void writeSelectBox(ByteWriter out, StyleSettings prompt, int nr, String count){
		HtmlTag tg = new HtmlTag();
	    tg.setName("TABLE");
		tg.addAttribute("CLASS", "stdTable");
		tg.writeStart(out);
			tg.setName("TR");
			tg.writeStart(out);	
	 		    tg.setName("TD"); 	// write button 
		        tg.addAttribute("CLASS", "calendarButton"); 
		        tg.writeStart(out);
                tg.setName("IMG");
				tg.addAttribute("SRC", basePath + "blank.gif"); 
				tg.addAttribute("WIDTH", "22");
				tg.writeStart(out);
			tg.writeEnd("TD", out);
			tg.setName("TD"); 
			tg.writeStart(out);
			out.writeString("\n<!-- SelectBoxStart -->\n");
	    	HtmlTag item = new HtmlTag();
	        item.setName("text");
	        // A sortable prompt spends one counter value on this element's name.
	        if(prompt.sortable){
		    	item.addAttribute("NAME", Integer.toString(sprocCounter++));
		    }else{
		    	item.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
	        }
	        item.addAttribute("CLASS", "contentBar");
	        item.addAttribute("ID", "selrange" + count + nr);
			item.writeStart(out);
			
			out.writeString("<!-- SelectBoxEnd -->\n\n");
		
			tg.writeEnd("TD", out);
			tg.setName("TD");							//write "pull down" Button
			tg.addAttribute("CLASS", "dropdown"); 
			tg.writeStart(out);
		    	
			if(prompt.options.length > 0){
				tg.setName("IMG");
		        tg.addAttribute("STYLE", "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
			    tg.addAttribute("SRC", basePath + "arrow.gif"); 
			    tg.addAttribute("HEIGHT", "20");
		        tg.addAttribute("WIDTH", "17");
				tg.addAttribute("ID", "ButtonDropdown" + count + nr);
		        tg.addAttribute("ONMOUSEOVER", "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer';");
	            tg.addAttribute("ONMOUSEOUT", "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default';");
	            // The arrow's click passes the selrange, div, sel and ButtonDropdown IDs to
	            // menuActivate, so those four IDs must keep the same count + nr suffix.
	            tg.addAttribute("ONCLICK", "menuActivate('selrange" + count + nr + "', '" + "div" + count + nr + "', '" + "sel" + count + nr + "', '" + "ButtonDropdown" + count + nr + "');");
		        tg.writeStart(out);
			}
			tg.writeEnd("TD", out);
		    tg.writeEnd("TR", out);  		                			                			                		
		tg.writeEnd("TABLE", out);
    
	    //write DIV popup
        out.writeString("\n<!-- SelectBoxDivStart -->\n");
		tg.setName("DIV");
		tg.addAttribute("ID", "div" + count + nr);
		tg.addAttribute("STYLE", "position:absolute; display:none; top:0px;left:0px;z-index:10000;");
		tg.addAttribute("ONMOUSEOVER", "oOverMenu=\'div" + count + nr + "\';");
		tg.addAttribute("ONMOUSEOUT", "oOverMenu=false;");
		tg.writeStart(out);
		tg.setName("SELECT");
		tg.addAttribute("SIZE", "5");
		tg.addAttribute("ID", "");
		tg.addAttribute("STYLE", "width: 378;");
		// For maxLength 9, 10 or 15, a click also re-parses the from and to time fields, after
		// copying the choice into the selrange element and into the range input of this prompt.
		if(prompt.maxLength == 9 || prompt.maxLength == 10 || prompt.maxLength == 15){
			tg.addAttribute("ONCLICK", "textSet(\'selrange" + count + nr + "\',this.value),textSet(\'" + "range" + nr + "\',this.value),parseFromRange(\'" + nr + "\',\'" + count + "\'),parseFromTime(\'" + nr + "\',\'" + "from" + "\'),parseFromTime(\'" + nr + "\',\'" + "to" + "\');");
		}else{
			tg.addAttribute("ONCLICK", "textSet(\'selrange" + count + nr + "\',this.value),textSet(\'" + "range" + nr + "\',this.value),parseFromRange(\'" + nr + "\',\'" + "range" + "\');");
		}
		tg.addAttribute("ONKEYPRESS","comboKey(\'DateTime" + count + nr + "\',this);");
		tg.writeStart(out);
		// Only options that split around "to" are listed, the opposite of the text line's list.
		// Single quotes are removed from them, e.g. "'1'to'5'" becomes "1to5". The label is
		// values[i] when required is set and the unquoted option otherwise.
		for (int i = 0; i < prompt.options.length; i++) {
			String[] rangeSeg = prompt.options[i].split("to");
			if(rangeSeg.length > 1){
				String[] quoteSeg = (prompt.options[i]).split("\'");
				String buffer = "";
				for(int k = 0;k<quoteSeg.length;k++){
					buffer = buffer + quoteSeg[k];
				}
				tg.setName("OPTION");
                tg.addAttribute("VALUE", ServerStringUtils.encodeHtml(buffer));
				tg.writeStart(out);	
				if(prompt.required){
                    out.writeString(ServerStringUtils.encodeHtml(prompt.values[i]));
				}else{
					out.writeString(ServerStringUtils.encodeHtml(buffer));
				}
				tg.writeEnd("OPTION", out);
			}
		}
		tg.writeEnd("SELECT", out);
 		tg.writeEnd("DIV", out);
		out.writeString("<!-- SelectBoxDivEnd -->\n\n");
	 }
	
	 /**
	  * Writes a text entry with its dropdown: a one-row table with a spacer, the input of ID count
	  * + nr, and an arrow button or spacer. It is followed by a hidden DIV "div" + count + nr with
	  * a five-row select of the options that are not ranges.
	  */
	 private final static void writeTextLine(ByteWriter out, StyleSettings prompt, int nr, String count){
	 	HtmlTag tg = new HtmlTag();
	    tg.setName("TABLE");
		tg.addAttribute("CLASS", "stdTable");
		tg.writeStart(out);
			tg.writePlainStart("TR", out);
			tg.setName("TD"); 	// write button 
		    tg.addAttribute("CLASS", "calendarButton"); 
		    tg.writeStart(out);
            tg.setName("IMG");
			tg.addAttribute("SRC", basePath + "blank.gif"); 
			tg.addAttribute("WIDTH", "22");
			tg.writeStart(out);
			tg.writeEnd("TD", out);
			tg.setName("TD"); 	//write Text String
		    tg.addAttribute("CLASS", "contentBar"); 
			tg.writeStart(out);
			out.writeString("\n<!-- TextLineStart -->\n");
	        HtmlTag item = new HtmlTag();
	        item.setName("INPUT");
	        item.addAttribute("TYPE", "text");
	        if(prompt.sortable){
				// Naming follows the same rules as writeHiddenLine: the prefix marks a visible
				// discrete field, a range field of a non-hidden prompt, or a multi field.
				if((count.equals("discrete") && !prompt.hidden  && !prompt.readOnly) || 
				   count.equals("range")     && !prompt.hidden  || 
				   count.equals("multi") ){
					item.addAttribute("NAME", "sproc" + Integer.toString(sprocCounter++));
				}else{
					item.addAttribute("NAME", Integer.toString(sprocCounter++));
				}
			}else{
				if((count.equals("discrete") && !prompt.hidden  && !prompt.readOnly) || 
				   count.equals("range")     && !prompt.hidden  || 
				   count.equals("multi") ) {
					item.addAttribute("NAME", "prompt" + ServerStringUtils.encodeHtml(prompt.fontName));
				}else{
					item.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
				}
			}
	        item.addAttribute("CLASS", "contentText");
	        item.addAttribute("ID", count + nr);
	        // Range bounds update the range value on every key release through parseToRange.
	        if(count.equals("from") || count.equals("to")){
	        	item.addAttribute("ONKEYUP", "parseToRange(\'" +nr + "\',\'" + count + "\');");
	    	}
	    	
	        // The preset VALUE comes from at most one of the branches below. For a non-hidden
	        // prompt, a discrete field uses formatPreset(pattern) or else the default value when
	        // options exist; from and to take their part of splitRange. A hidden prompt with
	        // options gets the default value.
	        if (!prompt.hidden) {
	       		if(!(count.equals("from") || count.equals("to"))){
	       			if (prompt.pattern != null) {
	                   item.addAttribute("VALUE", PromptValues.formatPreset(prompt.pattern));
					} else if(prompt.options != null && prompt.options.length > 0){
	                   item.addAttribute("VALUE", PromptValues.getDefaultValue(prompt));
					}
				}
			}
	        if (!prompt.hidden && count.equals("from") && !count.equals("to")) {
	            if(prompt.pattern != null){
					item.addAttribute("VALUE", PromptValues.splitRange(prompt.pattern)[0]);			        	
	            }else{
					// Without a pattern, the first option decides: a range option is split, and
					// any other option gives the default value. With no options, the field stays
					// empty.
					int k=0;
					if(k<prompt.options.length){
						if(prompt.options[k].indexOf("to") > -1){
							item.addAttribute("VALUE", PromptValues.splitRange(prompt.options[k])[0]);			        	
	    				}else{
							item.addAttribute("VALUE", PromptValues.getDefaultValue(prompt));			        	
						}
					}
	            }
			}

	        if (!prompt.hidden && !count.equals("from") && count.equals("to")) {
	            if(prompt.pattern != null){
					// Index 1 of splitRange is the upper bound, matching index 0 used for the from
					// field above.
					item.addAttribute("VALUE", PromptValues.splitRange(prompt.pattern)[1]);			        	
	            }else{
					int k=0;
					if(k<prompt.options.length){
						if(prompt.options[k].indexOf("to") > -1){
							item.addAttribute("VALUE", PromptValues.splitRange(prompt.options[k])[1]);			        	
	    				}else{
							item.addAttribute("VALUE", PromptValues.getDefaultValue(prompt));			        	
				    	}
				    }
	            }
			}
	        if (prompt.hidden && prompt.options != null && prompt.options.length > 0) {
				item.addAttribute("VALUE", PromptValues.getDefaultValue(prompt));			        	
	        } 	        	
	        
	        // A prompt with visible false is rendered disabled. Such prompts reach this point only
	        // with more than one values entry, since buildPage turns the others into hidden
	        // inputs.
	        if (prompt.visible == false) item.addAttribute("DISABLED", null);
            
	        item.writeStart(out);
			out.writeString("<!-- TextLineEnd -->\n\n");
					
			tg.writeEnd("TD", out);
			tg.setName("TD");							//write "pull down" Button
			tg.addAttribute("CLASS", "dropdown"); 
			tg.writeStart(out);
		    	
			// The arrow opens the popup list, and without options a 19-wide spacer keeps the
			// column width.
			if(prompt.options.length > 0){
				tg.setName("IMG");
				tg.addAttribute("SRC", basePath + "arrow.gif"); 
			    tg.addAttribute("WIDTH", "17");
			    tg.addAttribute("HEIGHT", "20");
				tg.addAttribute("ID", "ButtonDropdown" + count + nr);
				tg.addAttribute("STYLE", "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
				tg.addAttribute("ONMOUSEOVER", "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'");
				tg.addAttribute("ONMOUSEOUT", "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'");
				// The click passes the input, DIV, list and button IDs to menuActivate; the input
				// ID here is count + nr itself.
				tg.addAttribute("ONCLICK", "menuActivate('" + count + nr + "', '" + "div" + count + nr + "', '" + "sel" + count + nr + "', '" + "ButtonDropdown" + count + nr + "');");
				tg.writeStart(out);
			}else{
				tg.setName("IMG");
				tg.addAttribute("SRC", basePath + "blank.gif"); 
			    tg.addAttribute("WIDTH", "19");
			    tg.writeStart(out);
	        }
	        tg.writeEnd("TD", out);
	        tg.writeEnd("TR", out);
    	tg.writeEnd("TABLE", out);

	    //write DIV popup
        out.writeString("\n<!-- TextLineDivStart -->\n");
		tg.setName("DIV");
		tg.addAttribute("ID", "div" + count + nr);
		tg.addAttribute("STYLE", "position:absolute; display:none; top:0px;left:0px;z-index:10000");
		tg.addAttribute("ONMOUSEOVER", "oOverMenu=\'div" + count + nr + "\';");
		tg.addAttribute("ONMOUSEOUT", "oOverMenu=false;");
		tg.writeStart(out);
		tg.setName("SELECT");
		tg.addAttribute("SIZE", "5");
		tg.addAttribute("ID", "");
		tg.addAttribute("STYLE", "width: 378;");
		// Clicking an entry copies its value into the input count + nr; for range bounds it also
		// updates the range through parseToRange.
		if(count.equals("from") || count.equals("to")){	
			tg.addAttribute("ONCLICK", "textSet(\'"+ count + nr + "\',this.value),textSet(\'"+ count + nr + "\',this.value)"+",parseToRange(\'"+nr+"\',\'"+count+"\');");
		}else{
				tg.addAttribute("ONCLICK", "textSet(\'"+ count + nr + "\',this.value),textSet(\'"+ count + nr + "\',this.value);");
		}
		tg.addAttribute("ONKEYPRESS","comboKey(\'" + count + nr + "\',this);");
		tg.writeStart(out);
		// Lists only options that do not split around "to", e.g. "abc" and "pluto" but not "1to5".
		// The value strips a surrounding pair of single quotes.
		for (int i = 0; i < prompt.options.length; i++) {
			    String[] rangeSeg = prompt.options[i].split("to");
			    if(rangeSeg.length == 1){
			    	tg.setName("OPTION");
				    if(prompt.options[i].startsWith("'") && prompt.options[i].endsWith("'")){
    			    	tg.addAttribute("VALUE", ServerStringUtils.encodeHtml(prompt.options[i].substring(1,prompt.options[i].length()-1)));
    			    }else{
    			    	tg.addAttribute("VALUE", ServerStringUtils.encodeHtml(prompt.options[i]));				
    			    }
    			    tg.writeStart(out);	
    			    // With required set, the label is just values[i] with a surrounding pair of
    			    // quotes removed; a null entry gives an empty label.
    			    if(prompt.required){
        				if(prompt.values[i] != null && prompt.values[i].startsWith("'") && prompt.values[i].endsWith("'")){
    				        out.writeString(ServerStringUtils.encodeHtml(prompt.values[i].substring(1,prompt.values[i].length()-1)));
    		    	    }else if(prompt.values[i] != null){
                            out.writeString(ServerStringUtils.encodeHtml(prompt.values[i]));
                        }
    			    }else{
   						// Otherwise the label is the option text, unquoted. It is followed by " -
   						// " and values[i] when that entry is non-null and the comparison with the
   						// empty literal fails, e.g. option "'A'" with value "Alpha" gives value A
   						// and label "A - Alpha".
   						if(prompt.options[i].startsWith("'") && prompt.options[i].endsWith("'")){
                        	if(prompt.values[i] == ""){
                            	out.writeString(ServerStringUtils.encodeHtml(prompt.options[i].substring(1,prompt.options[i].length()-1)));
                        	}else{
                            	out.writeString(ServerStringUtils.encodeHtml(prompt.options[i].substring(1,prompt.options[i].length()-1)));
                            	if(prompt.values[i] != null){
                                	out.writeString(" - ");
                                	out.writeString(ServerStringUtils.encodeHtml(prompt.values[i]));
                            	}
                        	}
                    	}else{
                    		if(prompt.values[i] == ""){
                    			out.writeString(ServerStringUtils.encodeHtml(prompt.options[i]));
                    		}else{
    	                        out.writeString(ServerStringUtils.encodeHtml(prompt.options[i]));
    		                    if(prompt.values[i] != null){
                            		out.writeString(" - ");
                                	out.writeString(ServerStringUtils.encodeHtml(prompt.values[i]));
                            	}
    		                }
                    	}
    			    }
    			    tg.writeEnd("OPTION", out);
    			}
		}
		tg.writeEnd("SELECT", out);
 		tg.writeEnd("DIV", out);
		out.writeString("<!-- TextLineDivEnd -->\n\n");
	 }

 	/**
 	 * Writes the date/time widget for maxLength 9, 10 and 15. Its parts are an input of ID
 	 * "DateTime" + count + nr holding the whole value, a two-row table with captions, a calendar
 	 * button and separate date and time inputs. After these come the popup list of non-range
 	 * options and an inline script that binds the calendar to the whole-value input.
 	 */
 	private final static void writeDateTimeBlock(ByteWriter out,StyleSettings prompt, int nr, String count){
 		out.writeString("\n<!-- DateTimeBlockStart -->\n");
        HtmlTag hiddenText = new HtmlTag();
        hiddenText.setName("INPUT");
		if(textFieldMode){
	    	hiddenText.addAttribute("TYPE", "text");
	    } else {
	    	hiddenText.addAttribute("TYPE", "hidden");
	    }
        // The whole-value input always carries a prefixed name, the "sproc" counter name or
        // "prompt" plus fontName, whatever count is.
        if(prompt.sortable){
            //generate different keys for the same parameters			
			hiddenText.addAttribute("NAME", "sproc" + Integer.toString(sprocCounter++));
        }else{
			hiddenText.addAttribute("NAME", "prompt" + ServerStringUtils.encodeHtml(prompt.fontName));
        }
		hiddenText.addAttribute("ID", "DateTime" + count + nr);
        hiddenText.addAttribute("CLASS", "DateTime");
		// The preset is the pattern or, without one, options[0]. A bracketed value is a
		// comma-separated list whose first element is taken. Because the tokenizer splits at every
		// comma, "Date(" and "Time(" take two more tokens, "DateTime(" five more, and a quoted
		// text runs until a token ends in a quote. Example: "[Time(10,20,30),Time(1,2,3)]" gives
		// "Time(10,20,30)". Too few tokens throw NoSuchElementException, and a pattern of "''"
		// leaves no value.
		if (prompt.pattern != null) {
			if(!prompt.pattern.equals("''")){
    			if(prompt.pattern.startsWith("[") && prompt.pattern.endsWith("]")){
     				String sub = new String(prompt.pattern.substring(1,prompt.pattern.length()-1));
     		       	StringTokenizer st = new StringTokenizer(sub,",");
 		            String all;
					if(st.hasMoreTokens()){
        		        all = new String(st.nextToken());
            			if(all.startsWith("Date(")){
    	        	        all = all + "," + st.nextToken() + "," + st.nextToken();	
    		        	}
			    		if(all.startsWith("Time(")){
 	        		        all = all + "," + st.nextToken() + "," +	st.nextToken();	
    	        			}
			            if(all.startsWith("DateTime(")){
        		           	all = all + "," + st.nextToken() + "," + st.nextToken();
                       		all = all + "," + st.nextToken() + "," + st.nextToken() + "," + st.nextToken();	
			    		}
			    		if(all.startsWith("'") && !all.endsWith("'")){
			    			String sub1;
            				do{
            					sub1 = new String(st.nextToken());
     		            		all = all + "," + sub1;
	            			}while(!sub1.endsWith("'"));
		                }
				        // Surrounding quotes are removed, e.g. "['a,b','c']" first joins "'a" and
				        // "b'" into "'a,b'" and then yields "a,b".
				        if(all.startsWith("'") && all.endsWith("'")){
	    			        all = all.substring(1,all.length()-1);
	        			}
    			        hiddenText.addAttribute("VALUE", ServerStringUtils.encodeHtml(all));
					}
				}else{
			        hiddenText.addAttribute("VALUE", ServerStringUtils.encodeHtml(prompt.pattern));
				}
            }
        }else if(prompt.options.length != 0 && prompt.options[0] != null){
          if(prompt.options[0].startsWith("[") && prompt.options[0].endsWith("]")){
		    String tmp = new String(prompt.options[0].substring(1,prompt.options[0].length()-1));
     		StringTokenizer st = new StringTokenizer(tmp,",");
     		
            String prePart;
			if(st.hasMoreTokens()){
				prePart = new String(st.nextToken());
        		if(prePart.startsWith("Date(")){
	        		prePart = prePart + "," + st.nextToken() + "," + st.nextToken();
	        	}
		    	if(prePart.startsWith("Time(")){
 	        		prePart = prePart + "," + st.nextToken() + "," + st.nextToken();
	        	}
		        if(prePart.startsWith("DateTime(")){
		        	prePart = prePart + "," + st.nextToken() + "," + st.nextToken() + "," + st.nextToken();
                    prePart = prePart + "," + st.nextToken() + "," + st.nextToken();	
				}
		    	if(prePart.startsWith("'") && !prePart.endsWith("'")){
		    		String sub;
           			do{
           				sub = new String(st.nextToken());
       		    		prePart = prePart + "," + sub;
   					}while(!sub.endsWith("'"));
			    }
        		if(prePart.startsWith("'") && prePart.endsWith("'")){
	        		prePart = prePart.substring(1,prePart.length()-1);
	        	}
	    	    hiddenText.addAttribute("VALUE", ServerStringUtils.encodeHtml(prePart));
			}
		  }else{
	  	    hiddenText.addAttribute("VALUE", ServerStringUtils.encodeHtml(prompt.options[0]));
          }
        }
        // The whole-value input is written before the visible table, outside it.
        hiddenText.writeStart(out);
        out.writeString("<!-- DateTimeBlockEnd -->\n\n");
        
        HtmlTag table = new HtmlTag();
        table.setName("TABLE");
		table.addAttribute("CLASS", "stdTable");
		table.writeStart(out);
			table.writePlainStart("TR", out);
	 		table.setName("TD"); 	// write button 
		    table.addAttribute("CLASS", "calendarButton"); 
			table.writeStart(out);
	        table.setName("IMG");
			table.addAttribute("SRC", basePath + "blank.gif"); 
			table.addAttribute("WIDTH", "22");
			table.writeStart(out);
			table.writeEnd("TD", out);
			table.setName("TD");		//write Text String
			table.addAttribute("CLASS", "DateTime"); 
			table.writeStart(out);
			// Caption row: the date caption for 9 and 15, the time caption for 10 and 15.
			if(prompt.maxLength == 9 || prompt.maxLength == 15){
          	  	out.writeString(dateText);
			}
			table.writeEnd("TD", out);
			table.setName("TD");
			table.addAttribute("CLASS", "DateTime"); 
			table.writeStart(out);
			if(prompt.maxLength == 10 || prompt.maxLength == 15){
          	  	out.writeString(timeText);
			}
	
			table.writeEnd("TD", out);
			table.setName("TD");		//write "pull down" Button
			table.addAttribute("CLASS", "dropdownButton"); 
			table.writeStart(out);
			table.setName("IMG");
	  		table.addAttribute("SRC", basePath + "blank.gif");
	  		table.addAttribute("WIDTH", "19");
	  		table.writeStart(out);
	        table.writeEnd("TD", out);
        
        table.writeEnd("TR", out);
        table.writePlainStart("TR", out);
 	   		table.setName("TD");		//write button 
 	   		table.addAttribute("CLASS", "calendarButton"); 
       		table.writeStart(out);
			// The calendar button is left out for 10. Hovering parses the current value into the
			// calendar fields via parseToCalendar, and leaving parses between the time inputs and
			// the whole value.
			if(prompt.maxLength != 10){
	        	table.setName("IMG");
			    table.addAttribute("SRC", basePath + "date.gif"); 
			    table.addAttribute("WIDTH", "20");
 			    table.addAttribute("HEIGHT", "20");
				table.addAttribute("ID", "ButtonDateTime" + count + nr);
			    table.addAttribute("STYLE", "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
			    table.addAttribute("ONMOUSEOVER", new StringBuffer().append("parseToCalendar(\'" + nr + "\',\'"+ count + "\'),").append("this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'").toString());
               	    table.addAttribute("ONMOUSEOUT", new StringBuffer().append("parseFromTime(\'" + nr + "\',\'" + count + "\'),parseToTime(\'" + nr + "\',\'" + count + "\'),").append("this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'").toString());
               
			    table.writeStart(out);
			}
 	   		table.writeEnd("TD", out);
        
 			table.setName("TD");			//write Text String
	        table.addAttribute("CLASS", "DateTime");
 			table.writeStart(out);
 			
	        HtmlTag item = new HtmlTag();
	        item.setName("INPUT");
	        // The date input is a text box for 9 and 15 and the time input for 10 and 15; the
	        // other is still written, as a hidden input. Both are named by the bare fontName and
	        // get IDs "Date" + count + nr and "Time" + count + nr.
	        if(prompt.maxLength == 9 || prompt.maxLength == 15){
	            item.addAttribute("TYPE", "text");
	        }else{
	            item.addAttribute("TYPE", "hidden");
	        }
	        item.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
	        item.addAttribute("ID", "Date" + count + nr);
	        // Key releases re-parse the time fields and, for range bounds, also update the range.
	        if(count.equals("discrete")) item.addAttribute("ONKEYUP", "parseToTime(\'" + nr + "\'," + "\'discrete\');");
	        if(count.equals("from"))     item.addAttribute("ONKEYUP", "parseToTime(\'" + nr + "\'," + "\'from\'), parseToRange(\'" + nr + "\',\'from\');");
	        if(count.equals("to"))       item.addAttribute("ONKEYUP", "parseToTime(\'" + nr + "\'," + "\'to\'), parseToRange(\'" + nr + "\',\'to\');");
	        item.addAttribute("CLASS", "DateTime");
	        if (prompt.visible == false) item.addAttribute("DISABLED", null);
	        item.writeStart(out);
	        
	        table.writeEnd("TD", out);
	        table.setName("TD");
	        table.addAttribute("CLASS", "DateTime");
		    table.writeStart(out);
            item.setName("INPUT");
	        if(prompt.maxLength == 10 || prompt.maxLength == 15){
	            item.addAttribute("TYPE", "text");
	        }else{
	            item.addAttribute("TYPE", "hidden");
	        }
	        item.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
	        item.addAttribute("ID", "Time" + count + nr);
	        if(count.equals("discrete")) item.addAttribute("ONKEYUP", "parseToTime(\'" + nr + "\'," + "\'discrete\');");
	        if(count.equals("from"))     item.addAttribute("ONKEYUP", "parseToTime(\'" + nr + "\'," + "\'from\'), parseToRange(\'" + nr + "\',\'from\');");
	        if(count.equals("to"))       item.addAttribute("ONKEYUP", "parseToTime(\'" + nr + "\'," + "\'to\'), parseToRange(\'" + nr + "\',\'to\');");
	        item.addAttribute("CLASS", "DateTime");
	        if (prompt.visible == false) item.addAttribute("DISABLED", null);
	        item.writeStart(out);
			table.writeEnd("TD", out);

			table.setName("TD");							//write "pull down" Button
			table.addAttribute("CLASS", "dropdown"); 
			table.writeStart(out);
	    	
		// The arrow appears only when options exist, and its click opens the popup list for the
		// whole-value input "DateTime" + count + nr.
		if(prompt.options.length > 0){
			table.setName("IMG");
			table.addAttribute("SRC", basePath + "arrow.gif"); 
		    table.addAttribute("WIDTH", "17");
		    table.addAttribute("HEIGHT", "20");
			table.addAttribute("ID", "ButtonDropdown" + count + nr);
			table.addAttribute("STYLE", "border-width : 1px; border-top-color : white; border-top-style : solid; border-top-width : 1px; border-left-color : white; border-left-style : solid; border-left-width : 1px; border-bottom-color : darkgray; border-bottom-style : solid; border-bottom-width : 1px; border-right-color : darkgray; border-right-style : solid; border-right-width : 1px; background-color : lightgrey;");
			table.addAttribute("ONMOUSEOVER", "this.style.borderTop='1px solid darkgray',this.style.borderLeft='1px solid darkgray',this.style.borderBottom='1px solid white',this.style.borderRight='1px solid white',this.style.cursor='pointer'");
			table.addAttribute("ONMOUSEOUT", "this.style.borderTop='1px solid white',this.style.borderLeft='1px solid white',this.style.borderBottom='1px solid darkgray',this.style.borderRight='1px solid darkgray',this.style.cursor='default'");
			table.addAttribute("ONCLICK", "menuActivate('" + "DateTime" + count + nr + "', '" + "div" + count + nr + "', '" + "sel" + count + nr + "', '" + "ButtonDropdown" + count + nr + "');");
			table.writeStart(out);
		}
 			table.writeEnd("TD", out);
	        table.writeEnd("TR", out);
		table.writeEnd("TABLE", out);

	    //write DIV popup
		table.setName("DIV");
		table.addAttribute("ID", "div" + count + nr);
		table.addAttribute("STYLE", "position:absolute; display:none; top:0px;left:0px;z-index:10000");
		table.addAttribute("ONMOUSEOVER", new StringBuffer().append("oOverMenu=\'div").append(count).append(nr).append("\';").toString());
		table.addAttribute("ONMOUSEOUT", "oOverMenu=false;");
		table.writeStart(out);
		table.setName("SELECT");
		table.addAttribute("SIZE",       "5");
		table.addAttribute("ID", "");
		table.addAttribute("STYLE",      "width: 378;");
		// A popup choice is copied into the whole-value input and parsed back into the date and
		// time inputs, and range bounds also update the range. Any other count leaves the list
		// without a click handler.
		if(count.equals("from")){
			table.addAttribute("ONCLICK", "textSet(\'" + "DateTime" + count + nr + "\',this.value),parseFromTime(\'"+nr+"\',\'"+count+"\')" +",parseToRange(\'"+nr+"\',\'from\');"); 
		}
		if(count.equals("to")){
			table.addAttribute("ONCLICK", "textSet(\'" + "DateTime" + count + nr + "\',this.value),parseFromTime(\'"+nr+"\',\'"+count+"\')" +",parseToRange(\'"+nr+"\',\'to\');");
		}
		if(count.equals("discrete")){
			table.addAttribute("ONCLICK", "textSet(\'" + "DateTime" + count + nr + "\',this.value),parseFromTime(\'"+nr+"\',\'"+count+"\');");
		}
		table.addAttribute("ONKEYPRESS","comboKey(\'" + "DateTime" + count + nr + "\',this);");
		table.writeStart(out);
			// Like the text line, only options that do not split around "to" are offered; the
			// label is values[i] when required is set.
			for (int i = 0; i < prompt.options.length; i++) {
			    String[] rangeSeg = prompt.options[i].split("to"); 	
			    if(rangeSeg.length == 1){	
					table.setName("OPTION");
					table.addAttribute("VALUE", ServerStringUtils.encodeHtml(prompt.options[i]));
					table.writeStart(out);	
					if(prompt.required){
					   out.writeString(ServerStringUtils.encodeHtml(prompt.values[i]));
					}else{
						out.writeString(ServerStringUtils.encodeHtml(prompt.options[i]));
					}
					table.writeEnd("OPTION", out);
				}
			}
		table.writeEnd("SELECT", out);
 		table.writeEnd("DIV", out);

	    	//write JS part and set the variables for the calendar
               out.writeString("\n<!-- JSCalendarStart -->\n");
               table.setName("SCRIPT");
               table.addAttribute("TYPE",    "text/javascript");
               table.writeStart(out);

               				
               // Defines end(cal), the calendar's onUpdate callback. It walks the script-level
               // prompts array and re-parses the discrete and from/to inputs and the range of each
               // prompt. This definition is written again for every date/time block.
               out.writeString(
                  "function " +
                  "end(cal) {" +
                  "for (var i=0; i < prompts.length; i++){" +
                  "if (prompts[i].discrete == true){" +
                  "parseFromTime(i,'discrete');" +
                  "}" +
                  "if (prompts[i].range == true){" +
                  "parseFromTime(i,'from');" +
                  "parseFromTime(i,'to');" +
                  "parseToRange(i, \'range\' );" +
                  "   }" +
                  "}" +
                  "}"				
               );	   	
               // Calendar.setup binds the calendar to the whole-value input and the button.
               // ifFormat makes a picked value read Date(...), Time(...) or DateTime(...), the
               // same shapes the preset parsing above joins back together, and showsTime is added
               // only for 15.
               out.writeString("Calendar.setup({\n");
               
               if(prompt.maxLength == 9)
                  out.writeString("ifFormat      : \"Date(%Y, %m, %d)\",");
               if(prompt.maxLength == 10)
                  out.writeString("ifFormat      : \"Time(%H, %M, %S)\",");
               if(prompt.maxLength == 15)
                  out.writeString("ifFormat      : \"DateTime(%Y, %m, %d, %H, %M, %S)\",");
               out.writeString("inputField    : \"DateTime" + count + nr + "\", "); // ID of the input field
               out.writeString("button        : \"ButtonDateTime" + count + nr + "\", "); // ID of the button
               out.writeString("align         : \"Tr\",");
               
               if(prompt.maxLength == 15)
                  out.writeString("showsTime     : true,");
               
               out.writeString("onUpdate      : end,");
               out.writeString("firstDay      : 1");
               out.writeString("});       "); // startup Kalender
            
	           table.writeEnd("SCRIPT", out);
             out.writeString("<!-- JSCalendarEnd -->\n\n");   
 	}

 	/**
 	 * Writes the value list of a hidden prompt: an input of ID count + nr that carries the chosen
 	 * values for the form, and a five-row select "sel" + count + nr inside DIV "DivSelect" + nr.
 	 * Both are preset from a bracketed pattern. A sortable prompt uses two counter values here,
 	 * one for each name.
 	 */
 	private final static void writeMultiSelect(ByteWriter out, StyleSettings prompt, int nr, String count){
        HtmlTag table = new HtmlTag();
	    table.setName("TABLE");
		table.addAttribute("CLASS", "stdTable");
		table.writeStart(out);
			table.writePlainStart("TR", out);
	 		    table.setName("TD"); 	// write button 
		        table.addAttribute("CLASS", "calendarButton"); 
		        table.writeStart(out);
                table.setName("IMG");
				table.addAttribute("SRC", basePath + "blank.gif"); 
				table.addAttribute("WIDTH", "22");
				table.writeStart(out);
			table.writeEnd("TD", out);
			table.writePlainStart("TD", out);
	        HtmlTag item = new HtmlTag();
	        item.setName("INPUT");
	        if(textFieldMode){
	        	item.addAttribute("TYPE", "text");
	        } else {
	        	item.addAttribute("TYPE", "hidden");
	        }
	        if(prompt.sortable){
				item.addAttribute("NAME", "sproc" + Integer.toString(sprocCounter++));
	        }else{
				item.addAttribute("NAME", "prompt" + ServerStringUtils.encodeHtml(prompt.fontName));
	        }
			item.addAttribute("ID", count + nr);
			//Filling with multi preselection_information
			if (prompt.pattern != null) {
		        if(!prompt.pattern.equals("''")){
    			    if(prompt.pattern.startsWith("[") && prompt.pattern.endsWith("]")){
     				    String sub = new String(prompt.pattern.substring(1,prompt.pattern.length()-1));
     		       	    StringTokenizer st = new StringTokenizer(sub,",");
 		            	String all;
                        boolean lang = false;
						boolean first = true;
						while(st.hasMoreTokens()){
        		            all = new String(st.nextToken());
			    		    if(all.startsWith("Date(")){
				    		    if(lang){
					    		    all = "|" + all;
					    	    }
				    		    all = all + "," + st.nextToken() + "," + st.nextToken();	
				    		    lang = true;
                            }
				            if(all.startsWith("Time(")){
						    	if(lang){
				    				all = "|" + all;
				    	    	}
				    			all = all + "," + st.nextToken() + "," +	st.nextToken();	
				    			lang = true;
                           }
      			            if(all.startsWith("DateTime(")){
					       	    if(lang){
				    		    	all = "|" + all;
			    		    	}
				    		    all = all + "," + st.nextToken() + "," + st.nextToken();
                                all = all + "," + st.nextToken() + "," + st.nextToken() + "," + st.nextToken();	
                                lang = true;
					    	}
    				        if(all.startsWith("'") && !all.endsWith("'")){
					    		String sub1;
					    		String tmp  = all.substring(1,all.length());
					    		if(lang){
    				    			tmp = "|" + tmp;
					    		}
					    		do{
          						   sub1 = new String(st.nextToken());
     		    				   tmp = tmp + "," + sub1;
          	   					}while(!sub1.endsWith("'"));
						    	lang = true;
	    				   	    tmp = tmp.substring(0, tmp.length() -1);
		    			        all = tmp;			    			
				   	    	 }   	
						    if(all.startsWith("'") && all.endsWith("'")){
	    				        all = all.substring(1,all.length()-1);
	        				}
    				       if(first) first = false;
					           else  all = "|" + all;
                            item.addAttribute("VALUE", ServerStringUtils.encodeHtml(all));
					    }
				    }
                }
            }
            
            
			// The input is written only after every element has been added.
			item.writeStart(out);
			table.setName("DIV");
			table.addAttribute("ID", "DivSelect" + nr);
			table.writeStart(out);
			table.setName("SELECT");
			table.addAttribute("SIZE", "5");
			//Generate different keys for the same parameters
	        if(prompt.sortable){
	        	// The list's name follows sortable alone, with no prefix: the bare counter or
	        	// fontName.
	        	table.addAttribute("NAME", Integer.toString(sprocCounter++));
	        }else{
	        	table.addAttribute("NAME", ServerStringUtils.encodeHtml(prompt.fontName));
	        }
	        table.addAttribute("ID", "sel" + count + nr);
	        table.addAttribute("CLASS", "MultiSel");
	        table.writeStart(out);
	          
                //filling with selection list
				if (prompt.pattern != null) {
	    	   	    if(!prompt.pattern.equals("''")){
    		    	    if(prompt.pattern.startsWith("[") && prompt.pattern.endsWith("]")){
     					    String sub = new String(prompt.pattern.substring(1,prompt.pattern.length()-1));
     		       		    StringTokenizer st = new StringTokenizer(sub,",");
 		            		String all;
							while(st.hasMoreTokens()){
        		            	all = new String(st.nextToken());
					    		if(all.startsWith("Date(")){
    					    		all = all + "," + st.nextToken() + "," + st.nextToken();	
					            }
				            	if(all.startsWith("Time(")){
					            	all = all + "," + st.nextToken() + "," + st.nextToken();	
			    	        	}
    			            	if(all.startsWith("DateTime(")){
                                    all = all + "," + st.nextToken() + "," + st.nextToken();
                                    all = all + "," + st.nextToken() + "," + st.nextToken() + "," + st.nextToken();	
					    		}
        				        if(all.startsWith("'") && !all.endsWith("'")){
            						do{
            							String sub1 = new String(st.nextToken());
     		    					        all = all + "," + sub1;
          	   				    	}while(!all.endsWith("'"));
						    	}
						
    					if(all.startsWith("'") && all.endsWith("'")){
	    				    all = all.substring(1,all.length()-1);
	        			}
    				
                        table.setName("OPTION");
                        table.addAttribute("VALUE", ServerStringUtils.encodeHtml(all));
                        table.writeStart(out);
    				    out.writeString(ServerStringUtils.encodeHtml(all));
    			        table.writeEnd("OPTION", out);
                    }
                }
            }        
	            }
	        table.writeEnd("SELECT", out);
	        table.writeEnd("DIV", out);
	        table.writeEnd("TD", out);
		 	table.writeEnd("TR", out);
	 	table.writeEnd("TABLE", out);
    }

}
