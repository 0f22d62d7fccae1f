/*
 * Shows a read-only dialog with the summary metadata of the first file in a file chooser
 * selection. The constructor loads that file as a report engine through extractSummary, which
 * returns a string map with fixed keys. It then lays out one label and one non-editable text
 * component per entry in a grid, or a single notice when the map is empty or the file was not
 * found. Stored date strings are parsed back by toMillis and shown through DateObject in the
 * user's language. The constructor packs, positions and shows the dialog itself, so creating an
 * instance is enough to display it.
 */
package com.inet.report.filechooser.properties;

import com.inet.lib.objects.DateObject;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.SummaryInfo;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.translation.Translator;

import java.awt.BorderLayout;
import java.awt.Container;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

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

/**
 * A Dialog that displays extended properties (meta data) about an selected
 * object inside the FileChooser.
 */
public class ExtendedPropertiesDialog extends JDialog
{
    /**
     * Kept as a field so the keyboard action registered below can trigger the same click path as
     * the mouse.
     */
    private JButton closeButton;

    /**
     * Creates a Dialog that displays all extended information for a selected
     * object. If no summary information can be read from the object, a
     * notice is shown instead.
     *
     * @param selection currently selected object or objects. The extended
     *                  properties will only be displayed for the first object.
     * @param parent    parent component
     */
    public ExtendedPropertiesDialog(FileSelection selection, Dialog parent)
    {
        super(parent);
        setTitle(Msg.getMsg("properties.extendedproperties.title"));
        // Modal only when a parent dialog exists; because the constructor ends with
        // setVisible(true), a modal instance blocks the caller until it is closed.
        setModal(parent != null);
        setResizable(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // create BorderLayout for the entire dialog
        Container dialogContainer = getContentPane();
        // Relies on the content pane being a JPanel, which is what a JDialog creates by default.
        JPanel dialogPanel = (JPanel) dialogContainer;
        dialogPanel.setLayout(new BorderLayout());

        IFile selectedObject = null;

        IFile[] selectedObjects = selection.getSelectedFiles();

        // With a null or empty selection nothing is built, packed or shown; when several files are
        // selected, only the first is examined.
        if (selectedObjects != null && selectedObjects.length > 0)
        {
            selectedObject = selectedObjects[0];

            HashMap<String, String> summary = null;

            if (selectedObject != null)
            {
                try
                {
                    // FileNotFoundException is the only failure extractSummary passes on; other
                    // load errors come back as a partly filled or empty map.
                    summary = extractSummary(selectedObject);
                }
                catch (FileNotFoundException fnfe)
                {
                    // Clearing the object sends the not-found case to the same notice as an
                    // unreadable report.
                    selectedObject = null;
                }
            }

            // The notice covers three cases: a null first entry, a file that was not found, and a
            // map with no entries because the load failed before anything was put.
            if (selectedObject == null || summary == null || summary.size() == 0)
            {
                JLabel noCMRLabel = new JLabel(Msg.getMsg("properties.extendedproperties.novalidreport"));
                noCMRLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
                noCMRLabel.setHorizontalAlignment(SwingConstants.CENTER);
                dialogPanel.add(noCMRLabel, BorderLayout.CENTER);
            }
            else
            {
                JPanel propertiesPanel = new JPanel(new GridBagLayout());
                propertiesPanel.setBorder(new EmptyBorder(10, 10, 10, 10));


                // The title panel is added only in the details branch, so the notice layout has no
                // header.
                InetTitlePanel titlePanel = new InetTitlePanel(Msg.getMsg("properties.extendedproperties.title"), Msg
                        .getMsg("properties.extendedproperties.subtitle"), null);
                dialogPanel.add(titlePanel, BorderLayout.NORTH);

                // file name and summary text fields
                JLabel filenameLabel = createLabel(Msg.getMsg("properties.filename") + ":");
                // The file name comes from the IFile itself rather than the summary map; value
                // rows start at grid row 1 and run down to row 8.
                JTextField filenameTextField = (JTextField) createTextComponent(selectedObject.getName(), false);
                propertiesPanel.add(filenameLabel, createConstraints(1, 0, 0.0));
                propertiesPanel.add(filenameTextField, createConstraints(1, 1, 1.0));

                JLabel titleLabel = createLabel(Msg.getMsg("properties.title") + ":");
                JTextField titleTextField = (JTextField) createTextComponent(summary.get("title"), false);
                propertiesPanel.add(titleLabel, createConstraints(2, 0, 0.0));
                propertiesPanel.add(titleTextField, createConstraints(2, 1, 1.0));

                JLabel subjectLabel = createLabel(Msg.getMsg("properties.subject") + ":");
                JTextField subjectTextField = (JTextField) createTextComponent(summary.get("subject"), false);
                propertiesPanel.add(subjectLabel, createConstraints(3, 0, 0.0));
                propertiesPanel.add(subjectTextField, createConstraints(3, 1, 1.0));

                JLabel authorLabel = createLabel(Msg.getMsg("properties.author") + ":");
                JTextField authorTextField = (JTextField) createTextComponent(summary.get("author"), false);
                propertiesPanel.add(authorLabel, createConstraints(4, 0, 0.0));
                propertiesPanel.add(authorTextField, createConstraints(4, 1, 1.0));

                JLabel keywordsLabel = createLabel(Msg.getMsg("properties.keywords") + ":");
                // extractSummary stores the same keywords under both keys, so the fallback only
                // matters when the "keyword" entry is null.
                String keywords = summary.get("keyword");
                if (keywords == null)
                    keywords = summary.get("keywords");
                JTextPane keywordsTextPane = (JTextPane) createTextComponent(keywords, true);
                JScrollPane keywordsScrollPane = new JScrollPane(keywordsTextPane);
                propertiesPanel.add(keywordsLabel, createConstraints(5, 0, 0.0));
                // Unlike the single-line rows, the keywords and comments panes get weighty 1.0 and
                // BOTH fill, so they share any extra height when the dialog is resized.
                propertiesPanel.add(keywordsScrollPane,
                        new GridBagConstraints(1, 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

                JLabel commentsLabel = createLabel(Msg.getMsg("properties.comment") + ":");
                JTextPane commentsTextPane = (JTextPane) createTextComponent(summary.get("comments"), true);
                JScrollPane commentsScrollPane = new JScrollPane(commentsTextPane);
                propertiesPanel.add(commentsLabel, createConstraints(6, 0, 0.0));
                propertiesPanel.add(commentsScrollPane,
                        new GridBagConstraints(1, 6, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

                // date created and last saved
                JLabel createdLabel = createLabel(Msg.getMsg("properties.created") + ":");
                String created = summary.get("created");
                String createdMillis;
                try
                {
                    // A missing date gives "" from toMillis, which Long.parseLong rejects with
                    // NumberFormatException, so the field ends up blank. A string that fails to
                    // parse instead yields the current time from toMillis.
                    createdMillis = toMillis(created);
                    long createdLong = Long.parseLong(createdMillis);
                    // The concatenation reads the user.language system property, and the locale is
                    // built from the language alone, with no country.
                    DateObject createdDateObject = new DateObject(new Date(createdLong), new Locale(System.getProperty
                            ("user" +
                                    ".language")));
                    created = createdDateObject.toString();
                }
                catch (NumberFormatException nfe)
                {
                    created = "";
                }
                JTextField createdTextField = (JTextField) createTextComponent(created, false);
                propertiesPanel.add(createdLabel, createConstraints(7, 0, 0.0));
                propertiesPanel.add(createdTextField, createConstraints(7, 1, 1.0));

                JLabel lastSavedLabel = createLabel(Msg.getMsg("properties.lastsaved") + ":");
                String lastSaved = summary.get("lastsaved");
                // Same fallback pattern as the keywords; extractSummary writes the same value
                // under both keys.
                if (lastSaved == null)
                    lastSaved = summary.get("last saved");
                String lastSavedMillis;
                try
                {
                    lastSavedMillis = toMillis(lastSaved);
                    long lastSavedLong = Long.parseLong(lastSavedMillis);
                    DateObject lastSavedDateObject = new DateObject(new Date(lastSavedLong), new Locale(System
                            .getProperty("user" +
                                    ".language")));
                    lastSaved = lastSavedDateObject.toString();
                }
                catch (NumberFormatException nfe)
                {
                    lastSaved = "";
                }
                JTextField lastSavedTextField = (JTextField) createTextComponent(lastSaved, false);
                propertiesPanel.add(lastSavedLabel, createConstraints(8, 0, 0.0));
                propertiesPanel.add(lastSavedTextField, createConstraints(8, 1, 1.0));

                // pack uses this preferred size, so it sets the initial dialog size for the
                // details layout.
                propertiesPanel.setPreferredSize(new Dimension(550, 400));
                dialogPanel.add(propertiesPanel, BorderLayout.CENTER);
            }

            JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            southPanel.setBorder(new EmptyBorder(0, 10, 10, 10));
            dialogPanel.add(southPanel, BorderLayout.SOUTH);

            closeButton = new JButton(Msg.getMsg("properties.close"));
            closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ExtendedPropertiesDialog.this.dispose();
                }
            });
            southPanel.add(closeButton);

            // Bind Enter, menu shortcut + Enter and ESC to close the dialog
            InputMap inputMap = dialogPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "cancel");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit()
                    .getMenuShortcutKeyMask()), "cancel");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
            dialogPanel.getActionMap().put("cancel", new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Going through doClick keeps a single close path: both keys and the mouse
                    // reach the listener that disposes the dialog.
                    closeButton.doClick();
                }
            });

            // pack must run before setLocationRelativeTo so the centering uses the final size.
            // setVisible comes last because a modal dialog blocks at that call.
            pack();

            setLocationRelativeTo(parent);
            setVisible(true);
        }
    }

    /**
     * Takes arguments as (row, column) but passes them to GridBagConstraints in (gridx, gridy) =
     * (column, row) order. For example, createConstraints(3, 1, 1.0) puts the subject field at
     * gridx 1, gridy 3, filling horizontally. Labels use weight 0, so only the value column
     * widens.
     */
    private GridBagConstraints createConstraints(int row, int column, double weightx)
    {
        return new GridBagConstraints(column, row, 1, 1, weightx, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0);
    }

    private JLabel createLabel(String value)
    {
        JLabel label = new JLabel(value);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setHorizontalTextPosition(SwingConstants.RIGHT);
        return label;
    }

    /**
     * Returns epoch milliseconds as a decimal string, or "" for null. Strings containing '-' are
     * parsed with the same "yyyy-MM-dd hh:mm:ss a" pattern that extractSummary writes, in the
     * default locale. All other strings are parsed with an English day-month-year pattern on a
     * 24-hour clock.
     */
    private static String toMillis(String datetime)
    {
        if (datetime == null)
            return "";

        String millis = "";
        try
        {
            Date date;

            if (datetime.indexOf('-') > -1)
                date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").parse(datetime);
            else
                date = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.ENGLISH).parse(datetime);

            millis = String.valueOf(date.getTime());
        }
        catch (ParseException parseException)
        {
            // On a parse failure the current time is returned, so the field shows the moment the
            // dialog was built rather than staying blank.
            parseException.printStackTrace();
            millis = String.valueOf(System.currentTimeMillis());
        }
        return millis;
    }

    /**
     * Builds a read-only text component with a basic UI and no background, so values look like
     * labels but can still be selected; a null value becomes "". It returns a JTextPane when
     * multiLine is true and a JTextField otherwise, and the constructor's casts depend on that
     * pairing.
     */
    private JComponent createTextComponent(String value, boolean multiLine)
    {
        JTextComponent textField = null;

        if (multiLine)
        {
            textField = new JTextPane();
            ((JTextPane) textField).setText(value != null ? value : "");
            ((JTextPane) textField).setEditable(false);
            ((JTextPane) textField).setAlignmentY(JComponent.TOP_ALIGNMENT);
            ((JTextPane) textField).setAlignmentX(JComponent.LEFT_ALIGNMENT);
            ((JTextPane) textField).setMinimumSize(new Dimension(10, 10));
            ((JTextPane) textField).setPreferredSize(new Dimension(10, 10));
            ((JTextPane) textField).setCaretPosition(0);
            ((JTextPane) textField).setUI(new BasicTextPaneUI());
            ((JTextPane) textField).setBackground(null);
        }
        else
        {
            textField = new JTextField();
            ((JTextField) textField).setText(value != null ? value : "");
            ((JTextField) textField).setEditable(false);
            ((JTextField) textField).setUI(new BasicTextFieldUI());
            ((JTextField) textField).setBorder(null);
            ((JTextField) textField).setBackground(null);
        }

        return textField;
    }

    /**
     * Loads the file's stream as a report engine and copies its summary into a map. The map holds
     * title, author, subject and comments; keywords under "keyword" and "keywords"; the last-saved
     * date under "last saved" and "lastsaved"; and the creation date. It also holds "text" with
     * all label texts and "elements" with the distinct element type names joined by spaces.
     * Entries are put one by one, so an exception partway, for example while formatting the
     * created date, leaves only the earlier entries, and comments is then never set.
     */
    HashMap<String, String> extractSummary(IFile selectedFile) throws FileNotFoundException
    {
        HashMap<String, String> propertiesMap = new HashMap<String, String>(10);
        InputStream is = null;
        try
        {
            is = selectedFile.getInputStream();
            Engine engine = RDC.loadEngine(null, is, null, null);
            {
                SummaryInfo summaryInfo = engine.getSummaryInfo();
                propertiesMap.put("title", summaryInfo.getReportTitle());
                propertiesMap.put("author", summaryInfo.getAuthor());
                propertiesMap.put("keyword", summaryInfo.getKeywords());
                propertiesMap.put("keywords", summaryInfo.getKeywords());
                propertiesMap.put("subject", summaryInfo.getSubject());
                // Dates are written in the pattern that toMillis recognizes by its '-'.
                propertiesMap.put("last saved", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(summaryInfo.getLastSaved()));
                propertiesMap.put("lastsaved", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(summaryInfo.getLastSaved()));
                propertiesMap.put("created", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(summaryInfo.getCreated()));
                StringBuilder sb = collectLabels(engine);
                propertiesMap.put("text", sb.toString());
                HashSet<String> typeSet = collectElementTypes(engine);
                propertiesMap.put("comments", summaryInfo.getComments());
                sb = new StringBuilder(100);
                for (String type : typeSet)
                {
                    sb.append(type).append(" ");
                }
                propertiesMap.put("elements", sb.toString().trim());
            }
            // Runs only after all entries have been put.
            engine.stop();
        }
        catch (FileNotFoundException fnfe)
        {
            if (BaseUtils.isError())
            {
                BaseUtils.error("Repository Indexer: Could not index report: " + selectedFile.getName());
                BaseUtils.error(fnfe);
            }
            // Logged, then rethrown so the constructor can show the notice. Every other failure is
            // caught below, and the map is returned as far as it was filled.
            throw fnfe;
        }
        catch (IOException ioe)
        {
            // ignored, the map stays as far as filled
        }
        catch (Exception exc)
        {
            if (BaseUtils.isError())
            {
                BaseUtils.error("Repository Indexer: Could not index report: " + selectedFile.getName());
                BaseUtils.error(exc);
            }
        }
        catch (Throwable t)
        {
            if (BaseUtils.isError())
            {
                BaseUtils.error("Repository Indexer: Could not index report: " + selectedFile.getName());
                BaseUtils.error(t);
            }
        }
        finally
        {
            // The stream is closed on every path, including the rethrow; any error from close is
            // dropped.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    //ignore
                }
            }
        }
        return propertiesMap;
    }

    /**
     * Gets label content
     */
    private StringBuilder collectLabels(Engine engine)
    {
        // Each label from Translator.listLabels(false) is followed by one space, so the result has
        // a trailing space. On a ReportException the stack trace is printed and the labels
        // gathered so far are kept.
        StringBuilder sb = new StringBuilder();
        try
        {
            Translator tra = new Translator(engine);
            String[] results = tra.listLabels(false);
            for (String result : results)
            {
                sb.append(result).append(" ");
            }
        }
        catch (ReportException e)
        {
            e.printStackTrace();
        }
        return sb;
    }

    private HashSet<String> collectElementTypes(Engine report)
    {
        // Merges element type names from all sections into a set, so each type appears once
        // however often it occurs. The order of the "elements" string follows HashSet iteration. A
        // ReportException ends the scan with whatever was collected.
        HashSet<String> resultList = new HashSet<String>(5);
        try
        {
            // Unchecked cast of the raw sections collection to a Vector of Section.
            for (Section section : (Vector<Section>) report.getSections())
            {
                resultList.addAll(collectSectionTypes(section));
            }
        }
        catch (ReportException e)
        {
            e.printStackTrace();
        }
        return resultList;
    }

    private HashSet<String> collectSectionTypes(Section section) throws ReportException
    {
        HashSet<String> results = new HashSet<String>(4);
        Vector<Element> elements = section.getElements();
        for (Element element : elements)
        {
            // Type codes not listed in this switch add nothing to the set.
            switch (element.getType())
            {
                case 35:
                    results.add("Text");
                    break;
                case 36:
                    results.add("Field");
                    break;
                case 38:
                    results.add("Box");
                    break;
                case 46:
                    results.add("Picture");
                    break;
                case 37:
                    results.add("Line");
                    break;
                case 49:
                    results.add("Crosstab");
                    break;
                case 68:
                    results.add("JavaBean");
                    break;
                case 42:
                    results.add("Diagram");
                    break;
                case 39:
                    results.add("Subreport");
                    // A subreport contributes its own engine's types recursively.
                    // collectElementTypes catches ReportException itself, so a failing subreport
                    // does not stop the outer scan.
                    results.addAll(collectElementTypes(((Subreport) element).getEngine()));
                    break;
                case 48:
                    results.add("BlobField");
                    break;
            }
        }
        return results;
    }
}
