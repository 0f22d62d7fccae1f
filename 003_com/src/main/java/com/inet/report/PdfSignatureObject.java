package com.inet.report;

import com.inet.report.certificate.SignatureCertificate;
import com.inet.report.util.BinaryWriter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A PDF stream that can be used to write a PDF signature dictionary (using the PPKLite filter).<br>
 * The signature itself is filled in after the pages of the PDF have been written.
 */
public class PdfSignatureObject extends PdfStream
{

	private static final int RESERVED_SIZE_FOR_BYTE_RANGE = 12;

	/**
	 * The PDF subfilter format name, used as value for the <i>SubFilter</i> entry of the signature-dictionary.
	 */
	static final String PKCS7_FORMAT = "adbe.pkcs7.detached";

	/** The certificate that handle the signing process */
	private SignatureCertificate certificate;
	/** The location where this object is placed inside the PDF */
	private int objectOffset;
	/** The signature start in the range of bytes to encode */
	private int contentsStart;
	/** The signature end in the range of bytes to encode */
	private int contentsEnd;
	/** The start position of the second byte range */
	private int secondRangeOffset;
	/** The location of the length value of the second range */
	private int lengthFieldOffset;
	/** The location, in hex format, of the signature inside the signature dict */
	private int contentsHexOffset;
	/** The page where the signature should be written */
	private int page;

	/**
	 * construct a PdfStream object.
	 */
	PdfSignatureObject( PdfRenderer pdf, int objectNumber1, int objectNumber2, PdfStream obj, boolean isFilterType,
						int objectType )
	{
		super( pdf, objectNumber1, 33, obj, isFilterType, objectType );
	}

	/**
	 * Write the signature dictionary into the underlying stream
	 * 
	 * @param certificate the certificate instance to use
	 * @param page the page where the signature should be placed
	 * @param reason the reason why the signature is created
	 * @param writeUR3 a flag if the dict should contain the UR3 entry/mark (for sign and certify the PDF)
	 */
	void writeSignatureDictionary( SignatureCertificate certificate, int page, String reason, boolean writeUR3 )
	{
		this.certificate = certificate;
		this.page = page;
		// The subfilter name is chosen by the writer. Only adbe.pkcs7.detached makes the contents
		// template ID based.
		String subFilterName = writer.getSignatureSubfilter();

		buffer.write( BaseUtils.getBytes( " << /Type /Sig /Filter /Adobe.PPKLite /SubFilter /" + subFilterName ) );

		if( reason != null && reason.trim().length() > 0 )
		{
			buffer.write( BaseUtils.getBytes( " /Reason " ) );
			writer.writeProcessedString( BaseUtils.getBytes( reason ), buffer, objectNumber, 0 );
		}
		// The signing time uses the PDF form "D:YYYYMMDDHHmmSS" plus a zone, taken from the
		// engine's print date.
		String date = formatPrintDate( writer, false );
		if( date != null && date.length() != 0 )
		{
			buffer.write( BaseUtils.getBytes( "/M" ) );
			writer.writeProcessedString( BaseUtils.getBytes( date ), buffer, objectNumber, 0 );
		}
		if( writeUR3 ) 
		{
		    buffer.write( BaseUtils.getBytes( "\n/Reference [ <<" ) );
		    buffer.write( BaseUtils.getBytes( " /TransformMethod /UR3" ) );
		    buffer.write( BaseUtils.getBytes( " /TransformParams <<" ) );
		    buffer.write( BaseUtils.getBytes( "\n/Annots[/Create/Delete/Modify/Copy/Import/Export]" ) );
		    buffer.write( BaseUtils.getBytes( "\n/Document[/FullSave]/Form[/Add/FillIn/Delete/SubmitStandalone]" ) );
		    buffer.write( BaseUtils.getBytes( "\n/Signature[/Modify]/Type/TransformParams/V/2.2>>" ) );
		    buffer.write( BaseUtils.getBytes( "/Type/SigRef>>]" ) );
		}

		boolean idBased = PKCS7_FORMAT.equals( subFilterName );
		byte[] contentBuffer = this.certificate.getContentsTemplate( idBased );

		int signatureLength = this.certificate.getSignatureLength();
		buffer.write( BaseUtils.getBytes( " /Contents <" ) );
		// contentsStart points at the '<' and contentsEnd just past the '>'. The byte range
		// therefore excludes the whole hex string, delimiters included.
		contentsStart = buffer.size() - 1;
		for( int i = 0; i < contentBuffer.length; i++ )
		{
			buffer.writeHex( contentBuffer[i] );
		}
		// The signature occupies the last signatureLength*2 hex characters of the template. For
		// example, a 20-byte template with a signature length of 8 starts the signature 16
		// characters before the buffer end.
		contentsHexOffset = buffer.size() - ( signatureLength * 2 );
		contentsEnd = buffer.size() + 1;

		// write terminator
		buffer.write( BaseUtils.getBytes( "> " ) );
	}

	/**
	 * Format the print date of the engine of the given renderer
	 */
	public static String formatPrintDate( BaseRenderer renderer, boolean forDocumentInfo )
	{
		GregorianCalendar printDate = new GregorianCalendar();
		try
		{
			// Without a print date from the engine the current time is used, so a date is always
			// produced.
			printDate.setTime( renderer.getEngine().getPrintDate() );
		}
		catch( ReportException e )
		{
			// if the print date is not available we use the current date
			printDate.setTime( new Date() );
		}
		return formatDate( printDate, forDocumentInfo );
	}

