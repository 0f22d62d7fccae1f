package com.inet.report.config.structure.model;

import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This object contains a list of config properties. This may be used to visit
 * all properties of this object.
 *
 */
public interface HasConfigProperties {

    /**
     * Get all direct child properties of this element
     *
     * @return All direct child property elements.
     */
    @Nonnull
    public List<ConfigProperty<?>> getProperties();

}
