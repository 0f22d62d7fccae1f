package com.inet.report.filechooser.transferable;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.report.filechooser.model.IElement;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultBoundedRangeModel;

public class FileClipboardPaste
{

    private Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    private boolean cancelled;

    private int fileCount = 0;

    /**
     * Copy files to clipboard.
     * 
     * @param owner the component passed to the transferable
     * @param files the files to copy
     */
    public void copyFiles( Component owner, IFile... files )
    {
        if( files == null || files.length == 0 )
        {
            return;
        }
        FileTransferable tr = new FileTransferable( files, owner );
        clipboard.setContents( tr, null );
    }

    /**
     * Copy a folder to clipboard.
     * 
     * @param owner the component passed to the transferable
     * @param folder the folder to copy
     */
    public void copyFolder( Component owner, IFolder folder )
    {
        if( folder == null )
        {
            return;
        }
        FileTransferable tr = new FileTransferable( new IFolder[] { folder }, owner );
        clipboard.setContents( tr, null );
    }

    /**
     * Copy file objects from the clipboard. The clipboard may contain file object or URIs of files as text.
     * 
     * @param parent is used for message dialogs
     * @param target is the {@link IFolder} which will receive the files, folders or URLs from the clipboard.
     * @param handler is the {@link AsyncCallback} handling progress, warning and error messages for this
     *            operation.
     * @throws IOException if reading clipboard data fails
     * @throws IllegalArgumentException
     */
    public void pasteFromClipboard( final Component parent, final IFolder target, final AsyncCallback<IFolder, Integer> handler )
        throws IllegalArgumentException, IOException
    {
        handler.setMessage( "Collection files and folders to be copied ..." ); //$NON-NLS-1$

        HashMap<Object, IFolder> entries = new HashMap<Object, IFolder>();

        // Resets the state shared across calls. A cancel() made before this call therefore has no
        // effect on it, and counts from earlier pastes do not add up.
        cancelled = false;
        fileCount = 0;

        // A null target makes the call do nothing, apart from the status message already set.
        if( target == null )
        {
            return;
        }

        // Flavors are tried in FileTransferable's order. The first flavor that yields at least one
        // entry wins, so the same files are not collected twice from different representations.
        for( DataFlavor flavor : FileTransferable.getFlavors() )
        {
            if( cancelled )
            {
                return;
            }

            try
            {
                Object data = clipboard.getData( flavor );
                if( data instanceof List )
                {
                    collectFromList( target, entries, data );
                    if( entries.size() > 0 )
                    {
                        break;
                    }
                }
                else if( data instanceof InputStream )
                {
                    if( cancelled )
                    {
                        return;
                    }
                    collectFromStream( target, entries, flavor, data );
                    if( entries.size() > 0 )
                    {
                        break;
                    }
                }
                else if( data instanceof String )
                {
                    if( cancelled )
                    {
                        return;
                    }

                    collectFromText( target, (String)data, entries );
                    if( entries.size() > 0 )
                    {
                        break;
                    }
                }
            }
            catch( UnsupportedFlavorException e )
            {
                // ignore unsupported flavors
            }
        }

        if( cancelled )
        {
            return;
        }

        // copy all found files
        copyEntries( parent, handler, entries );
    }

