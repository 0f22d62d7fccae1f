package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * submitform() //html optional
 *
 * This handles the submission of the url
 *
 */
public class PDFSubmitAction extends PDFAction
{
    private String urlstring;

    /**
     * Creates a new submit action
     * @param context the context
     * @param submitflags flags
     * @param url url used
     */
    public PDFSubmitAction( PDFContext context, int submitflags, @Nonnull String url )
    {
        super( context, submitflags );
        urlstring = url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeInternal( MemoryStream dictStream )
    {
        super.writeInternal( dictStream );
        dictStream.writeASCII("/S/SubmitForm" );
        dictStream.writeASCII( "/F<</F(" );
        // The URL goes into a literal string inside the file specification dictionary, with /FS
        // /URL.
        dictStream.writeASCII( escapeLiteral( urlstring ) );
        dictStream.write( ')' );
        dictStream.writeASCII( "/FS/URL" );
        dictStream.writeASCII(">>" );
        // The second ">>" closes a dictionary that super.writeInternal opened and left open.
        dictStream.writeASCII( ">>\n" );
    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * @param text the text, can be null
     * @return the escaped text or null
     */
    private static String escapeLiteral( String text )
    {
        if( text == null )
        {
            return null;
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c == '(' || c == ')' || c == '\\' )
            {
                sb.append( '\\' );
            }
            sb.append( c );
        }
        return sb.toString();
    }


}
