/*
 * Base class for the editor actions. It finds the target JEditorPane for an event, looks up
 * tooltip texts in a resource bundle, and re-notifies caret listeners after attribute changes.
 * getHtmlEditor first accepts an event source that is itself a JEditorPane. Next it tries the
 * nearest BaseEditor among the source's ancestors, then a BaseEditor reached by following popup
 * menus back to their invokers. Last it uses the inherited StyledTextAction lookup.
 */
package com.inet.html.actions;

import com.inet.editor.BaseEditor;
import com.inet.html.utils.Logger;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;

public abstract class InetHtmlAction extends StyledEditorKit.StyledTextAction
{

    private static final long serialVersionUID = 1L;

    public InetHtmlAction( String name )
    {
        super( name );
    }

    protected JEditorPane getHtmlEditor( ActionEvent e )
    {
        Object o = e.getSource();
        if( o instanceof JEditorPane )
        {
            return (JEditorPane)o;
        }
        if( o instanceof Container )
        {
            Container c = (Container)o;

            // This walks the ordinary parent chain to the nearest BaseEditor.
            while( c != null && !(c instanceof BaseEditor) )
            {
                c = c.getParent();
            }

            if( c != null && c instanceof BaseEditor )
            {
                return ((BaseEditor)c).getEditor();
            }

            // c is always null at this point, because a BaseEditor found above has already been
            // returned.
            if( c == null && e.getSource() instanceof Container )
            {
                // follow popup menus back to the component that opened them
                c = (Container)e.getSource();
                while( c != null && !(c instanceof BaseEditor) )
                {
                    if( c instanceof JPopupMenu )
                    {
                        // Jumping to the invoker continues the walk from the component that opened
                        // the popup rather than from the popup's own parent.
                        c = (Container)((JPopupMenu)c).getInvoker();
                    }
                    else
                    {
                        c = c.getParent();
                    }
                }
                if( c != null && c instanceof BaseEditor )
                {
                    return ((BaseEditor)c).getEditor();
                }
            }
        }

        // The inherited lookup handles sources outside any BaseEditor.
        return super.getEditor( e );
    }

    /**
     * Returns the text for key from the com.inet.html.i18n.Resources bundle. When the bundle or
     * the key is missing, it returns the key itself and may log a warning.
     */
    static String getTranslation( String key )
    {
        String message = key;
        try
        {
            ResourceBundle rbtl = ResourceBundle.getBundle( "com.inet.html.i18n.Resources" );
            message = rbtl.getString( key );
        }
        catch( MissingResourceException ex )
        {
            if( Logger.doesLog( 2 ) )
            {
                Logger.warning( "No lokalization for: " + key + " = " + key );
            }
        }
        return message;
    }

    /**
     * A caret event holding the dot and mark read from the source's caret when the event is built.
     */
    private class UpdateCaretEvent extends CaretEvent
    {

        private static final long serialVersionUID = -563389637932878887L;

        private int               dot = -1;

        private int               mark = -1;

        public UpdateCaretEvent( JTextComponent source )
        {
            super( source );
            if( source != null )
            {
                dot = source.getCaret().getDot();
                mark = source.getCaret().getMark();
            }
        }

        public int getDot()
        {
            return dot;
        }

        public int getMark()
        {
            return mark;
        }
    }

    /**
     * Sends each caret listener its own new event with the current dot and mark, even though the
     * caret has not moved. Listeners thus get an update after attribute changes made at an
     * unchanged caret.
     */
    void updateCaretListeners( JTextComponent editor )
    {
        if( editor == null )
        {
            return;
        }
        CaretListener[] listeners = editor.getCaretListeners();
        if( listeners != null )
        {
            for( CaretListener current : listeners )
            {
                current.caretUpdate( new UpdateCaretEvent( editor ) );
            }
        }
    }
}