    /**
     * Copy file objects from the drop event. The drop may contain file object or URIs of files as text.
     * 
     * @param parent is used for message dialogs
     * @param target is the {@link IFolder} which will receive the files, folders or URLs from the drop.
     * @param handler is the {@link AsyncCallback} handling progress, warning and error messages for this
     *            operation.
     * @param transferables the dropped data mapped to its flavor
     * @throws IOException if reading the dropped data fails
     * @throws IllegalArgumentException
     */
    public void pasteFromMap( final Component parent, final IFolder target, final AsyncCallback<IFolder, Integer> handler, HashMap<Object, DataFlavor> transferables )
        throws IllegalArgumentException, IOException
    {
        handler.setMessage( "Collection files and folders to be copied ..." ); //$NON-NLS-1$

        HashMap<Object, IFolder> entries = new HashMap<Object, IFolder>();

        cancelled = false;
        fileCount = 0;

        if( target == null )
        {
            return;
        }

        // HashMap iteration order is not defined, so which dropped representation is used first is
        // not fixed.
        for( Map.Entry<Object, DataFlavor> entry : transferables.entrySet() )
        {
            if( cancelled )
            {
                return;
            }

            Object data = entry.getKey();
            DataFlavor flavor = entry.getValue();

            if( data instanceof List )
            {
                collectFromList( target, entries, data );
                if( entries.size() > 0 )
                {
                    break;
                }
            }
            else if( data instanceof InputStream )
            {
                if( cancelled )
                {
                    return;
                }
                collectFromStream( target, entries, flavor, data );
                if( entries.size() > 0 )
                {
                    break;
                }
            }
            else if( data instanceof String )
            {
                if( cancelled )
                {
                    return;
                }

                collectFromText( target, (String)data, entries );
                if( entries.size() > 0 )
                {
                    break;
                }
            }
        }

        if( cancelled )
        {
            return;
        }

        copyEntries( parent, handler, entries );
    }

