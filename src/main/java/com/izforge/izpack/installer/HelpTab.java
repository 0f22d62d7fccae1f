/*
 * Shows help pages in one tab of a tabbed pane and keeps a list of visited URLs with an index into
 * it for back and forward navigation. The constructor swaps the editor's hyperlink listeners for
 * LocalBehavior, which also receives the navigation bar's action events. A clicked local link
 * starts loading and trims the forward history. When loading finishes, HelpEditor.textLoaded
 * records the page, retitles the tab, updates the buttons and restores the cursor. Previous and
 * next only move the index and reload a stored URL, and close clears the editor and removes the
 * tab.
 */
package com.izforge.izpack.installer;

import com.inet.editor.BaseEditor;
import com.inet.html.css.HTML;
import com.inet.setup.panels.util.Hyperactive;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Element;

/**
 * This class implements a generic tab, used to display the help windows during the installation.
 */
public class HelpTab extends JPanel
{

    private static final long serialVersionUID = 1L;

    private JTabbedPane helpTabs;

    private NavigationBar navigationBar;

    /**
     * Loaded page URLs, oldest first; entries after indexInHistory are the pages reachable with
     * next.
     */
    private List<URL> history = new ArrayList<URL>();

    /**
     * Minus one while nothing has loaded; the first textLoaded raises it to zero.
     */
    private int indexInHistory = -1;

    private BaseEditor editor;

    private LocalBehavior localbehavior = new LocalBehavior();

    /**
     * actionPerformed compares the event's action command against these three strings.
     */
    private final static String NAV_NEXT = "next";

    private final static String NAV_PREVIOUS = "previous";

    private final static String NAV_CLOSE = "close";

    private URL url;

    /**
     * The constructor setting up a generic tab.
     *
     * @param helpTabs The containing tabbed pane.
     */
    public HelpTab(JTabbedPane helpTabs)
    {
        super(new BorderLayout());
        editor = new HelpEditor();
        editor.setTextShowMode();
        this.helpTabs = helpTabs;
        // deactivate all default Hyperlink actions
        HyperlinkListener[] hyperlinkListeners = editor.getEditor().getHyperlinkListeners();
        if (hyperlinkListeners != null)
        {
            for (HyperlinkListener hl : hyperlinkListeners)
            {
                editor.getEditor().removeHyperlinkListener(hl);
            }
        }
        // Links that LocalBehavior does not handle itself are passed on to Hyperactive's handling.
        editor.getEditor().addHyperlinkListener(localbehavior);
        add(editor, BorderLayout.CENTER);
        navigationBar = new NavigationBar(localbehavior);
        // Both buttons start disabled because the history is still empty.
        navigationBar.updateNavigationBar(false, false);
    }

    public NavigationBar getNavigationBar()
    {
        return navigationBar;
    }

    public void setUrl(URL url)
    {
        // The URL enters the history only later, when textLoaded runs for the loaded page.
        this.url = url;
        editor.setPage(url);
    }

    public URL getUrl()
    {
        return url;
    }

    private class HelpEditor extends BaseEditor
    {

        private static final long serialVersionUID = 1L;

        private URL currentUrl;

        /**
         * Constructor.
         */
        public HelpEditor()
        {
            super(true, false, false, true);
        }

        @Override
        protected void textLoaded()
        {
            // When this title is missing, the URL's file part is used, then the whole URL, then
            // "...".
            Object pageTitle = getEditor().getDocument().getProperty("title");
            currentUrl = getBase();

            // A page is appended only when the index is at the last entry, or at minus one with an
            // empty list. Pages reached with previous or next leave the list unchanged: with
            // history [A,B,C], going back to B gives index 1, which is below 2.
            if (indexInHistory >= history.size() - 1)
            {
                // The string comparison keeps a reload of the newest page from being stored twice.
                if (history.size() == 0
                        || !history.get(history.size() - 1).toString().equals(currentUrl.toString()))
                {
                    history.add(currentUrl);
                    indexInHistory++;
                }
            }

            if (pageTitle == null)
            {
                if (currentUrl != null && currentUrl.getFile() != null
                        && currentUrl.getFile().length() > 0)
                {
                    pageTitle = currentUrl.getFile();
                }
                else if (currentUrl != null)
                {
                    pageTitle = currentUrl.toString();
                }
                else
                {
                    pageTitle = "...";
                }
            }
            // The index is negative once the tab has been closed, so no title is set then.
            int indexOfComponent = helpTabs.indexOfComponent(HelpTab.this);
            if (indexOfComponent >= 0)
            {
                helpTabs.setTitleAt(indexOfComponent, pageTitle.toString());
            }
            // With history [A,B] and index 1, previous is enabled and next is disabled.
            navigationBar.updateNavigationBar(indexInHistory > 0, indexInHistory < history.size() - 1);
            getEditor().setCursor(Cursor.getDefaultCursor());
            HelpTab.this.setCursor(Cursor.getDefaultCursor());
        }

    }

    private class LocalBehavior extends Hyperactive implements ActionListener, HyperlinkListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (NAV_NEXT.equals(e.getActionCommand()))
            {
                if (indexInHistory < history.size() - 1)
                {
                    indexInHistory++;
                    editor.setPage(history.get(indexInHistory));
                }
            }
            else if (NAV_PREVIOUS.equals(e.getActionCommand()))
            {
                if (indexInHistory > 0)
                {
                    indexInHistory--;
                    editor.setPage(history.get(indexInHistory));
                }
            }
            else if (NAV_CLOSE.equals(e.getActionCommand()))
            {
                editor.setText("", true);
                helpTabs.remove(HelpTab.this);
            }

        }

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e)
        {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
                URL hurl = e.getURL();
                if (hurl != null)
                {
                    String href = hurl.toString();
                    Element sourceElement = e.getSourceElement();
                    if (sourceElement != null)
                    {
                        // The raw href attribute is used in place of the resolved URL so that a
                        // link written as "#part" can still be recognised by its leading "#".
                        Object hrefAtt = sourceElement.getAttributes().getAttribute(HTML.Attribute.HREF);
                        if (hrefAtt != null)
                        {
                            href = hrefAtt.toString();
                        }
                    }
                    System.out.println(href);
                    // web and mail links are left to the default handling
                    if (!href.startsWith("http://") && !href.startsWith("mailto:"))
                    {
                        editor.setPage(hurl);
                        // Anchor links inside the page keep the forward history, the buttons and
                        // the cursor as they are.
                        if (hurl != null && !href.startsWith("#"))
                        {
                            navigationBar.updateNavigationBar(false, false);
                            editor.getEditor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            HelpTab.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            // drop the forward history
                            for (int i = history.size() - 1; i > indexInHistory; i--)
                            {
                                history.remove(i);
                            }
                        }
                        return;
                    }
                }
            }
            // Reached for every event that is not an activation, for a null URL, and for http and
            // mailto links.
            super.hyperlinkUpdate(e);
        }
    }

}
