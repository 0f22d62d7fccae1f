package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.cache.intf.IUserStoredSettings;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Basic implementation for a store file.
 */
public abstract class AbstractUserStoredSettings implements IUserStoredSettings
{
    /**
     * The constant names are used as the literal XML tag and attribute names, so renaming one
     * breaks reading files already stored.
     */
    private static enum StoreTag
    {
        store,
        storagename,
        layoutref,
        pages,
        page,
        pageType;
    }

    private String name;

    private String layoutTarget;

    /**
     * A soft reference lets the pages be dropped under memory pressure; getStoredPages() then
     * reparses the stream.
     */
    private SoftReference<List<Page>> cachedPages;

    /**
     * Saves the pages with the given name and layout target to the output stream of this store.
     *
     * @param name the name of the store
     * @param layoutTarget the layout target
     * @param pages the pages to store
     * @throws IOException if writing fails
     */
    public void save( String name, String layoutTarget, List<Page> pages ) throws IOException
    {
        this.name = name;
        this.layoutTarget = layoutTarget;
        OutputStream stream = getOutputStream();
        boolean written = false;
        try
        {
            writeDocument( name, layoutTarget, pages, stream );
            written = true;
        }
        catch( TransformerException e )
        {
            throw new IOException( e.getMessage() );
        }
        finally
        {
            try
            {
                // Closing is what commits the data for buffered streams such as
                // ResourceOutputStream, so it must happen even on failure.
                stream.close();
            }
            catch( IOException e )
            {
                // a failed close is reported only if the write itself succeeded
                if( written )
                {
                    throw e;
                }
            }
        }
        // The cache is filled only after the write and the close succeeded.
        cachedPages = new SoftReference<List<Page>>( pages );
    }

    /**
     * @return the stream to write the store to
     * @throws IOException if the stream cannot be opened
     */
    protected abstract OutputStream getOutputStream() throws IOException;

    /**
     * @return the stream to read the store from
     * @throws IOException if the stream cannot be opened
     */
    protected abstract InputStream getInputStream() throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLayoutTarget()
    {
        // The name and layout target are read lazily with a header-only load; on failure they stay
        // null.
        if( layoutTarget == null )
            try
            {
                load( false );
            }
            catch( Exception ignore )
            {
            }
        return layoutTarget;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        if( name == null )
            try
            {
                load( false );
            }
            catch( Exception ignore )
            {
            }
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Page> getStoredPages() throws IOException
    {
        // If the soft reference was cleared, this falls through to reloading from the stream.
        List<Page> result = cachedPages != null ? cachedPages.get() : null;
        if( result != null )
        {
            return result;
        }

        try
        {
            return load( true );
        }
        catch( Exception e )
        {
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "Ad Hoc-UserStore: The stored file '" + name + "' could not be read." );
            }
            if( e instanceof IOException )
            {
                throw ( IOException )e;
            }
            // Parser and configuration failures are wrapped so callers only see IOException.
            throw new IOException( e );
        }
    }

    /**
     * With loadPages false, only the name and layout target are read. With true, the method
     * returns as soon as the pages element is parsed, so later header elements are skipped. It
     * returns null when there is no pages element.
     */
    private List<Page> load( boolean loadPages ) throws SAXException, IOException, ParserConfigurationException
    {
        InputStream inputStream = getInputStream();
        Document document = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder().parse( inputStream );

        Element storeRootElement = document.getDocumentElement();
        NodeList children = storeRootElement.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            if( child instanceof Element )
            {
                if( child.getNodeName().equals( StoreTag.storagename.name() ) )
                {
                    this.name = child.getTextContent();
                }
                else if( child.getNodeName().equals( StoreTag.layoutref.name() ) )
                {
                    this.layoutTarget = child.getTextContent();
                }
                else if( loadPages && child.getNodeName().equals( StoreTag.pages.name() ) )
                {
                    return parsePages( child );
                }
            }
        }
        return null;
    }

    private List<Page> parsePages( Node pagesNode )
    {
        ArrayList<Page> list = new ArrayList<Page>();
        NodeList children = pagesNode.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            if( child instanceof Element && child.getNodeName().equals( StoreTag.page.name() ) )
            {
                Page page = new Page();
                // Assumes the page element's first child is the page XML element. Whitespace
                // before it would make the cast fail.
                Node pageXML = child.getFirstChild();
                page.readXMLElement( ( Element )pageXML );
                list.add( page );
            }
        }
        // Parsing also refreshes the cache, so a later getStoredPages() needs no reread.
        cachedPages = new SoftReference<List<Page>>( list );
        return list;
    }

    /**
     * Writes the store document to the given output stream.
     *
     * @param name the name of the user store. This name is stored in the store file and written again if the file is loaded the 
     *            next time.
     * @param layoutTarget A target to identify the type of layout used in the pages.
     * @param pages the pages to store on the server.
     * @param stream the stream to write to
     * @throws IOException If an Exception happen during transformation
     * @throws TransformerException If an Exception happen during transformation
     */
    public void writeDocument( String name, String layoutTarget, List<Page> pages, OutputStream stream ) throws IOException,
                    TransformerException
    {
        Document document = AHBaseUtils.createBlankDocument();
        Element storeElement = document.createElement( StoreTag.store.name() );
        {
            Element storageNameElement = document.createElement( StoreTag.storagename.name() );
            storageNameElement.setTextContent( name );
            storeElement.appendChild( storageNameElement );

            Element refElement = document.createElement( StoreTag.layoutref.name() );
            refElement.setTextContent( layoutTarget );
            storeElement.appendChild( refElement );

            Element list = document.createElement( StoreTag.pages.name() );
            storeElement.appendChild( list );
            // Pages without user choices are not written, so the reloaded list can be shorter than
            // the saved one.
            for( Page page : pages )
            {
                if( page.getUserChoices() != null )
                {
                    // The page data is cleared on a copy so the caller's page keeps it. Only the
                    // choices are persisted.
                    Page newPage = page.copy();
                    newPage.setPageData( null );

                    Element pageElement = document.createElement( StoreTag.page.name() );
                    list.appendChild( pageElement );
                    pageElement.setAttribute( StoreTag.pageType.name(), page.getPageType().name() );
                    Element xmlElement = newPage.getXMLElement( document, Locale.getDefault() );
                    pageElement.appendChild( xmlElement );
                }
            }
        }
        document.appendChild( storeElement );

        AHBaseUtils.transform( document, new StreamResult( stream ) );
    }
}
