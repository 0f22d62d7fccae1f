package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.AbstractPageRenderer;
import com.inet.report.renderer.doc.RenderElement;
import com.inet.report.util.BinaryWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * This implementation of the Renderer interface generates HTML.
 */
public class HtmlUtil extends AbstractPageRenderer
{
    public static final boolean SAVE_ANONYMOUS_PAGES = true;

    private static final boolean MAKE_NL_IN_CONTENT = true;

    private static boolean debugExport = false;

    // content renderer associated with this target
    private final HtmlDocumentWriter contentRenderer;

    private final BinaryWriter pageBuffer;

    private BinaryWriter outputBuffer;

    private String baseName;

    private int pageNumber = 0;

    private BinaryWriter tempBuffer = new BinaryWriter();

    public static final int NOT_DEFINED = -1;

    private int pageWidth;

    /**
     * Method to create the HTML renderer.
     * 
     * @param baseName the output base name.
     */
    public HtmlUtil( String baseName )
    {
        // remove the suffix from the name
        if( baseName.endsWith( ".rpt" ) ) {
            // A ".rpt" suffix is stripped, so "sales.rpt" yields page names like
            // "sales/page1.html". Other suffixes are kept as they are.
            baseName = baseName.substring( 0, baseName.length() - 4 );
        }

        // save the base name
        this.baseName = baseName;

        // the memory buffer used to collect the entire page output
        pageBuffer = new BinaryWriter();

        // create the output buffer
        outputBuffer = new BinaryWriter();

        // create the content renderer
        contentRenderer = new HtmlDocumentWriter( this );
    }

    /**
     * {@inheritDoc}
     */
    public RenderElement getContentRenderer()
    {
        return contentRenderer;
    }

    /** {@inheritDoc} */
    @Override
    public void startPage()
    {
        // The counter starts at 0 and is incremented before any page content is written, so the
        // first page is numbered 1.
        super.startPage();

        // increment the page number
        pageNumber++;
    }

    /** {@inheritDoc} */
    @Override
    public void endPage()
    {
        super.endPage();

        // build the page filename
        String pageFileName = buildPageFileName( pageNumber );
        // write the page filename
        writeLine( outputBuffer, pageFileName );

        // write the DocType statement
        pageBuffer.writeString( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" );
        writeNewline( pageBuffer );
        pageBuffer.writeString( "<html>" );
        writeNewline( pageBuffer );
        pageBuffer.writeString( "<head>" );
        writeNewline( pageBuffer );
        pageBuffer.writeString( "<style type=text/css>" );
        writeNewline( pageBuffer );
        contentRenderer.writeBodyStyles( pageBuffer );
        contentRenderer.writeSectionStyles( pageBuffer );
        contentRenderer.writeAdornmentStyles( pageBuffer );
        contentRenderer.writePositionStyles( pageBuffer );
        contentRenderer.writeElemSizeStyles( pageBuffer );
        contentRenderer.writeParagraphStyles( pageBuffer );
        contentRenderer.writeFontContextStyles( pageBuffer );
        writeNewline( pageBuffer );
        pageBuffer.writeString( "</style>" );
        // additional styles only for Internet Explorer
        BinaryWriter styleWriter = contentRenderer.getStyleWriter();
        // The conditional IE block is written only when extra styles were collected for this page.
        if( styleWriter != null && styleWriter.size() != 0 ) {
            writeNewline( pageBuffer );
            pageBuffer.writeString( "<!--[if IE]>" );
            writeNewline( pageBuffer );
            pageBuffer.writeString( "<style type=text/css>" );
            writeNewline( pageBuffer );
            styleWriter.copyTo( pageBuffer );
            pageBuffer.writeString( "</style>" );
            writeNewline( pageBuffer );
            pageBuffer.writeString( "<![endif]-->" );
        }
        writeNewline( pageBuffer );
        pageBuffer.writeString( "</head>" );
        writeNewline( pageBuffer );
        pageBuffer.writeString( "<body>" );
        writeNewline( pageBuffer );
        contentRenderer.getRootWriter().copyTo( pageBuffer );
        // The root writer is reset after copying, so the next page starts with an empty body.
        contentRenderer.getRootWriter().reset();
        writeNewline( pageBuffer );
        pageBuffer.writeString( "</body>" );
        writeNewline( pageBuffer );
        pageBuffer.writeString( "</html>" );

        // write the page bytes
        outputBuffer.writeInt( pageBuffer.getLength() );
        pageBuffer.copyTo( outputBuffer );
        // Both buffers are reset once the record is handed off, so nothing from this page leaks
        // into the next one.
        pageBuffer.reset();

        // add the page data
        getPages().addPageData( outputBuffer.toByteArray() );

        // reset the output buffer
        outputBuffer.reset();

        // Extended styles are switched off at the end of every page, so each page has to enable
        // them again itself.
        contentRenderer.setExtendedStyles( false );
    }

    /** {@inheritDoc} */
    @Override
    public void endDocument()
    {
        super.endDocument();

        // get the group tree data
        Object groupTreeState = contentRenderer.getGroupTreeState();

        byte[] groupTreeData = null;

        // Only a String state (stored as UTF-8 bytes) or a BinaryWriter state is kept. A null
        // state or any other type leaves the group tree data unset.
        if( groupTreeState instanceof String ) {
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below is not
                // reached in practice.
                groupTreeData = ((String) groupTreeState).getBytes( "UTF8" );
            } catch( UnsupportedEncodingException uee ) {
                // UTF8 should be supported, the exception should never occur
            }
        } else if( groupTreeState instanceof BinaryWriter ) {
            groupTreeData = ((BinaryWriter) groupTreeState).toByteArray();
        }
        if( groupTreeData != null ) {
            // write the group tree state
            getPages().setGroupTreeData( groupTreeData );
        }
        
        if( debugExport ) {
            String filePath = "e:/atesttmp/htm/";
            int pageCount = getPages().getPageCount();
            // Page data is fetched with 1-based indices, font data with 0-based indices.
            for( int i = 1; i < pageCount + 1; i++ ) {
                byte[] pageData = getPages().getPageData( i );
                extractPages( filePath, pageData );
            }
            int fontCount = getPages().getFontCount();
            for( int i = 0; i < fontCount; i++ ) {
                byte[] fontData = getPages().getFontData( i );
                String fileName = buildImageFileName( i, false );
                writeFile( filePath + fileName, fontData );
            }
        }
    }

