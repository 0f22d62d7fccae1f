package com.inet.report.renderer.java;

import com.inet.report.Engine;
import com.inet.report.PromptRequestException;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.prompt.Prompt;
import com.inet.report.util.SupportInfo;
import com.inet.shared.utils.MemoryStream;
import com.inet.viewer.ViewerProtocol;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;
import java.util.zip.Adler32;

/**
 * Writes data blocks of the viewer protocol.
 */
public class FontBlockMarkers {

    /**
     * Gets the CRD data for an error condition.
     *
     * @param t the exception to write to the CRD data
     * @param props the export parameters
     * @return the exception encoded in the CRD stream.
     */
    public static final byte[] getErrorData( Throwable t, Properties props ) {
        // A prompt request is written as a prompt block instead of an error.
        if( t instanceof PromptRequestException ) {
            return writePrompts( (PromptRequestException) t );
        }

        MemoryStream ms = new MemoryStream();

        // Leaves the placeholder that writeChecksum fills.
        writeHeader( ms );

        // write versions
        ms.writeUTF8Int( 0 );
        // Block 0 holds the versions, and its length is inserted in front once the content is
        // written.
        int sp = ms.size();
        ms.writeStringJava2( Engine.getVersion() );
        ms.writeStringJava2( "2.1" );
        ms.insertUTF8Int( sp, ms.size() - sp );

        // Write exception information
        ms.writeUTF8Int( 1 );
        sp = ms.size();

        if( t instanceof ReportException ) {
            ReportException e = (ReportException) t;
            ms.writeInt( e.getErrorCode() );
            ms.writeStringJava2( e.getMessage() );
        } else {
            ms.writeInt( 0 );
            String msg = t.getMessage();
            // Missing or short messages get the simple class name. For example, a null message
            // gives "NullPointerException", and "bad" gives "IllegalStateException: bad".
            if( msg == null || msg.length() < 20 ) {
                String cls = t.getClass().getName();
                cls = cls.substring( cls.lastIndexOf( '.' ) + 1 );
                msg = msg == null ? cls : cls + ": " + msg;
            }

            ms.writeStringJava2( msg );
        }

        // Falls back to "init", then to the empty string.
        ms.writeStringJava2( props.getProperty( "export_fmt", props.getProperty( "init", "" ) ) );
        ms.writeStringJava2( Engine.getVersion() );
        // write java information
        String javaVersion;
        try {
            javaVersion = System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; "
                    + System.getProperty( "java.vendor" );
        } catch( Throwable tx ) {
            // security exception
            javaVersion = "";
        }
        ms.writeStringJava2( javaVersion );

        String osVersion;
        try {
            osVersion = System.getProperty( "os.name", "" ) + ' ' + System.getProperty( "os.version", "" );
        } catch( Throwable tx ) {
            // security exception
            osVersion = "";
        }
        ms.writeStringJava2( osVersion );

        Cache cache = Cache.getCache();
        // -1 is written when there is no cache.
        ms.writeUTF8Int( cache != null ? cache.getType() : -1 );

        StringWriter sw = new StringWriter();
        t.printStackTrace( new PrintWriter( sw ) );

        ms.writeStringJava2( sw.toString() );
        ms.writeStringJava2( SupportInfo.getSupportEmail() );

        // The length of block 1 must be inserted before the checksum is computed.
        ms.insertUTF8Int( sp, ms.size() - sp );

        // Must come last, because the checksum covers all bytes written before it.
        writeChecksum( ms );
        return ms.toByteArray();
    }

