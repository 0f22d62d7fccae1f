/*
 * Implements a report picture element whose image bytes come from a field. getImage decodes either
 * the bytes passed in or the field's current value into an image, and can fall back to an error
 * image. readImageBytes queries the first datasource for the first non-null value of a database
 * field, and createPictureMetaData wraps that result or any failure in a decoder. writeXML and
 * parseElement write and read the element's XML form. parseElement sets pictureField from a
 * Reference tag, and the reading methods later use it.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.awt.Image;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * A picture element of the report that shows image data read from a database field.
 */
@PublicApi
public class DatabasePicture extends AbstractPictureElement {

    DatabasePicture( AbstractReportEngine engine, Section section ) {
        super( 48, engine, section );
    }

    /**
     * Bytes passed in take precedence; without them the current value of the picture field is
     * used. A failed or empty decode returns null unless mustnotBeNull is set.
     */
    public Image getImage( byte[] bytes, boolean mustnotBeNull ) {
        if( bytes == null ) {
            try {
                // A missing field or a value that is not a byte array throws here, and the error
                // is ignored so that the method falls through to the null or error-image result.
                bytes = (byte[])pictureField.getValue();
            } catch( Throwable t ) {
                //no picture part available
            }
        }

        if( bytes != null ) {
            final ImageDecoder decoder = DecoderFactory.getDecoder( bytes, 0, bytes.length );
            if( decoder != null ) {
                try {
                    return createImage( decoder );
                } catch( Exception e ) {
                    // handle in next line
                    BaseUtils.printStackTrace( e );
                }
            }
        }

        if( mustnotBeNull ) {
            // The error image is sized to one fifteenth of the element's width and height.
            return DecoderFactory.getErrorImage( "", getWidth() / 15, getHeight() / 15 );
        }
        return null;
    }

    @Override
    public double getWidthRenderingFactor() {
        return getWidthScalingFactor();
    }

    @Override
    public double getHeightRenderingFactor() {
        return getHeightScalingFactor();
    }

    /**
     * The field reference is written last, after all property groups, and only when a picture
     * field is set.
     */
    @Override
    void writeXML( PrintWriter pw, int nb ) {
        String nIndent = BaseUtils.getIndent( nb );
        pw.print( nIndent + "<" + "Element" + XmlWriteUtil.attribute( "type", getTypeAsString() ) + getXmlAttributes() + ">\n" );

        if( pictureField != null ) {
            pictureField.xmlWritten = false;
        }
        writeCommonProperties( pw, nb + 1, nullXMLTag );
        writeBorderProperties( pw, nb + 1, nullXMLTag );

        writeHyperlinkProperties( pw, nb + 1 );
        writePictureProperties( pw, nb + 1 );

        if( pictureField != null ) {
            StringBuilder sb = new StringBuilder();
            XmlWriteUtil.appendFieldReference( sb, nb + 1, pictureField, "field" );
            pw.print( sb );
        }
        pw.print( nIndent + "<" + "/" + "Element" + ">\n" );
    }

    /****************************** REPORT PARSER ***************************************/
    /**
     * Returns the parser for a sub tag of this element. Evaluates <code>PictureProperties</code> and references.
     *
     * @param groupTag the group tag that contains the tag
     * @param key      the name of the tag
     * @param value    the attributes of the tag
     * @param ts       the parser map of the report
     * @return the parser of a formula property, otherwise null
     * @throws FatalParserException if a reference has no value
     */
    @Override
    public NodeParser parseElement( XMLTag groupTag, String key, Attributes value, Map<String, Object> ts ) throws FatalParserException {
        // Common, border and hyperlink tags are handled by the base class. Picture properties are
        // applied to this element here.
        if( groupTag != null ) {
            switch( groupTag ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement( groupTag, key, value, ts );
                case PictureProperties:
                    // A tag with a value attribute is applied directly as a property, and no
                    // sub-parser is needed for it.
                    String valueStr = value.getValue( "value" );
                    if( valueStr != null ) {
                        //properties with a single value
                        setProperty( key, valueStr );
                    } else {
                        // Without a value attribute, only a PropertyFormula tag is parsed as a
                        // formula sub tag. Its parser is returned so that the nested content goes
                        // to it.
                        if( XMLTag.PropertyFormula.name().equals( key ) ) {
                            //formula can be defined as sub tag
                            FormulaField defaultParser = (FormulaField)super.parseElement( groupTag, key, value, null );
                            if( defaultParser != null ) {
                                setPropertyFormula( defaultParser );
                                return defaultParser;
                            }
                        }
                    }
                    return null;
            }
        }

        // Outside a property group, only Reference tags of the listed symbol kinds set the picture
        // field; other tags are ignored.
        switch( XMLTag.getValueOf( key ) ) {
        case Reference:
            String text = value.getValue( "type" );
            switch( XmlWriteUtil.symbols.get( text ) ) {
            case 13:
            case 14:
            case 17:
                // A reference without a value attribute is fatal for parsing.
                if( value.getValue( "value" ) == null ) {
                    throw new FatalParserException( key, value, "Reference: value is empty ", 0 );
                }
                try {
                    // If the field cannot be parsed, the error is logged and the previous picture
                    // field is kept.
                    Field field = Fields.parseField( value, report );
                    if( field != null ) {
                        pictureField = field;
                    }
                } catch( Exception e ) {
                    BaseUtils.error( e );
                }
                break;
            }
            break;
        }
        return null;
    }

