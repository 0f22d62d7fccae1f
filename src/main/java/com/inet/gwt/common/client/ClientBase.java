package com.inet.gwt.common.client;

/**
 * An empty marker class. {@link ClientDefaults} creates it with {@code GWT.create} to detect
 * whether {@link FallbackClient} is used instead.
 */
public class ClientBase
{
}
