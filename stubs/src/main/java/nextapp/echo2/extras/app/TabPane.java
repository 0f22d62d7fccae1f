// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.app.TabPane, which no served artifact offers. It
// holds only the members the web GUI calls.
package nextapp.echo2.extras.app;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Pane;
import nextapp.echo2.app.PaneContainer;

/**
 * Shows one of its children, the active tab, below a row of the titles of all children; a title
 * comes from the TabPaneLayoutData of the child. The TabPanePeer stand-in renders it.
 */
public class TabPane extends Component implements Pane, PaneContainer {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_ACTIVE_TAB_INDEX = "activeTabIndex";

    public static final String PROPERTY_TAB_ACTIVE_BACKGROUND = "tabActiveBackground";

    public static final String PROPERTY_TAB_ACTIVE_BACKGROUND_IMAGE = "tabActiveBackgroundImage";

    public static final String PROPERTY_TAB_ACTIVE_BORDER = "tabActiveBorder";

    public static final String PROPERTY_TAB_ACTIVE_FOREGROUND = "tabActiveForeground";

    public static final String PROPERTY_TAB_INACTIVE_BACKGROUND = "tabInactiveBackground";

    public static final String PROPERTY_TAB_INACTIVE_BACKGROUND_IMAGE = "tabInactiveBackgroundImage";

    public static final String PROPERTY_TAB_INACTIVE_BORDER = "tabInactiveBorder";

    public static final String PROPERTY_TAB_INACTIVE_FOREGROUND = "tabInactiveForeground";

    /** The input of a click on a tab title; its value is the index of the tab. */
    public static final String INPUT_TAB_SELECT = "tabSelect";

    /**
     * @return the index of the shown tab, 0 if none is set
     */
    public int getActiveTabIndex() {
        Integer index = (Integer)getProperty( PROPERTY_ACTIVE_TAB_INDEX );
        return index == null ? 0 : index.intValue();
    }

    /**
     * @param index the index of the tab to show
     */
    public void setActiveTabIndex( int index ) {
        setProperty( PROPERTY_ACTIVE_TAB_INDEX, Integer.valueOf( index ) );
    }

    /**
     * Selects the clicked tab.
     * {@inheritDoc}
     */
    @Override
    public void processInput( String inputName, Object inputValue ) {
        if( INPUT_TAB_SELECT.equals( inputName ) && inputValue != null ) {
            int index = Integer.parseInt( inputValue.toString() );
            if( index >= 0 && index < getComponentCount() ) {
                setActiveTabIndex( index );
            }
        } else {
            super.processInput( inputName, inputValue );
        }
    }
}
