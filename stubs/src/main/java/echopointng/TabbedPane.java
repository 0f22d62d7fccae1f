// Stand-in for the EchoPointNG library class echopointng.TabbedPane, which no served artifact
// offers. It holds only the members the web GUI calls.
package echopointng;

import echopointng.tabbedpane.DefaultTabModel;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.button.AbstractButton;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * A row of tabs above the content of the selected tab. Clicking a tab that is a button selects
 * it. A change of the selection is told to the property change listeners with no property name.
 */
public class TabbedPane extends ContainerEx {

    private static final long serialVersionUID = 1L;

    private final ContainerEx tabArea = new ContainerEx();

    private final ContainerEx contentArea = new ContainerEx();

    private DefaultTabModel model;

    private int selectedIndex = -1;

    private final ActionListener tabListener = new ActionListener() {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed( ActionEvent e ) {
            for( int i = 0; i < model.size(); i++ ) {
                if( model.getTabAt( i ) == e.getSource() ) {
                    setSelectedIndex( i );
                    return;
                }
            }
        }
    };

    /**
     * A pane with an empty model.
     */
    public TabbedPane() {
        tabArea.setProperty( PROPERTY_HORIZONTAL, Boolean.TRUE );
        contentArea.setWidth( new nextapp.echo2.app.Extent( 100, nextapp.echo2.app.Extent.PERCENT ) );
        super.add( tabArea, -1 );
        super.add( contentArea, -1 );
        setModel( new DefaultTabModel() );
    }

    /**
     * @param newModel the tabs
     */
    public void setModel( DefaultTabModel newModel ) {
        if( model != null ) {
            model.setTabbedPane( null );
        }
        model = newModel;
        model.setTabbedPane( this );
        selectedIndex = model.size() > 0 ? 0 : -1;
        modelChanged();
    }

    /**
     * @return the tabs
     */
    public DefaultTabModel getModel() {
        return model;
    }

    /**
     * @param index the index of the tab to show
     */
    public void setSelectedIndex( int index ) {
        int old = selectedIndex;
        selectedIndex = index;
        layoutTabs();
        if( old != index ) {
            firePropertyChange( null, Integer.valueOf( old ), Integer.valueOf( index ) );
        }
    }

    /**
     * @return the index of the shown tab or -1
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * @param spacing the space between the tabs in pixels
     */
    public void setTabSpacing( int spacing ) {
        tabArea.setProperty( PROPERTY_CELL_SPACING, new nextapp.echo2.app.Extent( spacing ) );
    }

    /**
     * Lays out the tabs anew after a change of the model.
     */
    public void modelChanged() {
        if( selectedIndex >= model.size() ) {
            selectedIndex = model.size() - 1;
        } else if( selectedIndex < 0 && model.size() > 0 ) {
            selectedIndex = 0;
        }
        layoutTabs();
    }

    /**
     * Puts the tab components into the tab row and the selected content below.
     */
    private void layoutTabs() {
        tabArea.removeAll();
        contentArea.removeAll();
        for( int i = 0; i < model.size(); i++ ) {
            Component tab = model.getTabAt( i );
            if( tab.getParent() != null ) {
                tab.getParent().remove( tab );
            }
            if( tab instanceof AbstractButton ) {
                ((AbstractButton)tab).removeActionListener( tabListener );
                ((AbstractButton)tab).addActionListener( tabListener );
            }
            tabArea.add( tab );
            model.paintTab( this, i, i == selectedIndex );
        }
        Component content = model.getTabContentAt( selectedIndex );
        if( content != null ) {
            if( content.getParent() != null ) {
                content.getParent().remove( content );
            }
            contentArea.add( content );
        }
    }

    /**
     * Greys out the tabs with the pane.
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        for( int i = 0; model != null && i < model.size(); i++ ) {
            model.getTabAt( i ).setEnabled( enabled );
        }
    }
}
