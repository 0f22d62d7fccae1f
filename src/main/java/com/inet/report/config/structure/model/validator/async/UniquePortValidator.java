package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.util.ConfigUtils;
import com.inet.report.i18n.Msg;

/**
 * This {@link ConfigValidator} checks, if the {@link #plainPort} value is not
 * equals to the {@link #sslPort} value. Returns <code>null</code> if
 * everything is ok.
 *
 * @see ConfigCategory
 * @see MsgAdmin#getMsg(String, Locale, Object...)
 */
public class UniquePortValidator implements ConfigValidator<Number> {

    private static final long serialVersionUID = 1L;

    /**
     * Key of the property selecting the connection mode; the ports are compared only when its
     * value is "plain_and_secure".
     */
    private ConfigKey type;

    private ConfigKey plainPort;

    private ConfigKey sslPort;

    /**
     * Private so instances always carry the three keys.
     */
    @SuppressWarnings("unused")
    private UniquePortValidator() {
        // hide default constructor
    }

    /**
     * @param type {@link ConfigKey} of the property which defines the type of the ports.
     * @param plainPort {@link ConfigKey} of the property which defines the (plain) http port.
     * @param sslPort {@link ConfigKey} of the property which defines the (SSL) https port.
     */
    public UniquePortValidator(ConfigKey type, ConfigKey plainPort, ConfigKey sslPort) {

        super();
        this.type = type;
        this.plainPort = plainPort;
        this.sslPort = sslPort;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String check(ConfigProperty<Number> prop) {

        ConfigCategory parent = prop.getParentCategory();

        ConfigProperty<?> typeProperty = ConfigUtils.findProperty(parent, type);
        ConfigProperty<?> plainPortProperty = ConfigUtils.findProperty(parent, plainPort);
        ConfigProperty<?> sslPortProperty = ConfigUtils.findProperty(parent, sslPort);

        if ("plain_and_secure".equals(typeProperty.getValue())) {
            // if ports are the same it is quite bad (but not so much if only plain port is used)
            Number port1 = (Number)(plainPortProperty.getValue());
            Number port2 = (Number)(sslPortProperty.getValue());

            // A missing port value is not reported; values are compared as int, so 8080 and 8080.0
            // count as equal.
            if (port1 != null && port2 != null && port1.intValue() == port2.intValue()) {
                return MsgAdmin.getInstance().getMsg("error.validator.uniqueport",
                        Msg.getThreadLocale());
            }
        }

        return null;
    }
}
