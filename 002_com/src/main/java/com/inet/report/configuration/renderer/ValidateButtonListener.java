/*
 * Runs the check behind a settings renderer's validate button. On a click it shows a "validating"
 * message and disables the button. It then uses a one-shot 500 ms Swing timer to validate either
 * the keystore signing settings or the cache database settings, reading the values from sibling
 * properties in the property's parent category. It then shows a valid or invalid message and
 * enables the button again. Because the delayed callback also runs on the event dispatch thread,
 * deferring it lets the status text and disabled button be painted before the validation work
 * blocks.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.util.ConfigUtils;
import com.inet.report.config.util.RepoDatabaseValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * The Class ValidateButtonListener.
 */
class ValidateButtonListener implements ActionListener
{
    /**
     * Reads the renderer's package-private property, statusLabel and validateButton fields. The
     * latter two exist only after the renderer's createEditor has run.
     */
    final ValidateSettingsRenderer renderer;

    /**
     * The Constructor.
     *
     * @param renderer the renderer
     */
    ValidateButtonListener( ValidateSettingsRenderer renderer )
    {
        this.renderer = renderer;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        renderer.statusLabel.setText( MsgAdmin.getInstance().getMsg( "validateValidating" ) );
        // Disabling the button keeps further clicks from queuing more validations while one is
        // pending.
        renderer.validateButton.setEnabled( false );
        Timer t = new Timer( 500, new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Every input is looked up in the same category by ConfigKey, so values typed into
                // the dialog are used even if they are not yet saved.
                ConfigCategory parent = renderer.property.getParentCategory();
                // validate
                String result;
                switch( renderer.property.getType() )
                {
                    case KEYSTORE :
                        result = BaseUtils.validateKeyStore( //
                            (String)ConfigUtils.findProperty( parent, ConfigKey.SIGN_KEYSTORE_TYPE ).getValue(),
                            (String)ConfigUtils.findProperty( parent, ConfigKey.SIGN_KEYSTORE_FILE ).getValue(),
                            (String)ConfigUtils.findProperty( parent, ConfigKey.SIGN_KEYSTORE_PASSWORD ).getValue(),
                            (String)ConfigUtils.findProperty( parent, ConfigKey.SIGN_KEY_NAME ).getValue(),
                            (String)ConfigUtils.findProperty( parent, ConfigKey.SIGN_KEY_PASSWORD ).getValue() );
                        // The validators report success as null and failure as a message. On
                        // failure the message is appended after the localized "invalid" text.
                        if (result == null)
                        {
                            renderer.statusLabel.setText( MsgAdmin.getInstance().getMsg( "pdfKeystoreValidateValid" ) );
                        }
                        else
                        {
                            renderer.statusLabel.setText(
                                MsgAdmin.getInstance().getMsg( "pdfKeystoreValidateInvalid" ) + " " + result );
                        }
                        // The button is enabled again only after the result is shown.
                        renderer.validateButton.setEnabled( true );
                        break;
                    case DATABASE :
                        String url = (String)ConfigUtils.findProperty( parent, ConfigKey.CACHE_DB_URL ).getValue();
                        String user = (String)ConfigUtils.findProperty( parent, ConfigKey.CACHE_DB_USERNAME ).getValue();
                        String password = (String)ConfigUtils.findProperty( parent, ConfigKey.CACHE_DB_PASSWORD ).getValue();
                        String driverClass =
                            (String)ConfigUtils.findProperty( parent, ConfigKey.CACHE_DB_DRIVERCLASS ).getValue();
                        // Only the four cache database settings are read from the category. The
                        // fifth constructor argument is passed as an empty string.
                        result = new RepoDatabaseValidator( url, user, password, driverClass, "" ).validateSettings();
                        if (result == null)
                        {
                            renderer.statusLabel.setText( MsgAdmin.getInstance().getMsg( "cacheDbValidateValid" ) );
                        }
                        else
                        {
                            renderer.statusLabel.setText(
                                MsgAdmin.getInstance().getMsg( "cacheDbValidateInvalid" ) + " " + result );
                        }
                        renderer.validateButton.setEnabled( true );
                        break;
                    default :
                        break;
                }
            }
        } );
        // Without setRepeats(false), the timer would rerun the validation every 500 ms.
        t.setRepeats( false );
        t.start();
    }
}
