package com.inet.gwt.common.client;

/**
 * An empty marker class to test for usage.
 *
 */
public class FallbackClient extends ClientBase
{
}
