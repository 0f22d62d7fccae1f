/*
 * Shows a modal dialog with a read-only HTML help page loaded from a resource next to this class.
 * showHelp tries a resource named for the topic plus language and country, then for the topic plus
 * language, then for the topic alone. For topic "DataSourceManager" and locale de_DE these are
 * DataSourceManager_de_DE.html, DataSourceManager_de.html and DataSourceManager.html. If none
 * exists, the user gets a notice and the dialog is disposed. When a page loads, the "page"
 * property change updates the title from the document.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

/**
 * This dialog displays a simple html-page with help for this module.
 */
public class HelpLinks extends JDialog implements PropertyChangeListener {
	private JEditorPane editorPane = new JEditorPane();
	private JButton closeButton = new JButton(Resources.getString("close"));
	
	public static void showHelp(JDialog parent, String topic) {
		HelpLinks dialog = new HelpLinks(parent);
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		
		Class clazz = dialog.getClass();
		// A relative name, so it resolves in this class's package.
		URL url = clazz.getResource(topic+"_"+language+"_"+country+".html");
		if(url==null)
			url = clazz.getResource(topic+"_"+language+".html");
		if(url==null)
			url = clazz.getResource(topic+".html");
		
		if (url==null) {
			// showInfo passes the text through getString, which returns the text unchanged unless
			// it happens to match a resource key.
			Resources.showInfo(parent, "Topic '"+topic+"' not found.");
			dialog.dispose();
		} else
			dialog.loadPage(url);
	}
	
	public HelpLinks(JDialog parent) {
		super(parent, true);  // modal
		buildLayout();
	}
	private void buildLayout() {
		editorPane.setEditable(false);
		getContentPane()
		.add(new JScrollPane(editorPane), BorderLayout.CENTER);
		
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT,10,10));
		ActionListener listen = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				dispose();
			}
		};
		closeButton.addActionListener(listen);
		buttons.add(closeButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		
		editorPane.setPreferredSize(new Dimension(600, 500));
		
		LaF.center(this);
		
		// setPage reports the new page through the "page" property, and propertyChange uses that
		// event to set the title once the document is present.
		editorPane.addPropertyChangeListener("page", this);
	}
	
	private void loadPage(URL url) {
		try {
			editorPane.setPage(url);
        } catch (IOException e) {
        	e.printStackTrace();
        	JOptionPane.showMessageDialog(getOwner(), e
	        		.getMessage(), String.valueOf(url),
					JOptionPane.ERROR_MESSAGE);
        	dispose();
			return;
		}
		// The dialog is modal, so showHelp returns only after the user closes it. On a load error
		// it is disposed without ever being shown.
		setVisible(true);
	}

	public void propertyChange(PropertyChangeEvent event) {
		if ("page".equals(event.getPropertyName())) {
			Document doc = editorPane.getDocument();
			Object title = ((AbstractDocument)doc).getProperty("title");
			setTitle(Resources.getString("help")+": "+title);
		}
	}
}
