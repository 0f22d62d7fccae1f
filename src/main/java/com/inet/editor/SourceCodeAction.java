/*
 * Opens a modal dialog that shows an editor's HTML text. actionPerformed finds the target text
 * component by walking up from the event source, jumping from a popup menu to its invoker, and
 * falls back to the inherited lookup when that fails. It chooses the dialog's owner from the
 * editor's window type, fills the dialog with text read while a 4-space indent property is set,
 * and then resets that property to 0 before showing the dialog. The action is enabled only while
 * the editor passed to the constructor is in HTML mode.
 */
package com.inet.editor;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;

/**
 * An action that shows the HTML source code of the editor in a dialog.
 */
public class SourceCodeAction extends HTMLEditorKit.HTMLTextAction
{
    private static final long serialVersionUID = 1L;

    /**
     * Used only by isEnabled; actionPerformed works on whichever component it finds from the
     * event.
     */
    private final BaseEditor editor;

    /**
     * constructor
     * @param editor the editor whose HTML mode decides whether this action is enabled.
     */
    public SourceCodeAction(BaseEditor editor)
    {
        super("sourcecode");
        this.editor = editor;
        putValue(Action.SHORT_DESCRIPTION, HtmlEditorUtils.getTranslation("sourcecode"));
        putValue(Action.NAME, HtmlEditorUtils.getTranslation("sourcecode"));
        putValue(Action.SMALL_ICON, HtmlEditorUtils.getResourceImage("sourcecode.gif"));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_U, InetHtmlEditorKit.SHORTCUT_KEY_MASK));
    }

    public void actionPerformed(ActionEvent e)
    {
        Object dev = e.getSource();
        if (dev instanceof Component)
        {
            Component eventSource = (Component) dev;

            // This local shadows the field, so from here on editor means the text component found
            // for this event.
            JTextComponent editor = null;
            if (eventSource instanceof Container)
            {
                Container comp = (Container) eventSource;
                // The walk stops at the first BaseEditor or JTextComponent, at a component with no
                // parent, or at null when a popup's invoker is not a container. For a menu item in
                // a popup invoked by a text pane, it goes from the item to the popup, then jumps
                // to the text pane and stops.
                while (comp != null)
                {
                    if (comp instanceof BaseEditor || comp instanceof JTextComponent)
                    {
                        break;
                    }
                    // A popup menu is not a child of the component it was opened for, so the walk
                    // continues from the invoker.
                    if (comp instanceof JPopupMenu)
                    { //if this action was called from the popup menu
                        JPopupMenu pop = (JPopupMenu) comp;
                        Component inv = pop.getInvoker();
                        if (inv instanceof Container)
                            comp = (Container) inv;
                        else
                            comp = null;
                    }
                    else
                    {
                        if (comp.getParent() != null)
                        {
                            comp = comp.getParent();
                        }
                        else
                        {
                            break;
                        }
                    }
                }

                // A BaseEditor contributes the text component it wraps, not itself.
                if (comp != null && comp instanceof BaseEditor)
                {
                    BaseEditor e2 = (BaseEditor) comp;
                    editor = e2.getEditor();
                }
                if (comp != null && comp instanceof JTextComponent)
                {
                    editor = (JTextComponent) comp;
                }
            }

            if (editor == null)
            {
                // Falls back to the inherited lookup for a text component.
                editor = getEditor(e);
            }

            if (editor == null)
            {
                // Gives the look and feel's error feedback and does nothing else when no editor
                // was found.
                UIManager.getLookAndFeel().provideErrorFeedback(null);
                return;
            }
            SourceCodeDialog win = null;
            {
                // The dialog's owner depends on the window type; if no branch matches, win stays
                // null and nothing is shown.
                Window window = SwingUtilities.getWindowAncestor(editor);
                if (window instanceof JFrame)
                {
                    JFrame f = (JFrame) window;
                    win = new SourceCodeDialog(f);
                }
                if (window instanceof JDialog)
                {
                    JDialog d = (JDialog) window;
                    win = new SourceCodeDialog(d);
                }
                if (window instanceof Frame)
                {
                    Frame f = (Frame) window;
                    win = new SourceCodeDialog(f);
                }
            }
            if (win != null)
            {
                win.setEditor(editor);
                // The indent property is 4 only while getText runs, so the dialog gets that text
                // and the document is left with the property at 0.
                editor.getDocument().putProperty(InetHtmlDocument.PROPERTY_INDENT_SPACE, new Integer(4));
                String text = editor.getText(); 
                win.setSourceCode(text);
                editor.getDocument().putProperty(InetHtmlDocument.PROPERTY_INDENT_SPACE, new Integer(0));
                // The dialog is modal, so this call returns only after it closes.
                win.showDialog();
            }
        }
    }

    @Override
    public boolean isEnabled()
    {
        // False with no editor or when the editor is not in HTML mode.
        return editor != null && editor.isHtml();
    }
}
