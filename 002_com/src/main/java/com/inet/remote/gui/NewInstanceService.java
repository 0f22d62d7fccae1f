package com.inet.remote.gui;

import java.io.IOException;

import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

/**
 * A echo service that allow to start a new application.
 * <p>
 * It creates a new container instance for the connection and then renders the document of the default service.
 * <p>
 * This Service has the id Echo.NewInstance
 */
public class NewInstanceService implements Service {

    /**
     * Singleton instance of this service.
     */
    public static final NewInstanceService INSTANCE = new NewInstanceService();

    /**
     * Create a new Instance. Only the singleton {@link #INSTANCE} is allowed.
     */
    private NewInstanceService() {
        // Private so that only the shared INSTANCE exists.
        super();
    }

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
        // A negative version tells Echo2 not to cache the output of this service.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service(Connection conn) throws IOException {
        // A fresh container instance must exist before the default document is rendered, because
        // DefaultService reads it from the connection.
        ContainerInstance
                .newInstance(conn);
        DefaultService.INSTANCE.service(conn);

    }
}
