package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * A push subscription of a browser, as the browser reports it: the URL of the push service and the keys to encrypt
 * the messages. It is stored with the {@link NotificationSettings} of the user.
 */
@JsonData
@InternalApi
public class WebPushSubscription
{

    /**
     * The URL of the push service to which the messages are posted.
     */
    private String endpoint;

    /**
     * The keys of the subscription: "p256dh" the public key of the browser, "auth" the authentication secret.
     */
    private Map<String, String> keys;

    private WebPushSubscription()
    {
        // only for the json deserializer
    }
}
