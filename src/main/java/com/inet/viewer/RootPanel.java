package com.inet.viewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Panel;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

/**
 * An AWT panel that hosts a {@link JRootPane}.
 */
public class RootPanel extends Panel implements Accessible, RootPaneContainer
{
    /**
     * The <code>rootPane</code> property.
     */
    protected JRootPane rootPane;

    /**
     * If <code>true</code> then calls to <code>add</code> and <code>setLayout</code> throw an error. This is
     * initially <code>false</code>, but is set to <code>true</code> when the <code>RootPane</code> is added.
     * 
     * @see #setRootPaneCheckingEnabled
     * @see #addImpl
     */
    protected boolean rootPaneCheckingEnabled = false;

    /**
     * Creates a root panel.
     * 
     * @exception HeadlessException if the {@code GraphicsEnvironment.isHeadless()} method returns true
     */
    public RootPanel() throws HeadlessException
    {
        super();
        // The JApplet is discarded. Its constructor throws HeadlessException in a headless
        // environment, which this constructor declares.
        new JApplet();

        setForeground( Color.black );
        setBackground( Color.white );

        setLocale( JComponent.getDefaultLocale() );
        // Layout and root pane must be installed before checking is switched on, because
        // afterwards setLayout and add throw an Error.
        setLayout( new BorderLayout() );
        setRootPane( createRootPane() );
        setRootPaneCheckingEnabled( true );
        setFocusCycleRoot( true );
        // As a focus cycle root with the default policy, Tab traversal stays inside this panel.
        setFocusTraversalPolicy( KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalPolicy() );
        // Key events are delivered to this component even when no key listener is registered.
        enableEvents( AWTEvent.KEY_EVENT_MASK );
    }

