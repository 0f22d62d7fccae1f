package com.inet.report.renderer.java;

import com.inet.report.Engine;
import com.inet.report.PromptRequestWarning;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.prompt.Prompt;
import com.inet.report.util.ClearReportsUtils;
import com.inet.shared.utils.MemoryStream;
import com.inet.viewer.ViewerTokenConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.Adler32;

/**
 * Creates a native error file using the MemoryStream class.
 * 
 **/
public class ErrorDataWriter {

    /**
     * Generate error data that includes important information about the running environment.
     * 
     * @param t
     *            The Exception containing information about the error,
     *            cause.
     * @param initProperties
     *            Initialization parameters like export type, etc.
     * @return A byte array comprising the error data.
     */
    public static final byte[] getErrorData( Throwable t, Properties initProperties ) {
        // A prompt request writes prompt data in the same file format instead of error details.
        if( t instanceof PromptRequestWarning ) {
            return serializePrompts( (PromptRequestWarning)t );
        }
        // The layout is header, block 0, block 1 and checksum. Each block is its id followed by
        // the length of its content, which is inserted after the content is written.
        MemoryStream ms = new MemoryStream();
        writeHeader( ms );

        // block Infos
        ms.writeUTF8Int( 0 );
        // Infos:
        int pos = ms.size();
        ms.writeStringJava2( Engine.getVersion() );
        ms.writeStringJava2( "2.1" );
        ms.insertUTF8Int( pos, ms.size() - pos );

        // block Message:
        ms.writeUTF8Int( 1 );
        pos = ms.size();
        if( t instanceof ReportException ) {
            ReportException re = (ReportException)t;
            ms.writeInt( re.getErrorCode() );
            ms.writeStringJava2( re.getMessage() );
        } else {
            ms.writeInt( 0 );
            String msg = t.getMessage();
            // A missing or short message gets the simple class name in front, e.g. "IOException:
            // closed". A message of 20 or more characters is written alone.
            if( msg == null || msg.length() < 20 ) {
                String cause = t.getClass().getName();
                cause = cause.substring( cause.lastIndexOf( '.' ) + 1 );
                if( msg != null ) {
                    msg = cause + ": " + msg;
                } else {
                    msg = cause;
                }
            }
            ms.writeStringJava2( msg );
        }

        // export type
        ms.writeStringJava2( initProperties.getProperty( "export_fmt", initProperties.getProperty( "init", "" ) ) );
        // Server version
        ms.writeStringJava2( Engine.getVersion() );

        String info;
        // Java vendor information.
        try {
            info = System.getProperty( "java.version", "" ) + "; "// vm version
                    + System.getProperty( "java.vm.name", "" ) + "; " // the jvm name
                    + System.getProperty( "java.vendor" ); // Vendor of the jvm
        } catch( Throwable ex ) {
            info = "";
        }
        ms.writeStringJava2( info );

        // system information.
        try {
            info = System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" );
        } catch( Throwable ex ) {
            info = "";
        }
        ms.writeStringJava2( info );

        // information about the cache class
        Cache cache = Cache.getCache();
        // The value is -1 when no cache exists.
        ms.writeUTF8Int( cache != null ? cache.getType() : -1 );

        StringWriter s = new StringWriter();
        t.printStackTrace( new PrintWriter( s ) );
        ms.writeStringJava2( s.toString() );

        String classPath = ClearReportsUtils.getClassPathInfo();
        ms.writeStringJava2( classPath );

        // The length of block 1 covers everything from the error code to the class path.
        ms.insertUTF8Int( pos, ms.size() - pos );

        writeChecksum( ms );

        return ms.toByteArray();
    }

