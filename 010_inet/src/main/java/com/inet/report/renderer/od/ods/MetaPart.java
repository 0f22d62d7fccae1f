/*
 * Gathers document metadata through setters and writes it as the office:meta element of the
 * package's meta.xml part. Only values set before writeContent is called reach the output. Null
 * text fields are left out entirely, while the three statistics default to zero. The title is read
 * from the shared OdsXmlWriter rather than from this class, and the creation date falls back to
 * the moment of writing when none was set.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the meta.xml file for the ODF container.
 */
class MetaPart extends OdsXmlPart
{

    /**
     * Statistic counters written as decimal strings in meta:document-statistic; they stay 0 unless
     * their setters are called.
     */
    private int tableCount = 0;

    private int cellCount = 0;

    private int objectCount = 0;

    /**
     * Null means the current time is used when writeContent runs.
     */
    private Date creationDate;

    private String author;

    private String keywords;

    private String comments;

    private String subject;

    /**
     * 
     * @param writer the output writer.
     */
    MetaPart(OdsXmlWriter writer)
    {
        super(writer, "meta.xml", "office:document-meta");
        
        putAttribute("xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
        putAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        putAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
        putAttribute("xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0");
        putAttribute("xmlns:ooo", "http://openoffice.org/2004/office");
        putAttribute("xmlns:grddl", "http://www.w3.org/2003/g/data-view#");
    }
    

    @Override
    void writeContent() throws ReportException
    {
        OdsXmlWriter writer = getWriter();
        // Root attributes come first: the entries of getAttributes, then office:version and the
        // GRDDL transformation, all before the first child element is started.
        Iterator<Map.Entry<String, String>> it = getAttributes().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            writer.writeAttribute(entry.getKey(), entry.getValue());
        }
        writer.writeAttribute("office:version", "1.2");
        writer.writeAttribute("grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl");

        /* META.XML */
        writer.writeStartElement("office:meta");
        // Each optional element is written only for a non-null value; an empty string still
        // produces an empty element.
        if (keywords != null)
        {
            writer.writeStartElement("meta:keyword");
            writer.writeCharacters(keywords);
            writer.writeEndElement(); // meta:keyword            
        }
        if (comments != null)
        {
            writer.writeStartElement("dc:description");
            writer.writeCharacters(comments);
            writer.writeEndElement();  // dc:description           
        }
        
        // The title comes from the writer, not from a field of this class.
        if (writer.getTitle() != null)
        {
            writer.writeStartElement("dc:title");
            writer.writeCharacters(writer.getTitle());
            writer.writeEndElement();            
        }
        
        if (subject != null)
        {
            writer.writeStartElement("dc:subject");
            writer.writeCharacters(subject);
            writer.writeEndElement();           
        }
        
        if (author != null)
        {
            writer.writeStartElement("meta:initial-creator");
            writer.writeCharacters(author);
            writer.writeEndElement();         
        }
        Date date = creationDate;
        // With no creation date set, the timestamp is taken at write time, so two writes produce
        // different values.
        if (date == null)
        {
            date = new Date();
        }
        // DateFormatter turns the date into the text stored in meta:creation-date.
        String creation = DateFormatter.format(date); 
        writer.writeStartElement("meta:creation-date");
        writer.writeCharacters(creation);
        writer.writeEndElement();
        // Counts are written as given, including 0 or negative numbers, since the setters store
        // them unchecked.
        writer.writeStartElement("meta:document-statistic");
        writer.writeAttribute("meta:table-count", String.valueOf(tableCount)); // e.g. "1"
        writer.writeAttribute("meta:cell-count", String.valueOf(cellCount));  // e.g. "1"
        writer.writeAttribute("meta:object-count", String.valueOf(objectCount)); // e.g. "0"
        writer.writeEndElement();
        // Fixed label with BaseUtils.getVersion() appended directly, with no separator added by
        // this code.
        String generator = "i-net Clear Report" + BaseUtils.getVersion();
        writer.writeStartElement("meta:generator");
        writer.writeCharacters(generator);
        writer.writeEndElement();
        writer.writeEndElement(); // office:meta
    }

    /**
     * The setters only store values; they take effect only if called before writeContent.
     */
    void setCellCount(int cellCount)
    {
        this.cellCount = cellCount;
    }

    void setTableCount(int tableCount)
    {
        this.tableCount = tableCount;
    }

    void setObjectCount(int objectCount)
    {
        this.objectCount = objectCount;
    }

    void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    void setAuthor(String author)
    {
        this.author = author;
    }

    void setKeywords(String keyWords)
    {
        this.keywords = keyWords;
    }

    void setComments(String comments)
    {
        this.comments = comments;
    }

    void setSubject(String subject)
    {
        this.subject = subject;
    }
    
}
