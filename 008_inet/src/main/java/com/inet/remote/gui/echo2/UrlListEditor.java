/*
 * Lets the user build a list of URLs in a list box: a text field with an add button appends a
 * parsed URL, and a delete button removes the selected ones. setUrls and getUrls convert between
 * the list model and a semicolon-separated string. parseUrl normalises input by adding a trailing
 * slash; when the text is not a URL, it accepts an existing local directory instead. The delete
 * button is enabled only while something is selected, and updateDeleteButton recomputes this after
 * selection changes, deletions and enabling.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;

import echopointng.LabelEx;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ListBox;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.app.list.ListSelectionModel;

/**
 * An editor to set and get Url. It can add and remove Urls. It has also checking for valid Urls.
 */
public class UrlListEditor extends Grid {

    private Button addButton;
    private Button deleteButton;
    private ListBox urlList;
    private TextField urlField;
    private DefaultListModel urlModel;

    private final MessageBundle resources;

    public UrlListEditor(MessageBundle resources) {
        this.resources = resources;
        setWidth(new Extent(100, Extent.PERCENT));
        setInsets(new Insets(0, 5));
        // Column 0 holds the label and column 1 the text field; the button row and the list then
        // each span both columns.
        setColumnWidth(0, new Extent(5, Extent.PERCENT));
        setColumnWidth(1, new Extent(95, Extent.PERCENT));

        add(new LabelEx(resources.getText("Permission.Url")));
        urlField = new TextField();
        urlField.setWidth(new Extent(100, Extent.PERCENT));
        add(urlField);

        GridLayoutData layoutData = new GridLayoutData();
        // This single layout object is shared by the button row and the list, giving both a
        // two-column span.
        layoutData.setColumnSpan(2);
        Row buttonRow = new Row();
        buttonRow.setLayoutData(layoutData);
        add(buttonRow);

        addButton = new Button(CategorySelectPane.getIcon("pattern_add_16.gif"));
        addButton.setDisabledIcon(CategorySelectPane.getIcon("pattern_add_16_disabled.gif"));
        buttonRow.add(addButton);

        deleteButton = new Button(CategorySelectPane.getIcon("delete_16.gif"));
        deleteButton.setDisabledIcon(CategorySelectPane.getIcon("delete_16_disabled.gif"));
        buttonRow.add(deleteButton);

        urlModel = new DefaultListModel();
        urlList = new ListBox(urlModel);
        urlList.setSelectionMode(ListSelectionModel.MULTIPLE_SELECTION);
        urlList.setLayoutData(layoutData);
        add(urlList);

        addListeners();
        // The list starts empty, so the delete button starts disabled.
        updateDeleteButton();
    }

    /**
     * Sets the delimiter separated urls in this component.
     *
     * @param urls the url list
     */
    public void setUrls(String urls) {
        if (urls != null) {
            String[] split = urls.split(";");
            for (int i = 0; i < split.length; i++) {
                try {
                    if (split[i].trim().length() != 0) {
                        urlModel.add(new URL(split[i]));
                    }
                } catch (MalformedURLException e) {
                    // do nothing here, skip malformed url
                }
            }
        }
    }

    /**
     * Returns the current list of url as a delimiter separated string
     *
     * @return the url list
     */
    public String getUrls() {
        // Joins each URL's string form with semicolons, so the result can be fed back to setUrls;
        // an empty list gives an empty string.
        String stringValue = new String();
        for (int i = 0; i < urlModel.size(); i++) {
            if (i > 0) {
                stringValue += ";";
            }
            stringValue += urlModel.get(i);
        }
        return stringValue;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Recomputed after the superclass change so the delete button again reflects the current
        // selection.
        updateDeleteButton();
    }

    private void addListeners() {
        ActionListener addListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (urlField.getText().length() > 0) {
                    URL url = parseUrl(urlField.getText());
                    if (url != null) {
                        boolean exists = false;
                        for (int i = 0; i < urlModel.size(); i++) {
                            if (urlModel.get(i).equals(url)) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            urlModel.add(url);
                            // The field is cleared only after a successful add, so rejected input
                            // stays in place for correction.
                            urlField.setText("");
                        } else {
                            new MessageDialog(resources.getText("Logging.log.level.WARN"), resources.getText("Permission.urlAllreadyExists"), 0, null);
                        }
                    } else {
                        new MessageDialog(resources.getText("Logging.log.level.WARN"), resources.getText("Permission.couldntAddUrl"), 0, null);
                    }
                }
            }
        };
        addButton.addActionListener(addListener);
        urlField.addActionListener(addListener);

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // When several entries are selected, the last one removed is remembered; it is
                // copied into an empty text field so it can be edited and re-added.
                Object[] selectedValues = urlList.getSelectedValues();
                Object value = null;
                if (selectedValues != null) {
                    for (Object selected : selectedValues) {
                        value = selected;
                        urlModel.remove(selected);
                    }
                }
                // The selection is cleared because the removed items' indexes no longer apply; the
                // delete button then disables.
                urlList.getSelectionModel().clearSelection();
                updateDeleteButton();
                if (value != null && urlField.getText().trim().length() == 0) {
                    urlField.setText(String.valueOf(value));
                }
            }
        });

        // Keeps the delete button in step with list selection actions.
        urlList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateDeleteButton();
            }
        });

    }

    private void updateDeleteButton() {
        deleteButton.setEnabled(!urlList.getSelectionModel().isSelectionEmpty());
    }

    /**
     * Parse a url.
     *
     * @param urlString The url as String.
     * @return the valid url or null if it is not valid.
     */
    public static URL parseUrl(String urlString) {
        URL url = null;
        if (urlString != null && urlString.length() != 0) {
            urlString = urlString.trim();
            if (!urlString.endsWith("/")) { //$NON-NLS-1$
                urlString = urlString + "/"; //$NON-NLS-1$
            }
            try {
                url = new URL(urlString);
            } catch (MalformedURLException ex) {
                // try to build the url from the string and check for a valid directory
                File repFile = new File(urlString);
                // Text without a protocol, such as /data/reports/, makes new URL throw. It is then
                // accepted only if it names an existing directory, converted to a file URL.
                if (repFile.isDirectory()) {
                    try {
                        url = repFile.toURL();
                    } catch (MalformedURLException e1) {
                        // this is not possible
                    }
                }
            }

            // Null when neither form works; null or empty input also returns null.
            return url;
        }
        return null;
    }
}
