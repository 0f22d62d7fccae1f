/*
 * Pastes a fixed HTML fragment at the caret of an InetHtmlDocument editor. With the four-argument
 * constructor, the fragment depends on where the caret sits in its paragraph: one for the
 * paragraph start, one for its last offset, and one for anywhere else. The other constructors
 * always use their single fragment. Any exception prints a stack trace and gives error feedback,
 * as does a document of another type.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

public class InsertHtmlAction extends InetHtmlAction
{
    private static final long serialVersionUID = 1L;

    private final String htmlStartP;

    private final String htmlInsideP;

    private final String htmlEndP;

    /**
     * This value is handed to pasteHTML unchanged. It is null unless it was given to the
     * three-argument constructor.
     */
    private Object source;

    public InsertHtmlAction( String icon, String html )
    {
        super( icon );
        htmlInsideP = html;
        htmlStartP = null;
        htmlEndP = null;
        source = null;
    }

    public InsertHtmlAction( String icon, String html, Object source )
    {
        super( icon );
        htmlInsideP = html;
        htmlStartP = null;
        htmlEndP = null;
        this.source = source;
    }

    public InsertHtmlAction( String icon, String htmlStartP, String htmlInsideP, String htmlEndP )
    {
        super( icon );
        this.htmlStartP = htmlStartP;
        this.htmlInsideP = htmlInsideP;
        this.htmlEndP = htmlEndP;
    }

    /**
     * Returns the inside-paragraph fragment, which is the only fragment for the two- and
     * three-argument constructors.
     */
    public String getHtml()
    {
        return htmlInsideP;
    }

    public void actionPerformed( ActionEvent e )
    {
        JTextComponent editor = getHtmlEditor( e );

        Document doc = editor.getDocument();
        if( doc instanceof InetHtmlDocument )
        {
            int p0 = editor.getCaretPosition();
            try
            {
                InetHtmlDocument inetDoc = (InetHtmlDocument)doc;
                if( htmlStartP != null )
                {
                    Element pE = inetDoc.getParagraphElement( p0 );
                    // Example: in a paragraph covering 10..20, a caret at 10 uses htmlStartP, at
                    // 19 uses htmlEndP, and at 15 uses htmlInsideP. In a paragraph with a single
                    // offset, the start check wins.
                    if( p0 == pE.getStartOffset() )
                    {
                        inetDoc.pasteHTML( htmlStartP, p0, p0, source );
                    }
                    else if( p0 == pE.getEndOffset() - 1 )
                    {
                        inetDoc.pasteHTML( htmlEndP, p0, p0, source );
                    }
                    else
                    {
                        inetDoc.pasteHTML( htmlInsideP, p0, p0, source );
                    }
                }
                else
                {
                    inetDoc.pasteHTML( getHtml(), p0, p0, source );
                }
                // Returning here skips the error feedback below, which otherwise follows a failed
                // paste or a document of another type.
                return;
            }
            catch( Exception ue )
            {
                ue.printStackTrace();
            }
        }
        UIManager.getLookAndFeel().provideErrorFeedback( editor );
    }
}
