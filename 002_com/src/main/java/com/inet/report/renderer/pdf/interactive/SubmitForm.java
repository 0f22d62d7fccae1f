package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * This class contain a submit form data for pdf.
 */
public class SubmitForm extends AnnotationFlags
{

    private String formUrl;

    /**
     * @param document the document of this action
     * @param actionFlags the flags of this action
     * @param formUrl the url to which the data is submitted
     */
    public SubmitForm( PdfDocument document, int actionFlags, @Nonnull String formUrl )
    {
        super( document, actionFlags );
        this.formUrl = formUrl;
    }

    @Override
    protected void writeActionData( MemoryStream out )
    {
        super.writeActionData( out );
        // /F is a file specification whose /FS /URL marks the string as a URL; the final >>>>
        // closes both dictionaries.
        out.writeASCII( "/S/SubmitForm" );
        out.writeASCII( "/F<</F(" );
        // formUrl must be non-null; escaping keeps a parenthesis in the URL from ending the
        // literal early.
        out.writeASCII( escapeLiteral( formUrl ) );
        out.write( ')' );
        out.writeASCII( "/FS/URL>>>>" );
        out.write( '\n' );
    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * @param text the text
     * @return the escaped text
     */
    private static String escapeLiteral( String text )
    {
        // Same rule as in the other fields: \, ( and ) are prefixed with a backslash, e.g. x)y
        // becomes x\)y.
        StringBuilder builder = new StringBuilder( text.length() + 8 );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c == '\\' || c == '(' || c == ')' )
            {
                builder.append( '\\' );
            }
            builder.append( c );
        }
        return builder.toString();
    }
}
