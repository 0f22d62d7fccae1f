package com.inet.report.jnlp;

import java.util.HashMap;
import java.util.Map;

/**
 * A store for jnlp.
 */
public class JnlpStore {

    private static JnlpStore store;

    private Map<String, JnlpDescription> descriptors;

    /**
     * Creates a new instance.
     */
    private JnlpStore() {
        descriptors = new HashMap<String, JnlpDescription>();
    }

    /**
     * @return get the store
     */
    public static synchronized JnlpStore getStore() {
        if (store == null) {
            store = new JnlpStore();
            store.initialize();
        }
        return store;
    }

    /**
     * Initialize the store. We add the designer
     */
    private void initialize() {
        JnlpDescription designer = new JnlpDescription("i-net Designer");
        designer.addPermission("<all-permissions/>");
        designer.addResource(new J2SEDescription("1.7+", "64m", "256m"));
        designer.addResource(new JarResource("../core/JnlpDesigner.jar", true, false));
        designer.setApplication(new JnlpApplication("com.inet.designer.jnlp.JnlpDesigner"));
        descriptors.put("designer", designer);
    }

    /**
     * Get a jnlp description byName
     *
     * @param name the jnlp name
     * @return the desired description or null
     */
    public JnlpDescription getDescriptor(String name) {
        return descriptors.get(name);
    }

}
