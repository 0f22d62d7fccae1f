/*
 * Turns a Crystal Reports template into the renderer's report model by running an external reader
 * program, on Windows only. parse first makes sure the template exists as a file on disk, writing
 * the given bytes to a temporary file when the report URL is not an existing local file. It then
 * picks a reader: the long-running ReportReaderStart wrapper when one is found and .NET Framework
 * 2 is installed, otherwise the classic reportreader executable, which is started once per file.
 * The wrapper's reply is a zip archive for ParserXML2, an error text, or plain XML for ParserXML.
 * A static flag shared by all instances makes every later call use the classic reader once the
 * wrapper has crashed.
 */
package com.inet.report;

import com.inet.lib.core.OS;
import com.inet.lib.io.StreamConsumer;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.ParserXML2;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.XMLTag;
import com.inet.report.reader.ReportReaderWrapper;
import com.inet.report.util.BaseParserUtils;
import com.inet.report.util.ParserUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Parser for .rpt files. It uses ReportReader.exe or ReportReaderStart.exe to
 * extract report-xml from the rpt file.
 */
public class Parser9 {
	private RendererBase renderer;
	/**
	 * May be null from the constructor; startReportReaderStart then creates it and registers it as
	 * the factory default.
	 */
	private ReportReaderWrapper reportReader = null;

	/**
	 * Constructs a new instance, based on a renderer and a reader.
	 *
	 * @param renderer
	 *            the renderer
	 * @param reportReader
	 *            the reader
	 */
	public Parser9( RendererBase renderer, ReportReaderWrapper reportReader ) {
		this.renderer = renderer;
		this.reportReader = reportReader;
	}

