/*
 * Builds meta.xml, the document metadata part, from values that are set through the setters before
 * writeContent runs. Optional text items (keywords, description, subject and initial creator) are
 * written only when their field is non-null. The title comes from the shared XmlWriter. The
 * creation date, document statistics and generator are always written. All metadata elements sit
 * inside a single office:meta element that writeContent opens and closes.
 */
package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.Date;
import java.util.Map;

class MetaWriter extends PartWriter {

    /**
     * The three statistics default to 0 and are written as plain decimal strings without a range
     * check, so a negative value set by a caller appears unchanged.
     */
    private int tableCount = 0;

    private int cellCount = 0;

    private int objectCount = 0;

    /**
     * Null means no fixed date, and writeContent then stamps the time at which it runs.
     */
    private Date creationDate;

    private String author;

    private String keywords;

    private String comments;

    private String subject;

    MetaWriter( XmlWriter writer ) {
        super( writer, "meta.xml", "office:document-meta" );

        //setup the attributes
        addAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        addAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        addAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        addAttribute( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
        addAttribute( "xmlns:ooo", "http://openoffice.org/2004/office" );
        addAttribute( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
    }

    /**
     * All root attributes, including the namespace declarations from the constructor, are written
     * before office:meta is opened so that they stay on the root element.
     */
    @Override
    void writeContent() throws ReportException {
        XmlWriter writer = getWriter();
        Map<String, String> attributes = getAttributes();
        for( Map.Entry<String, String> entry : attributes.entrySet() ) {
            writer.writeAttribute( entry.getKey(), entry.getValue() );
        }

        writer.writeAttribute( "office:version", "1.2" );
        writer.writeAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );
        writer.writeStartElement( "office:meta" );

        // Keyword
        if( keywords != null ) {
            writer.writeStartElement( "meta:keyword" );
            writer.writeCharacters( keywords );
            writer.writeEndElement();
        }

        // Comments
        if( comments != null ) {
            writer.writeStartElement( "dc:description" );
            writer.writeCharacters( comments );
            writer.writeEndElement();
        }

        // Title
        if( writer.getTitle() != null ) {
            writer.writeStartElement( "dc:title" );
            writer.writeCharacters( writer.getTitle() );
            writer.writeEndElement();
        }

        // Subject
        if( subject != null ) {
            writer.writeStartElement( "dc:subject" );
            writer.writeCharacters( subject );
            writer.writeEndElement();
        }

        // Author
        if( author != null ) {
            writer.writeStartElement( "meta:initial-creator" );
            writer.writeCharacters( author );
            writer.writeEndElement();
        }

        // Creation date
        Date date = creationDate;
        // With no date set, writing the part twice produces two different timestamps, each
        // formatted through InputWrapper.formatDate.
        if( date == null ) {
            date = new Date();
        }
        String strCreationDate = InputWrapper.formatDate( date );
        writer.writeStartElement( "meta:creation-date" );
        writer.writeCharacters( strCreationDate );
        writer.writeEndElement();


        // The statistics are written even when all counts are zero, as one empty element carrying
        // three attributes.
        writer.writeStartElement( "meta:document-statistic" );
        writer.writeAttribute( "meta:table-count", String.valueOf( tableCount ) );
        writer.writeAttribute( "meta:cell-count", String.valueOf( cellCount ) );
        writer.writeAttribute( "meta:object-count", String.valueOf( objectCount ) );
        writer.writeEndElement();

        // The generator text appends the version from BaseUtils.getVersion directly to a fixed
        // prefix.
        String generator = "Acme Engine" + BaseUtils.getVersion();
        writer.writeStartElement( "meta:generator" );
        writer.writeCharacters( generator );
        writer.writeEndElement();

        // Closes office:meta; the root element is not closed in this method.
        writer.writeEndElement();
    }

    /**
     * The setters store values without validation, and the values only take effect if the setters
     * are called before writeContent.
     */
    void setCellCount( int cellCount ) {
        this.cellCount = cellCount;
    }

    void setTableCount( int tableCount ) {
        this.tableCount = tableCount;
    }

    void setObjectCount( int objectCount ) {
        this.objectCount = objectCount;
    }

    void setCreationDate( Date creationDate ) {
        this.creationDate = creationDate;
    }

    void setAuthor( String author ) {
        this.author = author;
    }

    void setKeywords( String keywords ) {
        this.keywords = keywords;
    }

    void setComments( String comments ) {
        this.comments = comments;
    }

    void setSubject( String subject ) {
        this.subject = subject;
    }

}
