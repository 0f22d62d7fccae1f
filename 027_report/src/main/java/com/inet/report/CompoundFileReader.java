package com.inet.report;

import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.ImageDecoders;
import com.inet.report.encode.MessageImage;
import com.inet.report.list.ElementList3;
import com.inet.report.list.ObjectList;
import com.inet.report.RowSorter;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 * This class reads an RPT file into a new ReportState.
 */
public final class CompoundFileReader extends BinaryReader {

    /** the report context to fill with the file content */

    private ReportContext target;

    /** the name of the file (for error messages) */

    private URL url;

    /**
     * Reads the given file data into the given report context.
     */
    public final void load( final ReportContext reportState, final URL url, final byte[] data ) throws FileNotFoundException, Throwable {
        this.target = reportState;
        this.url = url;

        // Read the file header.
        this.data = data;
        position = 60;
        int offset = readInt();
        int bits = readInt();
        int length = bits * 512;

        readChain( offset, length, 0, data, null );

        // Create the directory list.
        // Each item is an Object[2] containing
        // the name and a int[5]
        // containing left, right, child, the start point, and
        // the length.
        byte[] fat = this.data;
        this.data = data;
        position = 48;
        int firstBlock = readInt();
        this.data = data;
        ObjectList flatTree = new ObjectList();
        while( true ) {
            for( int s = 0; s < 4; s++ ) {
                position = (firstBlock + 1) * 512 + s * 128; // 0x80;
                String name = readString().toLowerCase();
                position = (firstBlock + 1) * 512 + s * 128 + 68; // 0x44;
                int[] nums = new int[5];
                nums[0] = readInt();
                nums[1] = readInt();
                nums[2] = readInt();
                position += 0x24;
                nums[3] = readInt();
                nums[4] = readInt();
                Object[] binding = {name, nums};
                flatTree.add( binding );
            }
            firstBlock = nextSector( data, firstBlock );
            if( firstBlock < 0 ) {
                break;
            }
        }

        // Now read that list.
        readStorageTree( flatTree, 0, reportState, 0, null, data, fat, 0, 0 );
    }

    /**
     * Walks the directory entries starting at the given index and reads the known streams.
     */
    private void readStorageTree( ObjectList list, int index, ReportContext reportState, int storageType, String storageName, byte[] data,
            byte[] fat, int m, int n ) throws Throwable {
        Object rawState = null;
        while( index >= 0 ) {
            // Get the next one.
            Object[] item = (Object[])list.get( index );
            String objectName = (String)item[0];
            int[] x = (int[])item[1];
            if( objectName.equals( "root entry" ) ) {
                m = x[3];
                n = x[4];
            } else {
                if( objectName.equals( "database (tlv)" ) ) {
                    readStreamChunks( data, fat, m, x[3], x[4] );
                    QueryFileParser pg = new QueryFileParser( reportState.databaseTables, this.data, position );
                    pg.parseQuery();
                } else {
                    if( objectName.equals( "contents" ) ) {
                        switch( storageType ) {
                            case 0:
                            case 1:
                                readStream( reportState, data, fat, m, x[3], x[4] );
                                break;
                            case 2:
                                readStreamChunks( data, fat, m, x[3], x[4] );
                                rawState = readOleObject( reportState );
                                break;
                        }
                    } else if( objectName.equals( "\u0001ole10native" ) ) {
                        readStreamChunks( data, fat, m, x[3], x[4] );
                        position = 4;
                        rawState = readOleObject( reportState );
                    } else if( objectName.equals( "\u0005summaryinformation" ) ) {
                        if( storageType != 2 ) {
                            readStreamChunks( data, fat, m, x[3], x[4] );
                            readSummaryInfo( reportState );
                        }
                    } else {
                        if( objectName.startsWith( "subdocument" ) ) {
                            ReportContext child = reportState.newChildEngine();
                            if( reportState.subreports == null ) {
                                reportState.subreports = new ElementList3();
                            }
                            child.subreportId = Integer.parseInt( objectName.substring( 12 ) );
                            reportState.subreports.add( child );
                            for( int i = 0; i < reportState.subreports.size(); i++ ) {
                                ReportContext sub = reportState.subreports.get( i );
                                sub.leftMargin = reportState.leftMargin;
                                sub.rightMargin = reportState.rightMargin;
                            }
                            if( x[2] > 0 ) {
                                readStorageTree( list, x[2], child, 1, storageName, data, fat, m, n );
                                x[2] = -1;
                            }
                        } else if( objectName.startsWith( "embedding" ) ) {
                            readStorageTree( list, x[2], reportState, 2, objectName, data, fat, m, n );
                            x[2] = -1;
                        }
                    }
                }
            }
            if( rawState != null ) {
                if( reportState.embeddedObjects == null ) {
                    reportState.embeddedObjects = new HashMap<String,Object>();
                }
                reportState.embeddedObjects.put( storageName, rawState );
                rawState = null;
            }
            // If a directory or following object chain,
            // load it now.
            if( x[0] > 0 ) {
                readStorageTree( list, x[0], reportState, storageType, storageName, data, fat, m, n );
            }
            if( x[1] > 0 ) {
                readStorageTree( list, x[1], reportState, storageType, storageName, data, fat, m, n );
            }
            index = x[2]; // the child
        }
    }

