package com.inet.report.filechooser.manage;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.i18n.Messages;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Base for asynchronous callback result handlers. Enables callback to be performed asynchronously by moving the processing of the
 * result into the call() method.
 *
 */
public abstract class ResultHandler extends AsyncCallback<String, Void>
{
    /**
     * The dialog associated with the action. It is closed when the call succeeds without an error message.
     */
    private JDialog dialog;

    /**
     * Any result value the caller wants to pass along. This class only stores it.
     */
    private Object value;

    /**
     * Actual processing of the result of some operation.
     *
     * @return an error message to be displayed to the user or <code>null</code> if everything was fine
     * @throws Exception any exception occurred during processing
     */
    public abstract String call() throws Exception;

    /**
     * @see com.inet.guilib.AsyncCallback#onSuccess(Object)
     */
    @Override
    public void onSuccess( String errorMessage )
    {
        // An error message keeps the dialog open so the input can be corrected. Only a null result
        // closes it, and only while it is still showing.
        if( errorMessage != null )
        {
            JOptionPane.showMessageDialog( dialog, errorMessage, Messages.getMsg( "gui.label.error" ),
                    JOptionPane.ERROR_MESSAGE );
        }
        else if( dialog != null && dialog.isShowing() )
        {
            dialog.dispose();
        }
    }

    /**
     * @see com.inet.guilib.AsyncCallback#onFailure(Throwable)
     */
    @Override
    public void onFailure( Throwable caught )
    {
        // A failure also leaves the dialog open. The dialog may be null, in which case JOptionPane
        // uses a default frame.
        JOptionPane.showMessageDialog( dialog, caught.getMessage(), Messages.getMsg( "gui.label.error" ),
                JOptionPane.ERROR_MESSAGE );
    }

    /**
     * @param value The value to set.
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * @return Returns the value.
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * @param dialog The dialog to set.
     */
    public void setDialog( JDialog dialog )
    {
        this.dialog = dialog;
    }

    /**
     * @return Returns the dialog.
     */
    public JDialog getDialog()
    {
        return dialog;
    }
}
