package com.inet.setupwizard.api;

/**
 * Delivers a message for the user. The message is only translated when it is fetched, so it is shown in the
 * language that is current at that time.
 */
@FunctionalInterface
public interface InfoMessageGetter
{
    /**
     * @return the translated message
     */
    String getMessage();
}
