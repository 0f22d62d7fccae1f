package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.i18n.ErrorCode;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * report reader of compound documents (OLE Doc)
 */
public class ParserOleDoc extends ValueReader {
	private static final long serialVersionUID = -912005356930782083L;
	private RendererBase renderer;
	private URL url;
	private transient Set<Integer> visitedEntries;

	/**
	 * parse a OLE document
	 * 
	 * @param renderer
	 *            renderer
	 * @param url
	 *            url
	 * @param puffer
	 *            binary data
	 * @throws FileNotFoundException
	 *             in case of an error
	 * @throws Throwable
	 *             in case of an error
	 */
	public void parse( RendererBase renderer, URL url, byte[] puffer ) throws FileNotFoundException, Throwable {
		this.renderer = renderer;
		this.url = url;
		this.puffer = puffer;

		idx = 0x3c;
		int blocks = readInt();
		int begin = readInt();
		copyCrystalReportBytes( blocks, begin * 512, 0, puffer, null );

		byte[] block0 = this.puffer;
		this.puffer = puffer;

		idx = 0x30;
		int ieroot = readInt();
		this.puffer = puffer;
		ObjectList oldirs = new ObjectList();
		int maxSectors = puffer.length / 512;
		int sectorCount = 0;
		do {
			if( ++sectorCount > maxSectors ) {
				throw new IllegalArgumentException( "invalid directory sector chain" );
			}
			for( int i = 0; i < 4; i++ ) {

				idx = ( ieroot + 1 ) * 512 + i * 128;
				String name = readUnicodeNullString().toLowerCase();

				idx = ( ieroot + 1 ) * 512 + i * 128 + 0x44;
				final int[] dirs = new int[] { readInt(), readInt(), readInt(), 0, 0 };

				idx += 36;
				dirs[3] = readInt();
				dirs[4] = readInt();

				Object[] dir = new Object[] { name, dirs };
				oldirs.addElement( dir );
			}
			ieroot = getNextGlobalBlock( puffer, ieroot ); // vector to next sector
		} while( ieroot >= 0 );

		visitedEntries = new HashSet<Integer>();
		try {
			readReportStructures( oldirs, 0, renderer, 0, null, puffer, block0, 0, 0 );
		} catch( Parser9Finish done ) {
			// ignore
		}
	}

	private static class Parser9Finish extends RuntimeException {
		//
	}

	private void readReportStructures( ObjectList oldirs, int i, RendererBase renderer, int dumpNr, String streamName, byte[] puffer, byte[] block0, int vectrt, int rt)
			throws Throwable {
		int[] dirs;
		Decoder decoder = null;
		while( i >= 0 ) { // read all elements
			if( !visitedEntries.add( Integer.valueOf( i ) ) ) {
				throw new IllegalArgumentException( "invalid directory structure" );
			}
			Object[] dir = (Object[])oldirs.elementAt( i );
			String name = (String)dir[0];
			dirs = (int[])dir[1];

			if( name.equals( "root entry" ) ) {
				int i1 = dirs[2];
				vectrt = dirs[3];
				rt = dirs[4];
			} else if( name.equals( "database (tlv)" ) ) {
				readStructur( renderer, puffer, block0, vectrt, rt, dirs[3], dirs[4] );
				ParseDB readdb = new ParseDB( renderer.getDbTables(), this.puffer, idx );
				readdb.readDB();
			} else if( name.equals( "contents" ) ) {
				switch( dumpNr ) {
					case 0 : //report
					case 1 : //subreport
						readReportDesign( renderer, puffer, block0, vectrt, rt, dirs[3], dirs[4] );
						break;
					case 2 : //embedding
						readStructur( renderer, puffer, block0, vectrt, rt, dirs[3], dirs[4] );
						decoder = readEmbedding( renderer );
						break;
				}
			} else if( name.equals( "\u0001ole10native" ) ) {
				// skip the size header of the native data
				readStructur( renderer, puffer, block0, vectrt, rt, dirs[3], dirs[4] );
				idx = 4;
				decoder = readEmbedding( renderer );
			} else if( name.equals( "\u0005summaryinformation" ) ) {
				if( dumpNr != 2 ) {
					readStructur( renderer, puffer, block0, vectrt, rt, dirs[3], dirs[4] );
					readSummary( renderer );
				}
			} else if( name.startsWith( "subdocument" ) ) {
				// folder for subreports
				RendererBase subRenderer = renderer.createSubRenderer();
				if( renderer.subReports == null ) {
					renderer.subReports = new ArrayList<RendererBase>();
				}
				subRenderer.id = Integer.parseInt( name.substring( 12 ) );
				renderer.subReports.add( subRenderer );
				for( int scan = 0; scan < renderer.subReports.size(); scan++ ) {
					RendererBase sub = renderer.subReports.get( scan );
					sub.getReportProperties().setPaperWidth( renderer.getReportProperties().getPaperWidth() );
					sub.getReportProperties().setPaperHeight( renderer.getReportProperties().getPaperHeight() );
				}
				if( dirs[2] > 0 ) {
					readReportStructures( oldirs, dirs[2], subRenderer, 1, streamName, puffer, block0, vectrt, rt );
					dirs[2] = -1;
				}
			} else if( name.startsWith( "embedding" ) ) {
				readReportStructures( oldirs, dirs[2], renderer, 2, name, puffer, block0, vectrt, rt );
				dirs[2] = -1;
			}
			if( decoder != null ) {
				renderer.getStructures().put( streamName, decoder );
				decoder = null;
			}
			if( dirs[0] > 0 ) {
				readReportStructures( oldirs, dirs[0], renderer, dumpNr, streamName, puffer, block0, vectrt, rt );
			}
			if( dirs[1] > 0 ) {
				readReportStructures( oldirs, dirs[1], renderer, dumpNr, streamName, puffer, block0, vectrt, rt );
			}
			i = dirs[2];
		}
	}