	/**
	 * parse data
	 *
	 * @param data
	 *            data
	 * @param i
	 *            position
	 * @throws ReportException
	 *             if any error occurs
	 */
	@SuppressWarnings("squid:S3776") // More than 25 lines
	public void parse( byte[] data, int i ) throws ReportException {
		// Both reader programs are Windows executables, so other systems fail before any temporary
		// file is written.
		if( !OS.isWindows() ) {
			throw new ReportException( "Crystal Reports templates can only be opened on Windows systems.", 0 );
		}
		File file = null; // rpt file to read the data from
		boolean fileTemporary = false;
		byte[] xmlFromReportReader;
		try {
			try {
				URL reportUrl = renderer.reportUrl;
				// An existing local file is handed to the reader as is, and data is not written;
				// any other protocol, or a missing file, leads to a temporary copy of data.
				if( reportUrl.getProtocol().equals( "file" ) ) { //$NON-NLS-1$
					file = IOFunctions.getFile( reportUrl );
					if( !file.exists() ) {
						file = null;
					}
				}
				// The stream is closed before the external reader opens the file; the finally
				// block, or extractFromOldReportReader, deletes the copy afterwards.
				if( file == null ) {
					file = generateTemporaryFile();
					fileTemporary = true;
					FileOutputStream fileOutputStream = new FileOutputStream( file );
					fileOutputStream.write( data );
					fileOutputStream.close();
				}
			} catch( IOException e ) {
				BaseUtils.printStackTrace( e );
				// throwReportException always throws, so the code below never runs without a file.
				throwReportException( file );
			} catch( SecurityException e ) {
				BaseUtils.printStackTrace( e );
				throwReportException( file );
			}

			// An executable path from a system property overrides the lookup; a property that
			// names no existing file is ignored.
			File reportreaderFile = null;
			// check if a file is defined using property
			final String reportReaderProperty = System.getProperty("exe.reportreader");
			if( reportReaderProperty != null && reportReaderProperty.length() > 0 ) {
				File reportreaderPropertyFile = new File(reportReaderProperty);
				if( reportreaderPropertyFile.isFile() ) {
					if( BaseUtils.isDebug() ) {
						BaseUtils.debug( "[ReportReader] found using property: " + reportreaderPropertyFile.getAbsolutePath() ); //$NON-NLS-1$
					}
					reportreaderFile = reportreaderPropertyFile;
				}
			}

			// Try to use reportreaderstart.exe first, fall back to old reportreader.exe
			File reportreaderStartFile = null;
			// A classic reader set by property skips the ReportReaderStart lookup, but the
			// exe.reportreaderstart property below still takes priority over both.
			if( reportreaderFile == null && !fallbackToOldReportReader ) {
				try {
					reportreaderStartFile = BaseParserUtils.getReportReaderFile( "ReportReaderStart.exe" ); //$NON-NLS-1$
				} catch( ReportException e ) {
					// A failed lookup is only logged; the start file stays null and the classic
					// reader is used.
					BaseUtils.error( e.getMessage() );
				}
			}

			final String reportReaderStartProperty = System.getProperty("exe.reportreaderstart");
			if( reportReaderStartProperty != null && reportReaderStartProperty.length() > 0 ) {
				File reportreaderStartPropertyFile = new File(reportReaderStartProperty);
				if( reportreaderStartPropertyFile.isFile() ) {
					if( BaseUtils.isDebug() ) {
						BaseUtils.debug( "[ReportReaderStart] found using property: " + reportreaderStartPropertyFile.getAbsolutePath() ); //$NON-NLS-1$
					}
					reportreaderStartFile = reportreaderStartPropertyFile;
				}
			}


			if( reportreaderStartFile != null && ParserUtils.isNETFrameworkInstalled( 2 ) ) {
				startReportReaderStart( reportreaderStartFile );
				try {
					// Read the xml data from ReportReaderStart
					xmlFromReportReader = reportReader.convert( file );
				} catch( ReportException re ) {
					// If the wrapper is still running, only the conversion failed, and the
					// cleaned-up error is thrown. If it has stopped, it counts as a crash: the
					// static flag sends all later parses to the classic reader, and this file is
					// retried with that reader right away.
					if( reportReader.isRunning() ) {
						throw cleanUpErrorMessage( re );
					} else {
						BaseUtils.error( "ReportReaderStart must have crashed! Using classic ReportReader from now on... caused by exception:" );
						BaseUtils.printStackTrace(re);
						fallbackToOldReportReader = true;
						extractFromOldReportReader( file, reportreaderFile, fileTemporary );
						return;
					}
				}
			} else {
				extractFromOldReportReader( file, reportreaderFile, fileTemporary );
				return;
			}

			// The reply is checked in order: zip container, then error-prefixed text, then UTF-8
			// XML.
			BufferedInputStream bufInputStream = new BufferedInputStream( new ByteArrayInputStream( xmlFromReportReader ) );
			try {
				if( IOFunctions.isZipFile( bufInputStream ) ) {
					RFReader rfReader = new RFReader( bufInputStream );
					// startsWith is called on the expected constant, so a mimetype that is a
					// prefix of it, e.g. "application/crystalclear", is also accepted.
					if( !"application/crystalclear.report".startsWith( rfReader.getMimetype() ) ) { //$NON-NLS-1$
						throw new ReportException( "unknown mimetype: " + rfReader.getMimetype(), 0 ); //$NON-NLS-1$
					}
					// The URL is saved before initEmptyEngine and put back afterwards, so the
					// renderer keeps it whatever that call resets.
					URL url = renderer.reportUrl;
					RDC.initEmptyEngine( renderer.getEngine() );
					renderer.reportUrl = url;
					if( rfReader != null ) {
						rfReader.initSummaryInfo( renderer.getSummaryInfo() );
						renderer.getEngine().setMetaProperties( rfReader.readMetaProperties() );
					}
					ParserXML2 parserXML2 = ParserXML2.getInstance();
					// The RFReader is stored in the shared ParserXML2 instance's map before parse
					// runs.
					parserXML2.getParserMap().put( "KEY_RF_READER", rfReader ); //$NON-NLS-1$
					parserXML2.parse( renderer.getEngine(), XMLTag.Report, rfReader.getContent() );
				} else if( IOFunctions.startsWith( bufInputStream, IOFunctions.PREFIX_ERROR ) ) {
					// available() on a stream backed by a byte array covers the whole remaining
					// reply, so the full error text is read.
					byte[] buffer = new byte[bufInputStream.available()];
					bufInputStream.read( buffer );
					throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, new String( buffer ) );
				} else {
					BufferedReader reader = new BufferedReader( new InputStreamReader( bufInputStream, "UTF8" ) );
					new ParserXML().loadRenderer( reader, renderer );
					bufInputStream.close();
				}
			} catch( IOException e ) {
				// Only in debug mode is the raw reply dumped, framed by separator lines, before
				// the I/O error is rethrown.
				if( BaseUtils.isDebug() ) {
					try {
						BaseUtils.debug( "===================\n" + new String(xmlFromReportReader, "UTF8") + "\n===================" ); //$NON-NLS-1$
					} catch( Exception e1 ) { // NOSONAR ignore
						// ignore
					}
				}
				throw ReportExceptionFactory.createReportExceptionWithCause(e);
			}
		} finally {
			// Runs on every exit from the try, including exceptions and the early returns into the
			// classic reader.
			if( fileTemporary && file != null && file.exists() ) {
				file.delete();
			}
		}
	}

	/**
	 * Generate a temporary file.
	 * <p>
	 * Overwrite this method to specify where the temporary file should be created.
	 * 
	 * @return the file.
	 * @throws IOException when the file could not be created
	 */
	protected File generateTemporaryFile() throws IOException {
		// Created in the JVM's default temporary directory, with the prefix designer and the
		// suffix .rpt.
		return File.createTempFile( "designer", ".rpt" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static final boolean DEBUG_XML = false;

	/**
	 * Marker that comes before the quoted error text in the wrapper's exception messages.
	 */
	private static final String ERROR_MESSAGE_PART = "Error message=\""; //$NON-NLS-1$

	/**
	 * Extracts the quoted text after the marker. For example, 'fail: Error message="boom" x'
	 * becomes 'boom', and when there is no closing quote the rest of the message is used. The
	 * result is rewrapped with the same error code and the original as its cause; a null message
	 * or one without the marker returns the original exception unchanged.
	 */
	@SuppressWarnings("squid:S3776") // More than 25 statements
	ReportException cleanUpErrorMessage( ReportException reException ) {
		ReportException r = reException;
		String message = reException.getMessage();
		int posIdx = message != null ? message.indexOf( ERROR_MESSAGE_PART ) : -1;
		if( posIdx != -1 ) {
			int endIdx = message.indexOf( "\"", posIdx + ERROR_MESSAGE_PART.length() ); //$NON-NLS-1$
			if( endIdx == -1 ) {
				endIdx = message.length();
			}
			message = message.substring( posIdx + ERROR_MESSAGE_PART.length(), endIdx );
			// Adds an install hint when the reader could not load the Crystal Reports Print
			// Engine.
			if( message.contains( "couldn't load Crystal Reports Print Engine" ) ) { //$NON-NLS-1$
				message += " - in order to read Crystal Reports templates, Crystal Reports must be installed on your system."; //$NON-NLS-1$
			}
			r = new ReportException( message, reException.getErrorCode() ).setCause( reException );
		}
		return r;
	}

	/**
	 * Always throws; the message holds the canonical path, or null when there is no file or the
	 * path cannot be resolved.
	 */
	private void throwReportException( File file ) throws ReportException {
		String absolutePath = null;
		if( file != null ) {
			try {
				absolutePath = file.getCanonicalPath();
			} catch( IOException | SecurityException e ) {
				// silent by intention
			}
		}
		throw new ReportException( "[ReportReader] Error creating temporary file " + absolutePath + ".", 0 ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Creates the wrapper lazily and registers it as the factory default, so the Parser9 instances
	 * that ParserOleDoc creates later share one process. A shutdown hook is added only when this
	 * call starts it successfully.
	 */
	void startReportReaderStart( File file ) throws ReportException {
		if( reportReader == null ) {
			reportReader = ReportReaderFactory.createDefaultReaderWrapper( file );
			ReportReaderFactory.setDefaultReportReaderWrapper( reportReader );
		}
		try {
			if( !reportReader.isRunning() ) {
				try {
					reportReader.start();
					Runtime.getRuntime().addShutdownHook( new ReportReaderShutDownHook( this ) );
				} catch( IllegalStateException e ) {
					// Ignore, another thread must have started the reader in the meantime...
				}
			}
		} catch( IllegalStateException e ) {
			// isRunning failures are logged, not thrown, and parse then tries the conversion
			// anyway.
			BaseUtils.error( e.getMessage() );
		} catch( IOException e ) {
			throw ReportExceptionFactory.createReportExceptionWithCause(e);
		}
	}

	/**
	 * Runs the classic reader as "exe -c file" and streams its UTF-8 standard output into
	 * ParserXML. Any text on standard error or a nonzero exit code counts as failure.
	 */
	private void extractFromOldReportReader( File file, File reportreaderFile, boolean fileTemporary ) throws ReportException {
		if( reportreaderFile == null ) {
			// Used when no property supplied an executable.
			reportreaderFile = BaseParserUtils.getReportReaderFile( "reportreader.exe" ); //$NON-NLS-1$
		}

		if( reportreaderFile == null || !reportreaderFile.isFile() ) {
			throw new ReportException( reportreaderFile + " is not a valid file", 0 ); //$NON-NLS-1$
		}

		Process rrProc = null;
		try {
			// read xml from CR-Report
			// use old ReportReader
			if( BaseUtils.isDebug() ) {
				BaseUtils.debug( reportreaderFile + " -c " + file.toString() ); //$NON-NLS-1$
			}
			rrProc = Runtime.getRuntime().exec( new String[] { reportreaderFile.getAbsolutePath(), "-c", file.toString() } ); //$NON-NLS-1$
			// Standard error is drained on its own thread, so the process cannot block on a full
			// error pipe while standard output is parsed.
			StreamConsumer consumer = new StreamConsumer( rrProc.getErrorStream(), 0, "OldReportReaderStreamConsumer" );
			consumer.start();
			BufferedInputStream bi = new BufferedInputStream( rrProc.getInputStream() );
			BufferedReader reader = new BufferedReader( new InputStreamReader( bi, "UTF8" ) ); //$NON-NLS-1$
			try {
				new ParserXML().loadRenderer( reader, renderer );
			} catch( RuntimeException e ) {
				throw e;
			}
			reader.close();
			// Read only after standard output has been parsed to the end.
			String errorMessage = consumer.getStreamContents();
			if( errorMessage.length() > 0 ) {
				throw new ReportException( "[ReportReader] Error executing reportreader: " + errorMessage, 0 ); //$NON-NLS-1$
			}
			switch( rrProc.waitFor() ) {
				case 0 :
					break;
				default :
					BaseUtils.error( "exitcode=" + rrProc.exitValue() ); //$NON-NLS-1$
					throw new ReportException( "[ReportReader] Error executing reportreader: ExitCode=" + rrProc.exitValue(), 0 ); //$NON-NLS-1$
			}
		} catch( Exception e ) {
			// Every exception from the try, including the ReportExceptions thrown above, is
			// rewrapped with its message and kept as the cause.
			throw new ReportException( "[ReportReader] Error executing reportreader: " + e.getMessage(), 0 ).setCause( e ); //$NON-NLS-1$
		} finally {
			if( rrProc != null ) {
				// The process is always killed, and the temporary file is removed here because
				// parse returns right after this call.
				rrProc.destroy();
			}
			if( fileTemporary ) {
				if( file != null && file.exists() ) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Stops the wrapper process when the JVM exits; it holds the parser to reach the current
	 * reportReader field.
	 */
	private static class ReportReaderShutDownHook extends Thread {
		private Parser9 parser;

		public ReportReaderShutDownHook( Parser9 parser ) {
			this.parser = parser;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void run() {
			if( parser.reportReader != null ) {
				parser.reportReader.stop();
			}
		}
	}

	/**
	 * Whether to use the classic ReportReader instead of the ReportReaderStart.
	 * Set once the ReportReaderStart crashed.
	 *
	 * @param fallbackToClassicReportReader
	 *            fallback value
	 */
	static void setFallbackToOldReportReader( boolean fallbackToClassicReportReader ) {
		Parser9.fallbackToOldReportReader = fallbackToClassicReportReader;
	}

	/**
	 * Static, so one crash switches every Parser9 in the JVM to the classic reader until the
	 * setter resets it.
	 */
	private static boolean fallbackToOldReportReader = false;
}
