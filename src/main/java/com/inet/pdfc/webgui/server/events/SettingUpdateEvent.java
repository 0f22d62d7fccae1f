/*
 * Handles "settingupdate": writes one named property into the comparison's settings and stores the
 * settings back on the comparison.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.model.SettingUpdateRequest;

import java.io.IOException;

/**
 * event to change any setting for a comparison
 *
 */
public class SettingUpdateEvent extends SecuredEvent<SettingUpdateRequest>
{

    /**
     * Set the setting
     */
    @Override
    public void process( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection,
                                UserSession userSession, ComparePersistence comparePersistence,
                                SettingUpdateRequest setting ) throws IOException
    {
        Settings settings = comparePersistence.getSettings();
        // The change goes into the settings themselves when they are a DefaultSetting, or into the
        // override of a UserSettingsImpl; any other Settings type fails with a ClassCastException.
        DefaultSetting data = (settings instanceof DefaultSetting) ? (DefaultSetting)settings
                        : ((UserSettingsImpl)settings).getSettingsOverride();

        // apply the setting value
        SettingsControl.getRawSettings( data ).setProperty( setting.getSettingName(), setting.getSettingValue() );

        // Stores the modified object so the comparison takes over the new value.
        comparePersistence.setSettings( data );
    }

    @Override
    public String getEventName()
    {
        return "settingupdate";
    }

}