    /**
     * The progress maximum is fileCount, which counts only files and URLs, not folders. Folders
     * therefore never advance the progress bar.
     */
    private void copyEntries( final Component parent, final AsyncCallback<IFolder, Integer> handler, HashMap<Object, IFolder> entries )
    {
        // copy all found files
        if( entries.size() > 0 )
        {
            final String msg = "Copying " + fileCount + " files ..."; //$NON-NLS-1$ //$NON-NLS-2$
            handler.setMessage( msg );
            handler.setProgressModel( new DefaultBoundedRangeModel( 0, 0, 0, fileCount ) );
            handler.setType( AsyncWorker.Type.DETERMINATE );

            // One prompt instance of each kind is shared by the whole paste. This lets a choice
            // such as "apply to all" carry over between items, if ConflictPrompt keeps one.
            ErrorPrompt errorPrompt = new ErrorPrompt( parent );
            ConflictPrompt conflictFolderPrompt = new ConflictPrompt( parent, true );
            ConflictPrompt conflictFilePrompt = new ConflictPrompt( parent, false );
            for( Map.Entry<Object, IFolder> entry : entries.entrySet() )
            {
                Object key = entry.getKey();
                IFolder value = entry.getValue();
                // copy files or URLs
                if( key instanceof SourceProvider )
                {
                    SourceProvider valuesSrc = (SourceProvider)key;
                    // A false result, meaning abort or cancel, stops all remaining top-level
                    // entries.
                    if( !copyNode( errorPrompt, conflictFolderPrompt, conflictFilePrompt, valuesSrc, value, handler ) )
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Read the stream as text and collect the elements it lists. Folders are expanded to file elements.
     * 
     * @param folder
     * @param ret
     * @param transferData
     * @throws IOException
     */
    private void collectFromStream( IFolder folder, HashMap<Object, IFolder> ret, DataFlavor flavor, Object transferData ) throws IOException
    {
        InputStream is = (InputStream)transferData;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buf = new byte[4096];
        int read = 0;
        // The whole stream is buffered before decoding, so a multi-byte character cannot be split
        // at a buffer boundary.
        while( ( read = is.read( buf ) ) != -1 )
        {
            baos.write( buf, 0, read );
        }
        is.close();

        String str = null;
        // Decodes with the charset named in the flavor. If that charset is missing or unsupported,
        // the platform default is used.
        String charset = flavor.getParameter( "charset" ); //$NON-NLS-1$
        if( charset != null )
        {
            try
            {
                str = new String( baos.toByteArray(), charset );
            }
            catch( UnsupportedEncodingException ex )
            {
                // ignore and use default charset
            }
        }
        if( str == null )
        {
            str = new String( baos.toByteArray() );
        }

        collectFromText( folder, str, ret );
    }

    /**
     * Copy elements to the map. Folders are expanded to file elements.
     * 
     * @param folder
     * @param ret
     * @param transferData
     */
    private void collectFromList( IFolder folder, HashMap<Object, IFolder> ret, Object transferData )
    {
        List<?> files = (List<?>)transferData;
        for( Iterator<?> iterator = files.iterator(); iterator.hasNext(); )
        {
            if( cancelled )
            {
                return;
            }
            Object file = iterator.next();
            if( file instanceof File )
            {
                collectItem( (File)file, folder, ret );
            }
            // inter application copy
            else if( file instanceof IElement )
            {
                collectItem( (IElement)file, folder, ret );
            }
        }
    }

    /**
     * Collect a {@link File}, directory, {@link IElement} or URL and its children.
     * 
     * @param inConflict the {@link File}, {@link IElement} or URL to collect
     * @param target the target folder
     * @param map the map to add the item with its target to
     */
    private void collectItem( Object inConflict, IFolder target, HashMap<Object, IFolder> map )
    {
        // Files and URLs count toward fileCount. Folders are only wrapped in a CompositeSource, so
        // their children are copied into a new folder of the same name.
        if( inConflict instanceof File )
        {
            File file = (File)inConflict;
            // A path that is neither a file nor a directory, for example one that no longer
            // exists, is silently skipped.
            if( file.isFile() )
            {
                map.put( new SourceWrapper( file ), target );
                fileCount++;
            }
            else if( file.isDirectory() )
            {
                CompositeSource root = new CompositeSource( file );
                map.put( root, target );
                collectChildren( file, root );
            }
        }
        else if( inConflict instanceof IElement )
        {
            if( inConflict instanceof IFile )
            {
                map.put( new SourceWrapper( inConflict ), target );
                fileCount++;
            }
            else if( inConflict instanceof IFolder )
            {
                CompositeSource root = new CompositeSource( inConflict );
                map.put( root, target );
                collectChildren( inConflict, root );
            }
        }
        else if( inConflict instanceof URL )
        {
            map.put( new SourceWrapper( inConflict ), target );
            fileCount++;
        }
    }

    /**
     * Collect children of folders.
     * 
     * @param directory the {@link File} or {@link IElement} to copy and/or its children
     * @param parent the {@link CompositeSource} receiving the children
     */
    private void collectChildren( Object directory, CompositeSource parent )
    {
        if( cancelled )
        {
            return;
        }
        if( directory instanceof File )
        {
            File file = (File)directory;
            if( file.isFile() )
            {
                parent.addChild( new SourceWrapper( file ) );
                fileCount++;
            }
            else if( file.isDirectory() )
            {
                // listFiles returns null when the directory cannot be read. Such a directory is
                // kept but stays empty.
                File[] listFiles = file.listFiles();
                if( listFiles != null )
                {
                    for( File child : listFiles )
                    {
                        if( cancelled )
                        {
                            return;
                        }
                        if( child.isDirectory() )
                        {
                            CompositeSource embeddedParent = new CompositeSource( child );
                            parent.addChild( embeddedParent );
                            collectChildren( child, embeddedParent );
                        }
                        // add the file to the current parent
                        else
                        {
                            // Non-directory children recurse once, which adds them as files of the
                            // current parent.
                            collectChildren( child, parent );
                        }
                    }
                }
            }
        }
        else if( directory instanceof IElement )
        {
            if( directory instanceof IFile )
            {
                parent.addChild( new SourceWrapper( directory ) );
                fileCount++;
            }
            else if( directory instanceof IFolder )
            {
                IFolder folder = (IFolder)directory;
                // add all the files in this folder
                for( IFile fsFile : folder.getFiles() )
                {
                    collectChildren( fsFile, parent );
                }
                // continue collecting in embedded folders
                for( IFolder fsFolder : folder.getFolders() )
                {
                    CompositeSource embeddedParent = new CompositeSource( fsFolder );
                    parent.addChild( embeddedParent );
                    collectChildren( fsFolder, embeddedParent );
                }
            }
        }
    }

    /**
     * Copy elements to the map. Folders are expanded to file elements.
     * 
     * @param folder
     * @param data
     * @param ret
     */
    private void collectFromText( IFolder folder, String data, HashMap<Object, IFolder> ret )
    {
        // One entry per line. Each line is trimmed, so CRLF line endings still work.
        String[] urls = data.split( "\n" ); //$NON-NLS-1$
        for( String item : urls )
        {
            if( cancelled )
            {
                return;
            }
            try
            {
                String uriString = item.trim();
                // Skips "cut" or "copy" marker lines that some file managers put before the file
                // URIs in their text clipboard format.
                if( uriString.equals( "cut" ) || uriString.equals( "copy" ) ) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    continue;
                }

                URI uri = null;
                File file = null;
                try
                {
                    uri = new URI( uriString );
                }
                catch( URISyntaxException ex )
                {
                    // This File is built from the whole text, not from the current line. Because
                    // uri stays null, the next check skips this line anyway.
                    file = new File( data );
                }

                if( uri == null )
                {
                    continue;
                }

                if( cancelled )
                {
                    return;
                }
                // file: URIs become local Files so that directories are expanded. Other schemes
                // are copied as single URL downloads.
                if( "file".equalsIgnoreCase( uri.getScheme() ) ) //$NON-NLS-1$
                {
                    // interpret as a local file
                    file = new File( uri );
                    collectItem( file, folder, ret );
                }
                else
                {
                    try
                    {
                        // create URL
                        collectItem( uri.toURL(), folder, ret );
                    }
                    catch( Throwable ex )
                    {
                        // potentially this is a local file
                        if( file == null )
                        {
                            // Reached when toURL fails, for example on a relative URI with no
                            // scheme. The raw line is then tried as a local path.
                            file = new File( uriString );
                        }
                        collectItem( file, folder, ret );
                    }
                }
            }
            catch( Throwable ex )
            {
                // ignore
            }
        }
    }

    /**
     * Copy a {@link File}, directory, {@link IElement} or URL and its children. If a source is copied to the same
     * folder, then the name is modified to have 'Copy' appended.
     * 
     * @param errorPrompt the prompt for errors, used to provide an abort option
     * @param conflictFolderPrompt the prompt for folders that already exist
     * @param conflictFilePrompt the prompt for files that already exist
     * @param sourceProvider the source holding the root from where to copy
     * @param target the target {@link IFolder} to copy the elements to
     * @param handler the {@link AsyncCallback} to handling progress messages
     * @return true if the overwritten operation should continue false if this operation should be aborted
     */
    private boolean copyNode( ErrorPrompt errorPrompt, ConflictPrompt conflictFolderPrompt, ConflictPrompt conflictFilePrompt, SourceProvider sourceProvider, IFolder target, AsyncCallback<IFolder, Integer> handler )
    {
        Object source = sourceProvider.getSource();
        if( source instanceof File )
        {
            File parentSource = (File)source;
            String name = parentSource.getName();
            if( parentSource.isFile() )
            {
                name = uniqueName( target, parentSource.getAbsolutePath(), name, true );
                DefaultBoundedRangeModel progressModel = handler.getProgressModel();
                // Progress advances before the conflict check, so skipped or failed files still
                // count toward the total.
                progressModel.setValue( progressModel.getValue() + 1 );
                handler.setMessage( "Copying '" + name + "' ..." ); //$NON-NLS-1$ //$NON-NLS-2$
                IFile existingFile = target.getFile( name );
                if( existingFile != null )
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    // Conflict prompt results: 0 aborts the whole paste, 1 skips this item, and
                    // any other value overwrites it by falling through to createFile.
                    int result = conflictFilePrompt.askConflict( "The file '" + name + "' already exists in '" + target.getDisplayName() + "'." );
                    if( result == 0 )
                    {
                        return false;
                    }
                    if( result == 1 )
                    {
                        return true;
                    }
                }
                try
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    // This stream is handed to createFile. It is not closed here.
                    target.createFile( name, new FileInputStream( parentSource ) );
                }
                catch( Throwable e )
                {
                    // used to provide [Abort] option
                    if( errorPrompt.showError( e.getMessage() ) )
                    {
                        return false;
                    }
                }
            }
            else if( parentSource.isDirectory() )
            {
                name = uniqueName( target, parentSource.getAbsolutePath(), name, false );

                // An existing folder leads to a prompt. If the user continues, the source contents
                // are merged into that folder.
                IFolder childFolder = target.getFolder( name );

                // create folder if it doesn't exist already
                if( childFolder == null )
                {
                    try
                    {
                        if( cancelled )
                        {
                            return false;
                        }
                        childFolder = target.createFolder( name );
                    }
                    catch( Throwable e )
                    {
                        // used to provide [Abort] option
                        if( errorPrompt.showError( e.getMessage() ) )
                        {
                            return false;
                        }
                    }
                }
                else
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    int result = conflictFolderPrompt.askConflict( "The folder '" + name + "' already exists in '" + target.getDisplayName() + "'." );
                    if( result == 0 )
                    {
                        return false;
                    }
                    if( result == 1 )
                    {
                        return true;
                    }
                }

                // child is folder to copy to. And if it exists now then copy the content
                if( childFolder == null )
                {
                    return true;
                }

                if( cancelled )
                {
                    return false;
                }

                // copy all children of source root to matching target folder
                for( SourceProvider embeddedSource : ( (CompositeSource)sourceProvider ).getChildren() )
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    // continue with next element
                    if( !copyNode( errorPrompt, conflictFolderPrompt, conflictFilePrompt, embeddedSource, childFolder, handler ) )
                    {
                        return false;
                    }
                }
            }
        }
        // inter application copy
        else if( source instanceof IElement )
        {
            IElement parentSource = (IElement)source;
            String name = parentSource.getName();

            if( parentSource instanceof IFile )
            {
                name = uniqueName( target, ( (IElement)source ).getAbsolutePath(), name, true );
                DefaultBoundedRangeModel progressModel = handler.getProgressModel();
                progressModel.setValue( progressModel.getValue() + 1 );
                handler.setMessage( "Copying '" + name + "' ..." ); //$NON-NLS-1$ //$NON-NLS-2$
                IFile existingFile = target.getFile( name );
                if( existingFile != null )
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    int result = conflictFilePrompt.askConflict( "The file '" + name + "' already exists in '" + target.getDisplayName() + "'." );
                    if( result == 0 )
                    {
                        return false;
                    }
                    if( result == 1 )
                    {
                        return true;
                    }
                }
                try
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    target.createFile( name, ( (IFile)source ).getInputStream() );
                }
                catch( Throwable e )
                {
                    // used to provide [Abort] option
                    if( errorPrompt.showError( e.getMessage() ) )
                    {
                        return false;
                    }
                }
            }
            else if( parentSource instanceof IFolder )
            {
                name = uniqueName( target, ( (IElement)source ).getAbsolutePath(), name, false );

                IFolder childFolder = target.getFolder( name );

                // create folder if it doesn't exist already
                if( childFolder == null )
                {
                    try
                    {
                        if( cancelled )
                        {
                            return false;
                        }
                        childFolder = target.createFolder( name );
                    }
                    catch( Throwable e )
                    {
                        // used to provide [Abort] option
                        if( errorPrompt.showError( e.getMessage() ) )
                        {
                            return false;
                        }
                    }
                }
                else
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    int result = conflictFolderPrompt.askConflict( "The folder '" + name + "' already exists in '" + target.getDisplayName() + "'." );
                    if( result == 0 )
                    {
                        return false;
                    }
                    if( result == 1 )
                    {
                        return true;
                    }
                }

                // child is folder to copy to. And if it exists now then copy the content
                if( childFolder == null )
                {
                    return true;
                }

                if( cancelled )
                {
                    return false;
                }

                // copy all children of source root to matching target folder
                for( SourceProvider embeddedSource : ( (CompositeSource)sourceProvider ).getChildren() )
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    // continue with next element
                    if( !copyNode( errorPrompt, conflictFolderPrompt, conflictFilePrompt, embeddedSource, childFolder, handler ) )
                    {
                        return false;
                    }
                }
            }
        }
        else if( source instanceof URL )
        {
            URL url = (URL)source;
            String name = null;
            String path = url.getPath();
            // Derives the file name from the last path segment, ignoring a trailing slash. For
            // example "/docs/a.pdf/" gives "a.pdf", while an empty path or "/" gives no name, and
            // an error is shown.
            if( path.endsWith( "/" ) ) //$NON-NLS-1$
            {
                path = path.substring( 0, path.length() - 1 );
            }
            if( path.length() > 0 )
            {
                int index = path.lastIndexOf( '/' );
                if( index >= 0 && index < path.length() - 1 )
                {
                    name = path.substring( index + 1 );
                }
            }
            if( name != null )
            {
                DefaultBoundedRangeModel progressModel = handler.getProgressModel();
                progressModel.setValue( progressModel.getValue() + 1 );
                handler.setMessage( "Copying '" + name + "' ..." ); //$NON-NLS-1$ //$NON-NLS-2$
                // check if name already exists in the target folder
                IFile existingFile = target.getFile( name );
                if( existingFile != null )
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    int result = conflictFilePrompt.askConflict( "The file '" + name + "' already exists in '" + target.getDisplayName() + "'." );
                    if( result == 0 )
                    {
                        return false;
                    }
                    if( result == 1 )
                    {
                        return true;
                    }
                }
                try
                {
                    if( cancelled )
                    {
                        return false;
                    }
                    target.createFile( name, url.openStream() );
                }
                catch( Throwable e )
                {
                    // used to provide [Abort] option
                    if( errorPrompt.showError( e.getMessage() ) )
                    {
                        return false;
                    }
                }
            }
            else
            {
                // used to provide [Abort] option
                if( errorPrompt.showError( "Name could not be created from URL '" + url.toString() + "'." ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Ensure the provided name is unique in its parent {@link IFolder}. If the source is copied into the same folder,
     * then a name with a 'Copy' suffix is generated that does not exist yet.
     * 
     * @param target The {@link IFolder} parent to ensure uniqueness in.
     * @param oldPath The old path String.
     * @param newName The new name String.
     * @param file true to check for files, false to check for folders
     * @return the name to use
     */
    private String uniqueName( IFolder target, String oldPath, String newName, boolean file )
    {
        String decodeOldName = oldPath;
        try
        {
            // Decoding can fail on malformed percent escapes. In that case the undecoded path is
            // used for the comparison.
            decodeOldName = URLDecoder.decode( decodeOldName, "UTF-8" ); //$NON-NLS-1$
        }
        catch( Throwable ex )
        {
            // ignore the exception. Use old name even if it is wrong.
        }
        // skip regular drops
        String path = target.getAbsolutePath();
        // Avoids a doubled separator when the target path already ends with one, e.g. "/" +
        // "a.txt" gives "/a.txt" and not "//a.txt".
        String newPath = path + ( path.endsWith( File.separator ) ? "" : File.separator ) + newName; //$NON-NLS-1$
        // A suffix is added only when the source would land on its own path, that is, when it is
        // pasted into the folder it came from. Both the raw path and the URL-decoded path are
        // compared, so encoded paths such as "%20" also match. Copies into any other folder keep
        // their name and go through the conflict prompt instead.
        if( oldPath.equals( newPath ) || decodeOldName.equals( newPath ) )
        {
            int copyIndex = 0;

            // set once a free name is found
            boolean assigned = false;

            String oldName = newName;
            // split extensions (e.g. .docx) from name
            String extension = ""; //$NON-NLS-1$
            // An index of 0 means a leading dot, as in ".config". It is treated as part of the
            // name rather than as an extension, so the suffix goes after the whole name.
            int extensionIndex = oldName.lastIndexOf( '.' );
            if( extensionIndex > 0 )
            {
                oldName = newName.substring( 0, extensionIndex );
                extension = newName.substring( extensionIndex );
            }

            do
            {
                if( assigned )
                {
                    // Never reached with a different value: once a name is assigned the loop exits
                    // before this branch can run again.
                    newName = oldName;
                }
                else
                {
                    copyIndex++;
                    String ordinalSuffix = " (" + ( ( copyIndex > 1 ) ? copyIndex + ". " : "" ) + "Copy)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    newName = oldName + ordinalSuffix + extension;
                    IElement exists;
                    if( file )
                    {
                        exists = target.getFile( newName );
                    }
                    else
                    {
                        exists = target.getFolder( newName );
                    }
                    if( exists == null )
                    {
                        assigned = true;
                    }
                }
            }
            while( !assigned );
        }
        return newName;
    }

    /**
     * Only sets a flag. Running collection and copy loops check it between steps, so the operation
     * stops at the next check rather than at once.
     */
    public void cancel()
    {
        cancelled = true;
    }
}
