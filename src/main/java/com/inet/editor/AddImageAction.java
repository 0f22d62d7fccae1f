/*
 * Inserts an image file into an HTML text component. The action finds the target editor from the
 * event or its containers, shows an open dialog filtered to the extensions in
 * InetHtmlTransferHandler.IMAGE_TYPES, and passes the chosen file to that handler's importFile
 * over the current selection. It only proceeds when the editor's transfer handler is an
 * InetHtmlTransferHandler; otherwise it gives the look and feel's error feedback. The last used
 * folder is kept in a static field shared by every instance. When a security manager is installed,
 * the action stays disabled unless reading user.home is allowed.
 */
package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlTransferHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This action opens a file chooser and inserts the selected media as specified by the
 * imported file.
 */
public class AddImageAction extends HTMLEditorKit.HTMLTextAction {

    private static final long serialVersionUID = 1L;

    /**
     * Folder of the most recently imported file, shared by all instances. It is null until a file
     * has been imported and is used as the chooser's starting folder.
     */
    private static File lastDir = null;

    public AddImageAction() {
        super("addimage");
        putValue( SHORT_DESCRIPTION, HtmlEditorUtils.getTranslation( "addimage" ) );
        // Replaces the plain "addimage" name passed to super with the translated text.
        putValue( NAME, HtmlEditorUtils.getTranslation( "addimage" ) );
        putValue( SMALL_ICON, HtmlEditorUtils.getResourceImage( "addimage.gif" ) );
        // The shortcut is G with the editor kit's shortcut modifier.
        putValue( ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_G, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
    } // addimage()

    @Override
    public boolean isEnabled() {
        // checkPropertyAccess throws when reading user.home is denied. Any exception here counts
        // as a denial and reports the action as disabled, even if the enabled flag is set.
        if( System.getSecurityManager() != null ) {
            // disabled if the user.home property may not be accessed
            try {
                System.getSecurityManager().checkPropertyAccess( "user.home" );
                return super.isEnabled();
            } catch( Exception e ) {
                return false;
            }
        }
        return super.isEnabled();
    }

    @Override
    public void setEnabled( boolean b ) {
        // When access is denied, the action is forced off whatever value is passed; otherwise b is
        // stored as usual.
        try {
            if( System.getSecurityManager() != null ) {
                // disabled if the user.home property may not be accessed
                System.getSecurityManager().checkPropertyAccess( "user.home" );
            }
            super.setEnabled( b );
        } catch( SecurityException e ) {
            super.setEnabled( false );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        Object src = e.getSource();

        // Sources that are not AWT components are ignored and nothing happens.
        if( src instanceof Component ) {
            Component srcComp = (Component)src;

            JTextComponent editor = getEditor( e );
            // The loop climbs from the source until it reaches a BaseEditor or a text component,
            // or runs out of parents. The two checks after it take the editor from whatever it
            // stopped on.
            if( editor == null && srcComp instanceof Container ) {
                Container parent = (Container)srcComp;
                // the source has no text as editor => retrieve the textcomponent
                // from parent
                while( parent != null && !( parent instanceof BaseEditor ) && !( parent instanceof JTextComponent ) ) {

                    // first try to get use the parent (e.g. for JMenuItem)
                    if( parent instanceof JPopupMenu ) {
                        // A popup menu is not inside the editor's own hierarchy, so the search
                        // continues from the component that opened it. An invoker that is not a
                        // Container ends the search with null.
                        Component invoker = ( (JPopupMenu)parent ).getInvoker();
                        if( invoker instanceof Container ) {
                            parent = (Container)invoker;
                        } else {
                            parent = null;
                        }
                    } else if( parent.getParent() != null ) {
                        // try to get parent (e.g. for JButton)
                        parent = parent.getParent();
                    } else {
                        // and if no more parents are found break this loop
                        break;
                    }
                }

                // if the parent is a BaseEditor use the textcomponent from the
                // BaseEditor
                if( parent != null && parent instanceof BaseEditor ) {
                    editor = ( (BaseEditor)parent ).getEditor();
                }

                // if a textcomponent is found use it
                if( parent != null && parent instanceof JTextComponent ) {
                    editor = (JTextComponent)parent;
                }
            }

            // importFile is called on an InetHtmlTransferHandler further down, so without one no
            // dialog is shown.
            if( editor == null || !( editor.getTransferHandler() instanceof InetHtmlTransferHandler ) ) {
                UIManager.getLookAndFeel().provideErrorFeedback( null );
            } else {

                // open a file chooser and let user choose the file to be inserted
                // in given target component
                JFileChooser fc = new JFileChooser();
                if( lastDir != null ) {
                    fc.setCurrentDirectory( lastDir );
                }
                // Turning off the accept-all filter leaves the image filter as the only choice.
                // Directories can be selected so the user can browse, but a selected directory
                // fails the isFile check later and imports nothing.
                fc.setAcceptAllFileFilterUsed( false );
                fc.setDialogTitle( HtmlEditorUtils.getTranslation( "addimage" ) );
                fc.setDialogType( JFileChooser.OPEN_DIALOG );
                fc.setMultiSelectionEnabled( false );
                fc.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );

                // add filter for only letting the user select images
                fc.setFileFilter( new FileFilter() {

                    @Override
                    public String getDescription() {

                        // If IMAGE_TYPES held "png" and "gif", the text would be the translation
                        // followed by " (GIF, PNG)". With an empty type set, it ends in " ()".
                        StringBuffer sb = new StringBuffer( HtmlEditorUtils.getTranslation( "imagefiles" ) );
                        sb.append( " (" ); // NOI18N
                        int cnt = 0;

                        // sort image types
                        TreeSet<String> sortedCollection = new TreeSet<String>();
                        // The TreeSet sorts the types alphabetically and drops duplicates, so the
                        // listed order does not depend on the order of the source collection.
                        sortedCollection.addAll( InetHtmlTransferHandler.IMAGE_TYPES );
                        Iterator<String> it = sortedCollection.iterator();

                        while( it.hasNext() ) {
                            String ext = it.next();
                            // cnt only decides whether a separator goes before the next entry.
                            if( cnt > 0 ) {
                                sb.append( ", " ); // NOI18N
                            }
                            sb.append( ext.toUpperCase() );
                            cnt++;
                        }
                        sb.append( ")" ); // NOI18N
                        return sb.toString();
                    } // getDescription()

                    @Override
                    public boolean accept( File f ) {
                        // Folders must pass the filter so the user can browse into them.
                        if( f.isDirectory() ) {
                            return true;
                        } else if( f.isFile() ) {
                            String name = f.getName();

                            // lPos > 0 rejects names without a dot and names whose only dot is the
                            // first character. For "photo.JPG" the extension is "JPG", lowercased
                            // to "jpg" for the lookup. A name ending in a dot yields an empty
                            // extension and is rejected.
                            int lPos = name.lastIndexOf( '.' );
                            if( lPos > 0 ) {
                                String ext = name.substring( lPos + 1 );
                                if( ext != null && ext.length() > 0
                                    && InetHtmlTransferHandler.IMAGE_TYPES.contains( ext.toLowerCase() ) ) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    } // accept()
                } );

                // Walks up from the editor to the nearest JScrollPane, or to the top ancestor if
                // there is none, and uses it as the dialog's parent.
                Container parent = editor;
                while( parent != null ) {
                    if( parent instanceof JScrollPane || parent.getParent() == null ) {
                        break;
                    }
                    parent = parent.getParent();
                }

                int rVal = fc.showOpenDialog( parent );

                // The transfer handler check at the start of this branch ensures this cast holds.
                InetHtmlTransferHandler ih = (InetHtmlTransferHandler)editor.getTransferHandler();
                if( rVal == JFileChooser.APPROVE_OPTION ) {

                    File f = fc.getSelectedFile();
                    // The chooser can return a folder or a file that no longer exists, so only an
                    // existing, readable regular file is imported.
                    if( f != null && f.exists() && f.canRead() && f.isFile() ) {

                        Caret caret = editor.getCaret();
                        // Mark and dot can be in either order. Selecting backwards from offset 10
                        // to 4 gives mark 10 and dot 4, so min is 4 and max is 10. With no
                        // selection, both equal the caret position and the range is empty.
                        int start = caret.getMark();
                        int end = caret.getDot();

                        int max = Math.max( start, end );
                        int min = Math.min( start, end );

                        ih.importFile( f, editor.getDocument(), min, max, false, true );

                        // lastDir is updated only after an import. A file without a parent folder
                        // keeps the previous value.
                        f = f.getParentFile();
                        if( f != null ) {
                            lastDir = f;
                        }
                    }
                }
            }
        }
    } // actionPerformed()
}
