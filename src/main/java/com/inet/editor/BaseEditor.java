package com.inet.editor;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlTransferHandler;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * A panel with an {@link InetTextPane} that shows or edits HTML or plain text, with an optional toolbar
 * ({@link BaseEditorToolBar}) for the formats. The panel is the action listener of the toolbar controls: font name,
 * font size, color, the switch between HTML and plain text and the auto spell check. Links are followed on a click
 * if the text is not editable, or with the shortcut key held.
 */
public class BaseEditor extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    private final InetTextPane editor;

    private final BaseEditorToolBar toolbar;

    private final UndoManager undoManager = new UndoManager();

    private final boolean showLinkURL;

    private boolean html;

    private boolean editable;

    private boolean autoSpellCheck;

    private Document listenedDocument;

    /**
     * Create an editor.
     * @param isHtml true if the content is HTML, false for plain text
     * @param isEditable true if the text can be edited
     * @param hasToolbar true to show a toolbar with the edit and format controls
     * @param showLinkURL true if the tooltip of a link shows its URL
     */
    public BaseEditor( boolean isHtml, boolean isEditable, boolean hasToolbar, boolean showLinkURL ) {
        super( new BorderLayout() );
        this.html = isHtml;
        this.editable = isEditable;
        this.showLinkURL = showLinkURL;
        editor = new InetTextPane();
        editor.setEditorKitForContentType( "text/html", new InetHtmlEditorKit() );
        editor.setContentType( isHtml ? "text/html" : "text/plain" );
        editor.setTransferHandler( new InetHtmlTransferHandler() );
        editor.setEditable( isEditable );
        editor.addHyperlinkListener( new DefaultHyperlinkListener( this ) );
        LinkHandler links = new LinkHandler();
        editor.addMouseListener( links );
        editor.addMouseMotionListener( links );
        editor.addCaretListener( new CaretListener() {
            @Override
            public void caretUpdate( CaretEvent e ) {
                updateToolbar();
            }
        } );
        editor.addPropertyChangeListener( "page", new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                documentChanged();
                textLoaded();
            }
        } );
        documentChanged();
        add( new JScrollPane( editor ), BorderLayout.CENTER );
        toolbar = new BaseEditorToolBar( this, hasToolbar, isEditable, isHtml );
    }

    /**
     * Put the actions of the editor into the action map of the text pane: undo, redo, add image and source code.
     */
    private void registerActions() {
        editor.getActionMap().put( "undo", new AbstractAction( "undo" ) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                try {
                    undoManager.undo();
                } catch( CannotUndoException ex ) {
                    UIManager.getLookAndFeel().provideErrorFeedback( editor );
                }
                updateUndoRedo();
            }
        } );
        editor.getActionMap().put( "redo", new AbstractAction( "redo" ) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                try {
                    undoManager.redo();
                } catch( CannotRedoException ex ) {
                    UIManager.getLookAndFeel().provideErrorFeedback( editor );
                }
                updateUndoRedo();
            }
        } );
        editor.getActionMap().put( "addimage", new AddImageAction() );
        editor.getActionMap().put( "sourcecode", new SourceCodeAction( this ) );
    }

    /**
     * Listen to the edits of a new document.
     */
    private void documentChanged() {
        installKitActions();
        undoManager.discardAllEdits();
        Document doc = editor.getDocument();
        if( doc != listenedDocument ) {
            listenedDocument = doc;
            doc.addUndoableEditListener( e -> {
                if( editor.getDocument() == e.getSource() ) {
                    undoManager.addEdit( e.getEdit() );
                    updateUndoRedo();
                }
            } );
        }
        updateUndoRedo();
    }

    /**
     * Put the actions of the current kit into the action map of the text pane, where the HTML actions win over the
     * actions of the same name (e.g. "font-bold") that the text pane has from its first kit; then the actions of the
     * editor itself.
     */
    private void installKitActions() {
        for( Action action : editor.getEditorKit().getActions() ) {
            editor.getActionMap().put( action.getValue( Action.NAME ), action );
        }
        registerActions();
    }

    private void updateUndoRedo() {
        if( toolbar != null ) {
            toolbar.setUndoButtonEnabled( undoManager.canUndo() );
            toolbar.setRedoButtonEnabled( undoManager.canRedo() );
        }
    }

    /**
     * The text pane of the editor.
     * @return the text pane
     */
    public InetTextPane getEditor() {
        return editor;
    }

    /**
     * The toolbar of the editor.
     * @return the toolbar, whose toolbar component is null if the editor has none
     */
    public BaseEditorToolBar getToolBar() {
        return toolbar;
    }

    /**
     * Whether the content is HTML.
     * @return true for HTML, false for plain text
     */
    public boolean isHtml() {
        return html;
    }

    /**
     * Whether the text can be edited.
     * @return true if editable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Set whether the text can be edited; the edit controls of the toolbar follow.
     * @param isEditable true if editable
     */
    public void setEditable( boolean isEditable ) {
        this.editable = isEditable;
        editor.setEditable( isEditable );
        if( toolbar != null ) {
            toolbar.setEditable( isEditable );
        }
    }

    /**
     * Whether the tooltip of a link shows its URL.
     * @return true to show it
     */
    public boolean isShowLinkURL() {
        return showLinkURL;
    }

    /**
     * Whether the text is checked for spelling while typing.
     * @return true if auto spell check is on
     */
    public boolean isAutoSpellCheck() {
        return toolbar != null ? toolbar.isAutoSpellCheck() : autoSpellCheck;
    }

    /**
     * Whether the toolbar has the button that switches between HTML and plain text; an editable editor has it.
     * @return true for the button
     */
    public boolean hasFormatButton() {
        return editable;
    }

    /**
     * Let a subclass add its own controls to the toolbar groups before they are laid out.
     * @param defaultGroup the controls that are always enabled
     * @param editGroup the controls that are enabled if the text is editable
     * @param formatGroup the format controls, enabled if the content is editable HTML
     */
    protected void addButtons( List<Component> defaultGroup, List<Component> editGroup, List<Component> formatGroup ) {
        // the default editor has no controls of its own
    }

    /**
     * Show the text only: not editable, without toolbar and caret; links are followed on a click.
     */
    public void setTextShowMode() {
        setEditable( false );
        editor.getCaret().setVisible( false );
        if( toolbar != null ) {
            toolbar.setToolbarVisible( false );
        }
    }

    /**
     * Load a page into the editor; {@link #textLoaded()} is called when it is shown.
     * @param url the URL of the page
     */
    public void setPage( URL url ) {
        try {
            html = true;
            editor.setPage( url );
        } catch( IOException ex ) {
            Logger.error( ex );
        }
    }

    /**
     * Set the text of the editor.
     * @param text the text
     * @param isHtml true if the text is HTML, false for plain text
     */
    public void setText( String text, boolean isHtml ) {
        if( isHtml != html || !editor.getContentType().equals( isHtml ? "text/html" : "text/plain" ) ) {
            html = isHtml;
            editor.setContentType( isHtml ? "text/html" : "text/plain" );
        }
        editor.setText( text );
        documentChanged();
        if( toolbar != null && toolbar.getToolbar() != null ) {
            toolbar.notifyFormat( isHtml );
            toolbar.setEnableFormatButtons( isHtml );
        }
        editor.setCaretPosition( 0 );
        textLoaded();
    }

    /**
     * Called after a text or page was loaded into the editor; the default brings the toolbar up to date.
     */
    protected void textLoaded() {
        updateToolbar();
    }

    /**
     * The URL relative links and images of the content resolve against.
     * @return the URL or null
     */
    public URL getBase() {
        Document doc = editor.getDocument();
        if( doc instanceof InetHtmlDocument ) {
            return ( (InetHtmlDocument)doc ).getBase();
        }
        Object stream = doc.getProperty( Document.StreamDescriptionProperty );
        return stream instanceof URL ? (URL)stream : null;
    }

    /**
     * Open a link: a link to a place in the same page scrolls there, others open in the browser of the system.
     * @param url the URL
     * @param target the target frame, e.g. "_blank"
     */
    public void showDocument( URL url, String target ) {
        URL base = getBase();
        if( url.getRef() != null && base != null && url.toString().startsWith( base.toString().split( "#" )[0] + '#' ) ) {
            editor.scrollToReference( url.getRef() );
            return;
        }
        try {
            if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported( Desktop.Action.BROWSE ) ) {
                Desktop.getDesktop().browse( url.toURI() );
                return;
            }
        } catch( Exception ex ) {
            Logger.error( ex );
        }
        UIManager.getLookAndFeel().provideErrorFeedback( editor );
    }

    /**
     * Handle the controls of the toolbar: font name, font size, color, the format switch and the auto spell check.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        if( source == toolbar.getFontNameComboBox() ) {
            Object name = ( (JComboBox<?>)source ).getSelectedItem();
            if( name == null || name.toString().trim().length() == 0 ) {
                return;
            }
            CSS.setFontFamily( attrs, name.toString().trim() );
        } else if( source == toolbar.getFontSizeComboBox() ) {
            Object size = ( (JComboBox<?>)source ).getSelectedItem();
            try {
                CSS.setFontSize( attrs, Integer.parseInt( String.valueOf( size ).trim() ) );
            } catch( NumberFormatException ex ) {
                return;
            }
        } else if( source == toolbar.getColorList() ) {
            Color color = toolbar.getColorList().getColor();
            if( color == null ) {
                return;
            }
            ( (ColorButton)toolbar.getFontColor() ).setColor( color );
            CSS.setTextColor( attrs, color );
        } else if( source == toolbar.getHtmlFormat() ) {
            switchFormat();
            return;
        } else if( source == toolbar.getAutoSpell() ) {
            autoSpellCheck = toolbar.getAutoSpell().isSelected();
            SpellCheckerProxy.enableAutoSpell( editor, autoSpellCheck );
            return;
        } else {
            return;
        }
        if( html && editable ) {
            editor.setCharacterAttributes( attrs, false );
            editor.requestFocusInWindow();
        }
    }

    /**
     * Switch between HTML and plain text; HTML becomes its text, a text becomes HTML with its line ends.
     */
    private void switchFormat() {
        String text;
        if( html ) {
            try {
                text = editor.getDocument().getText( 0, editor.getDocument().getLength() );
            } catch( javax.swing.text.BadLocationException ex ) {
                text = "";
            }
        } else {
            text = "<html><body>" + editor.getText().replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\n", "<br>" )
                            + "</body></html>";
        }
        setText( text, !html );
    }

    /**
     * Show the format of the text at the caret in the toolbar.
     */
    private void updateToolbar() {
        if( toolbar == null || !html || !( editor.getDocument() instanceof StyledDocument ) ) {
            return;
        }
        Element elem = ( (StyledDocument)editor.getDocument() ).getCharacterElement( Math.max( 0, editor.getCaretPosition() - 1 ) );
        toolbar.setBoldSelected( CSS.isBold( elem ) );
        toolbar.setItalicSelected( CSS.isItalic( elem ) );
        toolbar.setUnderlineSelected( CSS.isUnderline( elem ) );
    }

    /**
     * Fires the hyperlink events of the text pane: entered and exited when the mouse moves over links, activated on a
     * click on a link, if the text is not editable or the shortcut key is held.
     */
    private class LinkHandler extends MouseAdapter {

        private Element current;

        @Override
        public void mouseClicked( MouseEvent e ) {
            if( SwingUtilities.isLeftMouseButton( e ) && ( !editor.isEditable() || ( e.getModifiers() & InetTextPane.SHORTCUT_KEY_MASK ) != 0 ) ) {
                Element link = getLink( e.getPoint() );
                if( link != null ) {
                    fire( HyperlinkEvent.EventType.ACTIVATED, link );
                }
            }
        }

        @Override
        public void mouseMoved( MouseEvent e ) {
            Element link = getLink( e.getPoint() );
            if( link != current ) {
                if( current != null ) {
                    fire( HyperlinkEvent.EventType.EXITED, current );
                }
                current = link;
                if( link != null ) {
                    fire( HyperlinkEvent.EventType.ENTERED, link );
                }
                editor.setCursor( link != null && !editor.isEditable() ? Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) : null );
            }
        }

        /**
         * The a element with an href at the point, or null.
         */
        private Element getLink( Point p ) {
            Document doc = editor.getDocument();
            if( !( doc instanceof StyledDocument ) ) {
                return null;
            }
            int pos = editor.viewToModel2D( p );
            if( pos < 0 ) {
                return null;
            }
            for( Element e = ( (StyledDocument)doc ).getCharacterElement( pos ); e != null; e = e.getParentElement() ) {
                if( e.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.A ) {
                    return e.getAttributes().isDefined( HTML.Attribute.HREF ) ? e : null;
                }
            }
            return null;
        }

        private void fire( HyperlinkEvent.EventType type, Element link ) {
            String href = String.valueOf( link.getAttributes().getAttribute( HTML.Attribute.HREF ) );
            URL url;
            try {
                URL base = getBase();
                url = base != null ? new URL( base, href ) : new URL( href );
            } catch( MalformedURLException ex ) {
                url = null;
            }
            editor.fireHyperlinkUpdate( new HyperlinkEvent( editor, type, url, href, link ) );
        }
    }
}
