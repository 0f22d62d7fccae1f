package com.inet.report.schedule.server;

import com.inet.report.list.StringList;
import com.inet.report.schedule.Messages;

/**
 * Collects error messages and renders them as HTML.
 */
public final class ErrorPanel
{
	/** The type of error that occurred. */
    private String errorType;
	
	/** The error messages. */
    private StringList messages;
    
/**
 * Creates an empty panel with an unknown error type.
 */
public ErrorPanel()
{
	errorType = Messages.getMessage("ERR_Type_Unknown");
	messages = new StringList();
}

/**
 * Adds a message to this type. The last non-empty message defines the type of the error.
 */
final void addMessage(String type, String msg)
{
    if( msg != null && msg.length() > 0 )
    {
        errorType = type;
        messages.add( msg);
    }
}

/**
 * Adds messages to this type. The last non-empty message defines the type of the error.
 */
final void addMessages( String type, String[] msgs )
{
	if( msgs == null ) return;

	for( int i = 0; i < msgs.length; i++ )
   	{
	    addMessage( type, msgs[i]);
	}
}

/**
 * Returns the number of messages.
 */
final int getMessageCount()
{
	return messages.size();
}

/**
 * Renders the error type and all messages as a large HTML box.
 */
final String toHtmlBox()
{
    StringBuffer ret = new StringBuffer();

	ret.append( "<table bgcolor=\"#FFDDDD\" border=\"1\" width=\"100%\" height=\"70%\" cellspacing=\"0\" bordercolor=\"#FF0000\" cellpadding=\"10\"><tr><td ><font size=\"+1\">");
    ret.append("<p><b>");
    ret.append( errorType);
    ret.append("</b><p></font>");

    for (int i = 0; i<messages.size(); i++)
    {
        ret.append(messages.get(i)+"<br>");
    }
    ret.append(""); 
    ret.append("</td></tr></table>");

    return ret.toString();
}

/**
 * Renders the error type and all messages as a compact HTML alert.
 */
final String toHtmlAlert()
{
    StringBuffer ret = new StringBuffer();
	
	// Adjust error type for multiple messages.
	if( messages.size() > 1 )
	{
        errorType = Messages.getMessage("ERR_Type_Multiple", new Integer[]{new Integer( messages.size()) }); 
	}

    ret.append( "<table bgcolor=\"#FFDDDD\" border=\"1\" cellspacing=\"0\" bordercolor=\"#FF0000\" cellpadding=\"10\"><tr><td ><font color=\"#FF0000\"><b>");
    ret.append( errorType);
    ret.append( "</b><br>");

    for (int i = 0; i<messages.size(); i++)
    {
        ret.append(messages.get(i)+"<br>");
    }

    ret.append( "</font>");
    ret.append( "</td></tr></table>");

    return ret.toString();
}


}