	/**
	 * Set the byte range entry. We do not know the absolute positions because it is depends of the whole PDF size and
	 * some other front content. This is why we write a default entry and fill the entry later.
	 * 
	 * @param currentFileOffset the current position of the output stream
	 * @param objectSize the size of the underlaying object
	 */
	void writeByteRange( int currentFileOffset, int objectSize )
	{
		this.objectOffset = currentFileOffset;

		buffer.write( BaseUtils.getBytes( "/ByteRange [0 " ) );
		// The first range runs from 0 to the '<'. The second range starts just past the '>' and
		// its length is unknown until the file is complete.
		buffer.writeNumber( objectSize + contentsStart );
		buffer.write( ' ' );
		secondRangeOffset = objectSize + contentsEnd;
		buffer.writeNumber( secondRangeOffset );
		buffer.write( ' ' );

		// the location of the length information of the end of the second range
		lengthFieldOffset = currentFileOffset + buffer.size();
		// write reserved space
		for( int i = 0; i < RESERVED_SIZE_FOR_BYTE_RANGE; i++ )
			buffer.write( ' ' );
		buffer.write( ']' );
		buffer.write( BaseUtils.getBytes( ">> >> >>\nendobj\n" ) );
	}

	/**
	 * Feeds the digest in page order and then writes the signature into the stored data of
	 * recordedPage.
	 */
	void fillSignature( PdfRenderer renderer, int endPosition, int recordedPage )
	{
		try
		{
			byte[] p;
			int i = 1;
			// read 1-n-1 pages
			for( ; i < recordedPage; i++ )
			{
				p = renderer.getStoredPageData( i );
				certificate.update( p );
			}
			// read n page
			if( i == recordedPage )
			{
				p = renderer.getStoredPageData( i );
				BinaryWriter tmp = new BinaryWriter();
				// The length field sits inside the second range, so it has to be patched before
				// that range is hashed.
				tmp.writeNumber( endPosition - secondRangeOffset );
				byte[] b = tmp.toByteArray();
				try
				{
					tmp.close();
				}
				catch( Throwable e )
				{
				}
				System.arraycopy( b, 0, p, lengthFieldOffset, b.length );
				// read 1st range of page n
				certificate.updateRange( p, 0, contentsStart + objectOffset );
				// read 2nd range of page n
				int startSecondRange = contentsEnd + objectOffset;
				certificate.updateRange( p, startSecondRange, p.length - startSecondRange );
				i++;
			}
			// read n+1-m page
			for( ; i < renderer.getPageCount(); i++ )
			{
				p = renderer.getStoredPageData( i );
				certificate.update( p );
			}

			byte[] sigbytes = certificate.sign( true );
			if( sigbytes.length > contentsEnd - 1 - contentsHexOffset )
			{
				throw new IllegalStateException( "Signature exceeds the reserved space." );
			}
			p = renderer.getStoredPageData( recordedPage );
			// The signature is written into the excluded contents region, so writing it does not
			// change the digest. Its length must not exceed the placeholder.
			System.arraycopy( sigbytes, 0, p, contentsHexOffset + objectOffset, sigbytes.length );
		}
		catch( Throwable e )
		{
			BaseUtils.error( e.getMessage() );
			throw new IllegalStateException( e.getMessage(), e );
		}
	}

	int getPage()
	{
		return page;
	}

	private static String formatDate( Calendar cal, boolean forDocumentInfo )
	{
		StringBuffer cb = new StringBuffer();
		if( !forDocumentInfo )
			cb.append( "D:" );
		appendPadded( cb, cal.get( Calendar.YEAR ), 4 );
		if( forDocumentInfo )
			cb.append( "." );
		appendPadded( cb, cal.get( Calendar.MONTH ) + 1, 2 );
		if( forDocumentInfo )
			cb.append( "." );
		appendPadded( cb, cal.get( Calendar.DAY_OF_MONTH ), 2 );

		int hour = cal.get( Calendar.HOUR_OF_DAY );
		if( forDocumentInfo )
			cb.append( " " );
		appendPadded( cb, hour, 2 );
		int minute = cal.get( Calendar.MINUTE );
		if( forDocumentInfo )
			cb.append( ":" );
		appendPadded( cb, minute, 2 );
		int second = cal.get( Calendar.SECOND );
		if( forDocumentInfo )
			cb.append( ":" );
		appendPadded( cb, second, 2 );

		// Zone offsets in milliseconds become hours and minutes, e.g. -5400000 gives "-01'30'"; an
		// offset of 0 gives "Z".
		int offset = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );
		if( offset == 0 )
			cb.append( "Z" );
		else
		{
			if( offset < 0 )
			{
				cb.append( "-" );
				offset = -offset;
			}
			else
			{
				cb.append( "+" );
			}
			int offHour = offset / ( 60 * 60 * 1000 );
			int offMinute = offset / ( 60 * 1000 ) - 60 * offHour;
			appendPadded( cb, offHour, 2 );
			cb.append( '\'' );
			appendPadded( cb, offMinute, 2 );
			cb.append( '\'' );
		}
		return cb.toString();
	}

	private static void appendPadded( StringBuffer cb, int number, int padding )
	{
		StringBuffer buff = new StringBuffer();
		// Pads with leading zeros, e.g. 7 with padding 2 gives "07". Longer numbers keep only
		// their first digits, e.g. 12345 with padding 4 gives "1234".
		int add = padding - buff.append( number ).length();
		if( add > 0 )
		{
			for( int i = 0; i < add; i++ )
				cb.append( '0' );
		}
		else if( add < 0 )
		{
			buff.setLength( padding );
		}
		cb.append( buff );
	}
}
