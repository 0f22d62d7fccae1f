package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A submit form action
 *
 */
public class SubmitFormAction extends Action2
{

    private String url;

    /**
     *
     * Constructs a SubmitFormAction with the specified URL
     *
     * @param pdfDocument the pdf document
     * @param url the {@link String} with url
     */
    public SubmitFormAction( PdfDocument pdfDocument, int fields, @Nonnull String url )
    {
        super( pdfDocument, fields );
        this.url = url;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void writeSubmitAction( MemoryStream os )
    {
        super.writeSubmitAction( os );
        os.writeASCII( "/S/SubmitForm" );
        os.writeASCII( "/F<</F(" );
        // The URL goes inside a PDF literal string, so '(' , ')' and '\' are escaped; for example
        // a(b) is written as a\(b\).
        os.writeASCII( escapeString( url ) );
        os.write( ')' );
        // The first ">>" closes the file specification and the second closes the action dictionary
        // opened by the caller.
        os.writeASCII( "/FS/URL>>>>" );
        os.write( '\n' );
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     */
    private static String escapeString( String text )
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