    /**
     * Writes all prompt blocks.
     *
     * @param e exception to write
     * @return PromptRequestException prompt data as byte array
     */
    private static final byte[] writePrompts( PromptRequestException e ) {
        MemoryStream ms = new MemoryStream();
        writeHeader( ms );
        ms.writeUTF8Int( 80 );
        int sp = ms.size();
        Prompt[] prompts = e.getPrompts();
        // The count includes unused prompts, each marked with a single 0, so indexes keep their
        // prompt order.
        ms.writeUTF8Int( prompts.length );
        for( int i = 0; i < prompts.length; i++ ) {
            Prompt p = prompts[i];
            if( p.isNotUsed() ) {
                // if the prompt is not used, there are no other parameters in the block.
                // But we must preserve the prompt-order
                ms.writeUTF8Int( 0 );
                continue;
            }
            ms.writeUTF8Int( 1 ); // prompt is used here

            ms.writeStringJava2( p.getName() );
            ms.writeStringJava2( p.getSubreportName() );
            ms.writeStringJava2( p.getPromptText() );

            // default-values
            writeStrings( ms, p.getDefaultValues() );

            // description
            writeStrings( ms, p.getDescs() );

            ms.writeUTF8Int( p.getValueTypeNewProt() );
            ms.writeUTF8Int( p.isDiscrete() ? 1 : 0 );
            ms.writeUTF8Int( p.isRange() ? 1 : 0 );
            ms.writeUTF8Int( p.isMulti() ? 1 : 0 );
            ms.writeUTF8Int( p.isEditable() ? 1 : 0 );
            ms.writeUTF8Int( p.isOnlyDescs() ? 1 : 0 );
            ms.writeUTF8Int( p.isInformixPrompt() ? 1 : 0 );

            ms.writeStringJava2( p.getEditMask() );
            ms.writeStringJava2( p.getMinValue() );
            ms.writeStringJava2( p.getMaxValue() );
            ms.writeStringJava2( p.getCascadingParent() );
            ms.writeStringJava2( p.getDisplayName() );
        }
        ms.insertUTF8Int( sp, ms.size() - sp );
        writeChecksum( ms );
        return ms.toByteArray();
    }

    /**
     * Writes a string array to the stream.
     *
     * @param ms stream
     * @param s array of strings to write
     */
    private static final void writeStrings( MemoryStream ms, String[] s ) {
        // s must not be null.
        ms.writeUTF8Int( s.length );
        for( int i = 0; i < s.length; i++ ) {
            ms.writeStringJava2( s[i] );
        }
    }

    /**
     * Write the collected data as section informations.
     *
     * @param sections section to write
     * @return byte array with the section holders.
     */
    static byte[] writeSections( List<JavaRenderer2.Section2> sections ) {
        MemoryStream ms = new MemoryStream();
        writeHeader( ms );

        // write versions
        ms.writeUTF8Int( 0 );
        int sp = ms.size();
        ms.writeStringJava2( Engine.getVersion() );
        ms.writeStringJava2( "2.1" );
        ms.insertUTF8Int( sp, ms.size() - sp );

        ms.writeUTF8Int( 90 );
        sp = ms.size();
        // The count includes the placeholder section the renderer creates, and each section number
        // is its list index.
        ms.writeUTF8Int( sections.size() );
        int count = 0;
        for( JavaRenderer2.Section2 section : sections ) {
            section.write( ms, count++ );
        }

        ms.insertUTF8Int( sp, ms.size() - sp );
        writeChecksum( ms );

        return ms.toByteArray();
    }

    /**
     * Writes a header block.
     *
     * @param ms stream
     */
    public static void writeHeader( MemoryStream ms ) {
        ms.write( ViewerProtocol.STREAM_HEADER );
        // Four bytes reserved for the total size.
        ms.skipInt(); // will be filled in writeChecksum(MemoryStream)
    }

    /**
     * Writes a correct checksum in the stream header.
     *
     * @param ms stream
     */
    public static void writeChecksum( MemoryStream ms ) {
        // write checksum (only bytes 4 on)
        ms.replaceInt( ms.size() + 4, 4 ); // the 'size-information' is part of checksum
        // Computed over the whole buffer from byte 0, after the size field is set. Adler32 fits in
        // 32 bits, so the int cast keeps every bit.
        Adler32 adler = new Adler32();
        adler.update( ms.getBuffer(), 0, ms.size() );
        ms.writeInt( (int) adler.getValue() );
    }

}
