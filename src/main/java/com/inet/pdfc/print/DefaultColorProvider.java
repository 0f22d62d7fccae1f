package com.inet.pdfc.print;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.results.painter.DiffConstants;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * A simple implementation of {@link ColorProvider} which delegates to
 * the default color methods defined in {@link DiffConstants}.
 *
 */
@PublicApi
public class DefaultColorProvider implements ColorProvider
{

    /**
     * {@inheritDoc}
     *
     * @deprecated  use {@link #getMarkerColor(Modification.ModificationType)} instead.
     */
    @Deprecated
    @Override
    public @Nonnull Color getMarkerColor( DiffGroup.GroupType type )
    {
        // Deprecated group-type variant, kept so existing callers keep the same colors from
        // DiffConstants.
        return DiffConstants.getMarkerColor( type );
    }

    /**
    * {@inheritDoc}
    *
    * @deprecated  use {@link #getOutlineColor(Modification.ModificationType)} instead.
    */
    @Deprecated
    @Override
    public @Nonnull Color getOutlineColor( DiffGroup.GroupType type )
    {
        return DiffConstants.getOutlineColor( type );
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public @Nonnull Color getOutlineColor( Modification.ModificationType modificationType )
    {
        // Each method forwards unchanged, so colors can only be changed by overriding these
        // methods in a subclass.
        return DiffConstants.getOutlineColor( modificationType );
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public @Nonnull Color getMarkerColor( Modification.ModificationType modificationType )
    {
        return DiffConstants.getMarkerColor( modificationType );
    }
}
