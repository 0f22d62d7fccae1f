/*
 * A tree node wrapping one RepositoryFolder whose child nodes are built from the folder's
 * sub-folders on demand. The first getChildCount call loads the children once. refresh reloads
 * them later by merging the newly listed, name-sorted folders into the existing sorted children:
 * matching nodes are kept, new ones inserted and vanished ones removed. Each change is reported to
 * the tree model when one is given.
 */
package com.inet.remote.gui.modules.repositorybrowser.directorytree;

import com.inet.report.repository.RepositoryFolder;

import echopointng.Tree;
import echopointng.tree.DefaultMutableTreeNode;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.TreeNode;
import echopointng.tree.TreePath;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Tree node that lazy load the child nodes.
 */
public class DirectoryTreeNode extends DefaultMutableTreeNode {

    private RepositoryFolder repository;
    /**
     * Set before loading, so a getChildCount call reached while children are being added returns
     * the partial count instead of loading again.
     */
    private boolean childrenLoaded = false;

    /**
     * Orders folders by getName2, ignoring case. Both the sort and the merge use it, so children
     * stay in list order, and names that differ only in case count as the same folder.
     */
    private static final Comparator NAME_COMPARATOR = new Comparator()
    {

        public int compareNames( RepositoryFolder output1, RepositoryFolder output2 )
         {
           return output1.getName2().compareToIgnoreCase( output2.getName2() );
         }

        public int compare( Object output1, Object output2 )
         {
           return compareNames( (RepositoryFolder)output1, (RepositoryFolder)output2 );
         }
    };

    /**
     * @param repository the folder for this node
     */
    public DirectoryTreeNode(RepositoryFolder repository) {
        super( repository );
        this.repository = repository;
    }

    /**
     * The same as super.getChildCount but will load the child nodes before count them.
     */
    @Override
    public int getChildCount() {
        if (!childrenLoaded) {
            childrenLoaded = true;
            loadChildren( null, null );
        }
        return super.getChildCount();
    }

    /**
     * Loads the children from the repository and inserts them into this node.
     */
    private void loadChildren( DefaultTreeModel key, Tree value ) {
      // key is the model to notify and value is the tree whose expansion state controls deeper
      // refreshing. Both are null on the first lazy load, so that load sends no events.
      if( repository == null )
      {
        return;
      }
        List folders = repository.listFolders();

        if (folders == null)
            return;

        Collections.sort( folders, NAME_COMPARATOR );
        // Existing matching children are refreshed recursively only when this node is shown
        // expanded.
        boolean expanded = false;
        if( value != null )
            expanded = value.isExpanded( new TreePath( getPath() ) );
        int pos =0;
        for( Iterator it = folders.iterator(); it.hasNext(); )
        {
          RepositoryFolder source = (RepositoryFolder)it.next();
          // merge the sorted folder list with the sorted child nodes
          while( true )
          {
            if(pos== super.getChildCount())
            {
                DirectoryTreeNode target = new DirectoryTreeNode(source);
                add(target);

                if (key != null)
                {
                    target.refresh(key, value);

                    if (expanded)
                        key.nodesWereInserted(this, new int[]{pos});

                    // pos 0 when appending means the node had no children, so its whole structure
                    // is reported as changed.
                    if( pos== 0 )
                        key.nodeStructureChanged( this );
                }
                pos++;
                break;
            }
            DirectoryTreeNode current = (DirectoryTreeNode)super.getChildAt(pos);
            int compare = NAME_COMPARATOR.compare( source, current.getRepository() );
            if(compare == 0)
            {
              if(expanded)
              {
                if(key!=null) 
                  key.nodeChanged( current );
                current.refresh( key, value );
              }
              pos++;
              break;
            }
            else if(compare<0)
            {
              DirectoryTreeNode target = new DirectoryTreeNode(source);
              insert( target, pos );
              if( key != null )
              {
                key.nodesWereInserted( this, new int[]{pos} );
              }
              // Inserted nodes are refreshed only when this node is expanded. Appended nodes are
              // refreshed whenever a model is given.
              if(expanded)
                target.refresh( key, value );
              pos++;
              break;
            }
            else
            {
              while( pos< super.getChildCount() )
              {
                TreeNode delete = super.getChildAt( pos );
                remove( pos );
                if( key != null )
                  key.nodesWereRemoved( this, new int[]{pos}, new Object[]{delete} );
                if(pos==super.getChildCount())
                  break;
                DirectoryTreeNode nextCompare = (DirectoryTreeNode)super.getChildAt( pos );
                compare = NAME_COMPARATOR.compare( source, nextCompare.getRepository() );
                if(compare<=0)
                  break;
              }
            }
          }
        }
        // Children left after the last listed folder no longer exist and are removed from the end.
        while( pos< super.getChildCount() )
        {
          TreeNode delete = super.getChildAt( pos );
          remove( pos );
          if( key != null )
            key.nodesWereRemoved( this, new int[]{pos}, new Object[]{delete} );
          
        }
    }

    public RepositoryFolder getRepository() {
        return repository;
    }

    /**
     * refresh all nodes under this node
     *
     * @param model
     * @param tree
     */
    public void refresh( DefaultTreeModel model, Tree tree ) {
      // A visible folder hands off to its parent node, so reloading starts at the highest ancestor
      // that is hidden or has no DirectoryTreeNode parent, and then spreads back down through
      // loadChildren.
      if( !repository.isHidden() )
      {
        TreeNode parent = getParent();
        if( parent instanceof DirectoryTreeNode )
        {
          ( (DirectoryTreeNode)parent ).refresh( model, tree );
          return;
        }
      }
        loadChildren( model, tree );
    }
}
