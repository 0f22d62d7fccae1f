package com.inet.viewer.archive;

import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.archive.search.SearchHandler;
import com.inet.viewer.i18n.MessageBundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ArchiveRenderData provides a RenderData implementation for accessing locally cached or archived
 * report output (documents). This class offers some of the standard RenderData property and page
 * functionality (view page, search), but should not be used as a general purpose
 * RenderData. It is strictly intended for offline viewing of pre-cached report pages.
 */
public class ArchiveRenderData implements RenderData
{
    /**
     * RANDOM is the random number generator used to generate a unique ID for a newly created
     * instance of ArchiveRenderData.
     */
    private final static Random RANDOM = new Random();

    /**
     * All the sections in the archive.
     */
    private HashMap<String, ArchiveSection> sections;

    /**
     * Properties of the report.
     */
    private Properties properties;

    /**
     * the title of the report.
     */
    private String reportTitle;


    /**
     * Creates a new instance of ArchiveRenderData.
     */
    ArchiveRenderData()
    {
        // Sections are keyed by their name, so each kind appears at most once and a later put
        // replaces an earlier one.
        sections = new HashMap<String, ArchiveSection>();
        properties = new Properties();
        reportTitle = null;

        // set the report id
        properties.put( "random", new Long( RANDOM.nextLong() ).toString() );
    }


