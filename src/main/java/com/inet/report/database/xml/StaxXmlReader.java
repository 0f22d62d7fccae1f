/*
 * Adapts a StAX stream reader to TokenSource and reports CDATA sections as ordinary character
 * events. getText gathers consecutive text events by reading one event ahead. That extra event is
 * kept in pendingEvent and returned by the next nextToken call, so callers must call nextToken
 * after getText. External entities are turned off, and any entity the resolver is asked for
 * resolves to an empty stream.
 */
package com.inet.report.database.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * An implementaion to deliver the next token by STAX from the given inputStream.
 */
public class StaxXmlReader implements TokenSource
{

    private InputStream input;

    private XMLStreamReader xmlStreamReader;

    /**
     * Event read ahead by getText, or 0 when none is waiting; StAX event constants start at 1, so
     * 0 never stands for a real event.
     */
    private int pendingEvent;

    /**
     * Set when the current text came from a CDATA section, which changes what getText returns.
     */
    private boolean inCdata;

    StaxXmlReader( @Nonnull InputStream input ) throws XMLStreamException
    {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // report CDATA sections as separate events
        xmlInputFactory.setProperty( "http://java.sun.com/xml/stream/properties/report-cdata-event", Boolean.TRUE );
        // do not load external entities or external DTDs
        xmlInputFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
        xmlInputFactory.setXMLResolver( new XMLResolver()
        {
            @Override
            public Object resolveEntity( String publicID, String systemID, String baseURI, String namespace )
            {
                return new ByteArrayInputStream( new byte[0] );
            }
        } );
        xmlStreamReader = xmlInputFactory.createXMLStreamReader( input );
        this.input = input;
    }

    @Override
    public int nextToken() throws XMLStreamException
    {
        int parseEvent;
        if( pendingEvent != 0 )
        {
            parseEvent = pendingEvent;
            pendingEvent = 0;
        }
        else
        {
            parseEvent = xmlStreamReader.next();
        }

        if( parseEvent == XMLEvent.CDATA )
        {
            // no difference to normal characters, feed as just characters for further handling
            parseEvent = XMLEvent.CHARACTERS;
            inCdata = true;
        }
        return parseEvent;
    }

    @Override
    public String getName()
    {
        return xmlStreamReader.getLocalName();
    }

    @Override
    public String getText() throws XMLStreamException
    {
        // Appends the current text and each following character event until another kind of event
        // arrives; without CDATA the joined text is trimmed, e.g. " ab " then an end tag gives
        // "ab", while with CDATA the last section's text is returned untrimmed and the flag is
        // cleared.
        StringBuilder buffer = new StringBuilder();
        String cdata = null;
        if( inCdata )
        {
            cdata = xmlStreamReader.getText();
        }
        while( true )
        {
            buffer.append( xmlStreamReader.getText() );
            pendingEvent = xmlStreamReader.next();
            switch( pendingEvent )
            {
                case XMLEvent.CDATA:
                    inCdata = true;
                    cdata = xmlStreamReader.getText();
                    break;
                case XMLEvent.CHARACTERS:
                    break;
                default:
                    if( inCdata )
                    {
                        // end
                        inCdata = false;
                        return cdata;
                    }
                    return buffer.toString().trim();
            }
        }
    }

    @Override
    public boolean isQuoted()
    {
        return false;
    }

    @Override
    public String getNamespace()
    {
        return xmlStreamReader.getNamespaceURI();
    }

    @Override
    public String getAttribute( String name )
    {
        // A null namespace makes StAX match the attribute by local name in any namespace.
        return xmlStreamReader.getAttributeValue( null, name );
    }

    @Override
    public void close() throws XMLStreamException, IOException
    {
        // Closing the StAX reader does not close the underlying stream, so the stream is closed
        // separately.
        xmlStreamReader.close();
        input.close();
    }
}