	void readReportDesign( RendererBase renderer, byte[] puffer, byte[] block0, int vectrt, int rt, int idirs3, int idirs4 ) throws Throwable {
		if( idirs4 >= 4096 ) {
			copyCrystalReportBytes( idirs3, idirs4, 0, puffer, null );
		} else {
			copyCrystalReportBytes( vectrt, idirs4, idirs3, puffer, block0 );
		}

		renderer.getReportProperties().setCCFormat( false );
		if( this.puffer[idx] == 0x01 && this.puffer[idx + 1] == 0x05 && this.puffer[idx + 2] == 0x05 ) {
			throw ReportExceptionFactory.createReportException( ErrorCode.Cr6NotSupported );
		}

		if( this.puffer[idx] == (byte)0xf8 && this.puffer[idx + 1] == 0x64 && this.puffer[idx + 2] == 0x07 ) {
			// version 7 report
			renderer.getReportProperties().setTemplateMajorVersion( 7 );
			new Parser7( renderer, this.puffer, idx );
			renderer.getEngine().sortElements();
		} else {

			// Read rpt-file using the ReportReader
			renderer.getReportProperties().setTemplateMajorVersion( 9 );
			if( renderer.getParent() == null ) { // Report ?
				new Parser9( renderer, ReportReaderFactory.getDefaultReportReaderWrapper() ).parse( this.puffer, idx );
				renderer.getEngine().sortElements();
				// stop reading the remaining elements
				throw new Parser9Finish();
			} else { // subreport
				ArrayList<RendererBase> reports = renderer.getParent().subReports;
				if( reports.size() > 0 ) { // subreport has to exists
					reports.remove( reports.size() - 1 );
				}
			}
		}
	}

	private void readStructur( RendererBase renderer, byte[] puffer, byte[] block0, int vectrt, int rt, int idirs3, int idirs4 ) {
		if( idirs4 >= 4096 ) {
			copyCrystalReportBytes( idirs3, idirs4, 0, puffer, null );
		} else {
			copyCrystalReportBytes( vectrt, idirs4, idirs3, puffer, block0 );
		}
	}

	private int getNextGlobalBlock( byte[] puffer, int blockIdx ) {
		this.puffer = puffer;
		int pos2;

		if( blockIdx < 109 * 128 ) {
			idx = 0x4c + (blockIdx / 128) * 4;
		} else {
			pos2 = (blockIdx / 128) * 4 - 109 * 4;
			idx = 0x44;
			int block = readInt();

			while( pos2 >= 512 - 4 ) {
				idx = (block + 1) * 512 + 512 - 4;
				block = readInt();
				pos2 -= 512 - 4;
			}

			idx = (block + 1) * 512 + pos2;
		}

		idx = (readInt() + 1) * 512 + blockIdx % 128 * 4;

		return readInt();
	}

