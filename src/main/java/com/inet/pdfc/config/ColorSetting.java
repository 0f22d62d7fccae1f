package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

/**
 * A visibility setting that also has a color, e.g. the color used to mark a kind of difference.
 *
 * @see Settings#setColor(java.awt.Color, ColorSetting)
 * @see Settings#getColor(ColorSetting)
 */
@PublicApi
public interface ColorSetting extends VisibilitySetting {

}
