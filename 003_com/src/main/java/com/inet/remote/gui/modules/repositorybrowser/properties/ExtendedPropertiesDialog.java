/*
 * Builds and shows a modal Echo2 window listing a repository report's summary properties in
 * read-only fields. The constructor takes the selected resource from the browser state and calls
 * readProperties, which parses the report's bytes into a map keyed by lowercase property names.
 * The constructor then lays out label and field pairs in a two-column grid, turning the two date
 * values into millisecond strings with parseDateToMillis and formatting them through DateTimeValue
 * in the active locale. readProperties handles zip-packed reports through RFReader, adding their
 * summary meta info, and plain XML reports directly. For one detected file type it first converts
 * the bytes through a reader process that it starts and registers on first use. A missing file or
 * an empty map switches the window to a short message instead.
 */
package com.inet.remote.gui.modules.repositorybrowser.properties;

import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateTimeValue;
import com.inet.report.BaseUtils;
import com.inet.report.ReaderProcessFactory;
import com.inet.report.parser.RFReader;
import com.inet.report.reader.ReaderProcess;
import com.inet.report.repository.Resource2;
import com.inet.report.util.ResourceLocator;

import echopointng.LabelEx;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.text.TextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Has no fields and no public methods besides the constructor, which adds the window to the active
 * application's default window itself, so constructing an instance is all a caller does to show
 * the dialog.
 */
