package com.inet.report.filechooser.transferable;

import com.inet.report.filechooser.actions.PasteFilesAction;
import com.inet.report.filechooser.directorytree.DirectoryTree;
import com.inet.report.filechooser.directorytree.FolderTreeNode;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;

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
 * Drop listener for pasting files.
 */
public class FileDropTargetListener implements DropTargetListener{
  /**
   * The selection model.
   */
  private final SelectionModel selection;

  /**
   * The structure.
   */
  private final FileStructure structure;

  /**
   * The drop target node.
   */
  private FolderTreeNode dropTargetNode;

  /**
   * The file chooser context.
   */
  private final FileClipboardPaste context;

  /**
   * Creates a new drop listener.
   * @param selection The selection model.
   * @param structure The structure.
   * @param context The file chooser context.
   */
  public FileDropTargetListener( SelectionModel selection, FileStructure structure, FileClipboardPaste context ) {
    this.selection = selection;
    this.structure = structure;
    this.context = context;
  }

  /**
   * Determine if the drag is allowed.
   * @param dtde The drag event.
   */
  @Override
  public void dragEnter( DropTargetDragEvent dtde ) {
    updateDragState( dtde );
  }

  /**
   * Reset the drop target.
   * @param dte The event.
   */
  @Override
  public void dragExit( DropTargetEvent dte ) {
    findDropFolder( dte.getDropTargetContext(), null );
  }

  /**
   * Updates the drop state values.
   * @param dtde The event.
   */
  @Override
  public void dragOver( DropTargetDragEvent dtde ) {
    updateDragState( dtde );
  }

  /**
   * Accept the drop and paste the transferred files.
   * @param event The drop event.
   */
  @Override
  public void drop( final DropTargetDropEvent event ) {
    // The drop is accepted before the paste runs; the paste callback below completes it.
    event.acceptDrop( DnDConstants.ACTION_COPY );

    Transferable transferable = event.getTransferable();

    IFolder destination = findDropFolder( event.getDropTargetContext(), event.getLocation() );

    //paste the files
    PasteFilesAction action = new PasteFilesAction( context, selection, structure, destination, transferable, new DirectoryTree() {
      @Override
      public void pasteFinished() {
        // Passing a null point clears the highlighted node once the paste has finished.
        findDropFolder( event.getDropTargetContext(), null );
        // The drop is only reported complete from this callback, so it is signalled whenever the
        // paste action invokes it.
        event.dropComplete( true );
      }
    } );

    // The tree or list component becomes the event source, so the paste action can use it as its
    // parent.
    ActionEvent command = new ActionEvent( event.getDropTargetContext().getComponent(), 0, null );

    action.actionPerformed( command );
  }

  /**
   * Determine if the drag is allowed.
   * @param dtde The drag event.
   */
  @Override
  public void dropActionChanged( DropTargetDragEvent dtde ) {
    updateDragState( dtde );
  }

  /**
   * Updates the drop state values.
   * @param dtde The event.
   */
  private void updateDragState( DropTargetDragEvent dtde ) {
    IFolder destination = findDropFolder( dtde.getDropTargetContext(), dtde.getLocation() );
    if( destination == null ) {
      dtde.rejectDrag();
      return;
    }
    // Only copy is supported; a source that cannot copy is rejected even over a valid folder.
    if( ( dtde.getSourceActions() & DnDConstants.ACTION_COPY ) == 0 ) {
      dtde.rejectDrag();
      return;
    }

    Transferable transferable = dtde.getTransferable();

    try {
      // Reads the token naming the source component, so a drag back onto the same component can be
      // refused.
      Object sourceFolder = transferable.getTransferData( FileTransferable.componentFlavor );

      Component component = dtde.getDropTargetContext().getComponent();
      if( component == null ) {
        if( sourceFolder == null ) {
          // A component is needed to compare hashes; without one, only an absent token allows the
          // drag.
          dtde.rejectDrag();//drop on itself is not supported
          return;
        }
      } else {
        if( sourceFolder instanceof ComponentHashToken && ( (ComponentHashToken)sourceFolder ).getComponentHash() == component.hashCode() ) {
          dtde.rejectDrag();//drop on itself is not supported
          return;
        }
      }
    } catch( UnsupportedFlavorException | IOException ignore ) {
    }

    // The component flavor alone carries no files, so a transferable offering only that flavor is
    // rejected.
    for( DataFlavor flavor : FileTransferable.getFlavors() ) {
      if( transferable.isDataFlavorSupported( flavor ) ) {
        if( FileTransferable.componentFlavor.equals( flavor ) ) {
          continue;
        }
        dtde.acceptDrag( DnDConstants.ACTION_COPY );
        return;
      }
    }
    dtde.rejectDrag();
  }

  /**
   * Finds the folder at the given drop location and updates the highlighted drop target node.
   * @param dtc The drop target context.
   * @param point The drop location or null to reset the highlighting.
   * @return The destination folder or null if no drop is possible.
   */
  private IFolder findDropFolder( DropTargetContext dtc, Point point ) {
    Component component = dtc.getComponent();
    FolderTreeNode oldNode = dropTargetNode;
    IFolder destination = null;
    // On a tree the folder under the pointer is the target; any other component uses the current
    // folder.
    if( component instanceof JTree ) {
      JTree tree = (JTree)component;

      // The old highlight is cleared first so only one node is ever marked as the drop target.
      if( dropTargetNode != null ) {
        tree.putClientProperty( "dropTargetNode", null );
        dropTargetNode = null;
      }

      if( point != null ) {
        TreePath path = tree.getPathForLocation( point.x, point.y );
        if( path != null ) {
          Object node = path.getLastPathComponent();
          if( node instanceof FolderTreeNode ) {
            FolderTreeNode treeNode = (FolderTreeNode)node;

            dropTargetNode = treeNode;
            tree.putClientProperty( "dropTargetNode", dropTargetNode );
            // Repaints at once so the highlight follows the pointer during the drag.
            tree.paintImmediately( tree.getPathBounds( new TreePath( dropTargetNode.getPath() ) ) );

            destination = treeNode.getFolder();
          }
        }
      }

      // The old node is repainted only if it changed, removing its stale highlight.
      if( oldNode != dropTargetNode ) {
        if( oldNode != null ) {
          tree.paintImmediately( tree.getPathBounds( new TreePath( oldNode.getPath() ) ) );
        }
      }
    } else {
      destination = selection.getCurrentFolder();
    }

    //no destination possible
    if( destination instanceof SearchFolder ) {
      return null;
    }

    return destination;
  }
}
