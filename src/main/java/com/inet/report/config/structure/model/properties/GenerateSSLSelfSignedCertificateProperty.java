/*
 * A configuration property with no key and no stored string value: string input is ignored, and
 * the string and default values are null, so getValue gives null unless setValue is called.
 */
package com.inet.report.config.structure.model.properties;

/**
 * Property eligible to create a self-signed SSL certificate.
 *
 */
public class GenerateSSLSelfSignedCertificateProperty extends ConfigProperty<String> {

    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStringValue( String value ) {
        // -
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsString() {
        // Null here means this property produces no configuration string.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultValue() {
        return null;
    }
}