public class ExtendedPropertiesDialog
{
    /**
     * Reads the summary properties of a report and shows them in an echo window dialog with a
     * close button.
     * 
     * @param messages the messages for the labels of this dialog
     * @param state the state from which the resource is read the properties from
     */
    public ExtendedPropertiesDialog( MessageBundle messages, RepositoryBrowserState state )
    {
        /*
         * Show the information in a modal window.
         */
        final WindowPane window = new WindowPane( messages.getMsg("gui.label.extendedproperties.title"), new Extent( 500 ), new Extent( 530 ) );
        // The modal window keeps input away from the rest of the browser until the close button or
        // the window's own close control is used.
        window.setModal( true );
        window.setResizable( true );
        //the window is removed when it is closed
        window.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        window.setInsets( new Insets( 10 ) );
        /*
         * A grid that holds the header, the properties and the button row.
         */
        final Grid labelGrid = new Grid( 1 );
        labelGrid.setInsets( new Insets( 5 ) );
        labelGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        labelGrid.setHeight( new Extent( 100, Extent.PERCENT ) );

        // If readProperties throws FileNotFoundException, the handle is set to null, so a missing
        // file ends up in the same message branch as a report without properties.
        Resource2 handle = state.getHandle();
        HashMap<String, String> repositoryProperties = null;
        if( handle != null )
        {
            try
            {
                repositoryProperties = readProperties( handle );
            }
            catch( FileNotFoundException e )
            {
                handle = null;
            }
        }
        // All three cases show only the message and the close button; the check for an empty map
        // also covers resources that do not exist, since readProperties then returns an empty map
        // instead of throwing.
        if( handle == null || repositoryProperties == null || repositoryProperties.size() == 0 )
        {

            //if a report has no properties or the file has been deleted / renamed / moved
            LabelEx noReport = new LabelEx( messages.getMsg("gui.label.extendedproperties.novalidreport") );
            noReport.setIntepretNewlines( true );
            // The window height is reduced to 150 because this branch shows only one label and the
            // button row.
            labelGrid.add( noReport );

            //smaller window
            window.setHeight( new Extent( 150 ) );
        }
        else
        {
            LabelEx header = new LabelEx( messages.getMsg("gui.label.extendedproperties.subtitle") );
            header.setIntepretNewlines( true );
            labelGrid.add( header );
            // Grid cells fill left to right. Each createLabel call must be followed by exactly one
            // createField call so every label stays in column 0 next to its value in column 1.
            Grid propertiesGrid = new Grid( 2 );
            propertiesGrid.setInsets( new Insets( 5 ) );
            propertiesGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
            propertiesGrid.setHeight( new Extent( 99, Extent.PERCENT ) );
            propertiesGrid.setColumnWidth( 0, new Extent( 10, Extent.PERCENT ) );
            propertiesGrid.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
            labelGrid.add( propertiesGrid );

            //elements of group Summary
            propertiesGrid.add( createLabel( messages.getMsg("gui.label.filename") + ":" ) );
            // The file name comes from the handle itself, not from the parsed properties, so this
            // field is filled even when the report defines no title.
            propertiesGrid.add( createField( handle.getName(), false ) );
            propertiesGrid.add( createLabel( messages.getMsg("gui.label.title") + ":" ) );
            propertiesGrid.add( createField( repositoryProperties.get( "title" ), false ) );
            propertiesGrid.add( createLabel( messages.getMsg("gui.label.subject") + ":" ) );
            propertiesGrid.add( createField( repositoryProperties.get( "subject" ), false ) );
            propertiesGrid.add( createLabel( messages.getMsg("gui.label.author") + ":" ) );
            propertiesGrid.add( createField( repositoryProperties.get( "author" ), false ) );
            propertiesGrid.add( createLabel( messages.getMsg("gui.label.keywords") + ":" ) );
            // "keyword" can only come from the lowercased summary meta info, while the XML pass
            // stores "keywords". The singular is tried first and the plural is the fallback.
            String keywords = repositoryProperties.get( "keyword" );
            if( keywords == null )
            {
                keywords = repositoryProperties.get( "keywords" );
            }
            propertiesGrid.add( createField( keywords, true ) );
            propertiesGrid.add( createLabel( messages.getMsg("gui.label.comment") + ":" ) );
            propertiesGrid.add( createField( repositoryProperties.get( "comments" ), true ) );
            propertiesGrid.add( createLabel( messages.getMsg("gui.label.created") + ":" ) );
            // When no "created" value exists, parseDateToMillis returns "" and Long.parseLong("")
            // throws NumberFormatException. The catch below turns that into an empty field.
            Long createdMillis = null;
            String createdValue = null;
            String created = repositoryProperties.get( "created" );
            try
            {
                // The date string becomes epoch milliseconds as text, is parsed back to a long,
                // and is rendered with medium date and time styles in the locale of the active
                // application instance.
                createdMillis = Long.parseLong( parseDateToMillis( created ) );
                //the format of the date follows the user's setting

                createdValue = new DateTimeValue( new Date( createdMillis ), ApplicationInstance.getActive().getLocale() ).toString();
            }
            catch( NumberFormatException e )
            {
                createdValue = "";
            }
            propertiesGrid.add( createField( createdValue, false ) );
            propertiesGrid.add( createLabel( messages.getMsg("gui.label.lastsaved") + ":" ) );

            // "lastsaved" is tried first and then "last saved", the name kept by the XML pass
            // after the "report " prefix is removed.
            String saved = repositoryProperties.get( "lastsaved" );
            if( saved == null )
            {
                saved = repositoryProperties.get( "last saved" );
            }
            Long savedMillis = null;
            String savedValue = null;
            // This follows the same path as the created date: a missing value gives "" and then
            // NumberFormatException, which shows as an empty field.
            try
            {
                savedMillis = Long.parseLong( parseDateToMillis( saved ) );
                //the format of the date follows the user's setting
                savedValue = new DateTimeValue( new Date( savedMillis ), ApplicationInstance.getActive().getLocale() ).toString();
            }
            catch( NumberFormatException e )
            {
                savedValue = "";
            }
            propertiesGrid.add( createField( savedValue, false ) );
        }

        // The button row is added after either branch, so the dialog always has a close button
        // below its content.
        Row dialogButtonRow = new Row();
        labelGrid.add( dialogButtonRow );
        dialogButtonRow.setAlignment( Alignment.ALIGN_CENTER );
        dialogButtonRow.setCellSpacing( new Extent( 5 ) );

        Button okButton = new Button( messages.getMsg("gui.label.close") );
        okButton.addActionListener( new ActionListener()
        {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                // userClose goes through the normal close handling, so DISPOSE_ON_CLOSE removes
                // the window from its parent just as the title bar control does.
                window.userClose();
            }

        } );
        dialogButtonRow.add( okButton );

