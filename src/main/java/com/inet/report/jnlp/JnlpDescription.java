package com.inet.report.jnlp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A description for a jnlp file. You can collect the needed data to create a jnlp file.
 */
public class JnlpDescription {

    private String vendor = "i-net software";

    private final String title;

    private String codebase;
    private List<JnlpResource> resources = new ArrayList<JnlpResource>();
    private List<Property> properties;
    private List<String> permissions = new ArrayList<String>();
    private JnlpApplication application;
    private Map<String, String> icons;

    /**
     * Creates a new instance.
     * @param title the title
     */
    public JnlpDescription(String title) {
        this.title = title;
    }

    /**
     * @param codebase used as jnlp codebase value
     */
    public void setCodebase(String codebase) {
        this.codebase = codebase;
    }

    /**
     * Set the icon for a specific OS
     *
     * @param os the value for the os attribute in information element or null.
     * @param href the source url
     */
    public void setIcon(String os, String href) {
        if (icons == null) {
            icons = new HashMap<String, String>();
        }
        icons.put(os, href);
    }

    /**
     * Defines a permission set via a xml tag.
     *
     * @param permission a string representation of a xml tag like &lt;all-permissions/&gt;
     */
    public void addPermission(String permission) {
        permissions.add(permission);
    }

    /**
     * Add a resource to be included within the &lt;resources&gt; section of the jnlp
     *
     * @param resource the resource.
     */
    public void addResource(JnlpResource resource) {
        resources.add(resource);
    }

    /**
     * Set property elements to be included within the &lt;resources&gt; section of the jnlp
     *
     * @param properties the properties.
     */
    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    /**
     * Define the main class of the application.
     *
     * @param application the application
     */
    public void setApplication(JnlpApplication application) {
        this.application = application;
    }

    /**
     * @return the specified application
     */
    public JnlpApplication getApplication() {
        return application;
    }

    /**
     * Generates the jnlp content.
     *
     * @param sessionData the session suffix passed to the resources
     * @return xml content
     */
    public String generateJnlpContent(String sessionData) {
        StringBuilder b = new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        b.append("<jnlp codebase=\"");
        if (codebase != null) {
            b.append(codebase);
        }
        b.append("\">\n");
        if (icons == null || icons.size() == 0) {
            b.append("\t<information>\n");
            if (title != null) {
                b.append("\t\t<title>").append(title).append("</title>\n");
            }
            if (vendor != null) {
                b.append("\t\t<vendor>").append(vendor).append("</vendor>\n");
            }
            b.append("\t</information>\n");
        } else {
            for (Map.Entry<String, String> e : icons.entrySet()) {
                b.append("\t<information");
                if (e.getKey() != null) {
                    b.append(" os=\"");
                    b.append(e.getKey());
                    b.append("\"");
                }
                b.append(">\n");
                if (title != null) {
                    b.append("\t\t<title>").append(title).append("</title>\n");
                }
                if (vendor != null) {
                    b.append("\t\t<vendor>").append(vendor).append("</vendor>\n");
                }
                if (e.getValue() != null) {
                    b.append("\t\t<icon ").append("href=\"").append(e.getValue()).append("\" ").append("/>\n");
                }
                b.append("\t</information>\n");
            }
        }
        if (permissions.size() > 0) {
            b.append("\t<security>\n");
            for (String s : permissions) {
                b.append("\t\t").append(s).append("\n");
            }
            b.append("\t</security>\n");
        }
        if (resources.size() > 0 || properties != null && properties.size() > 0) {
            b.append("\t<resources>\n");
            if (resources.size() > 0) {
                for (JnlpResource r : resources) {
                    b.append("\t\t").append(r.renderResourceTag(sessionData)).append("\n");
                }
            }
            if (properties != null && properties.size() > 0) {
                for (JnlpResource r : properties) {
                    b.append("\t\t").append(r.renderResourceTag(sessionData)).append("\n");
                }
            }
            b.append("\t</resources>\n");
        }
        if (application != null) {
            b.append("\t<application-desc main-class=\"").append(application.getMainclass()).append("\">\n");
            List<String> arguments = application.getArguments();
            if (arguments.size() > 0) {
                for (String s : arguments) {
                    b.append("\t\t<argument>").append(escapeXml(s)).append("</argument>\n");
                }
            }
            b.append("\t</application-desc>\n");
        } else {
            b.append("\t<component-desc/>\n");
        }
        b.append("</jnlp>\n");
        properties = null; // reset properties
        return b.toString();
    }

    /**
     * Escapes the xml markup characters of a text content.
     *
     * @param text the text or null
     * @return the escaped text or null
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
