package com.inet.pdfc.print;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;

import java.awt.Color;
import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Interface for a class that provides the fill and stroke colors for the different difference types.
 */
@PublicApi
public interface ColorProvider extends Serializable
{
    /**
     * get the marker color for the diff type.
     *
     * @param diffType the {@link DiffGroup.GroupType}
     * @return the color
     *
     * @deprecated use {@link #getMarkerColor(Modification.ModificationType)} instead.
     */
    @Deprecated
    public @Nonnull Color getMarkerColor( DiffGroup.GroupType diffType );

    /**
     * get the outline color for the diff type.
     *
     * @param diffType the {@link DiffGroup.GroupType}
     * @return the color
     *
     * @deprecated use {@link #getOutlineColor(Modification.ModificationType)} instead.
     */
    @Deprecated
    public @Nonnull Color getOutlineColor( DiffGroup.GroupType diffType );

    /**
     * get the marker color for the diff type.
     *
     * @param modificationType the {@link Modification.ModificationType}
     * @return the color
     */
    public @Nonnull Color getMarkerColor( Modification.ModificationType modificationType );

    /**
     * get the outline color for the diff type.
     *
     * @param modificationType the {@link Modification.ModificationType}
     * @return the color
     */
    public @Nonnull Color getOutlineColor( Modification.ModificationType modificationType );
}
