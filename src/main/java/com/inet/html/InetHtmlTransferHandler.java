package com.inet.html;

import com.inet.html.utils.Logger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * The transfer handler of the HTML editor: copies the selection as HTML and as text, and pastes or drops HTML, text and
 * files. An image file is inserted as img with the image data in the src, other files with their content.
 */
public class InetHtmlTransferHandler extends TransferHandler {

    private static final long serialVersionUID = 1L;

    /**
     * The lower case file extensions of the images that can be inserted.
     */
    public static final Set<String> IMAGE_TYPES = Collections.unmodifiableSet( new HashSet<String>( Arrays.asList( "gif", "jpg", "jpeg", "png", "bmp" ) ) );

    private static final DataFlavor HTML_FLAVOR = createFlavor( "text/html;class=java.lang.String" );

    private static DataFlavor createFlavor( String mimeType ) {
        try {
            return new DataFlavor( mimeType );
        } catch( ClassNotFoundException ex ) {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Insert a file in place of a range: an image as img with its data, an HTML file as HTML and any other file as
     * text.
     * @param file the file
     * @param doc the document to insert into
     * @param p0 the start of the range to replace
     * @param p1 the end of the range to replace
     * @param asLink true to insert a link to the file instead of its content
     * @param embedImages true to put the data of an image into the src, false to refer to the file
     * @return true if the file was inserted
     */
    public boolean importFile( File file, Document doc, int p0, int p1, boolean asLink, boolean embedImages ) {
        try {
            String name = file.getName();
            int dot = name.lastIndexOf( '.' );
            String ext = dot > 0 ? name.substring( dot + 1 ).toLowerCase() : "";
            String url = file.toURI().toURL().toString();
            String html;
            if( asLink ) {
                html = "<a href=\"" + escape( url ) + "\">" + escape( name ) + "</a>";
            } else if( IMAGE_TYPES.contains( ext ) ) {
                String src = url;
                if( embedImages ) {
                    String mime = "jpg".equals( ext ) ? "image/jpeg" : "image/" + ext;
                    src = "data:" + mime + ";base64," + Base64.getEncoder().encodeToString( Files.readAllBytes( file.toPath() ) );
                }
                html = "<img src=\"" + escape( src ) + "\">";
            } else {
                String content = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
                if( "html".equals( ext ) || "htm".equals( ext ) ) {
                    html = content;
                } else {
                    return insertText( doc, content, p0, p1 );
                }
            }
            return insertHtml( doc, html, p0, p1 );
        } catch( IOException ex ) {
            Logger.error( ex );
            return false;
        }
    }

    /**
     * Insert HTML in place of a range; a document that is not HTML gets the text of the HTML.
     */
    private static boolean insertHtml( Document doc, String html, int p0, int p1 ) {
        try {
            if( doc instanceof InetHtmlDocument ) {
                ( (InetHtmlDocument)doc ).pasteHTML( html, p0, p1, null );
                return true;
            }
            InetHtmlDocument tmp = new InetHtmlDocument();
            tmp.parse( new java.io.StringReader( html ), 0 );
            return insertText( doc, tmp.getText( 0, tmp.getLength() ), p0, p1 );
        } catch( IOException | BadLocationException ex ) {
            Logger.error( ex );
            return false;
        }
    }

    private static boolean insertText( Document doc, String text, int p0, int p1 ) {
        try {
            if( p1 > p0 ) {
                doc.remove( p0, p1 - p0 );
            }
            doc.insertString( p0, text, null );
            return true;
        } catch( BadLocationException ex ) {
            Logger.error( ex );
            return false;
        }
    }

    private static String escape( String text ) {
        return text.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    @Override
    public int getSourceActions( JComponent c ) {
        return c instanceof JTextComponent && ( (JTextComponent)c ).isEditable() ? COPY_OR_MOVE : COPY;
    }

    /**
     * The selection as HTML and as text.
     */
    @Override
    protected Transferable createTransferable( JComponent c ) {
        JTextComponent text = (JTextComponent)c;
        int p0 = text.getSelectionStart();
        int p1 = text.getSelectionEnd();
        if( p0 == p1 ) {
            return null;
        }
        String plain = text.getSelectedText();
        String html = null;
        if( text.getDocument() instanceof InetHtmlDocument ) {
            try {
                StringWriter out = new StringWriter();
                new InetHtmlWriter( out, (InetHtmlDocument)text.getDocument(), p0, p1 - p0 ).write();
                html = out.toString();
            } catch( IOException | BadLocationException ex ) {
                Logger.error( ex );
            }
        }
        return new HtmlTransferable( html, plain );
    }

    /**
     * Remove the moved selection.
     */
    @Override
    protected void exportDone( JComponent source, Transferable data, int action ) {
        if( action == MOVE && source instanceof JTextComponent ) {
            ( (JTextComponent)source ).replaceSelection( "" );
        }
    }

    @Override
    public boolean canImport( TransferSupport support ) {
        if( !( support.getComponent() instanceof JTextComponent ) || !( (JTextComponent)support.getComponent() ).isEditable() ) {
            return false;
        }
        return support.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) || support.isDataFlavorSupported( HTML_FLAVOR )
                        || support.isDataFlavorSupported( DataFlavor.stringFlavor );
    }

    /**
     * Insert dropped or pasted files, HTML or text at the drop point or in place of the selection.
     */
    @Override
    public boolean importData( TransferSupport support ) {
        if( !canImport( support ) ) {
            return false;
        }
        JTextComponent text = (JTextComponent)support.getComponent();
        Document doc = text.getDocument();
        int p0 = Math.min( text.getSelectionStart(), text.getSelectionEnd() );
        int p1 = Math.max( text.getSelectionStart(), text.getSelectionEnd() );
        if( support.isDrop() && support.getDropLocation() instanceof JTextComponent.DropLocation ) {
            p0 = p1 = ( (JTextComponent.DropLocation)support.getDropLocation() ).getIndex();
        }
        Transferable data = support.getTransferable();
        try {
            if( support.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
                boolean done = false;
                for( Object file : (List<?>)data.getTransferData( DataFlavor.javaFileListFlavor ) ) {
                    if( file instanceof File && ( (File)file ).isFile() ) {
                        int length = doc.getLength();
                        done |= importFile( (File)file, doc, p0, p1, false, true );
                        p0 = p1 = p1 + doc.getLength() - length;
                    }
                }
                return done;
            }
            if( support.isDataFlavorSupported( HTML_FLAVOR ) && doc instanceof InetHtmlDocument ) {
                return insertHtml( doc, (String)data.getTransferData( HTML_FLAVOR ), p0, p1 );
            }
            return insertText( doc, (String)data.getTransferData( DataFlavor.stringFlavor ), p0, p1 );
        } catch( UnsupportedFlavorException | IOException ex ) {
            Logger.error( ex );
            return false;
        }
    }

    /**
     * The selection of the editor as HTML and as text.
     */
    private static class HtmlTransferable implements Transferable {

        private final String html;

        private final String plain;

        HtmlTransferable( String html, String plain ) {
            this.html = html;
            this.plain = plain;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return html != null ? new DataFlavor[] { HTML_FLAVOR, DataFlavor.stringFlavor } : new DataFlavor[] { DataFlavor.stringFlavor };
        }

        @Override
        public boolean isDataFlavorSupported( DataFlavor flavor ) {
            for( DataFlavor supported : getTransferDataFlavors() ) {
                if( supported.equals( flavor ) ) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException {
            if( flavor.equals( HTML_FLAVOR ) && html != null ) {
                return html;
            }
            if( flavor.equals( DataFlavor.stringFlavor ) ) {
                return plain;
            }
            throw new UnsupportedFlavorException( flavor );
        }
    }
}
