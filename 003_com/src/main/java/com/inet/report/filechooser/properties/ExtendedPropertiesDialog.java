/*
 * Shows a modal dialog with the stored summary properties (title, subject, author, keywords,
 * comments, created and last saved time) of the first selected report file. The constructor calls
 * readProperties to build a map of lower-case property names to values, fills a two-column grid of
 * labels and read-only text components from it, and blocks in setVisible until the dialog is
 * closed. readProperties loads the whole file into memory and checks its header. For zipped
 * reports it copies RFReader's summary metadata and parses the main content XML; otherwise it
 * parses the file as XML. It then adds accepted entries from the first ReportProperties element.
 * Dates go through parseDateToMillis and DateObject before display, and an empty or unreadable
 * result shows an error label instead of the grid.
 */
package com.inet.report.filechooser.properties;

import com.inet.lib.objects.DateObject;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReaderProcessFactory;
import com.inet.report.ReportException;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.parser.RFReader;
import com.inet.report.reader.ReaderProcess;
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
import java.util.Set;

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
import javax.swing.plaf.basic.BasicTextPaneUI;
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
 * This Dialog displays the report's extended properties. e.g. author or title.
 */
public class ExtendedPropertiesDialog extends JDialog {

	private static final long serialVersionUID = 5628550971367143127L;
	/**
	 * Kept as a field so the "cancel" key action can click it and reuse the same close listener.
	 */
	private JButton closeButton;

