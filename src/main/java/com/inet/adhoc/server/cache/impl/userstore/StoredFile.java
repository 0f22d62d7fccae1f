package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.cache.intf.StoredItem;
import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The stored file implementation.
 */
public class StoredFile implements StoredItem {

    /**
     * XMLElements
     */
    private static enum ElementName {
        store, storagename, layoutref, pages, page, pageType
    }

    private String name;

    private String layoutName;

    private File file;

    /**
     * Pages are held softly so memory pressure can drop them; getPages then reads them again from
     * the file.
     */
    private SoftReference<List<Page>> pagesRef;

    /**
     * Creates an empty store without a file.
     */
    public StoredFile() {
    }

    /**
     * 
     * @param file The file holding the information.
     */
    public StoredFile( final File file ) {
        this.file = file;
        // Only the name and layout name are read here; pages are read lazily. An unreadable or
        // malformed file leaves both names null instead of failing the constructor.
        if( file.canRead() ) {
            try {
                readFile( false );
            } catch( Exception e ) {
                if( BaseUtils.isInfo() ) {
                    BaseUtils.info( "Ad Hoc UserStore: The stored file '" + file.getName() + "' could not be read." );
                }
            }
        }
    }

    /**
     * Saves the name and the layoutName with the user choices from the pages.
     * 
     * @param name The name of the store
     * @param layoutName The name of the layout
     * @param pages all pages from the dop
     * @throws IOException if there is a problem to write the file
     */
    public void save( final String name, final String layoutName, final List<Page> pages ) throws IOException {
        this.name = name;
        this.layoutName = layoutName;
        // The file is opened before writing starts, so a failed transform can leave an empty or
        // partial file behind. The name fields are already set at that point.
        OutputStream output = new FileOutputStream( file );
        try {
            writeXml( name, layoutName, pages, output );
            // The caller's list is cached as given, so later changes to it show through getPages
            // until the reference is cleared.
            pagesRef = new SoftReference<List<Page>>( pages );
        } catch( TransformerException e ) {
            throw new IOException( e.getMessage() );
        } finally {
            try {
                output.close();
            } catch( IOException e ) {
                //ignore
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLayoutName() {
        return layoutName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Page> getPages() {
        List<Page> pages = pagesRef != null ? pagesRef.get() : null;
        if( pages != null ) {
            return pages;
        }
        try {
            return readFile( true );
        } catch( Exception e ) {
            if( BaseUtils.isInfo() ) {
                BaseUtils.info( "Ad Hoc-UserStore: The stored file '" + file.getName() + "' could not be read." );
            }
            // Null, not an empty list, signals that the file could not be read.
            return null;
        }
    }

    /**
     * 
     * @param loadPages if true the pages will be read. If false, pages will be null
     * @return the pages
     * @throws SAXException if the format of the file is wrong
     * @throws IOException if we cannot read the file
     * @throws ParserConfigurationException if the parser is wrong configured
     */
    private List<Page> readFile( final boolean loadPages ) throws SAXException, IOException, ParserConfigurationException {
        InputStream input = new FileInputStream( file );
        try {
            DocumentBuilder builder = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder();
            Document doc = builder.parse( input );
            Element storelement = doc.getDocumentElement();

            NodeList childs = storelement.getChildNodes();
            // Children are read in document order; with loadPages the method returns at the pages
            // element. writeXml places pages last, so both names are read first.
            for( int i = 0; i < childs.getLength(); i++ ) {
                Node el = childs.item( i );
                if( el instanceof Element ) {
                    if( el.getNodeName().equals( ElementName.storagename.name() ) ) {
                        this.name = el.getTextContent();
                    } else if( el.getNodeName().equals( ElementName.layoutref.name() ) ) {
                        this.layoutName = el.getTextContent();
                    } else if( loadPages && el.getNodeName().equals( ElementName.pages.name() ) ) {
                        return parsePages( el );
                    }
                }
            }
            // Reached when pages are not requested or the file has no pages element.
            return null;
        } finally {
            try {
                input.close();
            } catch( IOException e ) {
                //ignore
            }
        }
    }

    /**
     * Parse the pages from a xml node.
     * 
     * @param el The pages nodes
     * @return The list of the pages
     */
    private List<Page> parsePages( final Node el ) {
        List<Page> pages = new ArrayList<Page>();
        NodeList pageNodes = el.getChildNodes();
        for( int j = 0; j < pageNodes.getLength(); j++ ) {
            Node page = pageNodes.item( j );
            if( page instanceof Element && page.getNodeName().equals( ElementName.page.name() ) ) {
                Page p = new Page();
                // The data element must be the first child of the page element. Whitespace between
                // the two would make this cast fail.
                Node dataTag = page.getFirstChild();
                p.readXMLElement( (Element)dataTag );
                pages.add( p );
            }
        }
        pagesRef = new SoftReference<List<Page>>( pages );
        return pages;
    }

    /**
     * Write the document to the output
     * 
     * @param name The name of the store
     * @param layoutName The name of the layout
     * @param pages the pages
     * @param output the output
     * @throws IOException if the output cannot be written
     * @throws TransformerException if the document cannot be transformed
     */
    public void writeXml( final String name, final String layoutName, final List<Page> pages, final OutputStream output )
                    throws IOException, TransformerException {

        Document doc = AHBaseUtils.createBlankDocument();
        Element storelement = doc.createElement( ElementName.store.name() );

        Element storename = doc.createElement( ElementName.storagename.name() );
        storename.setTextContent( name );
        storelement.appendChild( storename );

        Element layoutRef = doc.createElement( ElementName.layoutref.name() );
        layoutRef.setTextContent( layoutName );
        storelement.appendChild( layoutRef );

        Element pageselement = doc.createElement( ElementName.pages.name() );
        storelement.appendChild( pageselement );

        // Pages without user choices are skipped, so the number of stored pages can be smaller
        // than the number passed in.
        for( Page page : pages ) {
            if( page.getUserChoices() != null ) {
                //we only save the user choice, not the data
                Page pageCopy = page.copy();
                pageCopy.setPageData( null );
                Element pageElement = doc.createElement( ElementName.page.name() );
                pageselement.appendChild( pageElement );
                pageElement.setAttribute( ElementName.pageType.name(), page.getPageType().name() );

                pageElement.appendChild( pageCopy.getXMLElement( doc, Locale.getDefault() ) );
            }
        }
        doc.appendChild( storelement );

        StreamResult result = new StreamResult( output );
        AHBaseUtils.transform( doc, result );
    }

    /**
     * Delete the file from the filesystem
     * 
     * @return the result of delete()
     */
    public boolean delete() {
        if( file != null ) {
            return file.delete();
        }
        // A store without a file has nothing to delete, so it counts as deleted and remove drops
        // it from the list.
        return true;
    }

}