    /**
     * This method serializes the prompt list from the passed PromptRequestWarning to byte[]
     * 
     * @param promptEx
     *            the PromptRequestWarning
     * @return the byte[]
     */
    private static final byte[] serializePrompts( PromptRequestWarning promptEx ) {
        // Block 80 holds the prompt count and one entry per prompt. An unused prompt is written as
        // a single 0, so the count still matches the entries.
        MemoryStream ms = new MemoryStream();
        writeHeader( ms );

        // block Prompts
        ms.writeUTF8Int( 80 );
        int pos = ms.size();
        Prompt[] prompts = promptEx.getPrompts();
        ms.writeUTF8Int( prompts.length );
        for( int i = 0; i < prompts.length; i++ ) {
            Prompt prompt = prompts[i];
            if( prompt.isNotUsed() ) {
                ms.writeUTF8Int( 0 );
            } else {
                ms.writeUTF8Int( 1 );

                ms.writeStringJava2( prompt.getName() );
                ms.writeStringJava2( prompt.getSubreportName() );

                ms.writeStringJava2( prompt.getPromptText() );
                // Both arrays must be non-null; a count is written before each one.
                writeStringArray( ms, prompt.getDefaultValues() );
                writeStringArray( ms, prompt.getDescs() );

                ms.writeUTF8Int( prompt.getValueTypeNewProt() );

                ms.writeUTF8Int( prompt.isDiscrete() ? 1 : 0 );
                ms.writeUTF8Int( prompt.isRange() ? 1 : 0 );
                ms.writeUTF8Int( prompt.isMulti() ? 1 : 0 );
                ms.writeUTF8Int( prompt.isEditable() ? 1 : 0 );
                ms.writeUTF8Int( prompt.isOnlyDescs() ? 1 : 0 );
                ms.writeUTF8Int( prompt.isInformixPrompt() ? 1 : 0 );

                ms.writeStringJava2( prompt.getEditMask() ); //editmask
                ms.writeStringJava2( prompt.getMinValue() ); //	minValue
                ms.writeStringJava2( prompt.getMaxValue() ); //	maxValue
                ms.writeStringJava2( prompt.getCascadingParent() ); //	cascadingParent
                ms.writeStringJava2( prompt.getDisplayName() ); //	displayName

            }
        }
        ms.insertUTF8Int( pos, ms.size() - pos );

        writeChecksum( ms );
        return ms.toByteArray();
    }

    /**
     * Serializes a StringArray and write it to the MemoryStream
     * 
     * @param ms the target stream
     * @param stringArray the strings to write
     */
    private static final void writeStringArray( MemoryStream ms, String[] stringArray ) {
        ms.writeUTF8Int( stringArray.length );
        for( int j = 0; j < stringArray.length; j++ ) {
            ms.writeStringJava2( stringArray[j] );
        }
    }

    /**
     * Creates a byte[] that can get processed by the client as a normal report.
     * It consist of one group named "Error".
     * 
     * @return the SDK byte[]
     */
    public static byte[] createDefaultErrorData() {
        // Same root record as the renderer constructor creates, but named "Error".
        List<JavaPageRenderer.GroupRecord> singletonList = Collections.singletonList( new JavaPageRenderer.GroupRecord( 0, "Error", null, 0, 1 ) );
        return serializeGroups( singletonList );
    }

    /**
     * Writes the list of GroupInfos to byte[]
     * 
     * @param groups
     *            List of GroupInfos
     * @return SDK byte[]
     */
    static byte[] serializeGroups( List<JavaPageRenderer.GroupRecord> groups ) {
        MemoryStream ms = new MemoryStream();
        writeHeader( ms );

        // block INFO:
        ms.writeUTF8Int( 0 );
        // Infos:
        int pos = ms.size();
        ms.writeStringJava2( Engine.getVersion() );
        ms.writeStringJava2( "2.1" );
        ms.insertUTF8Int( pos, ms.size() - pos );

        // blockInfo GROUP_INFO:
        ms.writeUTF8Int( 90 );
        pos = ms.size();
        // Group count, then each record with its list position as index.
        ms.writeUTF8Int( groups.size() );
        int i = 0;
        for( JavaPageRenderer.GroupRecord gi : groups ) {
            gi.writeTo( ms, i++ );
        }

        ms.insertUTF8Int( pos, ms.size() - pos );

        writeChecksum( ms );

        return ms.toByteArray();
    }

    /**
     * Write the header of an error file.
     * 
     * @param ms the target stream
     */
    public static void writeHeader( MemoryStream ms ) {
        // header:
        ms.write( ViewerTokenConstants.SIGNATURE );
        // Four bytes are reserved for the total length.
        ms.skipInt(); // filled in by writeChecksum
    }

    /**
     * Write the checksum of an error file.
     * 
     * @param ms the target stream
     */
    public static void writeChecksum( MemoryStream ms ) {
        // This must run after all content. The length is patched before the checksum is computed,
        // because the checksum also covers the length field.
        ms.replaceInt( ms.size() + 4, 4 ); // total length including the checksum
        // checksum at the end
        Adler32 checksum = new Adler32();
        checksum.update( ms.getBuffer(), 0, ms.size() );
        ms.writeInt( (int)checksum.getValue() );
    }
}
