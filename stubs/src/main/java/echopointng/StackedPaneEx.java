// Stand-in for the EchoPointNG library class echopointng.StackedPaneEx, which no served artifact
// offers. It holds only the members the web GUI calls.
package echopointng;

import nextapp.echo2.app.Component;

/**
 * A stack of components of which only the top one is shown. Pushing a component that is already
 * in the stack brings it to the top.
 */
public class StackedPaneEx extends ContainerEx {

    private static final long serialVersionUID = 1L;

    /**
     * An empty stack that fills its parent.
     */
    public StackedPaneEx() {
        setWidth( new nextapp.echo2.app.Extent( 100, nextapp.echo2.app.Extent.PERCENT ) );
        setHeight( new nextapp.echo2.app.Extent( 100, nextapp.echo2.app.Extent.PERCENT ) );
        setScrollBarPolicy( SCROLLBARS_AUTO );
    }

    /**
     * Puts the component on top of the stack and shows it alone.
     * @param component the component
     */
    public void push( Component component ) {
        if( component.getParent() == this ) {
            super.remove( component );
        }
        super.add( component, -1 );
        showTop();
    }

    /**
     * Removes the top component and shows the one below.
     * @return the removed component or null if the stack is empty
     */
    public Component pop() {
        Component top = peek();
        if( top != null ) {
            super.remove( top );
            showTop();
        }
        return top;
    }

    /**
     * @return the top component or null if the stack is empty
     */
    public Component peek() {
        int count = getComponentCount();
        return count == 0 ? null : getComponent( count - 1 );
    }

    /**
     * Adds the component at the top of the stack.
     * {@inheritDoc}
     */
    @Override
    public void add( Component component, int index ) {
        super.add( component, index );
        showTop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( Component component ) {
        super.remove( component );
        showTop();
    }

    /**
     * Shows the top component alone.
     */
    private void showTop() {
        int count = getComponentCount();
        for( int i = 0; i < count; i++ ) {
            getComponent( i ).setVisible( i == count - 1 );
        }
    }
}
