package com.inet.report.config.gui.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.i18n.Messages;
import com.inet.viewer.ViewerUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This class implements an extended form of help used in the property dialog. The help will be presented by an extra
 * dialog window with a HTML based content and a tree based entry structure.
 * 
 */
public class PropertyHelpDialog implements HyperlinkListener, TreeSelectionListener {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Special category mark for the category description.
     */
    public static final String CATEGORY_DESCRIPTION = "$$CATEGORYDESCRIPTION$$";

    /**
     * Parent window of the help dialog and of its error messages. It must be set before
     * showDialog, which changes its cursor without a null check.
     */
    private JDialog owner;

    /**
     * Set only at the end of a buildDialog run that did not throw. If building fails, the next
     * showDialog or selectCategory calls initialize again.
     */
    private boolean initialized = false;

    /**
     * Help texts per category, keyed by section name. A repeated name keeps only the text added
     * last.
     */
    private HashMap<String, HashMap<String, String>> helpTexts = new HashMap<String, HashMap<String, String>>();

    /**
     * Section names per category in the order they were added. A name added twice appears twice
     * here, so its section is rendered twice.
     */
    private HashMap<String, ArrayList<String>> categoryKeys = new HashMap<String, ArrayList<String>>();

    /**
     * Categories in the order they were first added. This order sets both the tree order and the
     * order in which the pages are built.
     */
    private ArrayList<String> categories = new ArrayList<String>();

    private HashMap<String, String> icons = new HashMap<String, String>();

    /**
     * Finished HTML page for each category. valueChanged swaps it into the editor when a node of
     * that category is selected.
     */
    private HashMap<String, String> renderedHtml = new HashMap<String, String>();

    // the main editor (HTML viewer)
    private JEditorPane editorPane;

    // the table of contents on the left
    private JTree tree;

    // the scrollpane holding the HTML viewer
    private JScrollPane editorScroll;

    // the internal html buffer
    private StringBuffer html;

    /**
     * Built once by buildDialog and hidden, not disposed, on close, so later calls to showDialog
     * reuse it.
     */
    private JDialog dialog;

    public void setOwner(JDialog owner) {
        this.owner = owner;
    }

