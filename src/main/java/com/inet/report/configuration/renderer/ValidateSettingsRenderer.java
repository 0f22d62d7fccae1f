/*
 * Renders a settings row with a Validate button and a status label, used to check a group of
 * related settings in place. On click, the label switches to a "validating" message, the button is
 * disabled, and a one-shot Swing timer starts. When the timer fires, it reads sibling values from
 * the property's parent category and runs either a database or a keystore check, depending on the
 * property type. It then shows the localized result and re-enables the button. The timer callback
 * runs on the event dispatch thread, so the check itself blocks the UI while it runs.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.ValidateSettingsProperty;
import com.inet.report.config.structure.util.ConfigUtils;
import com.inet.report.config.util.RepoDatabaseValidator;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.view.CategoryView;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * A renderer to display a validate button in the settings for validating something.
 */
public class ValidateSettingsRenderer extends BaseRenderer<String> {

    /**
     * Kept with its concrete type so the click handler can call getType and getParentCategory.
     */
    private ValidateSettingsProperty property;

    private JLabel lblValidateMsg;
    private JButton btValidate;
    /**
     * Empty label placed in the first layout column and returned as the label element, so this row
     * shows no caption text.
     */
    private JLabel dummy=new JLabel();

    public ValidateSettingsRenderer( ValidateSettingsProperty prop, CategoryView.Presenter presenter ) {
        super( prop, presenter );
        property=prop;
    }

    @Override
    protected JComponent renderComponent0() {
       
        setLayout(GUIUtils.getDefaultTwoColumnLayout());
        add(dummy, "0,0");
        JPanel buttonPanel=new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        lblValidateMsg=new JLabel(MsgAdmin.getInstance().getMsg("validateNotValidated"));
        lblValidateMsg.setBorder(new EmptyBorder(0, 10, 0, 10));
        btValidate=new JButton(MsgAdmin.getInstance().getMsg("validateButton"));
        btValidate.addActionListener(new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                lblValidateMsg.setText(MsgAdmin.getInstance().getMsg("validateValidating"));
                // Disabling the button keeps a second click from queuing another validation while
                // one is pending.
                btValidate.setEnabled(false);
                // delay the validation so the "validating" message is painted first
                Timer timer=new Timer(500, new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                        // Values are read when the timer fires, so the check uses the category's
                        // settings as they are at that moment.
                        ConfigCategory category=property.getParentCategory();
                        switch(property.getType()) {
                        case DATABASE: {
                            String dbUrl=(String)ConfigUtils.findProperty(category, ConfigKey.CACHE_DB_URL).getValue();
                            String dbUser=(String)ConfigUtils.findProperty(category, ConfigKey.CACHE_DB_USERNAME).getValue();
                            String dbPwd=(String)ConfigUtils.findProperty(category, ConfigKey.CACHE_DB_PASSWORD).getValue();
                            String dbDriver=(String)ConfigUtils.findProperty(category, ConfigKey.CACHE_DB_DRIVERCLASS).getValue();
                            // Passes the cache database URL, user, password and driver class, with
                            // an empty string as the last argument.
                            RepoDatabaseValidator repoDatabaseValidator=new RepoDatabaseValidator(dbUrl, dbUser, dbPwd, dbDriver, "");
                            String result=repoDatabaseValidator.validateSettings();
                            // A null result means the settings passed. Otherwise the returned text
                            // is appended after the localized "invalid" prefix.
                            if(result==null) {
                                lblValidateMsg.setText(MsgAdmin.getInstance().getMsg("cacheDbValidateValid"));
                            } else {
                                lblValidateMsg.setText(MsgAdmin.getInstance().getMsg("cacheDbValidateInvalid")+" "+result);
                            }
                            btValidate.setEnabled(true);
                            break;
                        }
                        case KEYSTORE: {
                            String type=(String)ConfigUtils.findProperty(category, ConfigKey.SIGN_KEYSTORE_TYPE).getValue();
                            String file=(String)ConfigUtils.findProperty(category, ConfigKey.SIGN_KEYSTORE_FILE).getValue();
                            String keystorePassword=(String)ConfigUtils.findProperty(category, ConfigKey.SIGN_KEYSTORE_PASSWORD).getValue();
                            String alias=(String)ConfigUtils.findProperty(category, ConfigKey.SIGN_KEY_NAME).getValue();
                            String pwd=(String)ConfigUtils.findProperty(category, ConfigKey.SIGN_KEY_PASSWORD).getValue();
                            // The keystore check gets the keystore type, file, keystore password,
                            // key alias and key password. Null again means valid.
                            String result=BaseUtils.validateKeyStore(type, file, keystorePassword, alias, pwd);
                            if(result==null) {
                                lblValidateMsg.setText(MsgAdmin.getInstance().getMsg("pdfKeystoreValidateValid"));
                            } else {
                                lblValidateMsg.setText(MsgAdmin.getInstance().getMsg("pdfKeystoreValidateInvalid")+" "+result);
                            }
                            btValidate.setEnabled(true);
                            break;
                        }
                        default:
                            break;
                        }

                    }
                });
                // Without this, the timer would repeat the validation every 500 ms.
                timer.setRepeats(false);
                timer.start();
            }
        });
        buttonPanel.add(btValidate);
        buttonPanel.add(lblValidateMsg);
        add(buttonPanel, "1,0");

        return this;
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled(enabled);
        btValidate.setEnabled(enabled);
        lblValidateMsg.setEnabled(enabled);
    }

    @Override
    public JLabel getLabelElement() {
        return dummy;
    }

}
