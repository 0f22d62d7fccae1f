/*
 * Shows, in a modal Echo2 window, the document properties stored inside the report file that a
 * repository model has selected. The constructor asks readReportMetadata for a map of lowercased
 * property names to values. It then lays out caption and value pairs built by createLabel and
 * createValueField, or shows a short message instead when the map is empty. readReportMetadata
 * reads the file bytes and sends files of one detected type through a shared external converter.
 * For zip-packaged reports it copies the meta table and parses the content XML, then collects the
 * entries under ReportProperties. Date strings pass through parseDateToMillis before they are
 * formatted for the session locale.
 */
package com.inet.remote.gui.modules.repositorybrowser.properties;

import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateValue;
import com.inet.report.BaseUtils;
import com.inet.report.ReportReaderFactory;
import com.inet.report.parser.RFReader;
import com.inet.report.reader.ReportReader;
import com.inet.report.repository.RepositoryItem;
import com.inet.report.util.ExecutableLocator;

import echopointng.LabelEx;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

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
 * Has no fields and does all its work in the constructor, so creating an instance is what opens
 * the window.
 */
public class ReportPropertiesDialog {
    /**
     * Creates and shows a modal window with the extended properties of the currently selected report.
     * @param bundle the messages for the labels
     * @param browser the model which provides the selected report
     */
    public ReportPropertiesDialog( MessageBundle bundle, final RepositoryModel browser ) {
        // The window starts at 500 by 500 pixels; the branch with no data below shrinks its height
        // to 150.
        final WindowPane window = new WindowPane( bundle.getText( "gui.label.extendedproperties.title" ), new Extent( 500 ), new Extent( 500 ) );
        window.setModal( true );
        window.setResizable( true );
        // Closing through the button or the title bar removes the pane from the hierarchy, because
        // it disposes on close rather than hiding.
        window.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        window.setInsets( new Insets( 10 ) );

        Grid grid = new Grid( 1 );
        grid.setInsets( new Insets( 5 ) );
        grid.setWidth( new Extent( 100, Extent.PERCENT ) );
        grid.setHeight( new Extent( 100, Extent.PERCENT ) );

        // The dialog uses the model's current resource at the moment it opens. A null item skips
        // reading and goes straight to the no-valid-report message.
        RepositoryItem item = browser.getCurrentResource();
        HashMap<String, String> metadata = null;
        try {
            if( item != null ) {
                metadata = readReportMetadata( item.getUri() );
            }
        } catch( FileNotFoundException e ) {
            // A missing file is the only exception readReportMetadata rethrows; clearing item
            // sends that case to the same message as a report without properties.
            item = null;
        }
        // An empty map covers a file that does not exist, a conversion failure, and parse or IO
        // errors that happen before anything was collected, because readReportMetadata swallows
        // those and returns whatever it gathered.
        if( item == null || metadata == null || metadata.size() == 0 ) {
            LabelEx noValidDocument = new LabelEx( bundle.getText( "gui.label.extendedproperties.novalidreport" ) );
            noValidDocument.setIntepretNewlines( true );
            grid.add( noValidDocument );
            window.setHeight( new Extent( 150 ) );
        } else {
            LabelEx info = new LabelEx( bundle.getText( "gui.label.extendedproperties.subtitle" ) );
            info.setIntepretNewlines( true );
            grid.add( info );

            Grid documentGrid = new Grid( 2 );
            documentGrid.setInsets( new Insets( 5 ) );
            documentGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
            documentGrid.setHeight( new Extent( 99, Extent.PERCENT ) );
            documentGrid.setColumnWidth( 0, new Extent( 10, Extent.PERCENT ) );
            documentGrid.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
            grid.add( documentGrid );

            documentGrid.add( createLabel( bundle.getText( "gui.label.filename" ) + ":" ) );
            documentGrid.add( createValueField( item.getName(), false ) );

            documentGrid.add( createLabel( bundle.getText( "gui.label.title" ) + ":" ) );
            documentGrid.add( createValueField( metadata.get( "title" ), false ) );

            documentGrid.add( createLabel( bundle.getText( "gui.label.subject" ) + ":" ) );
            documentGrid.add( createValueField( metadata.get( "subject" ), false ) );

            documentGrid.add( createLabel( bundle.getText( "gui.label.author" ) + ":" ) );
            documentGrid.add( createValueField( metadata.get( "author" ), false ) );

            documentGrid.add( createLabel( bundle.getText( "gui.label.keywords" ) + ":" ) );
            // The key 'keyword' can only come from the zip meta table, whose keys are copied
            // lowercased as found. The ReportProperties path only ever stores the plural
            // 'keywords' from the fields list.
            String keyword = metadata.get( "keyword" );
            if( keyword == null ) {
                keyword = metadata.get( "keywords" );
            }
            // Keywords and comments get a 5 em multi-line text area; every other value gets a
            // single-line field.
            documentGrid.add( createValueField( keyword, true ) );

            documentGrid.add( createLabel( bundle.getText( "gui.label.comment" ) + ":" ) );
            documentGrid.add( createValueField( metadata.get( "comments" ), true ) );

            documentGrid.add( createLabel( bundle.getText( "gui.label.created" ) + ":" ) );
            String createdString = metadata.get( "created" );
            String createdDate;
            // A null value makes parseDateToMillis return an empty string, which Long.parseLong
            // rejects, so a missing date shows as an empty field. A value that fails to parse
            // shows the current time instead, because parseDateToMillis substitutes now.
            try {
                String createdMillis = parseDateToMillis( createdString );
                long created = Long.parseLong( createdMillis );
                createdDate = new DateValue( new Date( created ), ApplicationInstance.getActive().getLocale() ).toString();
            } catch( NumberFormatException ex ) {
                createdDate = "";
            }
            documentGrid.add( createValueField( createdDate, false ) );

            documentGrid.add( createLabel( bundle.getText( "gui.label.lastsaved" ) + ":" ) );
            String lastsaved = metadata.get( "lastsaved" );
            // 'last saved' with a space is what the XML property name becomes once its 'report '
            // prefix is removed; 'lastsaved' can only come from the zip meta table.
            if( lastsaved == null ) {
                lastsaved = metadata.get( "last saved" );
            }
            String lastsavedDate;
            try {
                String lastsavedMillis = parseDateToMillis( lastsaved );
                long modified = Long.parseLong( lastsavedMillis );
                lastsavedDate = new DateValue( new Date( modified ), ApplicationInstance.getActive().getLocale() ).toString();
            } catch( NumberFormatException ex ) {
                lastsavedDate = "";
            }
            documentGrid.add( createValueField( lastsavedDate, false ) );
        }

        // The button row is added to the outer single-column grid after all content, so the close
        // button sits below either the message or the property table.
        Row buttonRow = new Row();
        buttonRow.setAlignment( Alignment.ALIGN_CENTER );
        buttonRow.setCellSpacing( new Extent( 5 ) );
        grid.add( buttonRow );

        Button closeButton = new Button( bundle.getText( "gui.label.close" ) );
        closeButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // userClose runs the pane's close handling, which removes it because of the
                // dispose-on-close setting.
                window.userClose();
            }
        } );
        buttonRow.add( closeButton );

        window.add( grid );

        // The window becomes visible only after it is attached to the content pane of the active
        // application's default window.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( window );
        window.setVisible( true );
    }

    /**
     * Right and top alignment keeps each caption level with the first line of a tall text area
     * beside it, and disabling line wrap keeps the caption on one line in the narrow 10 percent
     * column.
     */
    private Component createLabel( String text ) {
        Label label = new Label( text );
        label.setLineWrap( false );

        GridLayoutData gl = new GridLayoutData();
        gl.setAlignment( new Alignment( Alignment.RIGHT, Alignment.TOP ) );
        label.setLayoutData( gl );

        return label;
    }

    /**
     * Returns epoch milliseconds as a decimal string, and an empty string for null. The pattern is
     * chosen only by whether the text contains a dash. English locale fixes month names and AM/PM
     * markers, and the default time zone applies. For example, a dashed value whose time part is
     * '02:15:00 PM' gives 14:15 local time.
     */
    private static String parseDateToMillis( String date ) {
        if( date == null ) {
            return "";
        }
        String createdMillis;
        try {
            String pattern;

            Date df;
            if( date.indexOf( '-' ) > -1 ) {
                // date with dashes and a 12-hour clock
                pattern = "yyyy-MM-dd hh:mm:ss a";
                SimpleDateFormat sdf = new SimpleDateFormat( pattern, Locale.ENGLISH );
                df = sdf.parse( date );
            } else {
                // date with an English month name and a 24-hour clock
                pattern = "d MMM yyyy HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat( pattern, Locale.ENGLISH );
                df = sdf.parse( date );
            }

            createdMillis = String.valueOf( df.getTime() );
        } catch( ParseException ex ) {
            ex.printStackTrace();
            // With this fallback the method returns a number for every non-null input, even one
            // that matches neither pattern.
            createdMillis = String.valueOf( System.currentTimeMillis() );
        }
        return createdMillis;
    }

    /**
     * The field is disabled, so it shows the value without allowing edits. A null value leaves the
     * text unset.
     */
    private Component createValueField( String value, boolean multiLine ) {
        TextComponent valueField = null;
        if( multiLine ) {
            valueField = new TextArea();
            valueField.setHeight( new Extent( 5, Extent.EM ) );
        } else {
            valueField = new TextField();
        }
        valueField.setStyleName( "repositorybrowser.properties" );
        valueField.setWidth( new Extent( 100, Extent.PERCENT ) );
        valueField.setEnabled( false );
        if( value != null ) {
            valueField.setText( value );
        }
        return valueField;
    }

    /**
     * Returns a map of lowercased names to values and does not return null. Every zip meta entry
     * is copied, but only the seven names in fields are kept from the XML. Only
     * FileNotFoundException escapes; every other failure returns what was collected up to that
     * point.
     */
    private HashMap<String, String> readReportMetadata( URI uri ) throws FileNotFoundException {
        ArrayList<String> fields = new ArrayList<String>( 7 );
        fields.add( "title" );
        fields.add( "author" );
        fields.add( "keywords" );
        fields.add( "subject" );
        fields.add( "comments" );
        fields.add( "last saved" );
        fields.add( "created" );
        HashMap<String, String> importantFields = new HashMap<String, String>( 10 );

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs of the parsed report files
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler( new ErrorHandler() {
                @Override
                public void warning( SAXParseException saxparseexception ) throws SAXException {
                }

                @Override
                public void fatalError( SAXParseException saxparseexception ) throws SAXException {
                }

                @Override
                public void error( SAXParseException saxparseexception ) throws SAXException {
                }
            } );
            Document xmlDocument = null;
            File file = new File( uri );
            // A URI whose file does not exist leaves the map empty without throwing. A non-file
            // URI makes the File constructor throw IllegalArgumentException, which the last catch
            // prints.
            if( file.exists() ) {
                BufferedInputStream bin = null;
                try {
                    URL url = uri.toURL();
                    // The whole file is read into memory only to detect its type. The default
                    // branch then reopens the file as a stream, and type 1 hands the file to the
                    // converter.
                    byte[] data = IOFunctions.getFileBuffer( url );
                    int type = BaseUtils.getFileType( data );
                    switch( type ) {
                        case 1:
                            try {
                                // The converter is a shared instance held by ReportReaderFactory
                                // and started from the executable that ExecutableLocator finds.
                                // The first type-1 file creates and starts it and registers a
                                // shutdown hook that stops it when the JVM exits; later calls
                                // reuse it.
                                if( ReportReaderFactory.getReader() == null ) {
                                    ReportReader reader = ReportReaderFactory.createReader( ExecutableLocator.locate( "ReportReaderStart.exe" ) );
                                    if( reader != null && !reader.isRunning() ) {
                                        reader.start();
                                    }

                                    Runtime.getRuntime().addShutdownHook( new Thread() {
                                        @Override
                                        public void run() {
                                            if( reader != null ) {
                                                reader.stop();
                                            }
                                        }
                                    } );
                                    ReportReaderFactory.setReader( reader );
                                }
                                // If no reader could be created, bin stays null and no converted
                                // data is read.
                                if( ReportReaderFactory.getReader() != null ) {
                                    byte[] convertedBuffer = ReportReaderFactory.getReader().convert( file );
                                    bin = new BufferedInputStream( new ByteArrayInputStream( convertedBuffer ) );
                                }
                            } catch( Throwable t ) {
                                // Any failure while starting the converter or converting is
                                // reported through BaseUtils.error. The method then returns the
                                // still-empty map, which the constructor shows as no valid report.
                                BaseUtils.error( t );
                                return importantFields;
                            }
                            break;
                        default:
                            bin = new BufferedInputStream( new FileInputStream( file ) );
                            break;
                    }
                    // RFReader splits zip-packaged reports into a meta table and content entries;
                    // any other stream is parsed directly as XML.
                    if( IOFunctions.isZipFile( bin ) ) {
                        RFReader rfReader = new RFReader( bin );
                        Hashtable<Object, Object> meta = rfReader.getMeta();
                        if( meta.size() > 0 ) {
                            Enumeration<Object> keys = meta.keys();
                            while( keys.hasMoreElements() ) {
                                String key = (String) keys.nextElement();
                                // Lowercasing lets a stored key such as 'Title' land on the
                                // 'title' key the constructor reads. XML properties found later
                                // overwrite entries that have the same name.
                                importantFields.put( key.toLowerCase(), (String) meta.get( key ) );
                            }
                        }

                        ByteArrayInputStream contentBIS = new ByteArrayInputStream( rfReader.getContent() );
                        xmlDocument = builder.parse( contentBIS );

                        // Each subreport entry whose name matches is parsed on its own, while
                        // xmlDocument keeps the main report, so the properties come from the main
                        // report. Example: for "Sub3/content.xml", the
                        // substring between "Sub" plus one character and the slash is parsed as
                        // the index.
                        Set<String> fileKeys = rfReader.getNameToData().keySet();
                        for( String key : fileKeys ) {
                            if( key.startsWith( "Sub" ) && key.endsWith( "content.xml" ) ) {
                                try {
                                    int subReportIndex = Integer.parseInt( key.substring( "Sub".length() + 1, key.indexOf( '/' ) ) );
                                    byte[] content = rfReader.getContent( subReportIndex );
                                    builder.parse( new ByteArrayInputStream( content ) );
                                } catch( Exception e ) {
                                    BaseUtils.debug( e );
                                }
                            }
                        }
                    } else {
                        xmlDocument = builder.parse( bin );
                    }
                } finally {
                    // The stream is closed here, before the DOM is walked, because parsing has
                    // already consumed it; nulling bin keeps it from being closed twice.
                    if( bin != null ) {
                        bin.close();
                        bin = null;
                    }
                }
                // Only the first ReportProperties element is read, and only its direct children
                // that carry a name attribute.
                NodeList reportPropertiesList = xmlDocument.getElementsByTagName( "ReportProperties" );
                if( reportPropertiesList.getLength() > 0 ) {
                    NodeList propList = reportPropertiesList.item( 0 ).getChildNodes();
                    int length = propList.getLength();
                    if( length > 0 ) {
                        for( int i = 0; i < length; i++ ) {
                            Node propertiesNode = propList.item( i );
                            if( propertiesNode.hasAttributes() ) {
                                NamedNodeMap attributes = propertiesNode.getAttributes();
                                Node nameItem = attributes.getNamedItem( "name" );
                                if( nameItem != null ) {
                                    // For example, the name 'report last saved' becomes 'last
                                    // saved' and is kept, while a name not in fields is skipped.
                                    // replace removes every occurrence of 'report ', not only a
                                    // leading one.
                                    String nodeName = nameItem.getNodeValue().replace( "report ", "" );
                                    if( fields.contains( nodeName ) ) {
                                        Node valueItem = attributes.getNamedItem( "value" );
                                        importantFields.put( nodeName, valueItem.getNodeValue() );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch( SAXException ex ) {
        } catch( FileNotFoundException ex ) {
            ex.printStackTrace();
            // Rethrown so the constructor can treat a vanished file as no item; SAX and other IO
            // failures are dropped without output.
            throw ex;
        } catch( IOException ex ) {
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
        return importantFields;
    }
}
