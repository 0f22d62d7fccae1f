// Stand-in for the EchoPointNG library class echopointng.tree.DefaultTreeSelectionModel, which no
// served artifact offers. It holds only the members the web GUI calls.
package echopointng.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the selected paths of a tree and tells its listeners of each change.
 */
public class DefaultTreeSelectionModel implements TreeSelectionModel, Serializable {

    private static final long serialVersionUID = 1L;

    private int selectionMode = DISCONTIGUOUS_TREE_SELECTION;

    private final Set<TreePath> selection = new LinkedHashSet<>();

    private final List<TreeSelectionListener> listeners = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelectionMode( int mode ) {
        selectionMode = mode;
        if( mode == SINGLE_TREE_SELECTION && selection.size() > 1 ) {
            setSelectionPath( getSelectionPath() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSelectionMode() {
        return selectionMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelectionPath( TreePath path ) {
        setSelectionPaths( path == null ? new TreePath[0] : new TreePath[] { path } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelectionPaths( TreePath[] paths ) {
        Set<TreePath> newSelection = new LinkedHashSet<>();
        if( paths != null ) {
            for( TreePath path : paths ) {
                if( path != null ) {
                    newSelection.add( path );
                    if( selectionMode == SINGLE_TREE_SELECTION ) {
                        break;
                    }
                }
            }
        }
        change( newSelection );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSelectionPath( TreePath path ) {
        if( path == null || selection.contains( path ) ) {
            return;
        }
        if( selectionMode == SINGLE_TREE_SELECTION ) {
            setSelectionPath( path );
            return;
        }
        Set<TreePath> newSelection = new LinkedHashSet<>( selection );
        newSelection.add( path );
        change( newSelection );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeSelectionPath( TreePath path ) {
        if( path != null && selection.contains( path ) ) {
            Set<TreePath> newSelection = new LinkedHashSet<>( selection );
            newSelection.remove( path );
            change( newSelection );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreePath getSelectionPath() {
        return selection.isEmpty() ? null : selection.iterator().next();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreePath[] getSelectionPaths() {
        return selection.isEmpty() ? null : selection.toArray( new TreePath[selection.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSelectionCount() {
        return selection.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPathSelected( TreePath path ) {
        return path != null && selection.contains( path );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSelectionEmpty() {
        return selection.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearSelection() {
        change( new LinkedHashSet<>() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTreeSelectionListener( TreeSelectionListener listener ) {
        listeners.add( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTreeSelectionListener( TreeSelectionListener listener ) {
        listeners.remove( listener );
    }

    /**
     * Takes over the new selection and tells the listeners which paths were added and removed.
     * @param newSelection the new selection
     */
    private void change( Set<TreePath> newSelection ) {
        if( newSelection.equals( selection ) ) {
            return;
        }
        TreePath oldLead = getSelectionPath();
        List<TreePath> changed = new ArrayList<>();
        List<Boolean> added = new ArrayList<>();
        for( TreePath path : newSelection ) {
            if( !selection.contains( path ) ) {
                changed.add( path );
                added.add( Boolean.TRUE );
            }
        }
        for( TreePath path : selection ) {
            if( !newSelection.contains( path ) ) {
                changed.add( path );
                added.add( Boolean.FALSE );
            }
        }
        selection.clear();
        selection.addAll( newSelection );
        boolean[] areNew = new boolean[added.size()];
        for( int i = 0; i < areNew.length; i++ ) {
            areNew[i] = added.get( i ).booleanValue();
        }
        TreeSelectionEvent event = new TreeSelectionEvent( this, changed.toArray( new TreePath[changed.size()] ), areNew,
                                                           oldLead, getSelectionPath() );
        for( TreeSelectionListener listener : new ArrayList<>( listeners ) ) {
            listener.valueChanged( event );
        }
    }
}
