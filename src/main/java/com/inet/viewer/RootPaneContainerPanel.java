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
 * An implementation to support {@link RootPaneContainer} and {@link Accessible} for a non-Frame class
 */
public class RootPaneContainerPanel extends Panel implements Accessible, RootPaneContainer 
{
    /**
     * The <code>rootPane</code> property.
     */
    protected JRootPane             rootPane;
    /**
     * If <code>true</code> then calls to <code>add</code> and <code>setLayout</code> throw an error; the
     * <code>contentPane</code> has to be used instead. This is initially <code>false</code>, but is set to
     * <code>true</code> when the <code>RootPaneContainer</code> is constructed.
     *
     * @see #isRootPaneCheckingEnabled
     * @see #setRootPaneCheckingEnabled
     * @see #addImpl
     */
    protected boolean               rootPaneCheckingEnabled = false;

    /**
     * Creates a Panel which contains a {@link JRootPane} component
     * 
     * @throws HeadlessException
     */
    public RootPaneContainerPanel() throws HeadlessException 
    {
        // The created JApplet is never used; only the side effects of its construction remain.
        new JApplet();
        setForeground( Color.black );
        setBackground( Color.white );
        setLocale( JComponent.getDefaultLocale() );
        // setLayout must be called before root pane checking is switched on, or it would throw the
        // unsupported method error.
        setLayout( new BorderLayout() );
        // setRootPane temporarily disables checking to add the root pane, then restores the
        // previous setting.
        setRootPane(createRootPane());
        // From here on add and setLayout throw, so children must go to the content pane.
        setRootPaneCheckingEnabled( true );
        setFocusCycleRoot( true );
        // The panel is its own focus cycle root and uses the current default traversal policy, so
        // keyboard focus stays within it.
        setFocusTraversalPolicy( KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalPolicy() );
        enableEvents( AWTEvent.KEY_EVENT_MASK );
    }

    /**
     * Called by the constructor methods to create the default <code>rootPane</code>.
     */
    protected JRootPane createRootPane()
    {
        return new JRootPane();
    }

    /**
     * Paints without clearing the background first.
     */
    @Override
    public void update( Graphics g )
    {
        // Skipping the AWT background clear before painting avoids flicker, since the root pane
        // paints the whole area.
        paint( g );
    }

    /**
     * Returns whether calls to <code>add</code> and <code>setLayout</code> are rejected.
     *
     * @return true if <code>add</code> and <code>setLayout</code> throw an error; false otherwise
     * @see #addImpl
     * @see #setRootPaneCheckingEnabled
     */
    protected boolean isRootPaneCheckingEnabled()
    {
        return rootPaneCheckingEnabled;
    }

    /**
     * Sets whether calls to <code>add</code> and <code>setLayout</code> are rejected.
     *
     * @param enabled true if <code>add</code> and <code>setLayout</code> should throw an error, false if they should operate
     *            directly on the <code>RootPaneContainer</code>.
     * @see #addImpl
     * @see #isRootPaneCheckingEnabled
     */
    protected void setRootPaneCheckingEnabled( boolean enabled )
    {
        rootPaneCheckingEnabled = enabled;
    }

    /**
     * The error names the runtime class, so subclasses get messages with their own name.
     */
    private Error unsupportedMethodError( String name )
    {
        String clsName = getClass().getName();
        return new Error( "Do not use " + clsName + "." + name + "() use " + clsName + ".getContentPane()." + name
            + "() instead" );
    }

    /**
     * Throws an error if <code>rootPaneChecking</code> is true, otherwise adds the component directly.
     *
     * @see #setRootPaneCheckingEnabled
     * @see #isRootPaneCheckingEnabled
     */
    @Override
    protected void addImpl( Component comp, Object constraints, int index )
    {
        if( isRootPaneCheckingEnabled() )
        {
            throw unsupportedMethodError( "add" );
        }
        else
        {
            super.addImpl( comp, constraints, index );
        }
    }