	private void copyCrystalReportBytes( int newpos, int ilength, int idirs3, byte[] puffer, byte[] block0 ) {
		if( ilength < 0 || ilength > puffer.length ) {
			throw new IllegalArgumentException( "invalid stream length: " + ilength );
		}
		byte[] puffer1 = new byte[ilength];
		this.puffer = puffer;
		int ii = idirs3 / 8;
		int idx2 = 0;
		int pos = newpos;
		int count = 0;

		for( int i = 0; i < ii; i++ ) {
			pos = getNextGlobalBlock( puffer, pos );
		}
		do {
			int current;
			if( idirs3 / 8 == ii ) {
				current = pos;
			} else {
				if( idirs3 / 8 > ii ) {
					current = pos;
					for( int i = ii; i < idirs3 / 8; i++ ) {
						current = getNextGlobalBlock( puffer, current );
					}
				} else {
					// restart from the first block
					current = newpos;
					for( int i = 0; i < idirs3 / 8; i++ ) {
						current = getNextGlobalBlock( puffer, current );
					}
				}
				if( current < 0 ) {
					break;
				}
				ii = idirs3 / 8;
				pos = current;
			}
			count = ((512 * (current + 1)) + (idirs3 % 8) * 64);
			int count2 = 64;
			if( (ilength - idx2) < count2 ) {
				count2 = (ilength - idx2);
			}
			System.arraycopy( puffer, count, puffer1, idx2, count2 );
			idx2 += count2;
			count += count2;
			if( block0 == null ) {
				idirs3++;
			} else {
				this.puffer = block0;
				idx = idirs3 * 4;
				idirs3 = readInt();
				this.puffer = puffer;
			}

		} while( idx2 != ilength );
		this.puffer = puffer1;
		idx = 0;
	}

	/**
	 * read the summary information
	 * 
	 * @param renderer
	 *            a render
	 */
	private void readSummary( RendererBase renderer ) {
		try {
			idx = 0x34;
			int sum = readInt();
			for( int i = 0; i < sum; i++ ) {
				idx = 0x38 + i * 8;
				int id = readInt();
				idx = readInt() + 0x34;
				switch( id ) {
					case 2 :
						String title = readString( readInt() - 1 );
						if( renderer.getSummaryInfo().getReportTitle() == null ) {
							renderer.getSummaryInfo().setReportTitle( title );
						}
						break;
					case 3 :
						String subject = readString( readInt() - 1 );
						if( renderer.getSummaryInfo().getSubject() == null ) {
							renderer.getSummaryInfo().setSubject( subject );
						}
						break;
					case 4 :
						String author = readString( readInt() - 1 );
						if( renderer.getSummaryInfo().getAuthor() == null ) {
							renderer.getSummaryInfo().setAuthor( author );
						}
						break;
					case 5 :
						String keywords = readString( readInt() - 1 );
						if( renderer.getSummaryInfo().getKeywords() == null ) {
							renderer.getSummaryInfo().setKeywords( keywords );
						}
						break;
					case 6 :
						String comments = readString( readInt() - 1 );
						if( renderer.getSummaryInfo().getComments() == null ) {
							renderer.getSummaryInfo().setComments( comments );
						}
						break;
					case 7 : // Template
						String template = readString( readInt() - 1 );
						if( renderer.getSummaryInfo().getTemplate() == null ) {
							renderer.getSummaryInfo().setTemplate( template );
						}
						break;
					case 12 : // Created
						long created = readLong() / 10000 - 11644473600000l;
						renderer.getSummaryInfo().setCreated( new Date( created ) );
						break;
					case 13 : // Last saved
						long lastWrite = readLong() / 10000 - 11644473600000l;
						renderer.getSummaryInfo().setLastSaved( new Date( lastWrite ) );
						break;
				}
			}
		} catch( Throwable th ) {
			BaseUtils.printStackTrace( th );
			renderer.getEngine().setErrorMsg( th.toString() );
		}
	}

	private Decoder readEmbedding( RendererBase renderer ) {
		Decoder decoder = DecoderFactory.getDecoder( puffer, idx, puffer.length - idx );
		if( decoder instanceof ErrDecoder ) {
			Engine engine = renderer.getEngine();
			engine.setErrorMsg( ( (ErrDecoder)decoder ).getErrorMessage() );
			BaseUtils.info( engine.getErrorMsg() );
		}
		return decoder;
	}

	private String readUnicodeNullString() {
		StringBuilder puffer = new StringBuilder();
		for( ;; ) {
			char w = (char)( this.puffer[idx] + ( this.puffer[idx + 1] << 8 ) );
			idx += 2;
			if( w == 0 ) {
				break;
			}
			puffer.append( w );
		}
		return puffer.toString();
	}
}