    /**
     * Builds the dialog based on the collected help association, builds a HTML entry for every category, creates a tree
     * with the parent and all relative child entries. All outputs are structured by HTML.
     */
    private void buildDialog() {

        // create the dialog including the navigation bar
        dialog = new JDialog(owner, false);
        // HIDE_ON_CLOSE keeps the built dialog and its pages so the next showDialog can show them
        // again without rebuilding.
        dialog.setTitle(Messages.getMsg("propertyhelp.title")); //$NON-NLS-1$
        dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        // Pressing Escape closes the dialog
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ((JComponent)dialog.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke,
                "escape");
        ((JComponent)dialog.getContentPane()).getActionMap().put("escape", new AbstractAction() {

            /**
             * Serial version UID of this serializable object
             */
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });

        // add the banner panel to the dialog
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(LaF.createNorthPanel(Messages.getMsg("propertyhelp.title"), "", //$NON-NLS-1$//$NON-NLS-2$
                Main.getIcon("help_32.png")), BorderLayout.NORTH); //$NON-NLS-1$

        // add the close-button
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(LaF.getBorder(1));
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        JButton closeButton = new JButton(Messages.getMsg("global.close")); //$NON-NLS-1$
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });
        buttonPanel.add(closeButton);
        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // create the root node
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root"); //$NON-NLS-1$
        // These are reused across loop iterations. categoryNode always refers to the tree node of
        // the category currently being built.
        DefaultMutableTreeNode categoryNode = null;
        DefaultMutableTreeNode keyNode = null;

        // build one html page per category
        for (Iterator<String> iter = categories.iterator(); iter.hasNext();) {
            // init the HTML buffer
            html = new StringBuffer("<html><head><style>"); //$NON-NLS-1$

            // define style for the help buffer
            html.append("body" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "font-family:Tahoma,Arial,Helvetica,SansSerif,Sans-Serif;" //$NON-NLS-1$
                    + "font-size:10px;" //$NON-NLS-1$
                    + "color:#404040;" //$NON-NLS-1$
                    + "background-color:#ffffff;" //$NON-NLS-1$
                    + "}"); //$NON-NLS-1$
            html.append("p" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "margin:5px 40px;" //$NON-NLS-1$
                    + "margin-bottom:10px;" //$NON-NLS-1$
                    + "}"); //$NON-NLS-1$
            html.append("ul" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "margin-left:40px;" //$NON-NLS-1$
                    + "padding-left:15px;" //$NON-NLS-1$
                    + "list-style-image: url(" + Main.class.getResource("/com/inet/report/config/icons/liststyle.png") + ");}"); //$NON-NLS-1$//$NON-NLS-2$
            html.append("pre" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "border-width:1px;" //$NON-NLS-1$
                    + "border-color:#999999;" //$NON-NLS-1$
                    + "border-style:solid;" //$NON-NLS-1$
                    + "background:#EEEEEE;" //$NON-NLS-1$
                    + "font-family:courier new,courier,monospace;" //$NON-NLS-1$
                    + "margin:5px 40px;" //$NON-NLS-1$
                    + "overflow:auto;" //$NON-NLS-1$
                    + "padding:7px;" //$NON-NLS-1$
                    + "}"); //$NON-NLS-1$
            html.append("h1" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "font-size:16px;" //$NON-NLS-1$
                    + "margin-left:10px;" //$NON-NLS-1$
                    + "}"); //$NON-NLS-1$
            html.append("h2" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "font-size:12px;" //$NON-NLS-1$
                    + "margin-left:10px;" //$NON-NLS-1$
                    + "margin-top:20px;" //$NON-NLS-1$
                    + "margin-bottom:5px;" //$NON-NLS-1$
                    + "padding:0px;" //$NON-NLS-1$
                    + "}"); //$NON-NLS-1$
            html.append("h3" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "font-size:12px;" //$NON-NLS-1$
                    + "margin-left:40px;" //$NON-NLS-1$
                    + "margin-top:20px;" //$NON-NLS-1$
                    + "margin-bottom:5px;" //$NON-NLS-1$
                    + "padding:0px;" //$NON-NLS-1$
                    + "}"); //$NON-NLS-1$
            // the plain hr is hidden, the separator line is drawn by div.hr
            html.append("hr" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "color:#7B9ACE;" //$NON-NLS-1$
                    + "background-color: #7B9ACE;" //$NON-NLS-1$
                    + "height:3px;" //$NON-NLS-1$
                    + "display:none;" //$NON-NLS-1$
                    + "}"); //$NON-NLS-1$
            html.append("div.hr" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "color:#7B9ACE;" //$NON-NLS-1$
                    + "background-color:#7B9ACE;" //$NON-NLS-1$
                    + "height:3px;" //$NON-NLS-1$
                    + "margin-bottom:20px;" //$NON-NLS-1$
                    + "}"); //$NON-NLS-1$
            html.append("li" //$NON-NLS-1$
                    + "{" //$NON-NLS-1$
                    + "padding:2px;" //$NON-NLS-1$
                    + "}"); //$NON-NLS-1$
            // The style block is closed before the head ends.
            html.append("</style></head><body>"); // starts the body of the help entry //$NON-NLS-1$

            // fetch the next category
            String cat = iter.next();
            // A category named "deprecated" in any letter case gets no tree node and no page. Its
            // texts are still collected by addHelpText.
            if ("deprecated".equalsIgnoreCase(cat)) { //$NON-NLS-1$
                continue;
            }
            // add the category node to the tree and to the html entry
            categoryNode = new DefaultMutableTreeNode(cat);
            root.add(categoryNode);

            // create the html entry of the category and add the description
            // html
            new HelpSection(cat, (Object)icons.get(cat));

            // now append all help associations below the parent category
            ArrayList<String> keys = categoryKeys.get(cat);
            // keys and map are never null here, because addHelpText always fills both maps
            // together for every category in the categories list.
            HashMap<String, String> map = helpTexts.get(cat);

            for (String key : keys) {
                // only show help entry if there is any help
                if (map.containsKey(key) == false || map.get(key) == null) {
                    continue;
                }

                // create a new TreeNode and add it under the category node
                keyNode = new DefaultMutableTreeNode(key);
                // The category description is rendered at the top of the page without a heading
                // and without a tree node of its own.
                if (!key.equals(CATEGORY_DESCRIPTION)) {
                    categoryNode.add(keyNode);
                }

                // create the html entry for the configuration key and add it
                // to the html body
                new HelpSection(key, map.get(key));
            }
            // close html entry and store it for the category. These prepared outputs will be used in the editor pane
            // depending on the selected tree node.
            html.append("</body></html>"); //$NON-NLS-1$

            // store the html content for later reuse
            renderedHtml.put(cat, html.toString());
        } // end of for-loop to fetch all categories

        // creates the html viewer
        editorPane = new JEditorPane("text/html", html.toString()); //$NON-NLS-1$
        editorPane.setEditable(false);
        editorPane.addHyperlinkListener(this);
        editorScroll = new JScrollPane(editorPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        editorScroll.setPreferredSize(new Dimension(500, 300));
        // A unit increment of 5 pixels makes mouse-wheel and arrow scrolling fine-grained in the
        // help text.
        editorScroll.getVerticalScrollBar().setUnitIncrement(5);

        tree = new JTree(root);
        // With a toggle click count of 1, a single click expands or collapses a category node.
        tree.setToggleClickCount(1);
        tree.addTreeSelectionListener(this);
        // The artificial "root" node stays hidden, so the categories appear at the top level of
        // the tree.
        tree.setRootVisible(false);
        JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setPreferredSize(new Dimension(150, 300));

        // the main split pane contains tree on the left and html viewer on the
        // right
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.add(treeScroll);
        splitPane.add(editorScroll);
        dialog.getContentPane().add(splitPane, BorderLayout.CENTER);
        dialog.getRootPane().setDefaultButton(closeButton);
        // The reset is deferred to the event thread so it runs after layout. Without it, the view
        // could open scrolled away from the top.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                editorScroll.getVerticalScrollBar().setValue(0);
                editorScroll.getHorizontalScrollBar().setValue(0);
            }
        });

        initialized = true;
    }

    /**
     * Listens to an open link request and opens the linked URL in the default browser.
     * 
     * @see javax.swing.event.HyperlinkListener#hyperlinkUpdate(javax.swing.event.HyperlinkEvent)
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only a click on a link opens it. Hover enter and exit events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // open linked URL with default browser
            if (!openUrl(e.getURL())) {
                JOptionPane.showMessageDialog(owner, Messages.getMsg("propertyhelp.error.openURL.msg"), //$NON-NLS-1$
                        Messages.getMsg("propertyhelp.error.openURL.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
            }
        }
    }

    /**
     * Opens a default browser for the given URL
     * 
     * @param url the URL to open.
     * @return true if the browser launched successful.
     */
    private boolean openUrl(URL url) {
        // try the desktop browse method first
        try {
            // Any failure, including a malformed URI, falls through to the older launch method,
            // and only the second failure counts as an error.
            if (ViewerUtils.useDesktopMethod("browse", new URI(url.toString()))) { //$NON-NLS-1$
                return true;
            }
        } catch (Throwable ex) {
        }
        try // use old method
        {
            ViewerUtils.showDocumentOldMethod(url);
            return true;
        } catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Selects the clicked tree entry by scrolling the HTML viewer to the appropriate help association
     * 
     * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
     */
    public void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
        if (selectedNode == null) {
            return; // nothing selected
        }

        // selected node could a category node or an association node
        String category = null;
        // Level 1 is a category node and level 2 is a key node under it. The hidden root sits at
        // level 0.
        if (selectedNode.getLevel() == 1) {
            // category selected
            category = selectedNode.getUserObject().toString();
        } else if (selectedNode.getLevel() == 2) {
            // association selected
            category = ((DefaultMutableTreeNode)selectedNode.getParent()).getUserObject().toString();
        }

        if (category != null) {
            // ensure that the selected category help is visible, and re-display
            // it
            String htmlText = renderedHtml.get(category);
            if (htmlText != null) {
                // The page is reloaded even when the category has not changed, so every selection
                // resets the document before the scroll.
                editorPane.setText(htmlText);
            }
        }

        // display the selected node in the visible help area
        scrollToSection(selectedNode.getUserObject().toString());
    }

    /**
     * Selects the help in the tree for the given category.
     * 
     * @param category the category to select in the tree.
     * @see #scrollToSection(String)
     */
    public void selectCategory(String category) {
        // Building the dialog here lets a caller select a category before the first showDialog.
        if (!initialized) {
            initialize();
        }

        // find the corresponding tree node and expand, select and show it in
        // the left side
        TreeModel model = tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
        // Only the top-level category nodes are searched. Passing a key name selects nothing.
        for (int i = 0; i < model.getChildCount(root); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)model.getChild(root, i);
            if (node.getUserObject().toString().equals(category)) {
                TreePath tp = new TreePath(node.getPath());
                tree.expandPath(tp);
                tree.setSelectionPath(tp);
                tree.scrollPathToVisible(tp);
                break;
            }
        }
    }

    /**
     * Scrolls the HTML viewer to the given sectionName.
     * 
     * @param sectionName the section name to scroll to.
     */
    public void scrollToSection(final String sectionName) {
        // Scrolling before the dialog is built does nothing.
        if (editorPane == null || editorPane.getDocument() == null) {
            return;
        }

        // searches for the section name and scrolls to the founded location
        // the search uses the beginning and the end of a line to find the
        // correct position.

        // the location is calculated later on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // find the location by search for the section name with
                    // spaces
                    int start = editorPane.getDocument().getText(0, editorPane.getDocument().getLength()).indexOf(
                            "\n " + sectionName + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    if (start == -1) {
                        // if the search with spaces is not successful try
                        // without spaces
                        start = editorPane.getDocument().getText(0, editorPane.getDocument().getLength()).indexOf(
                                "\n" + sectionName + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // move the position one character further, behind the line break
                    start++;
                    Rectangle r = editorPane.getUI().modelToView(editorPane, start);
                    // A 5-pixel gap above the heading, clamped at 0. For example, a heading at y=3
                    // gives -2, which is clamped to 0.
                    int rectResult = r.getLocation().y - 5;
                    if (rectResult < 0) { // ensure a proper position within the
                        rectResult = 0; // top edge
                    }
                    // the rectangle covers the full visible viewport
                    r.setLocation(0, rectResult);
                    // Making the rectangle the size of the viewport makes scrollRectToVisible put
                    // the heading at the top instead of just bringing it into view.
                    r.setSize(editorScroll.getViewport().getVisibleRect().getSize());

                    // finally scroll to the new rectangle
                    editorPane.scrollRectToVisible(r);

                } catch (BadLocationException ble) {
                    ble.printStackTrace();
                }
            }
        });
    }

    /**
     * This method can be called by the property dialog to add every available help section. The calls of this method
     * should be done before the dialog is initialized.
     * 
     * @param category the category of the help text.
     * @param name the section name.
     * @param htmlText the HTML formatted help text.
     */
    public void addHelpText(String category, String name, String htmlText) {
        // Sections added after the dialog is built are not shown, because the pages are rendered
        // only once.
        HashMap<String, String> map = null;

        if (helpTexts.containsKey(category)) {
            map = helpTexts.get(category);
        } else {
            map = new HashMap<String, String>();
        }

        ArrayList<String> keys = null;
        if (categoryKeys.containsKey(category)) {
            keys = categoryKeys.get(category);
        } else {
            keys = new ArrayList<String>();
        }

        map.put(name, htmlText);
        helpTexts.put(category, map);

        keys.add(name);
        categoryKeys.put(category, keys);

        if (categories.contains(category) == false) {
            categories.add(category);
        }
    }

    /**
     * This method can be called by the property dialog to set the icon shown in the heading of a category.
     * 
     * @param category the category.
     * @param iconName icon name for the category, or null if no icon belongs to it.
     */
    public void setCategoryIcon(String category, String iconName) {
        // A null iconName is stored too. The heading then shows no image.
        icons.put(category, iconName);
    }

    /**
     * Displays the HTML based help dialog. On the first call the dialog is built by {@link #initialize()}.
     */
    public void showDialog() {
        // set the wait cursor on the owner dialog
        owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        // call the initialize method on the first call of show
        if (!initialized) {
            initialize();
        }

        // now open the prepared dialog
        dialog.setVisible(true);

        // the help is open, so set the default cursor again
        owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * The initialize method prepares the dialog once during the first call. All necessary buffer and table will be
     * created here.
     */
    public void initialize() {
        // Any exception during building is reported to the user instead of being passed to the
        // caller. In that case initialized stays false.
        try {
            buildDialog();
            dialog.setSize(new Dimension(950, 550));
            Main.centerOnFrame(owner, dialog);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(owner, Messages.getMsg("propertyhelp.error.openHelp.msg") + " [" //$NON-NLS-1$ //$NON-NLS-2$
                    + e.getMessage() + "]", Messages.getMsg("propertyhelp.error.openHelp.title"), //$NON-NLS-1$ //$NON-NLS-2$
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Each constructor writes into the shared html buffer of the category page currently being
     * built. The sections are created only for this side effect, and the objects themselves are
     * discarded.
     */
    private class HelpSection {

        public HelpSection(String name, Object icon) {
            html.append("<h1>"); //$NON-NLS-1$
            if (icon != null) {
                Icon img = Main.getIcon(icon.toString());
                // A width of -1 means the image could not be loaded. In that case the heading is
                // written without an img tag.
                if (img != null && img.getIconWidth() != -1) {
                    html.append("<img src=\"" //$NON-NLS-1$
                            + Main.class.getResource("/com/inet/report/config/icons/" + icon.toString()) + "\"" //$NON-NLS-1$//$NON-NLS-2$
                            + " hspace=\"5\" vspace=\"0\">"); //$NON-NLS-1$
                }
            }
            // The name is written as raw HTML without escaping. The div.hr wrapper draws the
            // separator line, and the inner hr is hidden by the style.
            html.append(name + "</h1>" //$NON-NLS-1$
                    + "<div class=\"hr\"><hr></div>"); //$NON-NLS-1$
        }

        public HelpSection(String name, String htmlText) {
            // The description marker is never printed as a heading, and its text goes directly
            // under the category heading.
            if (!name.equals(CATEGORY_DESCRIPTION)) {
                html.append("<h2>" + name + "</h2>"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            html.append(htmlText);
        }
    } // end of hidden class HelpSection

    /**
     * Disposes the dialog.
     */
    public void dispose() {
        // Before the first successful build, dialog may be null, so dispose does nothing.
        if (initialized) {
            dialog.dispose();
        }
    }
}
