/*
 * Decides during a drag whether a drop is allowed and, on drop, pastes the transferred data into
 * the folder under the pointer. Each drag event runs updateDragState, which finds the target
 * folder through getFolderAt and accepts only copy drags that carry a file flavor other than the
 * component hash. getFolderAt also tracks the highlighted tree node in dropTargetNode and in the
 * tree's "dropTargetNode" client property, clearing the previous highlight on each call. A call
 * with a null location, on drag exit or after the paste, only clears it. The drop is handed to
 * PasteDataAction and completed from its refresh callback.
 */
package com.inet.report.filechooser.transferable;

import com.inet.report.filechooser.actions.PasteDataAction;
import com.inet.report.filechooser.directorytree.DirectoryTreeView;
import com.inet.report.filechooser.directorytree.FolderNode;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Handle file drop events.
 */
public class FileDropHandler implements DropTargetListener {

    /**
     * Supplies the current folder, used both to refuse drops into that folder and as the target
     * for components that are not trees.
     */
    private final FileSelection selection;

    private final FileStructureNavigator structure;

    private final FileTransferContext transferContext;

    /**
     * Tree node currently highlighted as drop target; null when nothing is highlighted or the
     * component is not a JTree.
     */
    private FolderNode dropTargetNode;

    /**
     * Create a handler
     * 
     * @param selection the current selection
     * @param structure the structure used for this drag and drop operation
     * @param transferContext {@link FileTransferContext} the context for the transfer
     */
    public FileDropHandler( FileSelection selection, FileStructureNavigator structure, FileTransferContext transferContext ) {
        this.selection = selection;
        this.structure = structure;
        this.transferContext = transferContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dragEnter( DropTargetDragEvent dtde ) {
        updateDragState( dtde );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dragExit( DropTargetEvent dte ) {
        // A null location only removes and repaints the highlight, so no node stays marked after
        // the pointer leaves.
        getFolderAt( dte.getDropTargetContext(), null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dragOver( DropTargetDragEvent dtde ) {
        updateDragState( dtde );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drop( DropTargetDropEvent dtde ) {
        // The drop is accepted before the data is read so the transferable can be read, even if
        // the folder found below is null.
        dtde.acceptDrop( DnDConstants.ACTION_COPY );
        final Transferable transferable = dtde.getTransferable();
        final IFolder folder = getFolderAt( dtde.getDropTargetContext(), dtde.getLocation() );
        // The anonymous view's onRefresh clears the highlight and reports success once the paste
        // action refreshes its view.
        PasteDataAction pasteDataAction = new PasteDataAction( transferContext, selection, structure, folder, transferable, new DirectoryTreeView() {
            @Override
            public void onRefresh() {
                FileDropHandler.this.getFolderAt( dtde.getDropTargetContext(), null );
                dtde.dropComplete( true );
            }
        } );
        pasteDataAction.actionPerformed( new ActionEvent( dtde.getDropTargetContext().getComponent(), 0, null ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dropActionChanged( DropTargetDragEvent dtde ) {
        updateDragState( dtde );
    }

    /**
     * Rejects the drag for a missing or search folder, for the focused view's own folder, for
     * sources without copy, and for data dragged from this same component; otherwise accepts a
     * copy if a file flavor is present.
     */
    private void updateDragState( DropTargetDragEvent dtde ) {
        IFolder folder = getFolderAt( dtde.getDropTargetContext(), dtde.getLocation() );
        if( folder == null ) {
            dtde.rejectDrag();
            return;
        }
        // check for same folder
        if( folder.equals( selection.getFolder() ) ) {
            // same folder: only allow the drop if the view is not focused
            Component component = dtde.getDropTargetContext().getComponent();
            // A null component counts as focused, so a same-folder drop is then always rejected.
            boolean hasFocus = component == null || component.isFocusOwner();
            if( hasFocus ) {
                dtde.rejectDrag();
                return;
            }
        }

        // Only copy is offered by drop, so sources that cannot copy are refused.
        if( ( dtde.getSourceActions() & DnDConstants.ACTION_COPY ) == 0 ) {
            dtde.rejectDrag();
            return;
        }

        Transferable transferable = dtde.getTransferable();
        try {
            // The component hash is optional; sources without it throw and fall through to the
            // flavor check.
            Object transferData = transferable.getTransferData( FileTransferable.componentFlavor );
            Component component = dtde.getDropTargetContext().getComponent();
            // Example: a tree whose hashCode is 42 rejects a drag whose ComponentHashData also
            // holds 42, i.e. data dragged out of that same tree.
            if( component == null ? transferData == null : ( ( transferData instanceof ComponentHashData ) && ( (ComponentHashData)transferData ).getHashCode() == component.hashCode() ) ) {
                dtde.rejectDrag();
                return;
            }
        } catch( UnsupportedFlavorException | IOException e ) {
            // no component hash data
        }

        for( DataFlavor dataFlavor : FileTransferable.getSupportedFlavors() ) {
            // The component hash alone is not enough to accept; a real file flavor must also be
            // present.
            if( transferable.isDataFlavorSupported( dataFlavor ) && !FileTransferable.componentFlavor.equals( dataFlavor ) ) {
                dtde.acceptDrag( DnDConstants.ACTION_COPY );
                return;
            }
        }

        dtde.rejectDrag();
    }

    /**
     * Returns the folder under dropLoc for a JTree, or the selection's folder for other
     * components, and null for no location, no node, a non-folder node or a search folder.
     */
    private IFolder getFolderAt( DropTargetContext ctx, Point dropLoc ) {
        Component comp = ctx.getComponent();
        FolderNode oldNode = dropTargetNode;
        IFolder result;
        if( comp instanceof JTree ) {
            JTree tree = (JTree)comp;
            // The old highlight is cleared before the new node is set, so at most one node is
            // marked.
            if( dropTargetNode != null ) {
                tree.putClientProperty( "dropTargetNode", null );
                dropTargetNode = null;
            }

            if( dropLoc == null ) {
                result = null;
            } else {
                TreePath treePath = tree.getPathForLocation( dropLoc.x, dropLoc.y );
                if( treePath == null ) {
                    result = null;
                } else {
                    Object lastTreeNode = treePath.getLastPathComponent();
                    if( lastTreeNode instanceof FolderNode ) {
                        FolderNode node = (FolderNode)lastTreeNode;
                        dropTargetNode = node;
                        tree.putClientProperty( "dropTargetNode", dropTargetNode );
                        // Immediate repaint shows the new highlight while the drag is still in
                        // progress.
                        tree.paintImmediately( tree.getPathBounds( new TreePath( dropTargetNode.getPath() ) ) );
                        result = node.getFolder();
                    } else {
                        result = null;
                    }
                }
            }
            // The previously marked node is repainted only if it changed, removing its stale
            // highlight.
            if( oldNode != dropTargetNode && oldNode != null ) {
                tree.paintImmediately( tree.getPathBounds( new TreePath( oldNode.getPath() ) ) );
            }
        } else {
            result = selection.getFolder();
        }

        // Search results are not real folders, so they are never a drop target.
        if( result instanceof SearchFolder ) {
            return null;
        }
        return result;
    }

}
