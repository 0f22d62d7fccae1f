/*
 * Offers a popup entry for editing an existing link. It is enabled only when both ends of the
 * editor's selection resolve to the same anchor element and that anchor has an href. When invoked,
 * it forwards the event to the action stored under "hyperlink" in the editor's action map.
 * actionPerformed does not repeat the isEnabled check.
 */
package com.inet.editor;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.utils.ElementUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Popup action that delegates to the editor's hyperlink action if the selection lies within a single link
 */
public class HyperlinkActionPopup extends AbstractAction {

    private static final long serialVersionUID = 1428792977186450745L;

    /** Action name */
    public static final String NAME = "popupHyperlinkAction";

    private final JEditorPane editor;

    /**
     * @param editor the editor whose hyperlink action is invoked
     */
    public HyperlinkActionPopup( JEditorPane editor ) {
        this.editor = editor;

        // Putting null removes the accelerator, so the popup entry shows no keyboard shortcut.
        putValue( ACCELERATOR_KEY, null );
        putValue( Action.NAME, NAME );
        putValue( Action.SHORT_DESCRIPTION, HtmlEditorUtils.getTranslation( "hyperlink_popup" ) );
    }

    private Element findAnchorElement( InetHtmlDocument doc, int pos ) {
        // Walks from the leaf at pos up through its parents and returns the innermost anchor. The
        // loop ends at the root, whose parent is null, so text outside any link yields null.
        for( Element leafAt = ElementUtils.getLeafAt( doc.getDefaultRootElement(), pos ); leafAt != null; leafAt = leafAt.getParentElement() ) {
            if( leafAt.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.A ) {
                return leafAt;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        if( editor != null && editor.getDocument() instanceof InetHtmlDocument ) {
            InetHtmlDocument doc = (InetHtmlDocument)editor.getDocument();
            Element el1 = findAnchorElement( doc, editor.getSelectionStart() );
            Element el2 = findAnchorElement( doc, editor.getSelectionEnd() );
            // The identity check makes a selection that spans two links, or runs from a link into
            // plain text, disable the action. With an empty selection, start equals end, so a
            // caret inside an href link is enough.
            if( el1 != null && el1 == el2 && el1.getAttributes().isDefined( HTML.Attribute.HREF ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // The action is looked up on every call. If none is registered under "hyperlink", the
        // event is dropped.
        Action a = editor.getActionMap().get( "hyperlink" );
        if( a != null ) {
            a.actionPerformed( e );
        }
    }
}
