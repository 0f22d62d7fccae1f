/*
 * Echo2 service that starts a fresh container instance for the connection and then answers with
 * the same startup page as DefaultPageService.
 */
package com.inet.remote.gui;

import java.io.IOException;

import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

/**
 * Handle new instance services
 */
public class NewInstanceService implements Service {

    public static final NewInstanceService INSTANCE = new NewInstanceService();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return "Echo.NewInstance";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVersion() {
        return -1;
    }

    /**
     * Creates a new NewInstanceService
     */
    private NewInstanceService() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service(Connection connection) throws IOException {
        // The instance is created first because the page service reads the connection's user
        // instance for its service URIs.
        ContainerInstance.newInstance(connection);
        DefaultPageService.INSTANCE.service(connection);
    }

}
