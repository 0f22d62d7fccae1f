package com.inet.report.filechooser.directorytree;

import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.local.LocalFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.davclient.WebDavUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Asynchronous loads the sub folder for a given {@link FolderTreeNode}.
 */
public class NodeLoader extends Thread {

    /**
     * Processed as LIFO by run(): the node requested last loads first, and requestLoadFirst puts a
     * node at the bottom.
     */
    private Stack<TreeNode> pendingNodes = new Stack<TreeNode>();

    /**
     * a list of callbacks, that should be called after loading the nodes
     */
    Map<TreeNode, List<DirectoryTree>> pendingCallbacks               = new ConcurrentHashMap<TreeNode, List<DirectoryTree>>();

    DefaultTreeModel                   treeModel;

    private final JTree                tree;
    private final LoaderRegistry       registry;

    /**
     * New instance
     *
     * @param registry The registry, the loader belongs to
     * @param tree the underlying tree
     * @param suffix The suffix is appended to the thread name
     */
    public NodeLoader( LoaderRegistry registry, JTree tree, String suffix ) {
        this.registry = registry;
        setName( "NodeLoader" + suffix );
        setDaemon( true );
        this.tree = tree;
        this.treeModel = (DefaultTreeModel)tree.getModel();
    }

    /**
     * @return count of pending load requests
     */
    public int getPendingCount() {
        return pendingNodes.size();
    }

    /**
     * Request to load the children for the given node. Requests for nodes with
     * a depth of at most 1 that are already pending or currently loaded are not
     * added twice; only the callback is added to the pending callbacks.
     *
     * @param treeNode The node to load children for
     * @param callback the callback, that should be called, after loading the children
     */
    public void requestLoad( TreeNode treeNode, DirectoryTree callback ) {
        // nodes with a depth larger than 1 are always requested again
        boolean deepPath = false;
        if( treeNode != null ) {
            // getDepth() is the height of the subtree below the node, not its distance from the
            // root. A node with grandchildren has depth 2 and is queued again even when already
            // pending.
            deepPath = ( ( (DefaultMutableTreeNode)treeNode ).getDepth() > 1 );
        }

        List<DirectoryTree> callbackList = pendingCallbacks.get( treeNode );

        // A duplicate whose callback list is null gets a new list for its callback, because the
        // original request was made without one.
        if( !deepPath && ( callbackList != null || pendingNodes.contains( treeNode ) ) ) {
            if( callback != null ) {
                if( callbackList == null ) {
                    callbackList = new ArrayList<DirectoryTree>();
                    pendingCallbacks.put( treeNode, callbackList );
                }
                callbackList.add( callback );
            }
            return;
        }
        if( callbackList == null ) {
            callbackList = new ArrayList<DirectoryTree>();
        }

        // and remove the previous pending processing of the node
        cancelLoad( treeNode );

        if( treeNode != null ) {
            if( treeNode instanceof FolderTreeNode ) {
                FolderTreeNode ftNode = (FolderTreeNode)treeNode;
                IFolder ftFolder = ftNode.getFolder();
                if( ftFolder != null ) {
                    // State 1 marks the folder as queued; cancelLoad sets it back to 0 if the
                    // request is dropped.
                    ftFolder.setState( 1 );
                }
            }
            if( callback != null ) {
                callbackList.add( callback );
            }
            // Empty lists are not stored, so a null lookup in requestLoad also covers "pending
            // without callbacks".
            if( callbackList.size() > 0 ) {
                pendingCallbacks.put( treeNode, callbackList );
            }
            pendingNodes.push( treeNode );
        }
    }