    /**
     * Reads the image data from the database connection.
     *
     * @return the image data, or null if not found
     * @throws Exception if connection fails
     */
    @Nullable
    private byte[] readImageBytes() throws Exception {
        Engine eng = getEngine();
        ResultSet rs = null;
        String fieldName;
        Object image;
        byte[] data = null;
        Field field = getField();
        // Fields that are not database fields are not queried; their current value is cast to
        // bytes instead.
        if( !( field instanceof DatabaseField ) ) {
            return (byte[])pictureField.getValue();
        }

        // The query always runs on the first datasource of the report.
        final Datasource cn = eng.getDatabaseTables().getDatasource( 0 );
        try( final Connection connection = cn.getConnection() ) {
            if( connection == null ) {
                return null;
            }
            fieldName = field.getName();
            // The field name is split at its first dot into table and column. For example, with a
            // double-quote identifier quote, Images.Photo becomes SELECT "Photo" FROM "Images"
            // WHERE "Photo" IS NOT NULL.
            int dotAt = fieldName.indexOf( '.' );
            String tableName = fieldName.substring( 0, dotAt );
            String fieldNameInTable = fieldName.substring( dotAt + 1 );
            DatabaseMetaData dmd = connection.getMetaData();
            String quote = dmd.getIdentifierQuoteString();
            String sql = "SELECT " + quote + fieldNameInTable + quote + " FROM " + quote + tableName + quote + " WHERE " + quote + fieldNameInTable + quote + " IS NOT NULL";
            Statement statement = connection.createStatement();
            try {
                // The fetch size is only a hint; a driver that rejects it causes a warning, and
                // the query still runs.
                statement.setFetchSize( 1 );
            } catch( SQLException ex ) {
                BaseUtils.warning( ex );
            }
            rs = statement.executeQuery( sql );
            ResultSetMetaData rsmd = rs.getMetaData();
            // Rows are read until one of them yields data. The inner break leaves the switch, and
            // the outer break then ends the loop, while continue moves on to the next row.
            while( rs.next() ) {
                switch( rsmd.getColumnType( 1 ) ) {
                case java.sql.Types.BLOB:
                    try {
                        Blob blob = rs.getBlob( 1 );
                        if( blob != null ) {
                            // The Blob length is cast to int, and bytes are read from position 1
                            // because Blob positions start at 1.
                            data = blob.getBytes( 1, (int)blob.length() );
                            break;
                        }
                    } catch( Throwable t ) {
                        // the value can not be read as BLOB, try it as bytes
                        byte[] imageBytes = rs.getBytes( 1 );
                        // When the value cannot be read as a Blob, the raw bytes are read instead.
                        if( imageBytes != null ) {
                            data = imageBytes;
                            break;
                        }
                    }
                    continue;
                default:
                    image = rs.getObject( 1 );
                    if( image != null && image instanceof byte[] ) {
                        data = (byte[])image;
                    } else if( image == null && rsmd.getColumnType( 1 ) == Types.OTHER ) {
                        data = rs.getBytes( 1 );
                    } else {
                        continue;
                    }
                    break;
                }
                break;
            }
        } finally {
            // The result set is closed here, and the connection is closed by try-with-resources.
            if( rs != null ) {
                try {
                    rs.close();
                } catch( Exception e ) {
                    // ignore errors on closing
                }
            }
        }
        return data;
    }

    /**
     * Reads the image data and creates its PictureMetaData
     *
     * @return the created PictureMetaData
     */
    @Override
    public PictureMetaData createPictureMetaData() {
        byte[] data;
        try {
            // A failure while reading becomes an error decoder that carries the exception message,
            // instead of being thrown.
            data = readImageBytes();
        } catch( Exception e ) {
            return new ErrDecoder( e.getMessage() );
        }
        if( data == null ) {
            return new ErrDecoder( "Picture not found" );
        }
        return DecoderFactory.getDecoder( data, 0, data.length );
    }

    /**
     * Get data objects, which are linked with this element.
     *
     * @return null, this element has no sub components
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }
}
