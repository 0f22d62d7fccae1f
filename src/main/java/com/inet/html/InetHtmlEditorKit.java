package com.inet.html;

import com.inet.editor.InetTextPane;

import javax.swing.text.StyledEditorKit;

/**
 * The editor kit for HTML: makes {@link InetHtmlDocument}s, reads and writes HTML and shows it with the views of
 * {@link InetHtmlFactory}.
 */
public class InetHtmlEditorKit extends StyledEditorKit {

    /**
     * The modifier of the keyboard shortcuts: Command on macOS, else Ctrl.
     */
    public static final int SHORTCUT_KEY_MASK = InetTextPane.SHORTCUT_KEY_MASK;
}
