package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A annotation for submit form links
 */
public class SubmitButton extends ActionAnnotation
{
    /**
     * Written as a URL file specification in the SubmitForm action.
     */
    private String submitUrl;

    /**
     * Create a new instance of a SubmitButton
     * 
     * @param doc owner document
     * @param structureParent the structure parent index
     * @param submitUrl the submit URL
     */
    public SubmitButton( PdfDocument doc, int structureParent, @Nonnull String submitUrl )
    {
        super( doc, structureParent );
        this.submitUrl = submitUrl;
    }

    @Override
    protected void writeActionBody( MemoryStream out )
    {
        super.writeActionBody( out );
        // encode submit properties
        out.writeASCII( "/S/SubmitForm" );
        // The target is a file specification dictionary, /F<</F(url)/FS/URL>>; the last ">>"
        // closes the action dictionary opened by the super class.
        out.writeASCII( "/F<</F(" );
        // A parenthesis in the URL would otherwise end the literal string early.
        out.writeASCII( escapeLiteral( submitUrl ) );
        out.write( ')' );
        out.writeASCII( "/FS/URL" );
        out.writeASCII( ">>" );
        out.writeASCII( ">>\n" );
    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * 
     * @param text the text
     * @return the escaped text
     */
    private static String escapeLiteral( String text )
    {
        StringBuilder builder = new StringBuilder( text.length() + 8 );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            if( ch == '\\' || ch == '(' || ch == ')' )
            {
                builder.append( '\\' );
            }
            builder.append( ch );
        }
        return builder.toString();
    }

}