    /**
     * Called by the constructor methods to create the default <code>rootPane</code>.
     * 
     * @return the default <code>rootPane</code>
     */
    protected JRootPane createRootPane()
    {
        return new JRootPane();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update( Graphics g )
    {
        // Paints directly instead of letting AWT clear the area to the background first.
        paint( g );
    }

    /**
     * Returns <code>true</code> if calls to <code>add</code> and <code>setLayout</code> are rejected.
     * 
     * @return the value as defined above
     * @see #setLayout
     * @see #setRootPaneCheckingEnabled
     * @see #addImpl
     */
    protected boolean isRootPaneCheckingEnabled()
    {
        return rootPaneCheckingEnabled;
    }

    /**
     * Sets <code>rootPaneCheckingEnabled</code>. This is initially <code>false</code> but is set to
     * <code>true</code> by the constructor.
     * 
     * @see #isRootPaneCheckingEnabled
     * @see #setLayout
     * @param enabled whether checking is enabled
     */
    protected void setRootPaneCheckingEnabled( boolean enabled )
    {
        rootPaneCheckingEnabled = enabled;
    }

    private Error noDirectAccessError( String methodName )
    {
        String className = getClass().getName();
        // Uses the runtime class name, so a subclass reports itself, e.g. "Do not use X.add() use
        // X.getContentPane().add() instead".
        return new Error( "Do not use " + className + "." + methodName + "() use " + className + ".getContentPane()." + methodName
                          + "() instead" );
    }

    /**
     * Checks the adding operation, if the adding operation is allowed then the parent method (
     * {@link #addImpl(Component, Object, int)} will execute the specific operation.
     */
    @Override
    protected void addImpl( Component comp, Object constraints, int index )
    {
        // Every add overload ends in addImpl, so once checking is on, any direct add throws.
        if( isRootPaneCheckingEnabled() )
        {
            throw noDirectAccessError( "add" );
        }
        else
        {
            super.addImpl( comp, constraints, index );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( Component comp )
    {
        // Only the root pane is removed from the panel itself; all other components are removed
        // from the content pane. Removal is never blocked by checking.
        if( comp == rootPane )
        {
            super.remove( comp );
        }
        else
        {
            getContentPane().remove( comp );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLayout( LayoutManager manager )
    {
        if( isRootPaneCheckingEnabled() )
        {
            throw noDirectAccessError( "setLayout" );
        }
        else
        {
            super.setLayout( manager );
        }
    }

    /**
     * Returns the <code>rootPane</code> object for this frame.
     * 
     * @return the <code>rootPane</code> property
     * @see #setRootPane
     * @see RootPaneContainer#getRootPane
     */
    @Override
    public JRootPane getRootPane()
    {
        return rootPane;
    }

    /**
     * Removes the old <code>rootPane</code> (if it exists) and adds a new one.
     * <p>
     * This method is called once in the constructor.
     * 
     * @see #getRootPane
     * @see RootPaneContainer#getRootPane
     */
    protected void setRootPane( JRootPane root )
    {
        // Removing the old root pane goes straight to the panel, since it matches rootPane in
        // remove.
        if( rootPane != null )
        {
            remove( rootPane );
        }
        rootPane = root;
        // A null root leaves no root pane; the content, layered and glass pane accessors below
        // require one.
        if( rootPane != null )
        {
            boolean checkingEnabled = isRootPaneCheckingEnabled();
            try
            {
                // Checking is switched off only for this add, and the previous state is restored
                // even if add throws.
                setRootPaneCheckingEnabled( false );
                add( rootPane, BorderLayout.CENTER );
            }
            finally
            {
                setRootPaneCheckingEnabled( checkingEnabled );
            }
        }
    }

    /**
     * Returns the <code>contentPane</code> object for this frame.
     * 
     * @return the <code>contentPane</code> property
     * @see RootPaneContainer#setContentPane
     * @see JRootPane#getContentPane
     * @see RootPaneContainer#getContentPane
     */
    @Override
    public Container getContentPane()
    {
        return getRootPane().getContentPane();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentPane( Container contentPane )
    {
        getRootPane().setContentPane( contentPane );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JLayeredPane getLayeredPane()
    {
        return getRootPane().getLayeredPane();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLayeredPane( JLayeredPane layeredPane )
    {
        getRootPane().setLayeredPane( layeredPane );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getGlassPane()
    {
        return getRootPane().getGlassPane();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGlassPane( Component glassPane )
    {
        getRootPane().setGlassPane( glassPane );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String paramString()
    {
        String rootPaneString = (rootPane != null ? rootPane.toString() : "");
        String rootPaneCheckingEnabledString = (rootPaneCheckingEnabled ? "true" : "false");

        return super.paramString() + ",rootPane=" + rootPaneString + ",rootPaneCheckingEnabled=" + rootPaneCheckingEnabledString;
    }

    /***************************************************************/
    /*                                                             */
    /* Accessibility Support */
    /*                                                             */
    /***************************************************************/

    /**
     * The accessible context property.
     */
    protected AccessibleContext accessibleContext = null;

    /**
     * Gets the AccessibleContext associated with this RootPanel. A new AccessibleRootPanel instance is created if
     * necessary.
     * 
     * @return an AccessibleRootPanel that serves as the AccessibleContext of this RootPanel
     */
    @Override
    public AccessibleContext getAccessibleContext()
    {
        if( accessibleContext == null )
        {
            // Created lazily on first request and then reused.
            accessibleContext = new AccessibleRootPanel();
        }
        return accessibleContext;
    }

    /**
     * This class implements accessibility support for the <code>RootPanel</code> class. It provides an
     * implementation of the Java Accessibility API appropriate to RootPanel containers.
     */
    protected class AccessibleRootPanel extends AccessibleAWTPanel
    {

        /**
         * Get the role of this object.
         * 
         * @return an instance of AccessibleRole describing the role of the object
         * @see javax.accessibility.AccessibleRole
         */
        @Override
        public AccessibleRole getAccessibleRole()
        {
            // Reported as a frame, and ACTIVE is always added to the state set.
            return AccessibleRole.FRAME;
        }

        @Override
        public AccessibleStateSet getAccessibleStateSet()
        {
            AccessibleStateSet currentSet = super.getAccessibleStateSet();
            currentSet.add( AccessibleState.ACTIVE );
            return currentSet;
        }
    }
}