    /**
     * READ THE CONTENT OF A STREAM INTO A NEW SR
     */
    private void readStream( final ReportContext reportState, final byte[] data, final byte[] fat, final int m, final int offset, final int bits ) throws Throwable {
        reportState.rowSet = new RowSorter();
        if( bits >= 4096 ) {
            readChain( offset, bits, 0, data, null );
        } else {
            readChain( m, bits, offset, data, fat );
        }

        if( this.data[position] == 1 && this.data[position + 1] == 5 && this.data[position + 2] == 5 ) {
            reportState.objectType = 6;
            new ReportBlockReader( reportState, this.data, position );
            reportState.getEngine().updateAllSections();
        } else if( this.data[position] == -8 && this.data[position + 1] == 100 && this.data[position + 2] == 7 ) {
            reportState.objectType = 7;
            new ReportDecoder( reportState, this.data, position );
            reportState.getEngine().updateAllSections();
        } else if( this.data[position] == -4 && this.data[position + 1] == 0 && this.data[position + 2] == -1 && this.data[position + 3] == -1 ) {
            reportState.objectType = 9;
            if( reportState.getParent2() == null ) {
                // main report - use the current report state
                new ReportReader2( reportState, data );
                reportState.getEngine().updateAllSections();
            } else {
                // subreport - discard the current report state
                ElementList3 subs = reportState.getParent2().subreports;
                subs.setSize( subs.size() - 1 );
            }
        } else {
            // ERROR!
            ReportDecoder.hexDump( this.data, 0, this.data.length );
            throw ReportExceptionFactory.createReportException( target.getEngine(), "InvalidRpt", url );
        }
    }

    private void readStreamChunks( final byte[] data, final byte[] fat, final int m, final int offset, final int bits ) {
        // Read it into the buffer.
        if( bits >= 4096 ) {
            readChain( offset, bits, 0, data, null );
        } else {
            readChain( m, bits, offset, data, fat );
        }
    }

    /**
     * Read the number of the sector that follows the given one.
     */
    private int nextSector( final byte[] data, final int x ) {
        this.data = data;
        int offset;
        if( x < 13952 ) {
            offset = 76 + x / 128 * 4;
        } else {
            offset = x / 128 * 4 - 436;
            position = 68;
            int fatBlock = readInt();
            while( offset >= 508 ) {
                position = 512 * (fatBlock + 1) + 508;
                fatBlock = readInt();
                offset -= 508;
            }
            offset = 512 * (fatBlock + 1) + offset;
        }
        position = offset;
        int block = readInt() + 1;
        block = block * 512 + x % 128 * 4;

        position = block;
        return readInt();
    }