        window.add( labelGrid );

        // The window is shown only after it is added to the content of the application's default
        // window; the grid must be complete before this call.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( window );

        window.setVisible( true );
    }

    /**
     * The label is right-aligned and top-aligned in its cell and does not wrap. This keeps it
     * beside the first line of a five-em text area as well as beside a one-line text field.
     */
    private Component createLabel( String text )
    {
        Label categoryLabel = new Label( text );
        categoryLabel.setLineWrap( false );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( Alignment.RIGHT, Alignment.TOP ) );
        categoryLabel.setLayoutData( layoutData );
        return categoryLabel;
    }

    /**
     * Returns epoch milliseconds as a decimal string, or "" for null input. Text containing a dash
     * is read as "yyyy-MM-dd hh:mm:ss a", so a value with a "PM" marker and hour 02 gives 14:00.
     * Any other text is read as "d MMM yyyy HH:mm:ss" with English month abbreviations.
     */
    private static String parseDateToMillis( String dateString )
    {
        String date = "";
        if( dateString == null )
        {
            return date;
        }
        try
        {
            Date value;
            // A dash selects the 12 hour "yyyy-MM-dd hh:mm:ss a" form, parsed with the English
            // AM/PM marker. Other text is parsed as "d MMM yyyy HH:mm:ss" with English month names.
            if( dateString.indexOf( '-' ) > -1 )
            {
                value = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH ).parse( dateString );
            }
            else
            {
                value = new SimpleDateFormat( "d MMM yyyy HH:mm:ss", Locale.ENGLISH ).parse( dateString );
            }
            date = String.valueOf( value.getTime() );
        }
        catch( ParseException e )
        {
            e.printStackTrace();
            date = String.valueOf( Long.valueOf( System.currentTimeMillis() ) );
        }
        return date;
    }

    /**
     * A multi-lined field becomes a TextArea five em high; otherwise it is a one-line TextField.
     * Both take the full cell width and share one style name.
     */
    private Component createField( String content, boolean multiLined )
    {
        TextComponent field = null;
        if( multiLined )
        {
            field = new TextArea();
            field.setHeight( new Extent( 5, Extent.EM ) );
        }
        else
        {
            field = new TextField();
        }
        field.setStyleName( "repositorybrowser.properties" );
        field.setWidth( new Extent( 100, Extent.PERCENT ) );
        //user shouldn't be able to edit these properties.
        field.setEnabled( false );

        // A null property leaves the field with no text, so a property the report does not define
        // shows as an empty box rather than the word null.
        if( content != null )
        {
            field.setText( content );
        }

        return field;
    }

    /**
     * The properties that are set in the report - File -> Report Properties -> Summary The name of
     * those properties is case sensitive e.g. title is showed as Title but has to be read as title.
     * The keyword listing can be read as keyword or keywords.
     * 
     * @param resource the report resource
     * @return a map with the properties that should be shown.
     * @throws FileNotFoundException if the report file can not be found
     */
    private HashMap<String, String> readProperties( Resource2 resource ) throws FileNotFoundException
    {
        //The list of property names that should be shown.
        ArrayList<String> relevantPropertyKeys = new ArrayList<String>( 7 );
        // These names are compared against the XML name attribute after "report " is removed; for
        // example "report title" becomes "title". Only these seven names are copied from the XML,
        // while the summary meta info adds every key it has.
        relevantPropertyKeys.add( "title" );
        relevantPropertyKeys.add( "author" );
        relevantPropertyKeys.add( "keywords" );
        relevantPropertyKeys.add( "subject" );
        relevantPropertyKeys.add( "comments" );
        relevantPropertyKeys.add( "last saved" );
        relevantPropertyKeys.add( "created" );
        /*
         * the result which contains the read properties and will be filled while walking through
         * the xml-nodes.
         */
        HashMap<String, String> metaProperties = new HashMap<String, String>( 10 );
        // Every failure except FileNotFoundException ends in returning whatever the map holds at
        // that point, so the caller may get an empty map or a partly filled one.
        try
        {
            DocumentBuilder documentBuilder = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // external entities and DTDs of the report are not loaded
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            //This ErrorHandler declaration avoids crashing.
            documentBuilder = factory.newDocumentBuilder();
            // The handler methods are empty, so warnings and errors from parsing are not reported
            // through it.
            documentBuilder.setErrorHandler( new ErrorHandler()
            {

                @Override
                public void warning( SAXParseException arg0 ) throws SAXException
                {
                }

                @Override
                public void fatalError( SAXParseException arg0 ) throws SAXException
                {
                }

                @Override
                public void error( SAXParseException arg0 ) throws SAXException
                {
                }
            } );

            Document xmlDocument = null;
            // A resource that does not exist, or one with no data, gives an empty map and not
            // FileNotFoundException. The constructor shows the same message in both cases.
            if( !resource.exists() )
            {
                return metaProperties;
            }
            byte[] data = resource.getData();

            // parse report and evaluate the parameters of interest
            if( data == null )
            {
                return metaProperties;
            }
            BufferedInputStream in = null;
            try
            {
                // Data of file type 1 is first passed through a reader process. The process is
                // created once and registered with ReaderProcessFactory, so later calls reuse it
                // through getProcess instead of starting a new one.
                if( BaseUtils.detectFileType( data ) == 1 )
                {
                    try
                    {
                        if( ReaderProcessFactory.getProcess() == null )
                        {
                            final ReaderProcess process = ReaderProcessFactory.createProcess( ResourceLocator.findResource( "ReportReaderStart.exe" ) );
                            // run the reader process
                            if( process != null && !process.isRunning() )
                            {
                                process.start();
                            }
                            // shutdown hook to ensure the process is stopped if the JVM terminates
                            Runtime.getRuntime().addShutdownHook( new Thread()
                            {

                                @Override
                                public void run()
                                {
                                    if( process != null )
                                    {
                                        process.stop();
                                    }
                                }
                            } );
                            // Before this registration, a shutdown hook is added so the started
                            // process is stopped when the JVM exits. Registering makes getProcess
                            // return this process, which the next check and any later dialog rely
                            // on.
                            ReaderProcessFactory.registerProcess( process );
                        }
                        if( ReaderProcessFactory.getProcess() != null )
                        {
                            // The reader process works on a file, so the bytes are written to a
                            // temporary .rpt file whose name includes the current time. The
                            // converted bytes replace data and feed the stream that the rest of
                            // the method reads.
                            File file = File.createTempFile( "repofile" + System.currentTimeMillis(), ".rpt" );
                            FileOutputStream fo = null;
                            try
                            {
                                fo = new FileOutputStream( file );
                                fo.write( data );
                                fo.flush();
                            }
                            catch( Throwable e )
                            {
                                BaseUtils.printStackTrace( e );
                            }
                            finally
                            {
                                if( fo != null )
                                {
                                    fo.close();
                                }
                            }

                            data = ReaderProcessFactory.getProcess().readFile( file );

                            in = new BufferedInputStream( new ByteArrayInputStream( data ) );
                            // The temporary file is deleted only after readFile has returned,
                            // since the converted bytes are held in memory by then.
                            file.delete();
                        }
                    }
                    catch( Throwable e )
                    {
                        // Any failure while starting the process, writing the file or converting
                        // the data is logged, and the properties map is returned empty.
                        BaseUtils.printStackTrace( e );
                        return metaProperties;
                    }
                }
                else
                {
                    in = new BufferedInputStream( new ByteArrayInputStream( data ) );
                }
                // Zip-packed reports are read through RFReader; any other stream is parsed whole
                // as an XML document.
                if( IOFunctions.isZipFile( in ) )
                {
                    RFReader reader = new RFReader( in );

                    Hashtable summaryMetaInfo = reader.getSummaryMetaInfo();

                    if( summaryMetaInfo.size() > 0 )
                    {
                        for( Enumeration en = summaryMetaInfo.keys(); en.hasMoreElements(); )
                        {
                            String currentKey = (String)en.nextElement();
                            // Keys are lowercased so, for example, "Title" is stored as "title"
                            // and matches the constructor's lookups. A matching XML property read
                            // later replaces the same key.
                            metaProperties.put( currentKey.toLowerCase(), (String)summaryMetaInfo.get( currentKey ) );
                        }
                    }

                    // Only this main content document is kept in xmlDocument and searched for
                    // ReportProperties further down.
                    xmlDocument = documentBuilder.parse( new ByteArrayInputStream( reader.getContent() ) );
                    Iterator<String> it = reader.getNameToData().keySet().iterator();
                    while( it.hasNext() )
                    {
                        String name = it.next();
                        // Each subreport entry named like "Sub<n>/...content.xml" is parsed without
                        // replacing the document, so the properties still come from the main report.
                        if( name.startsWith( "Sub" ) && name.endsWith( "content.xml" ) )
                        {
                            try
                            {
                                int pos = "Sub".length() + 1;
                                int pos2 = name.indexOf( '/' );
                                int subreportNumber = Integer.parseInt( name.substring( pos, pos2 ) );
                                documentBuilder.parse( new ByteArrayInputStream( reader.getContent( subreportNumber ) ) );
                            }
                            catch( Exception e )
                            {
                                // A subreport that cannot be parsed is only logged at debug level,
                                // so the loop goes on with the remaining entries.
                                BaseUtils.debug( e );
                            }
                        }
                    }
                }
                else
                {
                    xmlDocument = documentBuilder.parse( in );
                }
            }
            finally
            {
                // The stream is closed in this finally block on every path that created it,
                // including the early returns and exceptions above.
                if( in != null )
                {
                    in.close();
                }
            }
            // Only the first ReportProperties element is read. Without one, the map holds just the
            // summary meta info from the zip case, or nothing for plain XML.
            NodeList contentNodes = xmlDocument.getElementsByTagName( "ReportProperties" );
            if( contentNodes.getLength() > 0 )
            {
                NodeList propertyList = contentNodes.item( 0 ).getChildNodes();
                int propertyCount = propertyList.getLength();
                if( propertyCount > 0 )
                {
                    for( int i = 0; i < propertyCount; i++ )
                    {
                        Node property = propertyList.item( i );
                        // Text and whitespace nodes between the property elements have no
                        // attributes and are skipped here.
                        if( property.hasAttributes() )
                        {
                            NamedNodeMap attributeMap = property.getAttributes();
                            Node nameAttribute = attributeMap.getNamedItem( "name" );
                            if( nameAttribute != null )
                            {
                                String propertyName = nameAttribute.getNodeValue().replace( "report ", "" );
                                if( relevantPropertyKeys.contains( propertyName ) )
                                {
                                    // A matching element without a value attribute makes
                                    // getNamedItem return null. The exception that follows is
                                    // caught by the generic handler, which returns the properties
                                    // gathered up to that point.
                                    String propertyValue = attributeMap.getNamedItem( "value" ).getNodeValue();
                                    metaProperties.put( propertyName, propertyValue );
                                }
                            }
                        }
                    }
                }
            }
        }
        catch( SAXException e )
        {
            return metaProperties;
        }

        catch( FileNotFoundException e )
        {
            // This is the only exception this method passes on; the constructor catches it and
            // shows the message for a missing report.
            e.printStackTrace();
            throw e;
        }
        catch( IOException e )
        {
            return metaProperties;
        }
        catch( Exception e )
        {
            return metaProperties;
        }
        return metaProperties;
    }

}
