/*
 * Shows web pages in an HTML editor pane with back and forward buttons and an address field. Typed
 * addresses and clicked links go through navigateTo, which appends the URL to the back list and
 * empties the forward list, while back and next only move entries between the two lists; every
 * load goes through setPage, which reports failures by turning the address red or by showing an
 * error page. One inner listener handles window closing, the buttons, typed keys and links, and a
 * custom editor kit supplies its own views for images and form inputs. Closing only hides the
 * frame, so its history and page are kept for the next call to navigateTo.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;
import javax.swing.text.html.ImageView;

public class PageBrowserFrame extends JFrame
{
    //Reference to listener
    private BrowserListener listener;
    private JEditorPane editorPane;
    private URL currentUrl;
    private HTMLDocument document;
    private JButton backButton;
    private JButton forwardButton;
    private JTextField addressField;
    /**
     * URLs visited, oldest first; the last entry is the page now shown, so going back needs at
     * least two entries.
     */
    private Vector backHistory;
    /**
     * URLs left by going back; the last entry is the one next() loads, and any new navigateTo
     * empties the list.
     */
    private Vector forwardHistory;

    public PageBrowserFrame()
    {
        super();
        // initFields must run first, because buildUi registers the listener it creates; otherwise
        // null would be passed to the add-listener calls.
        initFields();
        buildUi();
    }

    /**
     * A null URL changes no history and loads nothing, but it still sets currentUrl to null and
     * shows and raises the frame.
     */
    public void navigateTo(URL aUrl)
    {
        currentUrl = aUrl;
        if (currentUrl != null)
        {
            //Add url do back broser history
            backHistory.add(aUrl);
            //Clear forward history
            forwardHistory.clear();
            setPage(aUrl);
            // Two entries mean there is a page before the current one; after the first navigation
            // the list holds one URL and the button stays off.
            backButton.setEnabled(backHistory.size() >= 2);
            forwardButton.setEnabled(false);
        }
        if (!this.isVisible())
        {
            this.setVisible(true);
        }
        this.toFront();
    }

    /**
     * Inits fields.
     */
    private void initFields()
    {
        listener = new PageBrowserFrame.BrowserListener();
        backHistory = new Vector();
        forwardHistory = new Vector();
        document = null;
    }

    /**
     * Builds ui.
     */
    private void buildUi()
    {
        editorPane = new JEditorPane();
        backButton = new JButton("<<");
        forwardButton = new JButton(">>");
        addressField = new JTextField();
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);
        editorPane.setEditable(false);
        editorPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        editorPane.setContentType("text/html");
        // Installing the kit gives the pane a new document from that kit, so the HTMLDocument cast
        // below gets the document that uses the custom view factory.
        editorPane.setEditorKit(new PageBrowserFrame.FormEditorKit());
        document = (HTMLDocument) editorPane.getDocument();
        // A priority of zero or more makes JEditorPane.setPage load the page on a separate thread,
        // so setPage returns before the content has arrived.
        document.setAsynchronousLoadPriority(5);
        // Tags the parser does not know are dropped instead of being kept in the document.
        document.setPreservesUnknownTags(false);
        // Parsed tokens are buffered in batches of this many before the document's element
        // structure is updated.
        document.setTokenThreshold(1000);
        getContentPane().setLayout(new BorderLayout());
        JPanel toolbar = new JPanel(new GridLayout(1, 2, 4, 4));
        toolbar.add(backButton);
        toolbar.add(forwardButton);
        JPanel upper = new JPanel(new BorderLayout(4, 0));
        upper.add(toolbar, BorderLayout.WEST);
        upper.add(addressField, BorderLayout.CENTER);
        upper.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JScrollPane sp = new JScrollPane(editorPane);
        sp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        getContentPane().add(upper, BorderLayout.NORTH);
        getContentPane().add(sp, BorderLayout.CENTER);
        // The listener's windowClosing only hides the frame, so the window, its page and its
        // history are kept.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setSize(640, 480);
        // One listener object serves as hyperlink, key, action and window listener.
        editorPane.addHyperlinkListener(listener);
        addressField.addKeyListener(listener);
        backButton.addActionListener(listener);
        forwardButton.addActionListener(listener);
        addWindowListener(listener);
    }

    /**
     * Next page in broser history.
     */
    public void next()
    {
        if (forwardHistory.size() > 0)
        {
            // The last forward entry is the page most recently left by back().
            URL next = (URL) forwardHistory.elementAt(forwardHistory.size() - 1);
            // Add to backward history
            backHistory.add(next);
            // Remove from forward history
            forwardHistory.removeElement(next);
            forwardButton.setEnabled(forwardHistory.size() > 0);
            backButton.setEnabled(true);
            // The page is loaded only after both lists and buttons are updated, so a failed load
            // still leaves the history moved.
            setPage(next);
        }
    }

    /**
     * Back page in broser history.
     */
    public void back()
    {
        // The current page is the last back entry, so there must be one before it to go to.
        if (backHistory.size() > 1)
        {
            // Example: back [A, B, C] and forward [] become back [A, B] and forward [C], and B is
            // loaded; a later next() gives back [A, B, C] and forward [] again.
            URL back = (URL) backHistory.elementAt(backHistory.size() - 2);
            // Add to forward history
            forwardHistory.add(backHistory.elementAt(backHistory.size() - 1));
            // Remove from backward history
            backHistory.removeElementAt(backHistory.size() - 1);
            backButton.setEnabled(backHistory.size() > 1);
            forwardButton.setEnabled(true);
            setPage(back);
        }
    }

    /**
     * Sets  page to browser component.
     *
     * @param aUrl the a url
     */
    private void setPage(URL aUrl)
    {
        // A null URL is ignored without any feedback.
        if (aUrl != null)
        {
            try
            {
                // Only when this call succeeds is the address text replaced and set to black; an
                // unknown host keeps the old text and turns it red, and any other failure replaces
                // the pane content with an error page.
                editorPane.setPage(aUrl);
                addressField.setText(aUrl.toExternalForm());
                addressField.setForeground(Color.black);
            }
            catch (UnknownHostException e)
            {
                //Invalid host in broser textArea
                addressField.setForeground(Color.red);
            }
            catch (Throwable t)
            {
                // we had some error print it in html format
                showError(t);
            }
        }
    }

    /**
     * Shows error.
     *
     * @param t the Throwable to displaye
     */
    private void showError(Throwable t)
    {
        // escape the message so it is shown as plain text
        String message = String.valueOf(t.getLocalizedMessage()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The ampersand is replaced first so the entities added for < and > are not escaped twice;
        // a null message shows as the text null, and history and address field stay as they were.
        StringBuffer b = new StringBuffer();
        b.append("<html>");
        b.append("<head><title>ERROR</title></head>");
        b.append("<body>");
        b.append("<h3>");
        b.append("ERROR: " + message);
        b.append("</h3>");
        b.append("</body>");
        b.append("</html>");
        editorPane.setText(b.toString());
    }

    /**
     * Listeners used for hiandling browser events.
     */
    private class BrowserListener extends WindowAdapter implements ActionListener, KeyListener, HyperlinkListener
    {

        /**
         * Method windowClosing
         *
         * @param e a  WindowEvent
         */
        public void windowClosing(WindowEvent e)
        {
            // Hides without disposing, which together with DO_NOTHING_ON_CLOSE lets navigateTo
            // show the same frame again.
            setVisible(false); //hide the Frame
        }

        /**
         * Dispatches hyperlink event.
         *
         * @param e the HyperlinkEvent
         */
        public void hyperlinkUpdate(HyperlinkEvent e)
        {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
                // Links aimed at a frame are handed to the document, which loads them into that
                // frame without going through navigateTo, so the history is not changed.
                if (e instanceof HTMLFrameHyperlinkEvent)
                {
                    document.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) e);
                }
                else
                {
                    //Load page pointed by hyperLink
                    navigateTo(e.getURL());
                }
            }
        }

        /**
         * Performs action.
         *
         * @param a the ActionEvent
         */
        public void actionPerformed(ActionEvent a)
        {
            Object source = a.getSource();
            if (source == forwardButton)
            {
                next();
            }
            else if (source == backButton)
            {
                back();
            }
        }

        /**
         * Method keyPressed
         *
         * @param e the KeyEvent
         */
        public void keyPressed(KeyEvent e)
        {
        }

        /**
         * Method keyReleased
         *
         * @param e the KeyEvent
         */
        public void keyReleased(KeyEvent e)
        {
        }

        /**
         * Method keyTyped
         *
         * @param e the KeyEvent
         */
        public void keyTyped(KeyEvent e)
        {
            // Only Enter typed in the address field loads a page; all other keys and the pressed
            // and released events are ignored.
            if (e.getKeyChar() == KeyEvent.VK_ENTER)
            {
                try
                {
                    String urlText = addressField.getText();
                    // Text without a colon has no scheme, so http is put in front; text with a
                    // colon goes to URL as typed, and if it cannot be parsed only the field turns
                    // red.
                    if (urlText.indexOf(':') == -1)
                    {
                        urlText = "http://" + urlText;
                    }
                    URL url = new URL(urlText);
                    addressField.setForeground(Color.black);
                    //Load url in browser window
                    navigateTo(url);
                }
                catch (MalformedURLException eMall)
                {
                    // Invalid url - use other color's
                    addressField.setForeground(Color.red);
                }
            }
        }
    }

    private class FormEditorKit extends HTMLEditorKit
    {
        /**
         * A new factory is returned on every call; it is the kit's only change to the default HTML
         * handling.
         */
        public ViewFactory getViewFactory()
        {
            return new PageBrowserFrame.ElementViewFactory();
        }
    }

    private class ElementViewFactory extends HTMLEditorKit.HTMLFactory
    {
        public View create(Element e)
        {
            View view = null;

            // Image elements get a view that paints only when an image URL resolves, input
            // elements get a view that adjusts radio buttons and check boxes, and every other
            // element uses the default HTML view.
            if (e.getName().equals(HTML.Tag.IMG.toString()))
            {
                view = new SafeImageView(e);
            }
            else if (e.getName().equals(HTML.Tag.INPUT.toString()))
            {
                view = new PageBrowserFrame.FormControlView(e);
            }
            else
            {
                view = super.create(e);
            }

            return view;
        }
    }

    private class FormControlView extends FormView
    {
        public FormControlView(Element e)
        {
            super(e);
        }

        protected Component createComponent()
        {
            Component component = super.createComponent();

            // Radio buttons and check boxes are made opaque with the pane's background colour so
            // they match the page behind them.
            if (component instanceof JRadioButton)
            {
                JRadioButton radioButton = (JRadioButton) component;
                radioButton.setOpaque(true);
                radioButton.setBackground(getEditorPane().getBackground());
            }
            else if (component instanceof JCheckBox)
            {
                JCheckBox checkBox = (JCheckBox) component;

                // Set an empty border so it's not considered for the size
                CompoundBorder border = (CompoundBorder) checkBox.getBorder();
                // The check box keeps only the inner part of its compound border, so the outer
                // part no longer adds to its size.
                checkBox.setBorder(border.getInsideBorder());

                checkBox.setOpaque(true);
                checkBox.setBackground(getEditorPane().getBackground());
            }

            return component;
        }

        /**
         * The container is the editor pane holding this view, which is why the cast to JEditorPane
         * is made.
         */
        private JEditorPane getEditorPane()
        {
            //  Return the container associated with the view
            return (JEditorPane) getContainer();
        }
    }

    private class SafeImageView extends ImageView
    {
        public SafeImageView(Element e)
        {
            super(e);
        }

        public void paint(Graphics g, Shape a)
        {
            // getImageURL is null when the element's src gives no usable URL; in that case nothing
            // is painted at all.
            if (this.getImageURL() != null)
            {
                super.paint(g, a);
            }
        }
    }
}
