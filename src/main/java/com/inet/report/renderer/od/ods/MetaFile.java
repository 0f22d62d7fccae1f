/*
 * Holds the report's metadata and writes it as the meta document. The setters store author,
 * keywords, comments, subject, creation date and the table, cell and object counts, and writeXml
 * turns them into an office:meta element. Text values appear only when set, the title is fetched
 * from the document itself, the creation date defaults to the time of writing, and a generator
 * entry is always added.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.Date;
import java.util.Map;

/**
 * The meta.xml describes the report in terms of metadata.
 */
class MetaFile extends AbstractXmlFile
{
    /**
     * The three counts go into meta:document-statistic and stay zero unless they are set.
     */
    private int tableCount = 0;

    private int cellCount = 0;

    private int objectCount = 0;

    /**
     * When null, the time at which writeXml runs is used instead.
     */
    private Date creationDate;

    /**
     * Like the other text fields, it is optional and left out of the output while null.
     */
    private String author;

    private String keyWords;

    private String comments;

    private String subject;

    MetaFile( OdsDocument document )
    {
        super( document, "meta.xml", "office:document-meta" );
        addNameSpace( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        addNameSpace( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        addNameSpace( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        addNameSpace( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
        addNameSpace( "xmlns:ooo", "http://openoffice.org/2004/office" );
        addNameSpace( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
    }

    @Override
    void writeXml() throws ReportException
    {
        // As in the manifest, the namespaces and version go on the element that is open on entry,
        // before office:meta is started.
        OdsDocument document = getDocument();
        for( Map.Entry entry : getNameSpaces().entrySet() )
        {
            document.writeAttribute( (String) entry.getKey(), (String) entry.getValue() );
        }
        document.writeAttribute( "office:version", "1.2" );
        document.writeAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );

        document.writeStartElement( "office:meta" );
        // Optional elements are written in a fixed order: keywords, description, title, subject,
        // initial creator.
        if( keyWords != null )
        {
            document.writeStartElement( "meta:keyword" );
            document.writeCharacters( keyWords );
            document.writeEndElement();
        }
        if( comments != null )
        {
            document.writeStartElement( "dc:description" );
            document.writeCharacters( comments );
            document.writeEndElement();
        }
        // The title is not stored here but read from the document each time this method writes.
        String title = document.getTitle();
        if( title != null )
        {
            document.writeStartElement( "dc:title" );
            document.writeCharacters( title );
            document.writeEndElement();
        }
        if( subject != null )
        {
            document.writeStartElement( "dc:subject" );
            document.writeCharacters( subject );
            document.writeEndElement();
        }
        if( author != null )
        {
            document.writeStartElement( "meta:initial-creator" );
            document.writeCharacters( author );
            document.writeEndElement();
        }
        final Date date;
        // Without a set creation date, the time of this call is used, so two writes give two
        // different dates.
        if( creationDate != null )
        {
            date = creationDate;
        }
        else
        {
            date = new Date();
        }
        String currentDateTime = OdsHelper.getDateTimeAsString( date );
        document.writeStartElement( "meta:creation-date" );
        document.writeCharacters( currentDateTime );
        document.writeEndElement();

        document.writeStartElement( "meta:document-statistic" );
        document.writeAttribute( "meta:table-count", String.valueOf( tableCount ) );
        document.writeAttribute( "meta:cell-count", String.valueOf( cellCount ) );
        document.writeAttribute( "meta:object-count", String.valueOf( objectCount ) );
        document.writeEndElement();

        // The generator text is the product name followed directly by BaseUtils.getVersion(), with
        // no separator.
        String generator = "i-net Clear Report" + BaseUtils.getVersion();
        document.writeStartElement( "meta:generator" );
        document.writeCharacters( generator );
        document.writeEndElement();
        // This final end tag closes office:meta, because every other start above is closed in
        // pairs; the element that was open on entry stays open.
        document.writeEndElement();
    }

    int getCellCount()
    {
        return cellCount;
    }

    void setCellCount( int cellCount )
    {
        this.cellCount = cellCount;
    }

    int getTableCount()
    {
        return tableCount;
    }

    void setTableCount( int tableCount )
    {
        this.tableCount = tableCount;
    }

    int getObjectCount()
    {
        return objectCount;
    }

    void setObjectCount( int objectCount )
    {
        this.objectCount = objectCount;
    }

    /**
     * Defines the creation date. If not set the current datetime is used.
     * @param creationDate
     */
    void setCreationDate( Date creationDate )
    {
        this.creationDate = creationDate;
    }

    void setAuthor( String author )
    {
        this.author = author;
    }

    void setKeywords( String keywords )
    {
        this.keyWords = keywords;
    }

    void setComments( String comments )
    {
        this.comments = comments;
    }

    void setSubject( String subject )
    {
        this.subject = subject;
    }
}
