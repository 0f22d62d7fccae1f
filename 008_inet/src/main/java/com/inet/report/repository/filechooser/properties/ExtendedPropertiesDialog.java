/*
 * Shows a modal, read-only dialog with the document properties of the first resource selected in
 * the chooser state. The constructor asks readProperties for a map from lower-case property names
 * to strings. readProperties loads the resource's bytes and lets BaseUtils classify them. For type
 * 1 it starts an external report reader. It then either unpacks a zip through RFReader, taking its
 * meta entries, or parses the bytes as XML directly, and copies the recognized entries of the
 * first ReportProperties element. The constructor lays the values out in a label/value grid, and
 * because it packs and shows the modal dialog itself, construction blocks until the dialog is
 * closed.
 */
package com.inet.report.repository.filechooser.properties;

import com.inet.lib.objects.DateObject;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportReaderFactory;
import com.inet.report.parser.RFReader;
import com.inet.report.reader.ReportReader;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.util.ExecutableLocator;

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
import java.util.Iterator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Dialog showing the extended properties of a report file
 */
public class ExtendedPropertiesDialog extends JDialog {

    /**
     * Kept as a field because the "cancel" key action set up in the constructor triggers it with
     * doClick, so Enter and Escape close the dialog the same way a mouse click does.
     */
    private JButton closeButton;

    public ExtendedPropertiesDialog(ChooserState model, Dialog parent) {
        super(parent);

        setTitle(Messages.getText("gui.label.extendedproperties.title")); //$NON-NLS-1$
        setModal(true);
        setResizable(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        final JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout(new BorderLayout());

        HashMap hash = null;
        DavResource resource = null;

        // Only the first selected resource is shown, even when several are selected.
        DavResource[] resources = model.getCurrentResources();

        if (resources != null && resources.length > 0) {
            resource = resources[0];
        } else {
            // With no selection the constructor returns before building any content or calling
            // setVisible, so nothing is displayed.
            return;
        }

        try {
            if (resource != null) {
                hash = readProperties(resource);
            }

        } catch (final FileNotFoundException e1) {
            // A missing report file is handled by clearing the resource, which sends the layout
            // into the message branch below.
            resource = null;
        }

        boolean hasData = true;
        // An empty map counts as no data, which covers reads that failed silently as well as files
        // without recognized properties.
        if (resource == null || hash == null || hash.size() == 0) {
            hasData = false;
        }

        if (hasData) {
            JPanel labelPanel = new JPanel(new GridBagLayout());
            labelPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

            contentPane.add(new InetTitlePanel(Messages
                .getText("gui.label.extendedproperties.title"), Messages.getText("gui.label.extendedproperties.subtitle"), null), //$NON-NLS-1$
                BorderLayout.NORTH);

            // Each row puts a right-aligned label in column 0 with no horizontal weight and the
            // value in column 1 with weight 1.0, so only the value column widens when the dialog
            // is resized.
            labelPanel.add(createLabel(Messages.getText("gui.label.filename") + ":"), createConstraints(1, 0, 0.0)); // 0 //$NON-NLS-1$ //$NON-NLS-2$
            labelPanel.add(createTextComponent(resource.getName(), false), createConstraints(1, 1, 1.0));

            labelPanel.add(createLabel(Messages.getText("gui.label.title") + ":"), createConstraints(2, 0, 0.0)); // 1 //$NON-NLS-1$ //$NON-NLS-2$
            labelPanel.add(createTextComponent((String)hash.get("title"), false), createConstraints(2, 1, 1.0)); //$NON-NLS-1$

            labelPanel.add(createLabel(Messages.getText("gui.label.subject") + ":"), createConstraints(3, 0, 0.0)); // 2 //$NON-NLS-1$ //$NON-NLS-2$

            labelPanel.add(createTextComponent((String)hash.get("subject"), false), createConstraints(3, 1, 1.0)); //$NON-NLS-1$

            labelPanel.add(createLabel(Messages.getText("gui.label.author") + ":"), createConstraints(4, 0, 0.0)); // 3 //$NON-NLS-1$ //$NON-NLS-2$
            labelPanel.add(createTextComponent((String)hash.get("author"), false), createConstraints(4, 1, 1.0)); //$NON-NLS-1$

            labelPanel.add(createLabel(Messages.getText("gui.label.keywords") + ":"), createConstraints(5, 0, 0.0)); // 4 //$NON-NLS-1$ //$NON-NLS-2$

            // The map can hold either spelling: "keyword" can only come from the zip meta entries,
            // while "keywords" can come from them or from ReportProperties.
            String keywords = (String)hash.get("keyword"); //$NON-NLS-1$
            if (keywords == null) {
                keywords = (String)hash.get("keywords"); //$NON-NLS-1$
            }

            // The keywords and comments areas get explicit constraints with a vertical weight of
            // 1.0 and BOTH fill, so these two rows take any extra height; the other rows use
            // createConstraints with zero vertical weight.
            labelPanel.add(
                new JScrollPane(createTextComponent(keywords, true)),
                new GridBagConstraints(1, 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5,
                    0), 0, 0));

            labelPanel.add(createLabel(Messages.getText("gui.label.comment") + ":"), createConstraints(6, 0, 0.0)); //$NON-NLS-1$ //$NON-NLS-2$

            labelPanel.add(
                new JScrollPane(createTextComponent((String)hash.get("comments"), true)),
                new GridBagConstraints(1, 6, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5,
                    0), 0, 0));

            labelPanel.add(createLabel(Messages.getText("gui.label.created") + ":"), createConstraints(7, 0, 0.0)); // 6 //$NON-NLS-1$ //$NON-NLS-2$
            // A null or unparseable date makes parseDateToMillis return "" or the current time. ""
            // fails Long.parseLong, and the NumberFormatException handler then shows an empty
            // field.
            String created = (String)hash.get("created"); //$NON-NLS-1$
            long leMillis;
            try {
                String value = parseDateToMillis(created);
                leMillis = Long.parseLong(value);
                // The locale is built from the JVM's user.language property only, without a
                // country, and is passed together with the parsed instant to DateObject for
                // display.
                DateObject liDate = new DateObject(new Date(leMillis), new Locale(System.getProperty("user.language")));
                created = liDate.toString();
            } catch (NumberFormatException e) {
                created = "";
            }
            labelPanel.add(createTextComponent(created, false), createConstraints(7, 1, 1.0));

            labelPanel.add(createLabel(Messages.getText("gui.label.lastsaved") + ":"), createConstraints(8, 0, 0.0)); // 7 //$NON-NLS-1$ //$NON-NLS-2$
            // Both keys are checked because meta keys are only lower-cased, while the
            // ReportProperties copy keeps the space in "last saved".
            String lastsaved = (String)hash.get("lastsaved"); //$NON-NLS-1$
            if (lastsaved == null) {
                lastsaved = (String)hash.get("last saved"); //$NON-NLS-1$
            }

            try {
                String value = parseDateToMillis(lastsaved);
                leMillis = Long.parseLong(value);
                DateObject liDate = new DateObject(new Date(leMillis), new Locale(System.getProperty("user.language")));
                lastsaved = liDate.toString();
            } catch (NumberFormatException e) {
                lastsaved = "";
            }
            labelPanel.add(createTextComponent(lastsaved, false), createConstraints(8, 1, 1.0));

            // The fixed preferred size gives the grid its initial size before pack, since the text
            // areas inside the scroll panes ask for only 10 by 10 pixels.
            labelPanel.setPreferredSize(new Dimension(550, 400));

            contentPane.add(labelPanel, BorderLayout.CENTER);
        } else {
            // Shown whenever the resource is missing or no properties were found, including when
            // the external reader executable could not be located.
            JLabel infoLabel = new JLabel(Messages.getText("gui.label.extendedproperties.novalidreport")); //$NON-NLS-1$
            infoLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
            infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            contentPane.add(infoLabel, BorderLayout.CENTER);
        }

