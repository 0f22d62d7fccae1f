package com.inet.report.renderer.od.ods;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.Date;
import java.util.Map;

/**
 * Class to hold the typical content of the meta.xml file.
 */
class MetaPart extends XmlPart
{

    /** Number of how many tables are in this document. */
    private int tableCount = 0;

    /** Number of how many cells on this document. */
    private int cellCount = 0;

    /** Number of general ODF objects */
    private int objectCount = 0;

    /**
     * A field left null leaves its element out of meta.xml, except the creation date, which falls
     * back to the current time.
     */
    private Date creationDate;
    private String author;
    private String keywords;
    private String comments;
    private String subject;

    /**
     * Create an instance of MetaPart.
     * 
     * @param xmlOut The Writer that this part will be added to.
     */
    MetaPart( XmlWriter xmlOut )
    {
        super( xmlOut, "meta.xml", "office:document-meta" );

        addRootAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        addRootAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        addRootAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        addRootAttribute( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
        addRootAttribute( "xmlns:ooo", "http://openoffice.org/2004/office" );
        addRootAttribute( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
    }

    /**
     * @see com.inet.report.renderer.od.ods.XmlPart#writeBody()
     */
    @Override
    void writeBody() throws ReportException
    {
        XmlWriter xmlOut = getWriter();

        for( Map.Entry<String, String> stringStringEntry : getRootAttributes().entrySet() )
        {
            xmlOut.addAttribute( stringStringEntry.getKey(), stringStringEntry.getValue() );
        }

        xmlOut.addAttribute( "office:version", "1.2" );
        xmlOut.addAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );
        xmlOut.startElement( "office:meta" );{
            // Each optional element is written only when its value is non-null. An empty string
            // still produces an empty element.
            if( keywords != null )
            {
                xmlOut.startElement( "meta:keyword" );
                xmlOut.addText( keywords );
                xmlOut.endElement();
            }
            if( comments != null )
            {
                xmlOut.startElement( "dc:description" );
                xmlOut.addText( comments );
                xmlOut.endElement();
            }
            // The title is read from the writer, not from a field of this part.
            if( xmlOut.getTitle() != null )
            {
                xmlOut.startElement( "dc:title" );
                xmlOut.addText( xmlOut.getTitle() );
                xmlOut.endElement();
            }
            if( subject != null )
            {
                xmlOut.startElement( "dc:subject" );
                xmlOut.addText( subject );
                xmlOut.endElement();
            }
            if( author != null )
            {
                xmlOut.startElement( "meta:initial-creator" );
                xmlOut.addText( author );
                xmlOut.endElement();
            }
            // Without an explicit creation date, the current time is used, so two runs over the
            // same input produce different meta.xml files.
            Date date = creationDate != null ? creationDate : new Date();
            String creationDateString = FormatUtils.formatDateTime( date );
            xmlOut.startElement( "meta:creation-date" );
            xmlOut.addText( creationDateString );
            xmlOut.endElement();

            xmlOut.startElement( "meta:document-statistic" );{
                // The counts are written as given and stay 0 unless their setters are called.
                // Nothing here checks them against the actual content.
                xmlOut.addAttribute( "meta:table-count", String.valueOf( tableCount ) );
                xmlOut.addAttribute( "meta:cell-count", String.valueOf( cellCount ) );
                xmlOut.addAttribute( "meta:object-count", String.valueOf( objectCount ) );
            }
            xmlOut.endElement();// /meta:document-statistic

            // The version string is appended directly to the name, with no separator in between.
            String generator = "Example Docs Engine" + BaseUtils.getVersion();

            xmlOut.startElement( "meta:generator" );
            xmlOut.addText( generator );
            xmlOut.endElement();
        }
        xmlOut.endElement();// /office:meta
    }

    /**
     * Set the total number of cells.
     * 
     * @param cellCount the number of cells
     */
    void setCellCount( int cellCount )
    {
        // The value is taken as given, with no check for negative values.
        this.cellCount = cellCount;
    }

    /**
     * Set the total number of tables.
     * 
     * @param tableCount the number of tables
     */
    void setTableCount( int tableCount )
    {
        this.tableCount = tableCount;
    }

    /**
     * Set the total number of objects.
     * 
     * @param objectCount the number of Objects
     */
    void setObjectCount( int objectCount )
    {
        this.objectCount = objectCount;
    }

    /**
     * Set the creation date of the document.
     * 
     * @param creationDate the creation date
     */
    void setCreationDate( Date creationDate )
    {
        this.creationDate = creationDate;
    }

    /**
     * Set the author of the document.
     * 
     * @param author the author
     */
    void setAuthor( String author )
    {
        this.author = author;
    }

    /**
     * Set the key words of the document.
     * 
     * @param keyWords the key words of the document
     */
    void setKeywords( String keyWords )
    {
        this.keywords = keyWords;
    }

    /**
     * Set the comments of the document.
     * 
     * @param comments the comments of the document
     */
    void setComments( String comments )
    {
        this.comments = comments;
    }

    /**
     * Set the subjects of the document.
     * 
     * @param subject the subjects of the document
     */
    void setSubject( String subject )
    {
        this.subject = subject;
    }
}