    /**
     * Removes the specified component from the container. If <code>comp</code> is not the <code>rootPane</code>, this will
     * forward the call to the <code>contentPane</code>. This will do nothing if <code>comp</code> is not a child of this
     * panel or the <code>contentPane</code>.
     *
     * @param comp the component to be removed
     * @throws NullPointerException if <code>comp</code> is null
     * @see #add
     * @see #getContentPane
     */
    @Override
    public void remove( Component comp )
    {
        // Only the root pane itself is removed from this panel; every other component is removed
        // from the content pane.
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
     * Throws an error if <code>rootPaneChecking</code> is true, otherwise sets the layout of this panel.
     *
     * @see #setRootPaneCheckingEnabled
     * @see #isRootPaneCheckingEnabled
     */
    @Override
    public void setLayout( LayoutManager manager )
    {
        if( isRootPaneCheckingEnabled() )
        {
            throw unsupportedMethodError( "setLayout" );
        }
        else
        {
            super.setLayout( manager );
        }
    }

    @Override
    public JRootPane getRootPane()
    {
        return rootPane;
    }

    /**
     * Sets the <code>rootPane</code> property for this panel.
     *
     * @param root the new <code>rootPane</code> property
     */
    protected void setRootPane( JRootPane root )
    {
        // Removing the old root pane goes through remove, which handles it directly rather than
        // forwarding it to the content pane.
        if( rootPane != null )
        {
            remove( rootPane );
        }
        rootPane = root;
        if( rootPane != null )
        {
            boolean checkingEnabled = isRootPaneCheckingEnabled();
            try
            {
                // The finally block restores the checking flag even when add fails.
                setRootPaneCheckingEnabled( false );
                add( rootPane, BorderLayout.CENTER );
            }
            finally
            {
                setRootPaneCheckingEnabled( checkingEnabled );
            }
        }
    }

    @Override
    public Container getContentPane()
    {
        // Like the other pane accessors, this throws a NullPointerException if the root pane was
        // set to null.
        return getRootPane().getContentPane();
    }

    @Override
    public void setContentPane( Container contentPane )
    {
        getRootPane().setContentPane( contentPane );
    }

    @Override
    public JLayeredPane getLayeredPane()
    {
        return getRootPane().getLayeredPane();
    }

    @Override
    public void setLayeredPane( JLayeredPane layeredPane )
    {
        getRootPane().setLayeredPane( layeredPane );
    }

    @Override
    public Component getGlassPane()
    {
        return getRootPane().getGlassPane();
    }

    @Override
    public void setGlassPane( Component glassPane )
    {
        getRootPane().setGlassPane( glassPane );
    }

    /**
     * Returns a string representation of this panel. This method is intended to be used only for debugging
     * purposes, and the content and format of the returned string may vary between implementations. The returned string may be
     * empty but may not be <code>null</code>.
     *
     * @return a string representation of this panel.
     */
    @Override
    protected String paramString()
    {
        String rootPaneString = ( rootPane != null ? rootPane.toString() : "" );
        String rootPaneCheckingEnabledString = ( rootPaneCheckingEnabled ? "true" : "false" );

        return super.paramString() + ",rootPane=" + rootPaneString + ",rootPaneCheckingEnabled="
            + rootPaneCheckingEnabledString;
    }

    protected AccessibleContext accessibleContext = null;

    @Override
    public AccessibleContext getAccessibleContext()
    {
        // The context is created lazily once and then reused.
        if( accessibleContext == null )
        {
            accessibleContext = new AccessibleRootPanelContext();
        }
        return accessibleContext;
    }

    /**
     * This class implements accessibility support for this panel. It reports the panel as an active frame.
     */
    protected class AccessibleRootPanelContext extends AccessibleAWTPanel
    {
        /**
         * Creates the accessible context.
         */
        protected AccessibleRootPanelContext()
        {
            super();
        }

        /**
         * Get the role of this object.
         *
         * @return an instance of AccessibleRole describing the role of the object
         * @see AccessibleRole
         */
        @Override
        public AccessibleRole getAccessibleRole()
        {
            // Reported as an active frame so that assistive tools treat the panel like a top level
            // window.
            return AccessibleRole.FRAME;
        }

        /**
         * Get the state of this object.
         *
         * @return an instance of AccessibleState containing the current state of the object
         * @see AccessibleState
         */
        @Override
        public AccessibleStateSet getAccessibleStateSet()
        {
            AccessibleStateSet states = super.getAccessibleStateSet();
            states.add( AccessibleState.ACTIVE );
            return states;
        }
    }

}