    /**
     * Reads a stream of the given length by following its sector chain into a new buffer.
     */
    private void readChain( final int v, final int length, int offset, final byte[] data, final byte[] fat ) {
        byte[] processed = new byte[length];
        this.data = data;
        int count = 0;
        int pos = offset / 8;
        int sector = v;
        for( int i = 0; i < pos; i++ ) {
            sector = nextSector( data, sector );
        }
        int next;
        while( true ) {
            int target;
            if( (target = offset / 8) == pos ) {
                next = sector;
            } else {
                if( target > pos ) {
                    next = sector;
                    for( int i = pos; i < target; i++ ) {
                        next = nextSector( data, next );
                    }
                } else {
                    next = v;
                    for( int i = 0; i < target; i++ ) {
                        next = nextSector( data, next );
                    }
                }
                pos = target;
                if( next >= 0 ) {
                    sector = next;
                } else {
                    break;
                }
            }
            int y = (next + 1) * 512 + offset % 8 * 64;
            int blockSize = 64;
            if( length - count < blockSize ) {
                blockSize = length - count;
            }
            System.arraycopy( data, y, processed, count, blockSize );
            count += blockSize;
            if( fat == null ) {
                offset++;
            } else {
                this.data = fat;
                position = offset * 4;
                offset = readInt();
                this.data = data;
            }
            if( count == length ) {
                break;
            }
        }
        // Get the array.
        this.data = processed;
        position = 0;
    }

    private void readSummaryInfo( ReportContext factory ) {
        // The first field contains the type;  the second, the offset.
        // Use that to look up the object.

        try {
            for( int offset = 56; offset <= 0x9c; offset += 8 ) {
                position = offset;
                int property = readInt();
                int apostropheOffset = readInt() + 52;
                position = apostropheOffset;
                switch( property ) {
                    case 2:
                        String s2 = readCp1252String( readInt() - 1 );
                        if( factory.summaryInfo.getReportTitle() == null ) {
                            factory.summaryInfo.setReportTitle( s2 );
                        }
                        break;
                    case 3:
                        String s3 = readCp1252String( readInt() - 1 );
                        if( factory.summaryInfo.getSubject() == null ) {
                            factory.summaryInfo.setSubject( s3 );
                        }
                        break;
                    case 4:
                        String s4 = readCp1252String( readInt() - 1 );
                        if( factory.summaryInfo.getAuthor() == null ) {
                            factory.summaryInfo.setAuthor( s4 );
                        }
                        break;
                    case 5:
                        String s5 = readCp1252String( readInt() - 1 );
                        if( factory.summaryInfo.getKeywords() == null ) {
                            factory.summaryInfo.setKeywords( s5 );
                        }
                        break;
                    case 6:
                        String s6 = readCp1252String( readInt() - 1 );
                        if( factory.summaryInfo.getComments() == null ) {
                            factory.summaryInfo.setComments( s6 );
                        }
                        break;
                    case 7:
                        String s7 = readCp1252String( readInt() - 1 );
                        if( factory.summaryInfo.getTemplate() == null ) {
                            factory.summaryInfo.setTemplate( s7 );
                        }
                        break;
                    case 12:
                        long t = readLong();
                        t = (t / 10000L) - 11644473600000L;
                        factory.summaryInfo.setCreated( new Date( t ) );
                        break;
                    case 13:
                        t = readLong();
                        t = (t / 10000L) - 11644473600000L;
                        factory.summaryInfo.setLastSaved( new Date( t ) );
                        break;
                }
            }
        } catch( Throwable t ) {
            ReportLogger.logTrace( t );
            factory.getEngine().setErrorMsg( t.toString() );
        }
    }

    private Object readOleObject( ReportContext reportState ) {
        EncodedImage rawState = ImageDecoders.createDecoder( this.data, position, this.data.length - position );
        if( rawState instanceof MessageImage ) {
            Engine engine = reportState.getEngine();
            engine.setErrorMsg( ((MessageImage)rawState).getMessageKey() );
            ReportLogger.logMessage( engine.getErrorMsg() );
        }

        return rawState;
    }

    private String readString() {
        StringBuffer buffer = new StringBuffer();
        while( true ) {
            char ch = (char)(data[position] + (data[position + 1] << 8));
            position += 2;
            if( ch == 0 ) {
                break;
            }
            buffer.append( ch );
        }
        return buffer.toString();
    }
}