    /**
     * Similar to {@link #requestLoad(TreeNode, DirectoryTree)}, but always
     * requests the node and puts it at the bottom of the pending stack, so it
     * is loaded after the other pending nodes.
     *
     * @param node the TreeNode to load
     * @param callback the callback, that should be called, after loading the children
     */
    public void requestLoadFirst( TreeNode node, DirectoryTree callback ) {
        List<DirectoryTree> callbackList = pendingCallbacks.get( node );
        if( callbackList == null ) {
            callbackList = new ArrayList<DirectoryTree>();
        }
        // and remove the previous pending processing of the node
        cancelLoad( node );

        if( node != null ) {
            if( node instanceof FolderTreeNode ) {
                FolderTreeNode ftNode = (FolderTreeNode)node;
                IFolder ftFolder = ftNode.getFolder();
                if( ftFolder != null ) {
                    ftFolder.setState( 1 );
                }
            }
            if( callback != null ) {
                callbackList.add( callback );
            }
            if( callbackList.size() > 0 ) {
                pendingCallbacks.put( node, callbackList );
            }
            // Index 0 is the bottom of the stack, and pop() takes from the top.
            pendingNodes.insertElementAt( node, 0 );
        }
    }

    /**
     * Cancel the reloading from this node.
     *
     * @param node the TreeNode
     */
    public void cancelLoad( TreeNode node ) {
        // reset the state of a folder that is still pending
        if( node instanceof FolderTreeNode && pendingNodes.contains( node ) ) {
            FolderTreeNode ftNode = (FolderTreeNode)node;
            IFolder ftFolder = ftNode.getFolder();
            if( ftFolder != null ) {
                ftFolder.setState( 0 );
            }
        }

        pendingCallbacks.remove( node );
        pendingNodes.remove( node );
    }

    @Override
    public void run() {

        // Marks the start of the idle timer, so a new thread waits up to 10 s for its first
        // request.
        long lastActionTime = System.currentTimeMillis();

        while( true ) {
            try {
                while( !pendingNodes.isEmpty() ) {
                    TreeNode node = pendingNodes.pop();
                    if( node != null ) {
                        loadChildren( node );
                        lastActionTime = System.currentTimeMillis();
                    }
                }
                // Ends the thread after more than 10000 ms with no loaded node, checked every 100
                // ms.
                if( lastActionTime + 10000 < System.currentTimeMillis() ) {
                    break;
                }
                sleep( 100 );
            } catch( InterruptedException e ) {
                break;
            } catch( Throwable e ) {
                // unexpected
            }
        }
        // stop the thread only if nobody has enqueued new jobs and none arrives
        // within 10 seconds
        registry.unregister( this );
    }

