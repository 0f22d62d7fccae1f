/*
 * Draws a picture whose bytes come from a report field rather than from a fixed image. getImage
 * takes the bytes it is given or, when none are passed, the field's current value, and turns them
 * into an Image through the decoder that DecoderFactory picks; on failure it returns an error
 * image or null, as the caller's flag asks. For previews, createPictureMetaData relies on
 * loadPreviewImageData, which queries the first datasource for the first non-null value of the
 * field's column. saveXML2 writes the element with its field as a field reference, and
 * parseElement reads it back into the same field that getImage and the preview use.
 */
package com.inet.report;

import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.awt.Image;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * Database picture element. It has a field that references to a blob origined picture.
 *
 */
public class DatabasePicture extends AbstractPictureElement
{

    /**
     * Init methode
     * 
     * @param engine the RendererBase
     * @param section the section wherein the object is placed
     **/
    DatabasePicture( RendererBase engine, Section section )
    {
        super( 48, engine, section );
    }

    /**
     * {@inheritDoc}
     */
    public Image getImage( byte[] value, boolean hasToBeAValidImage )
    {
        // Any failure while reading the field value is swallowed, including a value that is not a
        // byte array and so fails the cast; value then stays null and the code below treats it as
        // missing data.
        try
        {
            if( value == null )
            {
                value = (byte[])field.getValue();
            }
        }
        catch( Throwable th )
        {
            // ignore
        }
        Decoder decoder;
        // The decoder is chosen from the bytes themselves over the whole array; a null decoder
        // means the format was not recognized and, like a decoding exception, falls through to the
        // error handling below.
        if( value != null && ( decoder = DecoderFactory.getDecoder( value, 0, value.length ) ) != null )
        {
            try
            {
                return getImage( decoder );
            }
            catch( Exception exc )
            {
                BaseUtils.printStackTrace( exc );
            }
        }

        // The error image is one fifteenth of the element's size and has an empty message: an
        // element 1500 wide and 750 high gets a 100 by 50 error image.
        if( hasToBeAValidImage )
        {
            return DecoderFactory.getErrorImage( "", getWidth() / 15, getHeight() / 15 );
        }
        else
        {
            return null;
        }

    }

