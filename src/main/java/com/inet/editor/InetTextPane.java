/*
 * A JTextPane with preset behaviour. Loading the class adds com.inet.protocol to the
 * java.protocol.handler.pkgs system property and picks the platform's menu shortcut mask. Each
 * instance drops Tab focus traversal, uses a StyledEditorKit for plain text, and listens to its
 * own "editorKit" property. It binds Shift+shortcut+V and Shift+shortcut+Insert to the kit's paste
 * action when a keymap is set or a kit other than InetHtmlEditorKit is installed. It also hides
 * "editable" changes, turns focus moves within an enclosing BaseEditor into temporary ones, clamps
 * negative caret positions, and clears "charset" before loading pages.
 */
package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;

import javax.swing.Action;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Keymap;
import javax.swing.text.StyledEditorKit;

/**
 * Override of {@link JTextPane} to preset some settings
 */
public class InetTextPane extends JTextPane implements PropertyChangeListener {

    private static final long  serialVersionUID = 2172337629876615093L;

    static {
        try {
            String protocol = System.getProperty( "java.protocol.handler.pkgs", "" );

            // Appends with a "|" separator only when the package is missing. An existing "a.b"
            // becomes "a.b|com.inet.protocol", and an empty value becomes just the package. Any
            // failure, such as a refused property write, is swallowed.
            if( !(protocol.indexOf( "com.inet.protocol" ) >= 0) ) {

                protocol += (protocol.length() > 0 ? "|" : "") + "com.inet.protocol";
                System.getProperties().put( "java.protocol.handler.pkgs", protocol );
            }

        } catch( Throwable th ) {
            // Protokoll System kann nicht gesetzt werden
        }
    }

    private Dimension last;

    /** the shortcut key mask */
    public static int SHORTCUT_KEY_MASK = 2;

    static {
        // Toolkit.getMenuShortcutKeyMask throws HeadlessException without a display, so headless
        // runs fall back to Ctrl.
        if( GraphicsEnvironment.isHeadless() ) {
            SHORTCUT_KEY_MASK = java.awt.event.InputEvent.CTRL_MASK;
        } else {
            SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        }
    }

    /**
     * create the text pane
     */
    public InetTextPane() {
        // Empty key sets remove Tab and Shift+Tab as focus keys, so those keystrokes reach the
        // editor instead of moving focus.
        setFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet<AWTKeyStroke>() );
        setFocusTraversalKeys( KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new HashSet<AWTKeyStroke>() );
        addPropertyChangeListener( "editorKit", this );
        setEditorKitForContentType( "text/plain", new StyledEditorKit() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setKeymap( Keymap map ) {
        super.setKeymap( map );
        if( map == null ) {
            return;
        }
        // Binds only the first action named as the paste action. The same logic is repeated in
        // propertyChange, and the two must be kept in sync.
        Action[] kitActions = getEditorKit().getActions();
        if( kitActions != null ) {
            for( Action action : kitActions ) {
                if( DefaultEditorKit.pasteAction.equals( action.getValue( Action.NAME ) ) ) {
                    map.addActionForKeyStroke( KeyStroke.getKeyStroke( KeyEvent.VK_V, KeyEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), action );
                    map.addActionForKeyStroke( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, KeyEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), action );
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processFocusEvent( FocusEvent e ) {
        try {
            // a permanent focus change to a component inside the enclosing BaseEditor is passed on as a temporary one
            if( !e.isTemporary() ) {
                Component c = this.getParent();
                while( c != null && !(c instanceof BaseEditor) ) {
                    c = c.getParent();
                }
                if( c != null ) {
                    Component target = e.getOppositeComponent();
                    while( target != null ) {
                        if( target == c ) {
                            FocusEvent tf = new FocusEvent( e.getComponent(), e.getID(), true, e.getOppositeComponent() );
                            e = tf;
                            break;
                        }
                        target = target.getParent();
                    }
                }
            }
        } catch( Exception ex ) {
            // ignore
        }
        super.processFocusEvent( e );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
        // Changes to "editable" are never reported to property listeners; all other properties
        // pass through.
        if( "editable".equals( propertyName ) ) {
            return;
        }
        super.firePropertyChange( propertyName, oldValue, newValue );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension min = super.getMinimumSize();
        // When the size differs from the last one returned, the superclass computation runs once
        // more and its result is discarded. The first value is returned and remembered.
        if( !min.equals( last ) ) {
            super.getMinimumSize();
        }
        last = min;
        return min;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPage( String url ) throws IOException {
        // Clears any charset left from earlier content before the superclass loads the new page.
        putClientProperty( "charset", null );
        super.setPage( url );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPage( URL page ) throws IOException {
        putClientProperty( "charset", null );
        super.setPage( page );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCaretPosition( int position ) {
        // Negative positions become 0, for example -3 becomes 0. Values past the end are passed on
        // unchanged.
        super.setCaretPosition( Math.max( 0, position ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        if( !(evt.getNewValue() instanceof InetHtmlEditorKit) ) {
            // ensure the paste key mapping, because if we change the edit kit, the keymap gets reset
            Keymap map = getKeymap();

            Action[] kitActions = getEditorKit().getActions();
            if( kitActions != null ) {
                for( Action action : kitActions ) {
                    if( DefaultEditorKit.pasteAction.equals( action.getValue( Action.NAME ) ) ) {
                        map.addActionForKeyStroke( KeyStroke.getKeyStroke( KeyEvent.VK_V, KeyEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), action );
                        map.addActionForKeyStroke( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, KeyEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), action );
                        return;
                    }
                }
            }
        }
    }
}