    /**
     * Retrieve all children of node and refresh the tree.
     *
     * @param node
     *            The node to retrieve children for
     */
    private void loadChildren( final TreeNode node ) {
        // Folder loading happens on this thread; tree model updates and callbacks are posted to
        // the event thread.
        if( node instanceof FolderTreeNode ) {
            final FolderTreeNode folderNode = (FolderTreeNode)node;
            final IFolder folder = folderNode.getFolder();
            if( folder != null ) {
                // all sub folders
                folder.setState( 2 );
                final List<IFolder> folders = folder.getFolders();

                // Forces each display name to be fetched here so the event thread does not block
                // on it when rendering.
                for( IFolder subFolder : folders ) {
                    // load the display names outside of the event thread
                    subFolder.getDisplayName();
                }
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run() {
                        treeModel.nodeChanged( folderNode );
                        syncChildren( folders, folderNode );
                        if( folder.isInitialzed() ) {
                            folder.setState( 3 );
                        } else {
                            folder.setState( 4 );
                            // A WebDAV root that is not initialized is checked on its own thread:
                            // either a root folder is created, or the server must pass a major
                            // version check of 10. Otherwise an error is stored on the folder.
                            if( folder instanceof WebDavRootFolder ) {
                                // do this asynchronously, because we are in the swing thread
                                Thread checkRepo = new Thread( new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        WebDavRootFolder wdFolder = (WebDavRootFolder)folder;
                                        WebDavConnector connector = wdFolder.getConnector();
                                        if( connector.getRootFolder() == null ) {
                                            try {
                                                connector.createRootFolder();
                                            } catch( Throwable e ) {
                                                wdFolder.setError( WebDavUtils.throwable2Message( e ) );
                                            }
                                        } else {
                                            if( !connector.isValidMajorVersion( 10 ) ) {
                                                wdFolder.setError( "SetRepositoryLocation.oldServerVersion" );
                                            }
                                        }
                                    }
                                } );
                                checkRepo.setDaemon( true );
                                checkRepo.setName( "Checking " + folder.getDisplayName() );
                                checkRepo.start();
                            }
                        }
                        treeModel.nodeChanged( folderNode );

                        // The callbacks are copied before the loop so the list can be removed only
                        // after every onLoaded call.
                        List<DirectoryTree> callbacks = new ArrayList<DirectoryTree>();
                        List<DirectoryTree> pendingCallback = pendingCallbacks.get( node );
                        if( pendingCallback != null ) {
                            callbacks.addAll( pendingCallback );
                        }
                        for( DirectoryTree d : callbacks ) {
                            d.onLoaded();
                        }
                        // Removes the callbacks after they ran, even if a new request stored
                        // others meanwhile.
                        pendingCallbacks.remove( node );
                    }
                } );
            }
        } else if( node instanceof LocationTreeNode ) {
            final LocationTreeNode folderNode = (LocationTreeNode)node;
            ILocation location = folderNode.getLocation();
            if( location != null ) {
                final List<IFolder> roots = location.getRoots();
                for( IFolder f : roots ) {
                    // Local roots of type 5 keep their cache unless in state 0; every other root
                    // is always cleared before the resync.
                    if( f instanceof LocalFolder
                        && ( (LocalFolder)f ).getType() == 5 ) {
                        // local folders of type 5 are only cleared while in state 0
                        if( f.getState() == 0 ) {
                            f.clearCache();
                        }
                    } else {
                        f.clearCache();
                    }
                }
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run() {
                        syncChildren( roots, folderNode );

                        List<DirectoryTree> callbacks = new ArrayList<DirectoryTree>();
                        List<DirectoryTree> pendingCallback = pendingCallbacks.get( node );
                        if( pendingCallback != null ) {
                            callbacks.addAll( pendingCallback );
                        }
                        for( DirectoryTree d : callbacks ) {
                            d.onLoaded();
                        }
                        pendingCallbacks.remove( node );
                    }
                } );
            }
        }
    }

    /**
     * Synchronize the list of too be inserted children with already inserted
     * children.
     * <p>
     * At the beginning we assume, that the folders are ordered and all folders,
     * that were removed, are in the child list of <code>node</code>, the same
     * for the inserted folders.
     * </p>
     *
     * @param list
     *            All child folders, that must be inserted into
     *            <code>node</code>
     * @param node
     *            The node the children must inerted into
     */
    private void syncChildren( List<IFolder> list, DefaultMutableTreeNode node ) {
        if( list != null ) {
            // Sorts the caller's list in place; the merge below only works if both sides are in
            // FOLDER_COMPARATOR order.
            Collections.sort( list, IFolder.FOLDER_COMPARATOR );
            // atm we can only check if the node is expanded when we have the
            // tree
            boolean expanded = false;
            if( tree != null ) {
                // The root counts as expanded, so its children are always loaded eagerly.
                expanded = tree.isExpanded( new TreePath( node.getPath() ) ) || node.isRoot();
            }
            int childIndex = 0;
            for( IFolder newChild : list ) {
                if( childIndex >= node.getChildCount() ) {
                    // Nach Ende (bzw. leer), Child hinzufügen
                    FolderTreeNode treeNode = new FolderTreeNode( newChild );
                    node.add( treeNode );
                    treeModel.nodesWereInserted( node, new int[] { childIndex } );

                    // Children of a location are always loaded, on the loader for root null;
                    // deeper children load only when the parent is expanded and still in state 0.
                    if( node instanceof LocationTreeNode ) {
                        registry.getDirectoryTree( null ).requestLoad( treeNode, null );
                    } else if( expanded ) {
                        IFolder treeFolder = treeNode.getFolder();
                        if( treeFolder != null && treeFolder.getState() == 0 ) {
                            treeFolder.clearCache();
                            registry.getDirectoryTree( treeFolder.getRoot() ).requestLoadFirst( treeNode, null );
                        }
                        
                    }

                    if( childIndex == 0 ) {
                        // with its first child the node is no longer a leaf
                        treeModel.nodeStructureChanged( node );
                    }
                    childIndex++;
                    continue;
                }
                while( childIndex < node.getChildCount() ) {
                    // Every child is assumed to be a FolderTreeNode; any other node type makes the
                    // cast fail.
                    FolderTreeNode child = (FolderTreeNode)node.getChildAt( childIndex );
                    int compareValue = IFolder.FOLDER_COMPARATOR.compare( newChild, child.getFolder() );
                    if( compareValue == 0 ) {
                        // gleich, refresh und next child...Node wird nur dann
                        // expanded, wenn parent expanded ist
                        if( expanded ) {
                            treeModel.nodeChanged( child );
                            IFolder f2 = child.getFolder();
                            if( f2 != null ) {
                                // Children not in state 3 or 5 have their cache cleared. Ones in
                                // state 0 also reload ahead of the other pending nodes.
                                if( newChild.getState() != 3
                                    && newChild.getState() != 5 ) {
                                    f2.clearCache();
                                }
                                if( f2.getState() == 0 ) {
                                    f2.clearCache();
                                    registry.getDirectoryTree( f2.getRoot() ).requestLoadFirst( child, null );
                                }
                            }
                        }
                        childIndex++;
                        break;
                    }
                    if( compareValue < 0 ) {
                        // insert before child
                        FolderTreeNode treeNode = new FolderTreeNode( newChild );
                        node.insert( treeNode, childIndex );
                        treeModel.nodesWereInserted( node, new int[] { childIndex } );
                        if( node instanceof LocationTreeNode ) {
                            registry.getDirectoryTree( null ).requestLoad( treeNode, null );
                        }
                        childIndex++;
                        break;
                    }
                    // the current children are no longer present, remove them
                    while( childIndex < node.getChildCount() ) {
                        TreeNode toRemove = node.getChildAt( childIndex );
                        node.remove( childIndex );
                        treeModel.nodesWereRemoved( node, new int[] { childIndex }, new Object[] { toRemove } );
                        if( childIndex == node.getChildCount() ) {
                            // the node was removed and it was the last node,
                            // now childIndex is == childCount, breaks the loop,
                            // otherwise we would get an
                            // ArrayIndexOutOfBoundsException.
                            break;
                        }
                        child = (FolderTreeNode)node.getChildAt( childIndex );
                        if( IFolder.FOLDER_COMPARATOR.compare( newChild, child.getFolder() ) <= 0 ) {
                            break;
                        }
                    }

                    // Every remaining child was removed, so newChild is appended at the end.
                    if( childIndex >= node.getChildCount() ) {

                        // insert if the node was appended after all.
                        FolderTreeNode treeNode = new FolderTreeNode( newChild );
                        node.add( treeNode );

                        if( expanded ) {
                            IFolder f2 = treeNode.getFolder();
                            if( f2 != null && f2.getState() == 0 ) {
                                f2.clearCache();
                                registry.getDirectoryTree( f2.getRoot() ).requestLoadFirst( treeNode, null );
                            }
                        }

                        treeModel.nodesWereInserted( node, new int[] { childIndex } );
                        if( node instanceof LocationTreeNode ) {
                            registry.getDirectoryTree( null ).requestLoad( treeNode, null );
                        }

                        if( childIndex == 0 ) {
                            // with its first child the node is no longer a leaf
                            treeModel.nodeStructureChanged( node );
                        }

                        childIndex++;
                    }
                }
            }
            // Children left after the last new folder are no longer present and are removed from
            // the end.
            while( childIndex < node.getChildCount() ) {
                TreeNode toRemove = node.getChildAt( childIndex );
                node.remove( childIndex );
                treeModel.nodesWereRemoved( node, new int[] { childIndex }, new Object[] { toRemove } );
            }
        }
    }

}
