package com.inet.report.config.structure.model.gwthack;

import com.inet.report.config.structure.model.properties.LicenseProperty;

import java.io.Serializable;

/**
 * Holds a reference to types that have to be known for GWT serialization.
 */
public final class GWTDummy implements Serializable {
    /**
     * Never read; the field exists only so the serializer includes LicenseProperty.
     */
    private LicenseProperty dummy1;
}