    /**
     * Creates an image from the given data.
     * 
     * @param value byte array of images's data
     * @param hasToBeAValidImage if true return always a valid image, otherwise maybe an referenced image cannot be
     *            established
     * @return an image
     */
    @Deprecated
    public static Image getImageStatic( byte[] value, boolean hasToBeAValidImage )
    {
        // Unlike the instance method, this version has no field to fall back on and uses fixed
        // sizes: a successful decode is requested at 100 by 100 and the error image is 200 by 100.
        // Null data, an unrecognized format and a decoding exception all end with the same
        // message.
        String message;
        if( value == null )
        {
            message = Msg.getMsg( "UnknownBlobData" );
        }
        else
        {
            Decoder decoder = DecoderFactory.getDecoder( value, 0, value.length );
            if( decoder != null )
            {
                try
                {
                    return decoder.getImage( 100, 100 );
                }
                catch( Exception exc )
                {
                    BaseUtils.printStackTrace( exc );
                    message = Msg.getMsg( "UnknownBlobData" );
                }
            }
            else
            {
                message = Msg.getMsg( "UnknownBlobData" );
            }
        }
        if( hasToBeAValidImage )
        {
            return DecoderFactory.getErrorImage( message, 200, 100 );
        }
        else
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthRenderingFactor()
    {
        // Rendering uses the element's scaling factors directly, in both width and height.
        return getWidthScalingFactor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeightRenderingFactor()
    {
        return getHeightScalingFactor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void saveXML2( PrintWriter out, int indent )
    {
        String indentString = BaseUtils.getIndent( indent );
        // Opens the Element tag with its type and geometry as attributes; the nested blocks are
        // then written one indent deeper, and the closing tag uses the original indent.
        out.print( indentString + '<' + "Element" + CoderXML.printParameter( "type", getTypeAsString() )
            + printSizeAndPosition() + ">\n" );
        indent++;
        if( field != null )
        {
            // The crosstable flag is cleared before the field reference is written at the end of
            // this method.
            field.inCrossTable = false;
        }
        printCommonPropertiesXML2( out, indent, Element.defaultAttributes );
        printBorderPropertiesXML2( out, indent, Element.defaultAttributes );
        printPicturePropertiesXML2( out, indent );
        printHyperlinkPropertiesXML2( out, indent );
        // The field reference is written only when a field is set; an element without one is saved
        // with its properties alone.
        if( field != null )
        {
            StringBuilder stringbuilder = new StringBuilder();
            CoderXML.writeFieldReferenceXML2( stringbuilder, indent, field, "field" );
            out.print( stringbuilder );
        }
        out.print( indentString + '<' + '/' + "Element" + '>' + '\n' );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag parentTag, final String uri, final Attributes attribut,
                                    final Map<String, Object> globals ) throws FatalParserException
    {
        XMLTag tag;
        // Children of the listed property groups are handled first; a parent tag not listed in the
        // switch, or no parent at all, falls through to the lookup by tag name below.
        if( parentTag != null )
        {
            switch( parentTag )
            {
                case PictureProperties:
                    String enumName;
                    // A child that carries a value attribute is a plain picture property and needs
                    // no further parser.
                    if( ( enumName = attribut.getValue( "value" ) ) != null )
                    {
                        readPictureProps( uri, enumName );
                        return null;
                    }
                    if( XMLTag.PropertyFormula.name().equals( uri ) )
                    {
                        // Formula children are parsed by the base class with null globals; the
                        // FormulaField it returns is stored again through setPropertyFormulaNew
                        // and is returned as the parser for the nested content.
                        FormulaField nextParser = (FormulaField)super.parseElement( parentTag, uri, attribut, null );
                        if( nextParser != null )
                        {
                            // returnValue changed, it may have correct type yet
                            // re-set PropertyFormula again
                            setPropertyFormulaNew( nextParser );
                            return nextParser;
                        }
                    }
                    // Any other child of PictureProperties is ignored.
                    return null;
                case HyperlinkProperties: //
                case BorderProperties: //
                case CommonProperties:
                    return super.parseElement( parentTag, uri, attribut, globals );
            }
        }
        // Only Reference tags are acted on here; every other tag name ends in a null return.
        tag = XMLTag.getValueOf( uri );
        switch( tag )
        {
            case Reference :
                String typeString = attribut.getValue( "type" );
                // Only the three listed symbol codes assign the field; other reference types are
                // ignored. A reference of those types without a value attribute aborts parsing. A
                // lookup that throws is logged, and one that finds nothing is skipped; either way
                // the previous field is kept.
                switch( CoderXML.symbols.get( typeString ) )
                {
                    case 13 :
                    case 14 :
                    case 17 :
                        String valueString = attribut.getValue( "value" );
                        if( valueString != null )
                        {
                            try
                            {
                                Field forBlobField = Fields.getField( attribut, renderer );
                                if( forBlobField != null )
                                {
                                    field = forBlobField;
                                }
                            }
                            catch( Exception th )
                            {
                                BaseUtils.error( th );
                            }
                        }
                        else
                        {
                            throw new FatalParserException( uri, attribut, "Reference: value is empty ", 0 );
                        }
                }
                break;
        }
        return null;
    }

    /**
     * Returns the picture data of the first record with a non-null value from the database
     * 
     * @return the picture data of the first record with a non-null value, or null if none was found
     * @throws Exception if something goes wrong
     */
    @Nullable 
    private byte[] loadPreviewImageData() throws Exception
    {
        Engine engine = getEngine();
        Connection conn = null;
        ResultSet limitedRs = null;
        Statement stmt = null;

        // The local field hides the member. When it is not a DatabaseField there is no table to
        // query, so the preview is the member field's current value, cast to bytes.
        Field field = getField();
        if( !( field instanceof DatabaseField ) )
        {
            return (byte[])this.field.getValue();
        }

        try
        {
            DatabaseTables databaseTables = engine.getDatabaseTables();
            // The query always runs against the first datasource, whose database is loaded before
            // the connection is requested; no connection means no preview.
            Datasource source = databaseTables.getDatasource( 0 );
            source.getDatabase(); // force loading the db
            conn = source.getConnection();
            if( conn == null )
            {
                return null;
            }
            // prepare SQL Query
            String tableName = field.getName();
            // The field name must be table-qualified and is split at the first dot. For
            // orders.photo with a double-quote identifier quote, the query becomes SELECT "photo"
            // FROM "orders" WHERE "photo" IS NOT NULL. A name without a dot makes substring throw,
            // and createPictureMetaData turns that into an error decoder.
            int posPoint = tableName.indexOf( '.' );
            String sqlFieldName = tableName.substring( posPoint + 1 );
            tableName = tableName.substring( 0, posPoint );
            String sqlIdentifierQuoteString = conn.getMetaData().getIdentifierQuoteString();
            String query = "SELECT " + sqlIdentifierQuoteString + sqlFieldName + sqlIdentifierQuoteString + //
                " FROM " + sqlIdentifierQuoteString + tableName + sqlIdentifierQuoteString + //
                " WHERE " + sqlIdentifierQuoteString + sqlFieldName + sqlIdentifierQuoteString + " IS NOT NULL";

            stmt = conn.createStatement();
            try
            {
                // A driver that rejects the fetch size only causes a warning to be logged; the
                // query still runs.
                stmt.setFetchSize( 1 ); // not supported by every driver
            }
            catch( SQLException sqle )
            {
                BaseUtils.warning( sqle );
            }

            limitedRs = stmt.executeQuery( query );
            ResultSetMetaData metaData = limitedRs.getMetaData();
            // Rows are read until one yields bytes, and a row whose value gives no byte array is
            // skipped. Running out of rows returns null after the finally block.
            while( limitedRs.next() )
            {
                switch( metaData.getColumnType( 1 ) )
                {
                    // BLOB columns are read from position 1 over the full length, which is cast to
                    // int; if that throws, the raw bytes of the column are used instead.
                    case java.sql.Types.BLOB:
                        try
                        {
                            Blob blob = limitedRs.getBlob( 1 );
                            if( blob != null )
                            {
                                return blob.getBytes( 1L, (int)blob.length() );
                            }
                        }
                        catch( Throwable th )
                        {
                            // fall back to reading the bytes directly
                            byte[] value = limitedRs.getBytes( 1 );
                            if( value != null )
                            {
                                return value;
                            }
                        }
                        break;
                    default :
                        // For other column types, only a value that is already a byte array is
                        // returned; a null object in a column of type OTHER is read again through
                        // getBytes.
                        Object value1 = limitedRs.getObject( 1 );
                        if( value1 != null && value1 instanceof byte[] )
                        {
                            return (byte[])value1;
                        }
                        else if( value1 == null && metaData.getColumnType( 1 ) == java.sql.Types.OTHER )
                        {
                            return limitedRs.getBytes( 1 );
                        }
                        break;
                }
            }
        }
        finally
        {
            // Closing errors are ignored, so they can't replace a result already returned or an
            // exception already thrown.
            if( limitedRs != null )
            {
                try
                {
                    limitedRs.close();
                }
                catch( Exception ignored )
                {
                    // ignore
                }
            }
            if( conn != null )
            {
                try
                {
                    conn.close();
                }
                catch( Throwable ignored )
                {
                    // ignore
                }
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PictureMetaData createPictureMetaData()
    {
        byte[] data = null;
        try
        {
            // Any exception while loading becomes an error decoder that carries the exception
            // message, instead of propagating to the caller.
            data = loadPreviewImageData();
        }
        catch( Exception exc )
        {
            return new ErrDecoder( exc.getMessage() );
        }
        if( data != null )
        {
            // The decoder from DecoderFactory is returned as is, without the null check that
            // getImage applies.
            return DecoderFactory.getDecoder( data, 0, data.length );
        }
        return new ErrDecoder( "Picture not found" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // This element has no sub components and reports null rather than an empty list.
        return null;
    }
}
