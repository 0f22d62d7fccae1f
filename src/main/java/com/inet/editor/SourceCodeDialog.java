/*
 * Shows source text in a modal dialog with an editable line-numbered pane, a word-wrap toggle,
 * undo and redo keys, and Escape to close. setEditor decides whether the Apply button and, when
 * the debug system property is true, the Convert button appear. setSourceCode loads the text and
 * resets Apply and the undo history, and showDialog sizes the dialog, centers it and blocks until
 * it closes. Apply writes the pane's whole text back into the chosen component, and any edit to
 * the pane enables Apply again.
 */
package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class SourceCodeDialog extends JDialog
{

    private static final long serialVersionUID = 1L;
    private JTextPane textpane;
    /**
     * The owner, used only to center the dialog in showDialog.
     */
    private Window window;
    /**
     * Read by the text pane's getScrollableTracksViewportWidth; true wraps lines at the viewport
     * width.
     */
    private boolean wordwrap = false;
    private JCheckBox cbWrap;
    private JScrollPane scrollPane;
    /**
     * Target of Apply; while null, Apply and Convert do nothing.
     */
    private JTextComponent textcomponent = null;
    private JButton btApply;
    private JButton btConvert;
    private JToolBar toolbar;
    private UndoManager undoManager;

    private static final boolean DEBUG_MODE = true;

    public SourceCodeDialog(JFrame owner)
    {
        super(owner);
        window = owner;
        initGui();
    }

    public SourceCodeDialog(Frame owner)
    {
        super(owner);
        window = owner;
        initGui();
    }

    public SourceCodeDialog(JDialog owner)
    {
        super(owner);
        window = owner;
        initGui();
    }

    public void setEditor(JTextComponent textcomp)
    {
        this.textcomponent = textcomp;
        // Only an editable component gets Apply. Convert also needs the debug system property set
        // to true, and a SecurityException while reading it just leaves the button out.
        if (textcomp != null && textcomp.isEditable())
        {
            toolbar.add(btApply);
            try
            {
                if ("true".equals(System.getProperty("debug")))
                {
                    toolbar.add(btConvert);
                }
            }
            catch (SecurityException e)
            {
                // don't add convert button
            }
        }
        else
        {
            toolbar.remove(btApply);
            toolbar.remove(btConvert);
        }
    }

    public void setVisible(boolean flag)
    {
        if (!flag)
        {
            // Closing clears the pane's text.
            textpane.setText("");
        }
        else
        {
            // Focus is requested later because super.setVisible(true) blocks for this modal
            // dialog; the queued request runs once the dialog is up.
            SwingUtilities.invokeLater(new Runnable()
            {

                public void run()
                {
                    textpane.requestFocus();
                }
            });
        }
        super.setVisible(flag);
    }

    private void initGui()
    {
        setTitle(HtmlEditorUtils.getTranslation("sourcecode"));
        // Modal, so showDialog blocks its caller until the dialog closes.
        setModal(true);

        JPanel contentPanel = (JPanel) getContentPane();
        contentPanel.setLayout(new BorderLayout());

        toolbar = new JToolBar();
        toolbar.setFloatable(false);
        cbWrap = new JCheckBox(HtmlEditorUtils.getTranslation("autowordwrap"), wordwrap);
        cbWrap.setContentAreaFilled(false);
        cbWrap.addActionListener(new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                // Relayout and updateUI make the pane apply the new wrap setting at once.
                wordwrap = cbWrap.isSelected();
                scrollPane.doLayout();
                textpane.updateUI();
            }
        });
        toolbar.add(cbWrap);

        btApply = new JButton(HtmlEditorUtils.getTranslation("applyChanges"));
        btApply.addActionListener(new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                if (textcomponent != null)
                {
                    String text = textpane.getText();
                    // Replaces the component's whole text, then disables Apply until the next
                    // edit.
                    textcomponent.setText(text);
                    btApply.setEnabled(false);
                }
            }
        });
        // Starts disabled; the document listener enables it on the first edit.
        btApply.setEnabled(false);

        btConvert = new JButton(HtmlEditorUtils.getTranslation("convertToInline"));
        btConvert.addActionListener(new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                if (textcomponent != null)
                {
                    String text = textpane.getText();
                    // The converted text replaces the pane's content, and Apply is enabled so it
                    // can be written back.
                    text = HtmlConverter.html2inlinedHtml(text);
                    textpane.setText(text);
                    btApply.setEnabled(true);
                }
            }
        });
        btConvert.setEnabled(true);

        contentPanel.add(toolbar, BorderLayout.NORTH);

        textpane = new LineNumTextPane()
        {

            private static final long serialVersionUID = 9134047444951675867L;

            public boolean getScrollableTracksViewportWidth()
            {
                // True sizes the pane to the viewport width so lines wrap; false keeps its
                // preferred width with horizontal scrolling.
                return wordwrap;
            }
        };
        textpane.setEditable(true);
        Document doc = textpane.getDocument();

        // Every insert, remove or attribute change enables Apply, which is why setSourceCode
        // disables it again after loading text.
        doc.addDocumentListener(new DocumentListener()
        {

            public void removeUpdate(DocumentEvent e)
            {
                btApply.setEnabled(true);
            }

            public void insertUpdate(DocumentEvent e)
            {
                btApply.setEnabled(true);
            }

            public void changedUpdate(DocumentEvent e)
            {
                btApply.setEnabled(true);
            }
        });

        undoManager = new UndoManager()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public synchronized boolean addEdit(UndoableEdit edit)
            {
                // Attribute-only CHANGE events are not recorded, so undo steps only through text
                // inserts and removals.
                if(edit instanceof AbstractDocument.DefaultDocumentEvent && ((AbstractDocument.DefaultDocumentEvent)edit).getType() == DocumentEvent.EventType.CHANGE)
                {
                    return false;
                }
                return super.addEdit(edit);
            }
        };
        
        doc.addUndoableEditListener(undoManager);

        scrollPane = new JScrollPane(textpane);
        contentPanel.add(scrollPane);
        // Preferred viewport of 600 by 400 pixels, which pack uses in showDialog.
        scrollPane.setPreferredSize(new Dimension(600, 400));

        InputMap inputMap = textpane.getInputMap();
        // These keys go into the pane's default input map, so they act while the pane has focus.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InetHtmlEditorKit.SHORTCUT_KEY_MASK), "undo");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InetHtmlEditorKit.SHORTCUT_KEY_MASK), "redo");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");

        ActionMap actionMap = textpane.getActionMap();
        actionMap.put("undo", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                // The canUndo and canRedo checks keep an empty history from throwing.
                if(undoManager.canUndo())
                    undoManager.undo();
            }
        });
        actionMap.put("redo", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                if(undoManager.canRedo())
                    undoManager.redo();
            }
        });
        actionMap.put("cancel", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                // Escape closes the dialog without applying changes.
                dispose();
            }
        });
    }

    /**
     * sets source code to the dialog
     * @param sourceCode the source code to display in the dialog
     */
    public void setSourceCode(String sourceCode)
    {
        textpane.setText(sourceCode);
        textpane.setContentType("text/plain");
        // The caret goes to the start so the top of the text shows first.
        textpane.setCaretPosition(0);
        // Loading counts as unmodified: Apply is disabled and the undo history is cleared, so undo
        // cannot remove the loaded text.
        btApply.setEnabled(false);
        undoManager.discardAllEdits();
    }

    /**
     * shows the dialog
     */
    public void showDialog()
    {
        // pack sizes the dialog from the 600 by 400 scroll pane plus the toolbar, and it is then
        // centered on the owner.
        this.pack();
        this.setLocationRelativeTo(window);
        textpane.updateUI();
        setVisible(true);
    }

}
