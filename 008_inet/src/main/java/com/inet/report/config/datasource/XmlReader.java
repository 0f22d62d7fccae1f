package com.inet.report.config.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Stack;

/**
 * A very simple, non-validating and somewhat limited XML reader class. Reads an
 * XML stream of unbounded size and a not excessive number of element and
 * attribute names. No support for namespaces and DTD's. 'Insignificant'
 * whitespace between tags is ignored. The parsing is case-sensitive.
 * 
 * Returns a tree of {@link XmlElement} objects.
 */
public class XmlReader {
	/**
	 * Position of the next character to read; used only for the error message.
	 */
	int lineNumber = 1, columnNumber = 1;
	Stack tagStack = new Stack();

	// parse arbitrary data-structures read from an XML file
	// the parser does not decipher DTD's or namespaces
	// no validation is performed either (correct syntax only!)
	// insignificant whitespace between tags is ignored


	private char readChar() throws IOException {
		// Reader.read() returns -1 at end of stream, and this cast turns it into 0xffff, so
		// callers test for 0xffff.
		char c = (char) reader.read();
		if (c == '\n') { lineNumber++; columnNumber = 1; } else columnNumber++;
		return c;
	}
	
	/**
	 * Turns tabs and line breaks into spaces, collapses runs of spaces and trims, e.g. "a\t\n b "
	 * becomes "a b".
	 */
	private static String normalizeWhitespace(String value) {
		value = value.replace('\t', ' ');
		value = value.replace('\n', ' ');
		value = value.replace('\r', ' ');
		
		int end;
		while ((end = value.indexOf("  "))!=-1) {
			value = value.substring(0, end) + value.substring(end+1);
		}
		
		return value.trim();
	}
	
	
	
	private Reader reader = null;
	private XmlElement root = null, current = null;
	
	/**
	 * Parses the stream as UTF-8 and returns the root, or null if there is no element. The stream
	 * is always closed, and any failure is rethrown as an IOException.
	 */
	public XmlElement parse(InputStream source) throws IOException {
		try {	
			reader = new InputStreamReader( source, "UTF8" );
			root = null;
			current = null;
			
			String buffer = "";
	        char c;
	        while((c = readChar())!=-1 && c!=0xffff) {
	        	if (c=='<') {
	        		if (current!=null) {
	        			// Text since the last tag becomes a part with visible false; text before
	        			// the root element is dropped.
	        			current.addValuePart(normalizeWhitespace(buffer), false);
	        			buffer = "";
	        		}
	        		
	        		String part = "" + readChar();
	        		// processing instruction
	        		if (part.equals("?")) skipProcessingInstruction();
	        		// comment or CDATA
	        		else if (part.equals("!")) {
	        			// Two characters after "!" are tested against "!--", then five more
	        			// complete an eight-character match against "![CDATA[".
	        			part = part + readChar();
	        			// comment
	        			if ((part = part + readChar()).equals("!--")) { skipComment(); continue; }
	        			part = part + readChar();
	        			part = part + readChar();
	        			part = part + readChar();
	        			part = part + readChar();
	        			// CDATA data section
	        			if ((part = part + readChar()).equals("![CDATA["))
	        				skipCdata();
	        		}
	        		else readTag("<" + part);
	        	} else buffer += c;
	        }
	        return root;
		} catch(Throwable t) {
			// Message example: "Error at line: 3 column: 12", "Path: root/child", then the cause.
			StringBuffer message = new StringBuffer();
			message.append("Error at line: "+lineNumber+" column: "+columnNumber+"\n");
			Stack path = new Stack();
			// Walks from the current element up to the root; popping reverses this, so the root
			// prints first.
			for(XmlElement el = current; el!=null; el = el.getParent())
				path.push(el.getName());
			
			message.append("Path: ");
			while(!path.isEmpty()) {
				message.append(path.pop());
				if (!path.isEmpty()) message.append('/');
			}
			message.append('\n');
			message.append("Cause: "+t);
			IOException ioe = new IOException(message.toString());
			ioe.initCause(t);
			throw ioe;
		} finally { source.close(); }
	}
	
