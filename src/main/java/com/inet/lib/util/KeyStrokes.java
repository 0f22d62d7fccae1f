package com.inet.lib.util;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;

/**
 * The platform key strokes of common window commands.
 */
public class KeyStrokes {

    private KeyStrokes() {
        // static helpers only
    }

    /**
     * Binds the key strokes that close a window (ESCAPE, and the menu shortcut key with W) to the given action key.
     *
     * @param inputMap the input map, e.g. of a root pane for WHEN_IN_FOCUSED_WINDOW
     * @param actionKey the key of the close action in the action map
     */
    public static void registerWindowCloseCommand( InputMap inputMap, Object actionKey ) {
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), actionKey );
        int menuMask;
        try {
            menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch( java.awt.HeadlessException e ) {
            menuMask = KeyEvent.CTRL_DOWN_MASK;
        }
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_W, menuMask ), actionKey );
    }
}
