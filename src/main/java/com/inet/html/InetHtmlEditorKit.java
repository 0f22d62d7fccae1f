package com.inet.html;

import com.inet.editor.InetTextPane;
import com.inet.html.actions.DeleteNextCharAction;
import com.inet.html.actions.DeletePrevCharAction;
import com.inet.html.actions.EnterAction;
import com.inet.html.actions.HRuleAction;
import com.inet.html.actions.ListAction;
import com.inet.html.actions.ParagraphIndentAction;
import com.inet.html.actions.search.SearchAction;
import com.inet.html.actions.search.SearchClearAction;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.swing.Action;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TextAction;
import javax.swing.text.ViewFactory;

/**
 * The editor kit for HTML: makes {@link InetHtmlDocument}s, reads HTML into them, writes them as HTML, shows them
 * with the views of the {@link InetHtmlFactory} and edits them with the HTML actions (bold, lists, alignment, ...).
 */
public class InetHtmlEditorKit extends StyledEditorKit {

    /**
     * The modifier of the keyboard shortcuts: Command on macOS, else Ctrl.
     */
    public static final int SHORTCUT_KEY_MASK = InetTextPane.SHORTCUT_KEY_MASK;

    /**
     * The pixels a paragraph is indented by per step.
     */
    private static final int INDENT_STEP = 40;

    private final InetHtmlFactory viewFactory = new InetHtmlFactory( null, new InetHtmlFactory.DefaultFontFactory() );

    /**
     * The type of the content this kit reads.
     * @return "text/html"
     */
    @Override
    public String getContentType() {
        return "text/html";
    }

    /**
     * Create an empty HTML document.
     * @return the document
     */
    @Override
    public InetHtmlDocument createDefaultDocument() {
        return new InetHtmlDocument();
    }

    /**
     * The factory of the views of the HTML elements.
     * @return the factory
     */
    @Override
    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    /**
     * The actions of the styled kit and the HTML actions, which replace those of the same name. The HTML actions
     * with the simple names of member classes of the styled kit (e.g. BoldAction) are named with their package.
     */
    @Override
    public Action[] getActions() {
        Action[] html = { new com.inet.html.actions.BoldAction(), new com.inet.html.actions.ItalicAction(), new com.inet.html.actions.UnderlineAction(),
                        new com.inet.html.actions.AlignmentAction( "left-justify", StyleConstants.ALIGN_LEFT ),
                        new com.inet.html.actions.AlignmentAction( "center-justify", StyleConstants.ALIGN_CENTER ),
                        new com.inet.html.actions.AlignmentAction( "right-justify", StyleConstants.ALIGN_RIGHT ),
                        new com.inet.html.actions.AlignmentAction( "justified-justify", StyleConstants.ALIGN_JUSTIFIED ), new ListAction( false ),
                        new ListAction( true ), new ParagraphIndentAction( false, INDENT_STEP ),
                        new ParagraphIndentAction( true, INDENT_STEP ), new HRuleAction(), new EnterAction(),
                        new DeleteNextCharAction(), new DeletePrevCharAction(), new SearchAction( true, true ),
                        new SearchAction( false, true ), new SearchAction( false, false ), new SearchClearAction() };
        return TextAction.augmentList( super.getActions(), html );
    }

    /**
     * Read HTML into an {@link InetHtmlDocument}; other documents get the text as it is.
     */
    @Override
    public void read( Reader in, Document doc, int pos ) throws IOException, BadLocationException {
        if( doc instanceof InetHtmlDocument ) {
            ( (InetHtmlDocument)doc ).parse( in, pos );
        } else {
            super.read( in, doc, pos );
        }
    }

    /**
     * Write a range of an {@link InetHtmlDocument} as HTML; other documents are written as text.
     */
    @Override
    public void write( Writer out, Document doc, int pos, int len ) throws IOException, BadLocationException {
        if( doc instanceof InetHtmlDocument ) {
            new InetHtmlWriter( out, (InetHtmlDocument)doc, pos, len ).write();
        } else {
            super.write( out, doc, pos, len );
        }
    }
}
