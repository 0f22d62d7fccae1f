package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ErrorImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * reads the compound document containing the crystal reports templates.
 */
public class CompoundDocumentReader extends CompoundFileBase
{

    private static final long serialVersionUID = -912005356930782083L;

    private ReportRenderer report;

    private URL url;

    /**
     * thrown to stop the parsing after the template was read by the {@link ReportTemplateReader}
     */
    private static class ParseAbortException extends RuntimeException
    {
    }

    /**
     * reads the compound document
     * @param report the renderer to fill
     * @param rpt_url the URL, if exists
     * @param ldata the compound document data
     * @throws FileNotFoundException
     * @throws Throwable
     */
    public void read( ReportRenderer report, URL rpt_url, byte[] ldata ) throws FileNotFoundException, Throwable
    {
        this.report = report;
        url = rpt_url;
        buffer = ldata;

        // read the short sector allocation table
        position = 0x3c;
        readSectorChain( readInt(), readInt() * 512, 0, ldata, null );
        byte[] short_sector_table = buffer;

        buffer = ldata;

        // read first sector of the directory
        position = 0x30;
        int dir_index = readInt();

        // reset
        buffer = ldata;

        // read directory
        ObjectList dir = new ObjectList();
        int dirSectorCount = 0;
        do
        {
            if( ++dirSectorCount > ldata.length / 512 )
            {
                throw new IllegalArgumentException( "Invalid directory sector chain" );
            }
            // four entries of 128 bytes per sector
            for( int i = 0; i < 4; i++ )
            {
                // read entry name
                position = (dir_index + 1) * 512 + i * 128;

                String dir_name = readUtf16String().toLowerCase();

                // read directory info: left sibling, right sibling, child, start sector, size
                position = (dir_index + 1) * 512 + i * 128 + 0x44;
                int[] dir_info = new int[5];
                dir_info[0] = readInt();
                dir_info[1] = readInt();
                dir_info[2] = readInt();
                position += 0x24;
                dir_info[3] = readInt();
                dir_info[4] = readInt();
                // add entry
                dir.addElement( new Object[]{ dir_name, dir_info } );
            }
            // get next directory sector
            dir_index = nextSectorIndex( ldata, dir_index );
        }
        while( dir_index >= 0 );
        try
        {
            // read directory
            readDirectory( dir, 0, report, 0, null, ldata, short_sector_table, 0, 0 );
        }
        catch( ParseAbortException e )
        {
            //do nothing
        }
    }

    // recursively read directory
    private void readDirectory( ObjectList dir, int index, ReportRenderer report, int docMode, String n, byte[] ldata, byte[] ldata2,
            int root_sector, int root_size ) throws Throwable
    {
        Object[] obj;
        String dir_name;
        int[] cmp;
        BlobImage ole = null;
        while( index >= 0 )
        {
            // read entry
            obj = (Object[])dir.elementAt( index );
            dir_name = (String)obj[0];
            cmp = (int[])obj[1];

            // read 'root entry'
            if( dir_name.equals( "root entry" ) )
            {
                int root_child = cmp[2];
                root_sector = cmp[3];
                root_size = cmp[4];

            }
            else if( dir_name.equals( "database (tlv)" ) )
            {
                readDatabaseStream( report, ldata, ldata2, root_sector, root_size, cmp[3], cmp[4] );
                new TableSourceReader( report.getDatabaseTables(), buffer, position ).readTables();
            }
            else if( dir_name.equals( "contents" ) )
            {
                switch( docMode )
                {
                    case 0 : // 0-undefined, 1-Crystal Reports, 2-Ole
                    case 1 :
                        readStream( report, ldata, ldata2, root_sector, root_size, cmp[3], cmp[4] );
                        break;
                    case 2 :
                        readDatabaseStream( report, ldata, ldata2, root_sector, root_size, cmp[3], cmp[4] );
                        ole = decodeContents( report );
                        break;
                }
            }
            else if( dir_name.equals( "\u0001ole10native" ) )
            {
                readDatabaseStream( report, ldata, ldata2, root_sector, root_size, cmp[3], cmp[4] );
                position = 4;
                // read stream
                ole = decodeContents( report );
            }
            else if( dir_name.equals( "\u0005summaryinformation" ) )
            {
                if( docMode != 2 )
                {
                    readDatabaseStream( report, ldata, ldata2, root_sector, root_size, cmp[3], cmp[4] );
                    readSummaryInfo( report );
                }
            }
            else if( dir_name.startsWith( "subdocument" ) )
            {
                ReportRenderer subRenderer = report.createSubRenderer();
                if( (report.subRenderers == null) )
                    report.subRenderers = new ArrayList<>();

                subRenderer.id = Integer.parseInt( dir_name.substring( 12 ) );
                report.subRenderers.add( subRenderer );
                // transmit papersize from parent to subreport renderer
                for( int i = 0; i < report.subRenderers.size(); i++ )
                {
                    ReportRenderer child = report.subRenderers.get( i );

                    child.getReportProperties().setPaperWidth( report.getReportProperties().getPaperWidth() );
                    child.getReportProperties().setPaperHeight( report.getReportProperties().getPaperHeight() );
                }

                // read child
                if( cmp[2] > 0 )
                {
                    readDirectory( dir, cmp[2], subRenderer, 1, n, ldata, ldata2, root_sector, root_size );
                    cmp[2] = -1;
                }

            }
            else if( dir_name.startsWith( "embedding" ) )
            {
                // read child
                readDirectory( dir, cmp[2], report, 2, dir_name, ldata, ldata2, root_sector, root_size );
                cmp[2] = -1;
            }
            if( ole != null )
            {
                report.getOleObjects().put( n, ole );
                ole = null;
            }
            // read left sibling
            if( cmp[0] > 0 )
                readDirectory( dir, cmp[0], report, docMode, n, ldata, ldata2, root_sector, root_size );
            // read right sibling
            if( cmp[1] > 0 )
                readDirectory( dir, cmp[1], report, docMode, n, ldata, ldata2, root_sector, root_size );
            // continue with the child entry
            index = cmp[2];
        }
    }

