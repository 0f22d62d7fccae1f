package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * listener to inform about an extracted font
 */
@InternalApi
public interface DocumentFontListener {

  /**
   * notify about a extracted font
   * 
   * @param font the display representation of the font
   * @param fontData the original data of the font
   * @param charMapping optional mapping of chars to char sequences
   */
  public void fontGenerated( @Nonnull Font font, @Nonnull byte[] fontData, @Nullable Map<Character, char[]> charMapping );
}
