/*
 * Applies manager-wide operations by looping over every control in index order. verify stops at
 * the first control that reports a message and selects that control. commit runs verify, publishes
 * the outcome through "STATUS" and commits and cleans up every control only when no error-type
 * message is found. rollback and apply always report success.
 */
package com.inet.lib.swing.control;

import com.inet.lib.core.LibBase;

/**
 * A simple {@link com.inet.lib.swing.control.ControlManager}
 */
public class SimpleControlManager extends ControlManager {

    /**
     * Dummy.
     */
    protected SimpleControlManager() {
    }

    /**
     * Used to create a simple manager for {@link ControlPanel} with few
     * {@link com.inet.lib.swing.control.Control}s.
     * 
     * @param controls necessary
     */
    public SimpleControlManager( Control[] controls ) {
        super( controls );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rollback() {
        // Each control is rolled back and then cleaned up. A Throwable from any control ends the
        // loop, so the remaining controls are skipped, and it is logged as its class name, its
        // message and one line per stack frame.
        try {
            for( int i = 0; i < getControlCount(); i++ ) {
                Control control = getControl( i );
                control.rollback();
                control.cleanUp();
            }
        } catch( Throwable tr ) {
            LibBase.getInstance().getLogHandler().error( tr.getClass().getSimpleName() + " on rollback :" + tr.getMessage() );
            for( StackTraceElement element : tr.getStackTrace() ) {
                LibBase.getInstance().getLogHandler().error( element.toString() );
            }
        }
        // Returns true even after a logged failure.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Message verify( boolean forCommit ) {
        for( int i = 0; i < getControlCount(); i++ ) {
            Control control = getControl( i );
            Message message = control.verify( forCommit );
            // The first non-null message wins; it is tied to its control and that control is
            // selected.
            if( message != null ) {
                message.setControl( control );
                setSelected( control );
                return message;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String help() {
        Control control = getSelected();
        if( control != null ) {
            return control.help();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean commit() {
        Message message = verify( true );
        // type 1 is an error
        for( int i = 0; message != null && message.getType() != 1 && i < getControlCount(); i++ ) {
            Control control = getControl( i );
            Message error = control.verify( true );
            if( error != null && error.getType() == 1 ) {
                error.setControl( control );
                setSelected( control );
                message = error;
            }
        }
        // An error blocks the commit. A warning alone lets the commit go ahead, and the status is
        // then reset to Message.NONE.
        if( message != null && message.getType() == 1 ) {
            firePropertyChange( "STATUS", message );
            return false;
        }
        firePropertyChange( "STATUS", Message.NONE );
        // Every control is committed and then cleaned up, in index order.
        for( int i = 0; i < getControlCount(); i++ ) {
            Control control = getControl( i );
            control.commit();
            control.cleanUp();
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean apply() {
        for( int i = 0; i < getControlCount(); i++ ) {
            Control control = getControl( i );
            control.apply();
        }
        return true;
    }
}