    // read a report stream
    void readStream( ReportRenderer report, byte[] ldata, byte[] ldata2, int root_sector, int root_size, int cmp, int cmpSize )
            throws Throwable
    {
        if( cmpSize >= 4096 )
        {
            // read long sector stream
            readSectorChain( cmp, cmpSize, 0, ldata, null );
        }
        else
        {
            // read short sector stream
            readSectorChain( root_sector, cmpSize, cmp, ldata, ldata2 );
        }
        // find header
        report.getReportProperties().setInitialized( false );

        if( buffer[position] == 1 && buffer[position + 1] == 5 && buffer[position + 2] == 5 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.Cr6NotSupported );
        }
        else if( buffer[position] == (byte)0xF8 && buffer[position + 1] == 0x64 && buffer[position + 2] == 0x7 )
        {
            report.getReportProperties().setDesignModel( 7 );

            new Decode_ODBC( report, buffer, position );

            /*
             * resolve all 'not resolved' sections (i.e. the position of all AreaPairComponents)
             */
            report.getEngine().resolveAllSections();
        }
        else
        {
            report.getReportProperties().setDesignModel( 9 );

            if( report.getParentRenderer() == null )
            {
                new ReportTemplateReader( report, ReaderProcessFactory.getReaderProcess() ).readTemplate( ldata, position );

                /**
                 * resolve all 'not resolved' sections (i.e. the position of all AreaPairComponents)
                 */
                report.getEngine().resolveAllSections();
                /**
                 * The template is ready, stop reading the directory.
                 */
                throw new ParseAbortException();
            }
            else
            {
                // remove the last sub renderer from the parent
                ArrayList rl = report.getParentRenderer().subRenderers;
                if( rl.size() > 0 )
                    rl.remove( rl.size() - 1 );
            }
        }
    }

    // read a stream of the compound document
    private void readDatabaseStream( ReportRenderer report, byte[] ldata, byte[] ldata2, int root_sector, int root_size, int cmp,
            int cmpSize )
    {
        if( cmpSize >= 4096 )
        {
            // read long sector stream
            readSectorChain( cmp, cmpSize, 0, ldata, null );
        }
        else
        {
            // read short sector stream
            readSectorChain( root_sector, cmpSize, cmp, ldata, ldata2 );
        }
    }

    // get next sector index
    private int nextSectorIndex( byte[] data, int curSectorIndex )
    {
        buffer = data;
        if( curSectorIndex < 0x3680 )
        { // allocation table sector listed in the header
            position = 0x4C + (curSectorIndex / 0x80) * 4;
        }
        else
        { // follow dif chain
            int outerSectorIndex = curSectorIndex / 0x80;
            int offset = outerSectorIndex * 4 - 0x1B4; // 109*4
            position = 0x44;
            // read next dif sector
            int difIndex = readInt();
            while( offset >= 0x1FC )
            {
                position = (difIndex + 1) * 512 + 0x1FC;
                difIndex = readInt();
                offset -= 0x1FC;
            }
            position = (difIndex + 1) * 512 + offset;
        }
        position = (readInt() + 1) * 512 + ((curSectorIndex % 0x80) * 4);
        // read sector index
        return readInt();
    }

    // read sector chain in blocks of 64 bytes, eight blocks per sector
    private void readSectorChain( int index, int size, int sectorSkip, byte[] data, byte[] shortSectorChain )
    {
        if( size < 0 || size > data.length )
        {
            throw new IllegalArgumentException( "Invalid stream size: " + size );
        }
        int offset;
        byte[] dat = new byte[size];

        // sector byte size
        int byteSize;

        // sector index
        int sectorIndex;

        buffer = data;
        int cur = 0;
        int lastSect = sectorSkip / 8;
        // prefetch sector index
        int secIndex = index;
        for( int i = 0; i < lastSect; i++ )
        {
            secIndex = nextSectorIndex( data, secIndex );
        }
        do
        {
            int nextSect = sectorSkip / 8;
            if( nextSect == lastSect )
            {
                sectorIndex = secIndex;
            }
            else
            {
                if( nextSect > lastSect )
                {
                    sectorIndex = secIndex;
                    for( int i = lastSect; i < nextSect; i++ )
                    {
                        sectorIndex = nextSectorIndex( data, sectorIndex );
                    }
                }
                else
                {
                    sectorIndex = index;
                    for( int i = 0; i < nextSect; i++ )
                    {
                        sectorIndex = nextSectorIndex( data, sectorIndex );
                    }
                }
                if( sectorIndex < 0 )
                    break;
                lastSect = nextSect;
                secIndex = sectorIndex;
            }
            offset = 512 * (sectorIndex + 1) + (sectorSkip % 8) * 64;
            byteSize = 64;
            // determine byte size
            if( (size - cur) < byteSize )
                byteSize = size - cur;
            // copy section from chain
            System.arraycopy( data, offset, dat, cur, byteSize );
            // adjust size/index/offset
            cur += byteSize;
            offset += byteSize;

            if( shortSectorChain == null )
            {
                sectorSkip++;
            }
            else
            {
                buffer = shortSectorChain;
                position = 4 * sectorSkip;
                sectorSkip = readInt();
                buffer = data;
            }

        }
        while( cur != size );
        // attach data stream
        buffer = dat;
        position = 0;
    }

    private void readSummaryInfo( ReportRenderer report )
    {
        int type;
        String value;
        try
        {
            for( int i = 0x38; i <= 0x9C; i += 8 )
            {
                position = i;
                // read entry type
                type = readInt();
                // read propertyset entry data
                position = 0x34 + readInt();
                // read property
                switch( type )
                {
                    case 2 :
                        // title
                        value = readString( readInt() - 1 );

                        if( report.getSummaryInfo().getReportTitle() == null )
                        {
                            report.getSummaryInfo().setReportTitle( value );
                        }
                        break;
                    case 3 :
                        value = readString( readInt() - 1 );

                        if( report.getSummaryInfo().getSubject() == null )
                        {
                            report.getSummaryInfo().setSubject( value );
                        }
                        break;
                    case 4 :
                        value = readString( readInt() - 1 );

                        if( report.getSummaryInfo().getAuthor() == null )
                        {
                            report.getSummaryInfo().setAuthor( value );
                        }
                        break;
                    case 5 :
                        value = readString( readInt() - 1 );

                        if( report.getSummaryInfo().getKeywords() == null )
                        {
                            report.getSummaryInfo().setKeywords( value );
                        }
                        break;
                    case 6 :
                        value = readString( readInt() - 1 );

                        if( report.getSummaryInfo().getComments() == null )
                        {
                            report.getSummaryInfo().setComments( value );
                        }
                        break;
                    case 7 :
                        value = readString( readInt() - 1 );

                        if( report.getSummaryInfo().getTemplate() == null )
                        {
                            report.getSummaryInfo().setTemplate( value );
                        }
                        break;
                    case 12 :
                        long filetime = readLong();

                        long ms = (filetime / 10000L) - 11644473600000L;

                        report.getSummaryInfo().setCreated( new Date( ms ) );
                        break;
                    case 13 :
                        long filetime2 = readLong();

                        long ms2 = (filetime2 / 10000L) - 11644473600000L;

                        report.getSummaryInfo().setLastSaved( new Date( ms2 ) );
                        break;
                }
            }
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
            report.getEngine().setErrorMsg( t.toString() );
        }
    }

    // decode ole image
    private BlobImage decodeContents( ReportRenderer report )
    {
        BlobImage image = ImageFactory.decodeBytes( buffer, position, buffer.length - position );
        if( image instanceof ErrorImage )
        {
            Engine engine = report.getEngine();
            engine.setErrorMsg( ((ErrorImage)image).getErrorMessage() );
            BaseUtils.info( engine.getErrorMsg() );
        }
        return image;
    }

    // read UTF-16 string
    private String readUtf16String()
    {
        StringBuffer str = new StringBuffer();
        int ch;
        while( true )
        {
            // read next character
            ch = ((buffer[position + 0] & 0x00ff) + (buffer[position + 1] << 8));
            position += 2;
            if( ch == 0 )
                break;
            str.append( (char)ch );
        }
        return str.toString();
    }
}