        JPanel panBottom = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panBottom.setBorder(new EmptyBorder(0, 10, 10, 10));
        contentPane.add(panBottom, BorderLayout.SOUTH);

        closeButton = new JButton(Messages.getText("gui.label.close")); //$NON-NLS-1$

        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        panBottom.add(closeButton);

        // The bindings work while focus is anywhere inside the content pane, so the read-only
        // fields holding focus do not block them.
        InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "cancel"); //$NON-NLS-1$
        // Enter with the platform menu shortcut modifier also closes, in addition to plain Enter
        // and Escape.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "cancel"); //$NON-NLS-1$
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel"); //$NON-NLS-1$

        contentPane.getActionMap().put("cancel", //$NON-NLS-1$
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    closeButton.doClick();
                }
            });

        pack();

        setLocationRelativeTo(parent);
        // Because the dialog is modal, this call does not return until the dialog is disposed.
        setVisible(true);
    }

    /**
     * @param row The row of the GridBagConstraints
     * @param col The column of the GridBagConstraints
     * @param weightx The horizontal weight
     * @return A new GridBagConstraints
     */
    private GridBagConstraints createConstraints(int row, int col, double weightx) {
        // The argument order differs from GridBagConstraints: row becomes gridy and col becomes
        // gridx. For example, createConstraints(3, 1, 1.0) places a cell at x=1, y=3 that fills
        // horizontally, with a 5-pixel left and bottom inset.
        return new GridBagConstraints(col, row, 1, 1, weightx, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 5, 5, 0), 0, 0);
    }

    /**
     * @param text The value of the label
     * @return A Jlabel
     */
    private JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        // Right alignment keeps each label flush against its value in the column next to it.
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setHorizontalTextPosition(SwingConstants.RIGHT);

        return label;
    }

    /**
     * Parses the date into milliseconds.
     *
     * @param date The date string
     * @return The milliseconds as string, empty if the date is null
     */
    private static String parseDateToMillis(String date) {
        if (date == null) {
            // Returning "" here makes the caller's Long.parseLong throw, and the caller turns that
            // into an empty field.
            return "";
        }

        String timestamp = "";

        try {
            SimpleDateFormat dateParser = null;
            int indexDash = date.indexOf('-');
            // A dash selects the 12-hour pattern with an AM/PM marker. Any other text is read as
            // day, month name, year and 24-hour time. Locale.ENGLISH makes month names and AM/PM
            // markers match English text whatever the default locale is.
            if (indexDash > -1) {
                // e.g. 2017-06-09 10:40:42 AM
                dateParser = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH);
            } else {
                // e.g. 9 June 2017 10:40:42
                dateParser = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.ENGLISH);
            }
            Date dateObj = dateParser.parse(date);
            timestamp = String.valueOf(dateObj.getTime());
        } catch (final ParseException pe) {
            pe.printStackTrace();
            // An unparseable date is not reported to the caller; it becomes the current time, so
            // the dialog shows "now" instead of leaving the field blank.
            timestamp = String.valueOf(System.currentTimeMillis());
        }

        return timestamp;
    }

    private JComponent createTextComponent(String text, boolean multiLine) {
        JTextComponent textComponent = null;

        if (multiLine) {
            // Multi-line values are read-only, wrapping text areas. Their tiny preferred size lets
            // the enclosing scroll pane and the grid weights decide the visible area.
            textComponent = new JTextArea(5, 15);
            ((JTextArea)textComponent).append(text != null ? text : ""); //$NON-NLS-1$
            ((JTextArea)textComponent).setEditable(false);
            ((JTextArea)textComponent).setAlignmentY(0);
            ((JTextArea)textComponent).setAlignmentX(0);
            ((JTextArea)textComponent).setMinimumSize(new Dimension(10, 10));
            ((JTextArea)textComponent).setPreferredSize(new Dimension(10, 10));
            ((JTextArea)textComponent).setLineWrap(true);
        } else {
            // Single-line values use a read-only field with a basic UI, no border and a null
            // background. A null background makes the field take its parent's colour, so it looks
            // like a label while its text can still be selected.
            textComponent = new JTextField();
            ((JTextField)textComponent).setText(text != null ? text : ""); //$NON-NLS-1$
            ((JTextField)textComponent).setEditable(false);
            ((JTextField)textComponent).setUI(new BasicTextFieldUI());
            ((JTextField)textComponent).setBorder(null);
            ((JTextField)textComponent).setBackground(null);
        }

        return textComponent;
    }

    /**
     * Read the property values of the report file.
     *
     * @param dh The {@link DavResource} holding the report file.
     * @return A HashMap with properties as keys.
     *
     * @throws FileNotFoundException If the report file cannot be found.
     */
    private HashMap readProperties(DavResource dh) throws FileNotFoundException {

        //Property tags to be retrieved from the report
        ArrayList proplist = new ArrayList(7);
        // Only these names are copied from ReportProperties, after any "report " prefix is
        // stripped. Meta entries from zipped reports bypass this list.
        proplist.add("title"); //$NON-NLS-1$
        proplist.add("author"); //$NON-NLS-1$
        proplist.add("keywords"); //$NON-NLS-1$
        proplist.add("subject"); //$NON-NLS-1$
        proplist.add("comments"); //$NON-NLS-1$
        proplist.add("last saved"); //$NON-NLS-1$
        proplist.add("created"); //$NON-NLS-1$

        // Meta entries go in first, and ReportProperties values with the same key replace them
        // later.
        final HashMap retMap = new HashMap(10);

        try {

            // Use a DOM parser to parse the XML report file.
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs of the report file
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            final DocumentBuilder parser = factory.newDocumentBuilder();

            // Install an error handler to ignore SAX errors
            parser.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException exception) throws SAXException {
                    // ignore
                }

                public void fatalError(SAXParseException exception) throws SAXException {
                    // ignore
                }

                public void error(SAXParseException exception) throws SAXException {
                    // ignore
                }

            });

            Document document = null;
            BufferedInputStream bi = null;

            final InputStream is = dh.getResource().getMethodData();

            // The buffer is sized from the resource's reported length. Reading stops when that
            // many bytes have been copied or the stream ends.
            byte[] data = new byte[(int)dh.getLength()];
            byte[] buffer = new byte[4096];
            int nRead;
            int i = 0;
            while (i < data.length) {
                nRead = is.read(buffer);
                if (nRead == -1) {
                    break;
                }
                System.arraycopy(buffer, 0, data, i, nRead);
                i += nRead;
            }

            try {
                // The report type is taken from the raw bytes before any parsing, so the external
                // reader can be started first when needed.
                int readerType = BaseUtils.getReportType(data);

                // type 1 needs the external report reader to be running
                if (readerType == 1) {

                    File readerStart = null;
                    try {
                        readerStart = ExecutableLocator.findExecutable("ReportReaderStart.exe"); //$NON-NLS-1$
                    } catch (ReportException e) {
                        // If the reader executable cannot be found, the still-empty map is
                        // returned, and the dialog then shows its no-valid-report message.
                        return retMap;
                    }

                    ReportReader reader = ReportReaderFactory.getReader(readerStart);
                    // The reader is started only when it is not already running, so repeated
                    // dialogs reuse one running instance.
                    if (!reader.isRunning()) {
                        reader.start();
                    }
                    bi = new BufferedInputStream(new ByteArrayInputStream(data));
                } else {
                    bi = new BufferedInputStream(new ByteArrayInputStream(data));
                }

                // Zipped reports keep their properties in RFReader meta entries and content XML.
                // Any other data is parsed directly as an XML report.
                if (IOFunctions.isZipFile(bi)) {
                    // Zipped report or GMR
                    RFReader reader = new RFReader(bi);
                    // Initialize variables with data from RFReader
                    Hashtable meta = reader.getMeta();

                    if (meta.size() > 0) {
                        Enumeration e = meta.keys();
                        while (e.hasMoreElements()) {
                            String key = (String)e.nextElement();
                            // Keys are lower-cased so the constructor's lookups like "title" and
                            // "lastsaved" match however the archive spelled them.
                            retMap.put(key.toLowerCase(), meta.get(key));
                        }
                    }

                    document = parser.parse(new ByteArrayInputStream(reader.getContent()));

                    // Each subreport content entry is parsed without replacing the document, so the
                    // ReportProperties search below runs on the main report. A subreport
                    // that fails to parse is logged and skipped.
                    Iterator it = reader.getNameToData().keySet().iterator();
                    while (it.hasNext()) {
                        String fileName = (String)it.next();
                        if (fileName.startsWith("Sub") && fileName.endsWith("content.xml")) { //$NON-NLS-1$ //$NON-NLS-2$
                            try {
                                int subReportNumber =
                                    Integer.parseInt(fileName.substring("Sub".length() + 1, fileName.indexOf('/'))); //$NON-NLS-1$
                                parser.parse(new ByteArrayInputStream(reader.getContent(subReportNumber)));
                            } catch (Exception e) {
                                BaseUtils.logError((Object)e);
                            }
                        }
                    }
                } else {
                    document = parser.parse(bi);
                }
            } finally {
                if (bi != null) {
                    // Closing the buffered stream in finally also covers parse failures. The byte
                    // array behind it holds no system resource.
                    bi.close();
                }
            }

            // Look for a ReportProperties tag.
            NodeList rpt_properties = document.getElementsByTagName("ReportProperties"); //$NON-NLS-1$

            if (rpt_properties.getLength() > 0) {
                Node rpt = rpt_properties.item(0);
                NodeList children = rpt.getChildNodes();
                int numChildren = children.getLength();

                if (numChildren > 0) {
                    // Loop through all properties while looking for req props.
                    for (i = 0; i < numChildren; i++) {
                        Node mNode = children.item(i);
                        // Text and whitespace children have no attributes and are skipped, so only
                        // attribute-carrying elements are checked for a name.
                        if (!mNode.hasAttributes()) {
                            continue;
                        }

                        NamedNodeMap mNNM = mNode.getAttributes();
                        Node name = mNNM.getNamedItem("name"); //$NON-NLS-1$

                        if (name != null) {
                            // Removes the "report " prefix, so a name of "report title" is stored
                            // under "title".
                            String nodeName = name.getNodeValue().replace("report ", ""); //$NON-NLS-1$ //$NON-NLS-2$

                            // If this is a recognized property, hold the value.
                            if (proplist.contains(nodeName)) {
                                // A recognized entry is expected to carry a value attribute next
                                // to its name.
                                retMap.put(nodeName, mNNM.getNamedItem("value").getNodeValue()); //$NON-NLS-1$
                            }
                        }
                    }
                } else {
                    // Without children or a ReportProperties element, the map still holds any zip
                    // meta entries.
                    return retMap;
                }
            } else {
                return retMap;
            }
        } catch (SAXException e) {
            return retMap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            return retMap;
        } catch (Exception e) {
            // Any other failure, such as a runtime error while reading or parsing, returns the
            // partly filled map so the dialog can still open.
            e.printStackTrace();
            return retMap;
        }

        return retMap;
    }
}