	private void skipComment() throws IOException {
		// skip the comment bit (all text until next closing comment section)
        String comment = "";
        while (true) { 
    		char c = readChar();
    		if (c == 0xffff) throw new IOException("Unexpected end of stream in comment");
    		comment += c;
    		if (comment.endsWith("-->")) break;
        }
	}
	
	private XmlElement skipProcessingInstruction() throws IOException {
        String processingInstruction = "";
        while (true) {
    		char c = readChar();
    		if (c == 0xffff) throw new IOException("Unexpected end of stream in processing instruction");
    		processingInstruction += c;
    		if (processingInstruction.endsWith("?>")) break;
        }
        return new XmlElement(root, processingInstruction);
	}

	/**
	 * Keeps the text before "]]>" raw, without whitespace normalization, as a visible part of the
	 * current element.
	 */
	private void skipCdata() throws IOException {
		// skip the CDATA bit (all text until the closing "]]>"), but preserve the data!
        String cdata = "";
        while (true) {
    		char c = readChar();
    		if (c == 0xffff) throw new IOException("Unexpected end of stream in CDATA section");
    		cdata += c;
    		if (cdata.endsWith("]]>")) break;
        }
        cdata = cdata.substring(0, cdata.length()-3);
        current.addValuePart(cdata, true);
	}	
	
	private void readTag(String s) throws IOException {
        boolean betweenQuotes = false;
        // A '>' inside double quotes does not end the tag, so <a x="1>2"> is read whole.
        while (betweenQuotes || !s.endsWith(">")) {
        	char cc = readChar();
    		if (cc==-1 || cc==0xffff) break;
        	
        	s += cc;
        	if (cc == '\"')
        		betweenQuotes = !betweenQuotes;
        }
        
        s = s.trim();
        
        // strip off brackets
        s = s.substring(1, s.length()-1).trim();
        
        
        // test for closing tags and end for empty tags
        boolean emptyElement = s.endsWith("/");
        boolean closingTag = s.startsWith("/");
        if (emptyElement) s = s.substring(0, s.length()-1).trim();
        
        // separate tag into name and attributes
		int firstSpace = -1;
		for (int i = 0; i < s.length() && firstSpace == -1; i++)
			if (Character.isWhitespace(s.charAt(i))) firstSpace = i;
		
        // instantiate element
		String name = (firstSpace==-1)?s:s.substring(0,firstSpace);
		XmlElement wrap = null;
        // The name of a closing tag still starts with "/", so its remainder must match the
        // innermost open element.
        if (closingTag) {
        	String pop = (String) tagStack.pop();
        	if (pop==null) throw new IOException("Document already finished but found additional tag " + s);
        	if (!pop.equals(name.substring(1))) throw new IOException("Expected closing tag for " + pop + " but found " + s);
        	
        	current = current.getParent();
        	return;
        } else wrap = new XmlElement(current, name);
        
        tagStack.push(name);
        
        // parse the attributes
		String attr;
		// With no space, firstSpace+1 is 0 and the whole tag is searched. Each pass takes the name
		// before '=' and the value between the next two double quotes.
		for(attr = s.substring(firstSpace+1); true;) {
			int eq = attr.indexOf('=');
			if (eq==-1)
				break;

			name = attr.substring(0, eq).trim();
			int doubleQuoteFrom = attr.indexOf('\"');
			int doubleQuoteTo = attr.indexOf('\"', doubleQuoteFrom+1);
			String value = attr.substring(doubleQuoteFrom+1, doubleQuoteTo);
			wrap.setAttribute(name,value);
			attr = attr.substring(doubleQuoteTo+1);
		}

        // attach to parent element (or as root-element)
        if (root == null) {
        	root = wrap;
        	current = wrap;
        } else { 
        	// make sure we're still on the same level
        	if (current==null) throw new IOException("Document already finished but found additional tag " + attr);
        	current.addChild(wrap);
		}

		// An empty element is not descended into, and its name comes off the stack at once.
		if (!emptyElement) current = wrap;
		else tagStack.pop();
   } // end of readTag
}