	/**
	 * @param selection
	 *            the current selection model
	 * @param parent
	 *            the parent to center the dialog
	 */
	public ExtendedPropertiesDialog(SelectionModel selection, Dialog parent) {
		// The parent owns the modal dialog and is also used to centre it after pack.
		super(parent);
		setTitle(Messages.getMsg("properties.extendedproperties.title")); //$NON-NLS-1$
		setModal(true);
		setResizable(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		// Only the first selected file is shown; any further selected files are ignored.
		final IFile[] files = selection.getSelectedFiles();
		IFile selectedFile = null;
		HashMap<String, String> summary = null;
		if (files != null && files.length > 0) {
			selectedFile = files[0];
		} else {
			// Returning here skips building the content, pack and setVisible, so the dialog is
			// never shown.
			return; // nothing selected
		}
		// Still null when the array's first element is null, which leads to the error label.
		if (selectedFile != null) {
			try {
				// FileNotFoundException is the only checked exception readProperties passes on;
				// clearing selectedFile routes the constructor to the error label.
				summary = readProperties(selectedFile);
			} catch (FileNotFoundException e) {
				// the report cannot be read; the error message is shown instead
				selectedFile = null;
			}
		}
		// Fill the dialog with life
		if (selectedFile != null && summary != null && summary.size() != 0) {
			// Column 0 holds right-aligned labels and column 1 the values, with one row per
			// property from 1 to 8.
			JPanel filllerPanel = new JPanel(new GridBagLayout());
			filllerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			contentPane.add(new InetTitlePanel(Messages.getMsg("properties.extendedproperties.title"), //$NON-NLS-1$
					Messages.getMsg("properties.extendedproperties.subtitle"), null), BorderLayout.NORTH); //$NON-NLS-1$

			// File name
			filllerPanel.add(createLabel(Messages.getMsg("properties.filename") + ":"), createConstraints(1, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			filllerPanel.add(createValueComponent(selectedFile.getName(), false), createConstraints(1, 1, 1));

			// Title
			filllerPanel.add(createLabel(Messages.getMsg("properties.title") + ":"), createConstraints(2, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			// A missing key yields null, which createValueComponent shows as empty text.
			filllerPanel.add(createValueComponent(summary.get("title"), false), createConstraints(2, 1, 1)); //$NON-NLS-1$

			// Subject
			filllerPanel.add(createLabel(Messages.getMsg("properties.subject") + ":"), createConstraints(3, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			filllerPanel.add(createValueComponent(summary.get("subject"), false), createConstraints(3, 1, 1)); //$NON-NLS-1$

			// Author
			filllerPanel.add(createLabel(Messages.getMsg("properties.author") + ":"), createConstraints(4, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			filllerPanel.add(createValueComponent(summary.get("author"), false), createConstraints(4, 1, 1)); //$NON-NLS-1$

			// Keywords
			filllerPanel.add(createLabel(Messages.getMsg("properties.keywords") + ":"), createConstraints(5, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			// Zipped metadata keys are copied lower-cased and may be "keyword", while the XML path
			// only stores "keywords", so both spellings are tried.
			String keywords = summary.get("keyword"); //$NON-NLS-1$
			if (keywords == null) {
				keywords = summary.get("keywords"); //$NON-NLS-1$
			}
			// Multi-line rows get weighty 1 and BOTH fill, so the keyword and comment rows share
			// the extra vertical space, scrolling when text is long.
			filllerPanel.add(new JScrollPane(createValueComponent(keywords, true)),
					new GridBagConstraints(1, 5, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
							new Insets(0, 5, 5, 0), 0, 0));

			// Comment
			filllerPanel.add(createLabel(Messages.getMsg("properties.comment") + ":"), createConstraints(6, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			filllerPanel.add(new JScrollPane(createValueComponent(summary.get("comments"), true)), //$NON-NLS-1$
					new GridBagConstraints(1, 6, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
							new Insets(0, 5, 5, 0), 0, 0));

			// Created
			filllerPanel.add(createLabel(Messages.getMsg("properties.created") + ":"), createConstraints(7, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			String created = summary.get("created"); //$NON-NLS-1$
			try {
				// A missing value makes parseDateToMillis return "", and Long.parseLong("")
				// throws, so the field ends up empty; an unparsable string instead shows the
				// current time.
				long time = Long.parseLong(parseDateToMillis(created));
				// The locale is built only from the user.language system property, without a
				// country.
				created = new DateObject(new Date(time), new Locale(System.getProperty("user.language"))).toString(); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				created = ""; //$NON-NLS-1$
			}
			filllerPanel.add(createValueComponent(created, false), createConstraints(7, 1, 1));

			// Last saved
			filllerPanel.add(createLabel(Messages.getMsg("properties.lastsaved") + ":"), createConstraints(8, 0, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			// Metadata from zipped reports may use "lastsaved", while XML properties are stored as
			// "last saved".
			String lastSaved = summary.get("lastsaved"); //$NON-NLS-1$
			if (lastSaved == null) {
				lastSaved = summary.get("last saved");
			}
			try {
				long time = Long.parseLong(parseDateToMillis(lastSaved));
				lastSaved = new DateObject(new Date(time), new Locale(System.getProperty("user.language"))).toString(); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				lastSaved = ""; //$NON-NLS-1$
			}
			filllerPanel.add(createValueComponent(lastSaved, false), createConstraints(8, 1, 1));

			// Fixed preferred size that pack uses for the property area, since the text panes
			// report only 10x10.
			filllerPanel.setPreferredSize(new Dimension(550, 400));
			contentPane.add(filllerPanel, BorderLayout.CENTER);
		} else {
			// Reached when the file could not be found, the selection held null, or no accepted
			// property was read.
			JLabel errorLabel = new JLabel(Messages.getMsg("properties.extendedproperties.novalidreport")); //$NON-NLS-1$
			errorLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
			errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
			contentPane.add(errorLabel, BorderLayout.CENTER);
		}
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonPane.setBorder(new EmptyBorder(0, 10, 10, 10));
		contentPane.add(buttonPane, BorderLayout.SOUTH);
		closeButton = new JButton(Messages.getMsg("properties.close"));
		closeButton.addActionListener(new ActionListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPane.add(closeButton);
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work while focus is in any of the
		// read-only text components.
		InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Plain Enter, Enter with the platform menu shortcut modifier, and Escape all map to the
		// same "cancel" action.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "cancel"); //$NON-NLS-1$
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"cancel"); //$NON-NLS-1$
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel"); //$NON-NLS-1$
		contentPane.getActionMap().put("cancel", new AbstractAction() { //$NON-NLS-1$
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent e) {
						// Clicking the button runs its listener, so keyboard and mouse close the
						// dialog the same way via dispose.
						closeButton.doClick();
					}
				});
		// Order matters: pack sizes the dialog before it is centred, and setVisible comes last
		// because on this modal dialog it does not return until dispose.
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/**
	 * Takes the row first (y, x), the reverse of GridBagConstraints; rows get no vertical weight,
	 * horizontal fill and 5-pixel left and bottom insets.
	 */
	private GridBagConstraints createConstraints(int y, int x, double weightx) {
		return new GridBagConstraints(x, y, 1, 1, weightx, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0);
	}

	private JLabel createLabel(String text) {
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setHorizontalTextPosition(SwingConstants.RIGHT);
		return label;
	}

	/**
	 * Converts the date into the milliseconds since 1970
	 * 
	 * @param date
	 *            A date in d MMM yyyy HH:mm:ss format or yyyy-MM-dd hh:mm:ss a format
	 * @return A string representation of the milliseconds since 1970
	 */
	private static String parseDateToMillis(String date) {
		// The empty string makes the caller's Long.parseLong fail, which the caller turns into an
		// empty field.
		if (date == null) {
			return "";
		}
		String createdMillis;
		try {
			Date result;
			// Any dash selects the 12-hour pattern with an AM/PM marker; otherwise the day,
			// month-name, 24-hour pattern is used. Locale.ENGLISH lets month names and AM/PM parse
			// under any default locale.
			if (date.indexOf('-') > -1) { // Format yyyy-MM-dd hh:mm:ss a
				result = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH).parse(date);
			} else { // Format d MMM yyyy HH:mm:ss
				result = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.ENGLISH).parse(date);
			}
			// Milliseconds since 1970 as text; the caller parses it back into a long.
			createdMillis = String.valueOf(result.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			// On a parse failure the current time is returned, so the dialog shows the moment it
			// was opened rather than an empty field.
			createdMillis = String.valueOf(System.currentTimeMillis());
		}
		return createdMillis;
	}

	/**
	 * @param text
	 *            the text to show, null shows an empty text
	 * @param asAreaComponent
	 *            true for a multi line component
	 * @return Either a JTextField or a JTextPane
	 */
	private JComponent createValueComponent(String text, boolean asAreaComponent) {
		JTextComponent result = null;
		if (asAreaComponent) {
			// Multi-line variant: read-only, basic UI and null background so it blends with the
			// panel; caret 0 keeps the view at the start of the text, and the tiny preferred size
			// leaves its real size to the grid fill.
			result = new JTextPane();
			((JTextPane) result).setText(text != null ? text : ""); //$NON-NLS-1$
			((JTextPane) result).setEditable(false);
			((JTextPane) result).setAlignmentY(TOP_ALIGNMENT);
			((JTextPane) result).setAlignmentX(LEFT_ALIGNMENT);
			((JTextPane) result).setMinimumSize(new Dimension(10, 10));
			((JTextPane) result).setPreferredSize(new Dimension(10, 10));
			((JTextPane) result).setCaretPosition(0);
			((JTextPane) result).setUI(new BasicTextPaneUI());
			((JTextPane) result).setBackground(null);
		} else {
			// Single-line variant without a border, so it looks like a label while the text stays
			// selectable.
			result = new JTextField();
			((JTextField) result).setText(text != null ? text : ""); //$NON-NLS-1$
			((JTextField) result).setEditable(false);
			((JTextField) result).setUI(new BasicTextFieldUI());
			((JTextField) result).setBorder(null);
			((JTextField) result).setBackground(null);
		}
		return result;
	}

	/**
	 * Extracts stored properties from the report using a DOM parser, for zipped reports via the report reader
	 * 
	 * @param selectedFile
	 *            the report file
	 * @return a custom property bag
	 * @throws FileNotFoundException
	 *             if the report file cannot be found
	 */
	private HashMap<String, String> readProperties(IFile selectedFile) throws FileNotFoundException {
		// Check the list of extended summary elements
		final ArrayList<String> extendedSummary = new ArrayList<String>(7);
		// Only these names, after stripping a "report " prefix, are taken from the XML; metadata
		// from zipped reports is copied without this filter.
		extendedSummary.add("title");
		extendedSummary.add("author");
		extendedSummary.add("keywords");
		extendedSummary.add("subject");
		extendedSummary.add("comments");
		extendedSummary.add("last saved");
		extendedSummary.add("created");
		// Metadata is added first, and XML values with the same name overwrite it.
		HashMap<String, String> summary = new HashMap<String, String>(10);
		InputStream is = null;
		try {
			// Create a builder factory
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These features stop the parser from resolving external entities or loading an
			// external DTD; a parser that rejects a feature throws here, ending in the generic
			// catch with an empty map.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// parse problems are ignored
			builder.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException exception) throws SAXException {
				}

				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
				}

				@Override
				public void error(SAXParseException exception) throws SAXException {
				}
			});
			// Create the InputSource
			is = selectedFile.getInputStream();
			// The buffer is sized from getSize and filled block by block until it is full or the
			// stream ends; if the stream ends early, the remaining bytes stay zero.
			byte[] array = new byte[(int) selectedFile.getSize()];
			byte[] block = new byte[4096];
			int len = 0;
			int l = 0;
			while (len < array.length && (l = is.read(block)) != -1) {
				System.arraycopy(block, 0, array, len, l);
				len += l;
			}
			// read header to find some hints about the file type
			int fileType = BaseUtils.detectFileType(array);
			BufferedInputStream bis = null;
			Document doc = null;
			try {
				// For file type 1 the reader process is started if it is not already running; if
				// it cannot be obtained, an empty map is returned and the error label appears.
				if (fileType == 1) {
					// this file type needs the report reader process to be running
					try {
						ReaderProcess process = ReaderProcessFactory.getReaderProcess(ResourceLocator
								.findResource("ReportReaderStart.exe"));
						if (!process.isRunning()) {
							process.start();
						}
					} catch (ReportException e) {
						return summary;
					}
					bis = new BufferedInputStream(new ByteArrayInputStream(array));
				} else {
					bis = new BufferedInputStream(new ByteArrayInputStream(array));
				}
				if (IOFunctions.isZipFile(bis)) { // zipped report
					RFReader reader = new RFReader(bis);
					@SuppressWarnings("unchecked")
					Hashtable<String, String> metadata = (Hashtable<String, String>) reader.getSummaryMetaInfo();
					if (metadata.size() > 0) {
						Enumeration<String> keys = metadata.keys();
						while (keys.hasMoreElements()) {
							String key = keys.nextElement();
							summary.put(key.toLowerCase(), metadata.get(key));
						}
					}
					// Subreport parses below do not replace doc, so ReportProperties are read
					// from the main report document.
					doc = builder.parse(new ByteArrayInputStream(reader.getContent()));
					// Parse the content of the subreports as well
					@SuppressWarnings("unchecked")
					Set<String> keySet = reader.getNameToData().keySet();
					Iterator<String> itr = keySet.iterator();
					while (itr.hasNext()) {
						String key = itr.next();
						if (key.startsWith("Sub") && key.endsWith("content.xml")) {
							try {
								// The character right after "Sub" is skipped and the text up to
								// the first '/' is parsed as the index, so a key of "Sub", one
								// separator and "12/content.xml" yields 12; a non-numeric key is
								// logged and skipped.
								int subKey = Integer.parseInt(key.substring(
										"Sub".length() + 1, key.indexOf('/')));
								builder.parse(new ByteArrayInputStream(reader.getContent(subKey)));
							} catch (Exception e) {
								// just log and ignore a subreport that cannot be read
								BaseUtils.debug(e);
							}
						}
					}
				} else {
					// Non-zipped files are parsed directly as XML from the buffered byte array.
					doc = builder.parse(bis);
				}
			} finally {
				if (bis != null) {
					bis.close(); // release file location
				}
			}

			// Get the report's properties
			NodeList report = doc.getElementsByTagName("ReportProperties"); //$NON-NLS-1$
			if (report.getLength() > 0) {
				NodeList fields = report.item(0).getChildNodes();
				int fieldsCount = fields.getLength();
				if (fieldsCount > 0) {
					for (int i = 0; i < fieldsCount; i++) {
						Node field = fields.item(i);
						// Text and whitespace nodes have no attributes and are skipped.
						if (field.hasAttributes()) {
							NamedNodeMap attributes = field.getAttributes();
							Node attribute = attributes.getNamedItem("name"); //$NON-NLS-1$
							if (attribute != null) {
								// Strips the prefix, so "report title" becomes "title".
								String name = attribute.getNodeValue().replace("report ", ""); //$NON-NLS-1$
								if (extendedSummary.contains(name)) {
									// An accepted field without a value attribute throws here, and
									// the generic catch returns what was gathered so far.
									summary.put(name, attributes.getNamedItem("value").getNodeValue()); //$NON-NLS-1$
								}
							}
						}
					}
				}
			}
		} catch (SAXException e) {
			// no valid XML: return what was found so far
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so that it is passed on and the
			// constructor shows the error label.
			e.printStackTrace();
			// rethrow
			throw e;
		} catch (IOException e) {
			// Other I/O errors only print a trace; the partial map is returned.
			e.printStackTrace();
		} catch (Exception e) {
			// return what was found so far
		} finally {
			// Closes the file's own stream, which is separate from the byte-array stream closed
			// above.
			if (is != null) {
				try {
					is.close(); // release file location
				} catch (IOException e) {
				}
			}
		}
		// May be empty, which the constructor treats as no valid report.
		return summary;
	}

}
