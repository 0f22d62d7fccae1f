/*
 * JEditorPane that renders HTML through MyKit; when no page URL is set at construction it shows a
 * short notice text instead.
 */
package com.inet.report.beans;

import javax.swing.JEditorPane;

public class Html extends JEditorPane {

    private static final long serialVersionUID = -1315797704739811906L;

    public Html()
    {
        setEditorKitForContentType( "text/html", new MyKit() );
        setContentType( "text/html" );
        if( getPage() == null )
        {
            setText( "Property 'page' not set" );
        }
    }
}
