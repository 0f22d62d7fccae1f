package com.inet.plugin.image;

import com.inet.id.GUID;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * The avatar of a user account as other users see it, for example to mark the elements a user has selected in a
 * shared editor.
 */
public class UserAvatar {

    private UserAvatar() {
        // static only
    }

    /**
     * Returns the color of a user account. The same account always gets the same color; the hue comes from its id,
     * saturation and brightness are fixed so that every color is readable on white and behind white text.
     *
     * @param userAccountId the id of the user account
     * @return the color
     */
    public static @Nonnull Color getColor( @Nonnull GUID userAccountId ) {
        float hue = ( userAccountId.hashCode() & 0xFFFF ) / 65536f;
        return Color.getHSBColor( hue, 0.6f, 0.7f );
    }
}
