package com.inet.report.repository.filechooser.properties;

import com.inet.lib.objects.DateObject;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReaderProcessFactory;
import com.inet.report.ReportException;
import com.inet.report.parser.RFReader;
import com.inet.report.reader.ReaderProcess;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.util.ResourceLocator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>
 * Dialog which shows the extended properties of the first selected report: file name, title, subject,
 * author, keywords, comments, creation date and last saved date.
 * <p>
 * If no properties can be read from the selected resource, a message that no valid report is selected
 * is shown instead. If no resource is selected, the dialog is not shown at all.
 */
public class ExtendedPropertiesDialog extends JDialog {

    /**
     * Default serialVersionUID
     */
    private static final long serialVersionUID = 5628550971367143127L;

    /**
     * The button which closes the dialog
     */
    private JButton    closeButton;

    /**
     * Shows an extended properties dialog for the selected resource.
     * 
     * @param filechooser
     *            the {@link FileChooserContext FileChooserContext.Java} with all informations about the
     *            filechooser
     * @param parent
     *            the component which is the parent
     */
    public ExtendedPropertiesDialog( FileChooserContext filechooser, Dialog parent ) {
        super( parent );
        setTitle( Msg.getMsg( "gui.label.extendedproperties.title" ) );
        setModal( true );
        setResizable( true );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        JPanel mainPanel = (JPanel)getContentPane();
        mainPanel.setLayout( new BorderLayout() );

        DavResource[] resources = filechooser.getSelectedResources();

        // With no selection the constructor returns without building or showing anything, leaving
        // an empty undisplayed dialog.
        if ( resources != null && resources.length > 0 ) {
            DavResource reportFile = resources[0]; // the files
            // hashmap of keys and values which are read from the reportfile
            HashMap<String, String> properties = null;
            if ( reportFile != null ) {
                try {
                    properties = readProperties( reportFile );
                } catch ( FileNotFoundException e ) {
                    // A missing file is treated like an unreadable one and falls through to the
                    // "no valid report" message below.
                    reportFile = null;
                }
            }
            // If no properties could be read from the selected file, or no file was selected,
            // an information that no valid report is selected is shown, else the report values
            if ( reportFile != null && properties != null && properties.size() != 0 ) {
                // The center panel. This panel contains the fields with their values
                JPanel displayPanel = new JPanel( new GridBagLayout() );
                displayPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

                JPanel northPanel = new InetTitlePanel( Msg.getMsg( "gui.label.extendedproperties.title" ), Msg
                        .getMsg( "gui.label.extendedproperties.subtitle" ), null );
                mainPanel.add( northPanel, BorderLayout.NORTH );

                // Row counter; each label row pre-increments it, so the first row is 1 and the
                // value on the same row reuses k.
                int k = 0;

                // filename
                JComponent infoLabel = createLabel( Msg.getMsg( "gui.label.filename" ) + ":" );
                displayPanel.add( infoLabel, createConstraints( ++k, 0, 0 ) );
                infoLabel = createValueComponent( reportFile.getName(), false );
                displayPanel.add( infoLabel, createConstraints( k, 1, 1 ) );

                // title
                infoLabel = createLabel( Msg.getMsg( "gui.label.title" ) + ":" );
                displayPanel.add( infoLabel, createConstraints( ++k, 0, 0 ) );
                infoLabel = createValueComponent( properties.get( "title" ), false );
                displayPanel.add( infoLabel, createConstraints( k, 1, 1 ) );

                // subject
                infoLabel = createLabel( Msg.getMsg( "gui.label.subject" ) + ":" );
                displayPanel.add( infoLabel, createConstraints( ++k, 0, 0 ) );
                infoLabel = createValueComponent( properties.get( "subject" ), false );
                displayPanel.add( infoLabel, createConstraints( k, 1, 1 ) );

                // author
                infoLabel = createLabel( Msg.getMsg( "gui.label.author" ) + ":" );
                displayPanel.add( infoLabel, createConstraints( ++k, 0, 0 ) );
                infoLabel = createValueComponent( properties.get( "author" ), false );
                displayPanel.add( infoLabel, createConstraints( k, 1, 1 ) );

                // keywords
                infoLabel = createLabel( Msg.getMsg( "gui.label.keywords" ) + ":" );
                displayPanel.add( infoLabel, createConstraints( ++k, 0, 0 ) );
                // Reads both "keyword" and "keywords", since zip meta info keys are lowercased as
                // stored while the XML path only records "keywords".
                String keywords = properties.get( "keyword" );
                if ( keywords == null )
                    keywords = properties.get( "keywords" );
                JScrollPane scrollpane = new JScrollPane( createValueComponent( keywords, true ) );
                // Weight 1.0 on both axes lets the keywords pane take up extra height when the
                // dialog is resized, unlike the single line fields.
                GridBagConstraints constraints = new GridBagConstraints( 1, k, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 );
                displayPanel.add( scrollpane, constraints );
                // comments
                infoLabel = createLabel( Msg.getMsg( "gui.label.comment" ) + ":" );
                displayPanel.add( infoLabel, createConstraints( ++k, 0, 0 ) );

                scrollpane = new JScrollPane( createValueComponent( properties.get( "comments" ), true ) );
                constraints = new GridBagConstraints( 1, k, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets( 0, 5, 5, 0 ), 0, 0 );
                displayPanel.add( scrollpane, constraints );

                // created
                infoLabel = createLabel( Msg.getMsg( "gui.label.created" ) + ":" );
                displayPanel.add( infoLabel, createConstraints( ++k, 0, 0 ) );
                String created = properties.get( "created" );
                try {
                    // toMillisString returns "" for a missing date, which fails here and shows an
                    // empty field; an unparseable date instead becomes the current time.
                    long l = Long.parseLong( toMillisString( created ) );
                    // The display locale is built from the user.language system property only,
                    // without a country.
                    created = new DateObject( new Date( l ), new Locale( System.getProperty( "user.language" ) ) ).toString();
                } catch ( NumberFormatException e ) {
                    created = "";
                }
                infoLabel = createValueComponent( created, false );
                displayPanel.add( infoLabel, createConstraints( k, 1, 1 ) );

                // last saved
                infoLabel = createLabel( Msg.getMsg( "gui.label.lastsaved" ) + ":" );
                displayPanel.add( infoLabel, createConstraints( ++k, 0, 0 ) );
                String lastSaved = properties.get( "lastsaved" );
                // The XML path stores "last saved" after stripping "report ", while zip meta info
                // may give "lastsaved".
                if ( lastSaved == null )
                    lastSaved = properties.get( "last saved" );
                try {
                    long l = Long.parseLong( toMillisString( lastSaved ) );
                    lastSaved = new DateObject( new Date( l ), new Locale( System.getProperty( "user.language" ) ) ).toString();
                } catch ( NumberFormatException e ) {
                    lastSaved = "";
                }
                infoLabel = createValueComponent( lastSaved, false );
                displayPanel.add( infoLabel, createConstraints( k, 1, 1 ) );

                // A fixed preferred size keeps pack() from sizing the dialog to the long text
                // panes.
                displayPanel.setPreferredSize( new Dimension( 550, 400 ) );
                mainPanel.add( displayPanel, BorderLayout.CENTER );
            } else {
                JLabel infoLabel = new JLabel( Msg.getMsg( "gui.label.extendedproperties.novalidreport" ) );
                infoLabel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
                infoLabel.setHorizontalAlignment( JLabel.CENTER );
                mainPanel.add( infoLabel, BorderLayout.CENTER );
            }

            JPanel southPanel = new JPanel( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
            southPanel.setBorder( new EmptyBorder( 0, 10, 10, 10 ) );
            mainPanel.add( southPanel, BorderLayout.SOUTH );

            closeButton = new JButton( Msg.getMsg( "gui.label.close" ) );
            closeButton.addActionListener( new ActionListener() {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e ) {
                    dispose();
                }
            } );
            southPanel.add( closeButton );

            // InputMap and ActionMap setup: Enter and Escape close the dialog
            InputMap inputMap = mainPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
            // Enter, menu-shortcut plus Enter and Escape all map to the same action, which clicks
            // the close button so every route goes through dispose.
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "cancel" );
            inputMap.put(
                    KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "cancel" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
            AbstractAction actionListener = new AbstractAction() {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e ) {
                    closeButton.doClick();
                }
            };
            mainPanel.getActionMap().put( "cancel", actionListener );

            // Packing and positioning must come before setVisible, because the modal dialog blocks
            // here until it is closed.
            pack();
            setLocationRelativeTo( parent );
            setVisible( true );
        }
    }

    /**
     * A help method which creates {@link GridBagConstraints GridBagConstraints}.
     * 
     * @param row
     *            the value of gridy in the {@link GridBagLayout GridBagLayout}
     * @param column
     *            the value of gridx in the {@link GridBagLayout GridBagLayout}
     * @param weightx
     *            the value of weightx in the {@link GridBagLayout GridBagLayout}
     * @return the new {@link GridBagConstraints GridBagConstraints}
     */
    private GridBagConstraints createConstraints( int row, int column, double weightx ) {
        // Label columns pass weightx 0 and value columns 1, so only the values widen with the
        // dialog.
        return new GridBagConstraints( column, row, 1, 1, weightx, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 5, 5, 0 ), 0, 0 );
    }

    /**
     * A help method which creates a new {@link JLabel JLabel} which is right alignt with the given name.
     * 
     * @param name
     *            the value of the {@link JLabel JLabel}
     * @return the new {@link JLabel JLabel}
     */
    private JLabel createLabel( String name ) {
        JLabel infoLabel = new JLabel( name );
        infoLabel.setHorizontalAlignment( JLabel.RIGHT );
        infoLabel.setHorizontalTextPosition( SwingConstants.RIGHT );
        return infoLabel;
    }

    /**
     * This method converts the String which has the created or last saved value as a date into a String with
     * millis since the 1st of January 1970.
     * 
     * @param date
     *            date the date to be converted to string with millis since the 1st of January 1970
     * @return the String with millis since the 1st of January 1970
     */
    private static String toMillisString( String date ) {
        if ( date == null ) {
            return "";
        }
        try {
            Date result = null;
            // A dash selects the "yyyy-MM-dd hh:mm:ss a" form with the English AM/PM marker; otherwise
            // the English "d MMM yyyy HH:mm:ss" form is used, for example "5 Mar 2020 14:30:00".
            if ( date.indexOf( '-' ) > -1 ) {
                SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH );
                result = formatter.parse( date );
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat( "d MMM yyyy HH:mm:ss", Locale.ENGLISH );
                result = formatter.parse( date );
            }
            return String.valueOf( result.getTime() );
        } catch ( ParseException e ) {
            e.printStackTrace();
            // A parse failure yields the current time rather than an error, so a bad date shows as
            // "now".
            return String.valueOf( System.currentTimeMillis() );
        }
    }

    /**
     * This method creates the components in which the values will appear.
     * 
     * @param value
     *            is the value which is shown in the component
     * @param textArea
     *            is true, when the field should be a text pane for multiple lines, else it is false and it is just
     *            a text field
     * @return the {@link JComponent JComponent} which will be added to the appropriate text.
     */
    private JComponent createValueComponent( String value, boolean textArea ) {
        JTextComponent component = null;
        if ( textArea ) {
            component = new JTextPane();
            ( (JTextPane)component ).setText( value != null ? value : "" );
            ( (JTextPane)component ).setEditable( false );
            ( (JTextPane)component ).setAlignmentY( 0f );
            ( (JTextPane)component ).setAlignmentX( 0f );
            ( (JTextPane)component ).setMinimumSize( new Dimension( 10, 10 ) );
            ( (JTextPane)component ).setPreferredSize( new Dimension( 10, 10 ) );
            ( (JTextPane)component ).setCaretPosition( 0 );

        } else {
            component = new JTextField();
            ( (JTextField)component ).setText( value != null ? value : "" );
            ( (JTextField)component ).setEditable( false );
            ( (JTextField)component ).setUI( new BasicTextFieldUI() );
            ( (JTextField)component ).setBorder( null );
            ( (JTextField)component ).setBackground( null );
        }
        return component;
    }

    /**
     * This method reads the properties of the report xml in the report file and returns the keys and values in a
     * specific Hashmap
     * 
     * @param reportfile
     *            the file which is currently selected
     * @return the Hashmap with the keys and their values for the correct display in the properties
     *         @throws FileNotFoundException if the data of the file which is currently selected can not be found
     */
    private HashMap<String, String> readProperties( DavResource reportfile ) throws FileNotFoundException {
        // Only these names are taken from the ReportProperties XML; names there are compared after
        // "report " is removed.
        ArrayList<String> propertyNames = new ArrayList<String>( 7 );
        propertyNames.add( "title" );
        propertyNames.add( "author" );
        propertyNames.add( "keywords" );
        propertyNames.add( "subject" );
        propertyNames.add( "comments" );
        propertyNames.add( "last saved" );
        propertyNames.add( "created" );

        HashMap<String, String> properties = new HashMap<String, String>( 10 );

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities of the read document
            try {
                // Each feature is set separately inside one try, so a parser that rejects one of
                // them skips the rest, and the error is only logged.
                docFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                docFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                docFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            } catch ( ParserConfigurationException e ) {
                BaseUtils.debug( e );
            }
            docFactory.setXIncludeAware( false );
            docFactory.setExpandEntityReferences( false );
            DocumentBuilder parser = docFactory.newDocumentBuilder();
            // Parse problems are not reported through this handler; a fatal error still makes
            // parse throw SAXException, which returns the properties collected so far.
            parser.setErrorHandler( new ErrorHandler() {

                @Override
                public void warning( SAXParseException exception ) throws SAXException {
                    // never mind ;)
                }

                @Override
                public void fatalError( SAXParseException exception ) throws SAXException {
                    // never mind ;)
                }

                @Override
                public void error( SAXParseException exception ) throws SAXException {
                    // never mind ;)
                }
            } );
            Document doc = null;
            InputStream is = null;
            byte[] b = null;
            is = reportfile.getResource().getMethodData();
            // The buffer is sized from the reported length, so a stream longer than that is cut
            // off and a shorter one leaves trailing zero bytes.
            b = new byte[(int)reportfile.getLength()];
            byte[] tempBuffer = new byte[4096];
            int length;
            int offset = 0;
            // Checks the offset before each read, but a single read of up to 4096 bytes can still
            // go past the end of b when the stream is longer than the reported length.
            while ( offset < b.length && ( length = is.read( tempBuffer ) ) != -1 ) {
                System.arraycopy( tempBuffer, 0, b, offset, length );
                offset += length;
            }

            BufferedInputStream doubleis = null;
            int type = BaseUtils.detectFileType( b );
            try {
                // File type 1 needs the reader process running before parsing; if its executable
                // cannot be found, empty properties are returned.
                if ( type == 1 ) {
                    // for this file type the report reader process is started before reading
                    File readerProcessFile;
                    try {
                        readerProcessFile = ResourceLocator.findResource( "ReportReaderStart.exe" );
                    } catch ( ReportException e ) {
                        return properties;
                    }
                    ReaderProcess readerprocess = ReaderProcessFactory.getReaderProcess( readerProcessFile );
                    if ( !readerprocess.isRunning() ) {
                        readerprocess.start();
                    }
                    doubleis = new BufferedInputStream( new ByteArrayInputStream( b ) );
                } else {
                    doubleis = new BufferedInputStream( new ByteArrayInputStream( b ) );
                }
                // The buffered stream is what lets isZipFile look at the start of the data and
                // leave it readable for RFReader or the parser afterwards.
                if ( IOFunctions.isZipFile( doubleis ) ) {// zipped report file
                    RFReader rfreader = new RFReader( doubleis );

                    Hashtable<String, String> metainfo = rfreader.getSummaryMetaInfo();
                    if ( metainfo.size() > 0 ) {
                        for ( Enumeration<String> e = metainfo.keys(); e.hasMoreElements(); ) { 
                            String key = e.nextElement();
                            // Keys are lowercased to match the lookups used by the dialog.
                            properties.put( key.toLowerCase(), metainfo.get( key ) );
                        }
                    }

                    byte[] content = rfreader.getContent();
                    doc = parser.parse( new ByteArrayInputStream( content ) );
                    // Each entry named Sub<n>/.../content.xml is parsed on its own and leaves doc
                    // with the main content; an entry whose index is not a number is only logged.
                    String zipEntryName = "Sub";
                    int nameLength = zipEntryName.length();
                    for ( String rfZipEntryName : rfreader.getNameToData().keySet() ) {
                        if ( rfZipEntryName.startsWith( zipEntryName ) && rfZipEntryName.endsWith( "content.xml" ) ) {
                            try {
                                // Takes the text between "Sub" plus one character and the first
                                // '/', for example "Sub_2/content.xml" gives "2".
                                String index = rfZipEntryName.substring( nameLength + 1, rfZipEntryName.indexOf( '/' ) );
                                int contentIndex = Integer.parseInt( index );
                                content = rfreader.getContent( contentIndex );
                                parser.parse( new ByteArrayInputStream( content ) );
                            } catch ( Exception e ) {
                                BaseUtils.debug( e );
                            }
                        }
                    }
                } else {
                    doc = parser.parse( doubleis );
                }
            } finally {
                if ( doubleis != null ) {
                    doubleis.close();
                }
            }
            // If doc is still null here, the NullPointerException ends up in the general catch and
            // the properties read so far are returned.
            NodeList nodes = doc.getElementsByTagName( "ReportProperties" );
            int numberOfNodes;
            if ( nodes.getLength() > 0 ) {
                NodeList childNodes = nodes.item( 0 ).getChildNodes();
                numberOfNodes = childNodes.getLength();
                if ( numberOfNodes > 0 ) {
                    for ( int i = 0; i < numberOfNodes; i++ ) {

                        Node node1 = childNodes.item( i );
                        if ( node1.hasAttributes() ) {
                            NamedNodeMap nnMap = node1.getAttributes();
                            Node node = nnMap.getNamedItem( "name" );
                            if ( node != null ) {
                                // Removes "report " anywhere in the name, so "report title"
                                // becomes "title".
                                String name = node.getNodeValue().replace( "report ", "" );

                                if ( propertyNames.contains( name ) ) {
                                    // A matching entry without a value attribute throws a
                                    // NullPointerException, which ends reading and returns what
                                    // was collected before it.
                                    properties.put( name, nnMap.getNamedItem( "value" ).getNodeValue() );
                                }
                            }

                        }
                    }
                }
            }
        } catch ( SAXException e ) {
            return properties;
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
            // Rethrown so the constructor can treat the selection as missing; every other failure
            // returns the partly filled map.
            throw e;
        } catch ( IOException e ) {
            e.printStackTrace();
        } catch ( Exception e ) {
            // the selected file could not be read as a report
        }
        return properties;
    }

}
