package com.inet.viewer.archive;

import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ArchiveFactory provides a means of loading, saving and archiving report data.
 * 
 */
public class ArchiveFactory
{

    /**
     * Returns the current version of the archive file.
     * 
     * @return archive file version
     */
    static String getArchiveVersion()
    {
        // This value is stored in the info section and repeated in every zip entry comment as
        // "ArchiveVersion=1.0".
        return "1.0";
    }


    /**
     * Reads an report archive file from the specified InputStream.
     * 
     * @param in InputStream to access
     * @return RenderData
     * @throws ViewerException if an I/O error occurs
     */
    public static RenderData read( InputStream in ) throws ViewerException
    {
        try
        {
            return ArchiveRenderData.readArchive( in );
        }
        catch( IOException e )
        {
            // I/O failures are wrapped so that callers only ever see ViewerException.
            throw ViewerException.createViewerException( e );
        }
    }


    /**
     * Writes a report archive file to the specified OutputStream.
     * 
     * @param out OutputStream to write to
     * @param rd RenderData to write to archive
     * @throws ViewerException if an I/O error occurs
     */
    public static void writeArchive( OutputStream out, RenderData rd ) throws ViewerException
    {
        try
        {
            if( rd instanceof ArchiveRenderData )
            {
                ArchiveRenderData.writeArchive( out, (ArchiveRenderData)rd );
            }
            else
            {
                // Converting other RenderData reads every page first; that constructor throws if a
                // page reports an error or needs prompts.
                ArchiveRenderData.writeArchive( out, new ArchiveRenderData( rd ) );
            }
        }
        catch( IOException e )
        {
            throw ViewerException.createViewerException( e );
        }
    }


    /**
     * Creates a self-contained archive file.
     * 
     * @param out OutputStream to write to
     * @param rd RenderData to write to archive
     * @throws ViewerException if an I/O error occurs
     */
    public static void writeSelfContained( OutputStream out, RenderData rd ) throws ViewerException
    {
        try
        {
            if( rd instanceof ArchiveRenderData )
            {
                writeJarWithData( out, (ArchiveRenderData)rd );
            }
            else
            {
                writeJarWithData( out, new ArchiveRenderData( rd ) );
            }
        }
        catch( IOException e )
        {
            throw ViewerException.createViewerException( e );
        }
    }


    /**
     * Writes a jar file that contains the ReportViewer.jar library and the data information
     * 
     * @param out OutputStream
     * @param ard ArchiveRenderData
     * @throws IOException if an I/O error occurs
     */
    private static void writeJarWithData( OutputStream out, ArchiveRenderData ard ) throws IOException
    {
        // get URL of this class
        URL url = ArchiveFactory.class.getResource( "ArchiveFactory.class" );
        if( url == null )
        {
            throw new IOException( "Could not find class ArchiveFactory" );
        }

        // find ReportViewer
        String spec = url.toString();
        String toSearch = "jar:";
        // This works only when the class was loaded from a jar. For example,
        // "jar:file:/x/ReportViewer.jar!/com/inet/viewer/archive/ArchiveFactory.class" yields
        // "file:/x/ReportViewer.jar".
        int index = spec.indexOf( toSearch );
        if( index == -1 )
        {
            throw new IOException( "Could not find ReportViewer.jar library in classpath" );
        }

        int indexEnd = spec.indexOf( '!', index );
        url = new URL( spec.substring( index + toSearch.length(), indexEnd ) );

        // build archive
        InputStream in = url.openStream();
        ZipInputStream zin = new ZipInputStream( in );
        ZipOutputStream zout = new ZipOutputStream( out );
        ZipEntry zentry;
        try
        {
            while( ( zentry = zin.getNextEntry() ) != null )
            {
                // The copy constructor keeps each library entry's name and metadata.
                ZipEntry copy = new ZipEntry( zentry );
                copy.setCompressedSize( -1 );
                zout.putNextEntry( copy );
                new StreamCopier( zin, zout ).copyAll();
                zout.closeEntry();
            }
        }
        finally
        {
            in.close();
        }

        // The data goes in after all library entries. readArchive recognizes this entry name and
        // reads the nested archive from it.
        zout.putNextEntry( new ZipEntry( "data.jra" ) );
        // writeArchive wraps zout in its own ZipOutputStream and only calls finish, so zout stays
        // open and this entry can still be closed.
        writeArchive( zout, ard );
        zout.closeEntry();
        // finish writes the central directory but leaves out open; the caller owns and closes it.
        zout.finish();
    }
}