    /**
     * Method to set the bounds for the next page. The first value is
     * remembered as the page width.
     * 
     * @param pageWidth the width of the page.
     * @param minX the x coordinate of the left upper corner of the page bounds.
     * @param minY the y coordinate of the left upper corner of the page bounds.
     * @param maxX the x coordinate of the right lower corner of the page bounds.
     * @param maxY the y coordinate of the right lower corner of the page bounds.
     * @param pageHeight the height of the report page.
     */
    @Override
    public void setBounds( int pageWidth, int minX, int minY, int maxX,
                           int maxY, int pageHeight )
    {
        // call the super method
        super.setBounds( pageWidth, minX, minY, maxX, maxY, pageHeight );

        // remember the page width
        this.pageWidth = pageWidth;
    }

    /**
     * This method returns the current page number.
     * 
     * @return the page number (1-based).
     */
    String getPageNumberString()
    {
        // Returns "0" until the first startPage call.
        return String.valueOf( pageNumber );
    }

    /**
     * This method returns the current page filename.
     * 
     * @return the filename of the current page (i.e. base_name/page1.html)
     */
    String getPageFileName()
    {
        return buildPageFileName( pageNumber );
    }

    private String buildPageFileName( int pageNumber )
    {
        // page file names are of the form :
        // base_name/pageX.html
        return new StringBuilder().append( baseName ).append( '/' ).append( "page" ).append( pageNumber ).append( ".html" ).toString();
    }

    /**
     * This method returns the image filename.
     * 
     * @param imageEntryId the id of the image resource.
     * @param content if <code>true</code> the name without the base name is returned
     * @return the filename of the image file (i.e. base_name/id.png)
     */
    String buildImageFileName( int imageEntryId, boolean content )
    {
        // build the short filename
        String fileName = imageEntryId + ".png";

        if( !content ) {
            fileName = baseName + '/' + fileName;
        }
        return fileName;
    }

    /**
     * Pass bytes to the page data.
     * 
     * @param bytes the buffer to write.
     */
    void writePageBytes( byte[] bytes )
    {
        // write the bytes
        getPages().writeData( bytes );
    }

    /**
     * Write a newline character to the given binary writer
     * 
     * @param writer the writer to write the newline
     */
    public static void writeNewline( BinaryWriter writer )
    {
        // only write newline characters if MAKE_NL_IN_CONTENT is set
        if( MAKE_NL_IN_CONTENT ) {
            // Because the flag is a constant true, every call writes exactly one '\n' byte.
            writer.write( '\n' );
        }
    }

    /**
     * Common method to write a string to a binary writer.
     * 
     * @param line the string to write.
     * @param writer the target writer.
     */
    private void writeLine( BinaryWriter writer, String line )
    {
        // store the filename
        tempBuffer.writeEncodedString( line );

        // notify the output writer of the data to write with a preceding length
        // field
        writer.writeInt( tempBuffer.getLength() );

        // tempBuffer is shared between calls and is reset after each copy, so every call starts
        // from an empty buffer.
        tempBuffer.copyTo( writer );
        tempBuffer.reset();
    }

    private static void extractPages( String filePath, byte[] pages )
    {
        int index = 0;
        loop: while( index < pages.length ) {
            // A length of -1 occurs only when all four bytes are 0xff.
            int length = readInt( pages, index );
            if( length == -1 ) {
                // simple validation
                break;
            }
            index += 4;
            byte[] data = new byte[length];
            System.arraycopy( pages, index, data, 0, data.length );
            FileOutputStream fos = null;
            try {
                String fileName = new String( data, "UTF8" );
                fos = new FileOutputStream( filePath + fileName );
                index += length;
                length = readInt( pages, index );
                index += 4;
                fos.write( pages, index, length );
                index += length;
            } catch( Throwable e ) {
                e.printStackTrace();
                // stop here, the read position may not have advanced
                break loop;
            } finally {
                if( fos != null ) {
                    try {
                        fos.close();
                    } catch( Exception e ) {
                        // ignore
                    }
                }
            }
        }
    }

    private void writeFile( String fileName, byte[] data )
    {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream( fileName );
            fos.write( data );
        } catch( IOException e ) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch( Throwable e ) {
                // ignore
            }
        }
    }

    private static int readInt( byte[] pages, int index )
    {
        // Reads four bytes little-endian. The top byte is not masked, so its sign gives the sign
        // of the result.
        return (pages[index + 0] & 0xff) + ((pages[index + 1] & 0xff) << 8) + ((pages[index + 2] & 0xff) << 16) + (pages[index + 3] << 24);
    }

    public static void setDebugExport( boolean debugExport )
    {
        HtmlUtil.debugExport = debugExport;
    }

    /**
     * @return the pageWidth
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

}