    /**
     * Creates a new instance of ArchiveRenderData from the passed RenderData.
     * 
     * @param rd RenderData to create from.
     * @throws IOException if an I/O error occurs
     * @throws ViewerException if a page contains an error or requires prompts
     */
    ArchiveRenderData( RenderData rd ) throws IOException, ViewerException
    {
        this();

        // search all pages and find some required data
        PageTokenReader ptr;
        String ccVersion = null;
        int maxFontID = -1;
        boolean needsPrompts = false;
        ViewerException error = null;
        // Pages are cached first because the scan below reads each page from this cached copy.
        PageSection sPages = new PageSection( rd );
        sections.put( sPages.getName(), sPages );
        // Page numbers start at 1. The version and the error each take the value from the last
        // page that reports one; the font limit keeps the highest value.
        for( int i = 1; i <= sPages.getPageCount(); i++ )
        {
            ptr = new PageTokenReader( sPages.getPageData( i ) );
            ptr.readTokens();
            if( ptr.getCCVersion() != null )
            {
                ccVersion = ptr.getCCVersion();
            }
            if( ptr.getError() != null )
            {
                error = ptr.getError();
            }
            if( ptr.needsPrompts() )
            {
                needsPrompts = true;
            }
            if( ptr.getMaxRecordId() != -1 )
            {
                maxFontID = Math.max( maxFontID, ptr.getMaxRecordId() );
            }
        }

        // disallow loading if there where problems
        if( error != null )
        {
            // An error takes precedence over the prompt check; no sections besides pages are built
            // in either case.
            throw error;
        }
        if( needsPrompts )
        {
            throw new ViewerException( MessageBundle.getMsg( "ArchiveRenderData.needPrompts" ) );
        }

        // collect all sections of the report
        InfoSection sInfo = new InfoSection( ccVersion, ArchiveFactory.getArchiveVersion() );
        sections.put( sInfo.getName(), sInfo );
        GroupTreeSection sGroupTree = new GroupTreeSection( rd );
        sections.put( sGroupTree.getName(), sGroupTree );
        // maxFontID limits how many font ids are fetched; -1 means that no fonts are loaded.
        FontSection sFonts = new FontSection( rd, maxFontID );
        sections.put( sFonts.getName(), sFonts );
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getFontData(int)
     */
    public byte[] getFontData( int fontID )
    {
        FontSection sFonts;

        // check if the fonts section exists at this point
        sFonts = (FontSection)sections.get( FontSection.FONT_SECTION_NAME );
        // Sections are absent when the archive lacked that entry. readArchive only requires the
        // pages section.
        if( sFonts == null )
        {
            return null;
        }

        // the font id has to be valid
        if( fontID < 1 || fontID > sFonts.getFontCount() )
        {
            return null;
        }

        // return the required font data
        return sFonts.getFontData( fontID );
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getGroupTree()
     */
    public byte[] getGroupTree() throws ViewerException
    {
        GroupTreeSection sGroupTree;

        // check if the group tree exists at this point
        sGroupTree = (GroupTreeSection)sections.get( GroupTreeSection.GROUPTREE_SECTION_NAME );
        if( sGroupTree == null )
        {
            return null;
        }

        // return the group tree
        return sGroupTree.getGroupTree();
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getPageCount()
     */
    public int getPageCount() throws ViewerException
    {
        PageSection sPages;

        // check if the page num section exists at this point
        sPages = (PageSection)sections.get( PageSection.PAGE_SECTION_NAME );
        if( sPages == null )
        {
            return 0;
        }

        // return the page count
        return sPages.getPageCount();
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#isPageLimitExceeded()
     */
    public boolean isPageLimitExceeded()
    {
        return false;
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getPageData(int)
     */
    public byte[] getPageData( int pageNum ) throws ViewerException
    {
        PageSection sPages;

        // check if the page num section exists at this point
        sPages = (PageSection)sections.get( PageSection.PAGE_SECTION_NAME );
        if( sPages == null )
        {
            return null;
        }

        // pageNum has to be valid
        if( pageNum < 1 || pageNum > sPages.getPageCount() )
        {
            return null;
        }

        // return the page for the requested page number
        return sPages.getPageData( pageNum );
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getCopy()
     */
    public RenderData getCopy()
    {
        return null;
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getExportChunkCount(java.util.Properties)
     */
    public int getExportChunkCount( Properties exportProperties )
    {
        return 0;
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getNextExportChunk()
     */
    public byte[] getNextExportChunk()
    {
        return null;
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getProperties()
     */
    public Properties getProperties()
    {
        return properties;
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getReportLocation()
     */
    public String getReportLocation()
    {
        // Offline data has no report location; setReportLocation ignores its argument.
        return "";
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getReportProperty(java.lang.String)
     */
    public String getReportProperty( String key )
    {
        return properties.getProperty( key );
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#getReportTitle()
     */
    public String getReportTitle()
    {
        return reportTitle;
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#isPromptOnRefresh()
     */
    public boolean isPromptOnRefresh()
    {
        return false;
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#refreshPageData(int)
     */
    public byte[] refreshPageData( int pageNum ) throws ViewerException
    {
        return null;
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#search(java.lang.String, int, int)
     */
    public byte[] search( String phrase, int startPage, int searchDetail )
    {
        // Each call builds a new SearchHandler over this instance, so searching works on the
        // cached pages.
        return new SearchHandler( this ).search( phrase, startPage, searchDetail );
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#setPromptOnRefresh(boolean)
     */
    public void setPromptOnRefresh( boolean state )
    {
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#setReportLocation(java.lang.String)
     */
    public void setReportLocation( String location )
    {
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#setReportProperty(java.lang.String,
     * java.lang.String)
     */
    public void setReportProperty( String propertyName, String value )
    {
        // A null value removes the key, because Properties, being a Hashtable, rejects null
        // values.
        if( value == null )
        {
            properties.remove( propertyName );
        }
        else
        {
            properties.put( propertyName, value );
        }
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#setReportTitle(java.lang.String)
     */
    public void setReportTitle( String title )
    {
        reportTitle = title;
    }


    /*
     * (non-Javadoc) @see com.inet.viewer.RenderData#stop()
     */
    public void stop()
    {
    }


    /**
     * Reads an archive file.
     * 
     * @param in InputStream to access
     * @return RenderData
     * @throws IOException if an I/O error occurs
     */
    static RenderData readArchive( InputStream in ) throws IOException
    {
        ArchiveRenderData ard = new ArchiveRenderData();
        ZipInputStream zin = new ZipInputStream( in );
        ZipEntry ze;
        while( ( ze = zin.getNextEntry() ) != null )
        {
            ArchiveSection sAS;

            // create section according to the name
            sAS = ArchiveSection.createSection( ze.getName() );
            if( sAS != null )
            {
                // read contents
                sAS.readFrom( new DataInputStream( zin ) );
                ard.sections.put( sAS.getName(), sAS );
            }
            else if( ze.getName().equals( "data.jra" ) )
            {
                // this is an embedded archive
                return readArchive( zin );
            }
        }

        // check for reportdata
        if( ard.sections.get( PageSection.PAGE_SECTION_NAME ) == null )
        {
            throw new ViewerException( MessageBundle.getMsg( "ArchiveRenderData.noData" ) );
        }

        return ard;
    }


    /**
     * Writes an archive file.
     *
     * @param out OutputStream to write to.
     * @param ard ArchiveRenderData
     * @throws IOException if an I/O error occurs
     */
    static void writeArchive( OutputStream out, ArchiveRenderData ard ) throws IOException
    {

        // io info section
        InfoSection sInfo = (InfoSection)ard.sections.get( "info" );

        // set comment
        StringBuffer zipComment = new StringBuffer();
        // This produces, for example, "CCVersion=x;ArchiveVersion=1.0" and attaches it to every
        // entry.
        zipComment.append( "CCVersion=" );
        zipComment.append( sInfo.getCCVersion() );
        zipComment.append( ';' );
        zipComment.append( "ArchiveVersion=" );
        zipComment.append( sInfo.getArchiveVersion() );
        String zipCommentStr = zipComment.toString();

        // write all data
        ZipOutputStream zout = new ZipOutputStream( out );

        // Deflate at level 9 gives the strongest compression.
        zout.setMethod( ZipOutputStream.DEFLATED );
        zout.setLevel( 9 );

        // get all sections
        final String[] sectionKeys = (String[])ard.sections.keySet().toArray( new String[ard.sections.size()] );

        for( int i = 0; i < sectionKeys.length; i++ )
        {
            // write stream.
            final ArchiveSection section = ard.sections.get( sectionKeys[i] );
            ZipEntry zentry = new ZipEntry( section.getName() );
            zentry.setComment( zipCommentStr );
            zout.putNextEntry( zentry );
            section.writeTo( new DataOutputStream( zout ) );
            zout.closeEntry();
        }

        // finish instead of close keeps out open, which writeJarWithData relies on when it nests
        // this archive.
        zout.finish();
    }


    @Override
    public void resetServerCacheTimeout()
    {
        // Archives have no server cache, so this always throws.
        throw new ViewerException( "resetting does not work for ArchiveRenderData. You should not see this error." );
    }
}
