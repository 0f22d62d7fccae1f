package com.inet.report.renderer.doc;

import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.SoftFontLayoutMap;
import com.inet.report.layout.TTFontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.FontCache;
import com.inet.report.renderer.FontCacheLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Splits text chunks into parts that can each be displayed with a single font.
 */
public class TextChunkSplitter {
   /**
    * When false, every chunk is passed through whole and no font lookups are made.
    */
   private final boolean needsFontSplit;
   /**
    * Only 0, 90, 180 and 270 move the start point between parts. Any other value leaves each part
    * at the same x and y.
    */
   private int textRotation;
   private SoftFontLayoutMap ttFontLayouts;
   private Map               ttBaseFonts;

   /**
    * @param rotation the rotation to set
    */
   public void setCurrentRotation( int rotation ) {
      this.textRotation = rotation;
   }

   /**
    * @param needsFontSplit whether text chunks should be split by font at all
    * @param ttFontLayouts the font layouts used to look up the fonts
    * @param ttBaseFonts the base fonts used to look up the fonts
    */
   public TextChunkSplitter( boolean needsFontSplit, SoftFontLayoutMap ttFontLayouts, Map ttBaseFonts ) {
      this.needsFontSplit = needsFontSplit;
      this.ttFontLayouts = ttFontLayouts;
      this.ttBaseFonts = ttBaseFonts;
   }

   /**
    * Calls the given TextChunkHandler with a TextChunk. It will be one chunk if the font can handle the whole text.
    * If not it will split the text into more than one chunk. If no font split is needed, only one TextChunk will be
    * handled.
    * 
    * @param textChunk the text chunk
    * @param x the x location of the text start.
    * @param y the y location of the text start.
    * @param width the with of the the text block to draw
    * @param handler the TextChunkHandler to call
    */
   public void splitChunkIfNecessary( @Nonnull TextChunk textChunk, int x, int y, int width,
                                      TextChunkHandler handler )
   {
      if( !needsFontSplit ) {
         handler.handleTextChunk( textChunk, x, y, width );
         return;
      }
      FontContext fContext = textChunk.getFontContext();
      FontLayout fLayout = textChunk.getFontLayout();
      Map<Character, FontLayout> separatedChars = null;
      String text = textChunk.getText();
      FontCache fCache = FontCacheLocator.get().getFontCache();
      // Only an embedded TrueType layout can carry a map of characters its subset font lacks. Each
      // missing character maps to a helper layout of the same size, taken from the font cache.
      if( fLayout instanceof TTFontLayout && ( (TTFontLayout)fLayout ).isEmbedded() ) {
         Map misChars = ( (SubFontTT)( (TTFontLayout)fLayout ).getInstalledFontTT() ).getMissingCharsMap();
         if( misChars != null ) {
            separatedChars = new HashMap<Character, FontLayout>();
            for( Character chId : (Set<Character>)misChars.keySet() ) {
               SubFontTT installedFontTT = (SubFontTT)misChars.get( chId );
               TTFontLayout helperLayout = fCache.getTTFontLayout( installedFontTT.filenameOfTTFont(),
                                                                   installedFontTT.getTTFont().getStyle(),
                                                                   fLayout.getSizeTwips(), ttFontLayouts, ttBaseFonts );
               // Keeps the first layout found for a character. The map keys are unique, so in
               // practice this only guards against overwriting.
               if( separatedChars.get( chId ) == null ) {
                  separatedChars.put( chId, helperLayout );
               }
            }
         }
      }
      // An EUDC font, if the cache provides one, takes priority. It overrides any helper layout
      // from the missing-chars map for every character it can display.
      TTFontLayout eudcTTLayout = fCache.getEUDCfont( fLayout.getSizeTwips(), fLayout.getStyle(), ttFontLayouts,
                                                      ttBaseFonts );
      if( eudcTTLayout != null ) {
         for( int i = 0; i < text.length(); i++ ) {
            if( eudcTTLayout.canDisplay( text.charAt( i ) ) ) {
               if( separatedChars == null ) {
                  separatedChars = new HashMap<Character, FontLayout>();
               }
               separatedChars.put( text.charAt( i ), eudcTTLayout );
            }
         }
      }
      // No character needs another font, so the chunk is handed on unchanged. This also preserves
      // its original width.
      if( separatedChars != null ) {
         StringBuilder helperText = new StringBuilder();
         FontLayout prevFont = fLayout;
         FontLayout currentFont = prevFont;
         for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            currentFont = separatedChars.get( c );

            // Consecutive characters that resolve to the same font, where null means the chunk's
            // own layout, are gathered into one part. For example, "abXcd" with only X remapped
            // becomes three parts: "ab", "X" and "cd".
            if( prevFont.equals( currentFont )
                || ( currentFont == null && prevFont.equals( fLayout ) ) ) {
               helperText.append( c );
            } else {
               if( helperText.length() != 0 ) {
                  // Each part advances the start point by its own width, so the next part
                  // continues where this one ended.
                  int[] wh = drawTextPart( x, y, width, handler, fContext, helperText.toString(),  prevFont );
                  x = wh[0];
                  y = wh[1];
                  helperText.setLength( 0 );
               }

               if( currentFont == null ) {
                  prevFont = fLayout;
               } else {
                  prevFont = currentFont;
               }
               helperText.append( c );
            }
         }
         // Flushes the last run, which the loop only emits on a font change.
         if( helperText.length() != 0 ) {
            int[] wh = drawTextPart( x, y, width, handler, fContext, helperText.toString(),  prevFont );
            x = wh[0];
            y = wh[1];
         }
      } else {
         handler.handleTextChunk( textChunk, x, y, width );
      }
   }

    private int[] drawTextPart( int x, int y, int width, TextChunkHandler handler, FontContext fContext, String text, FontLayout prevFont ) {
      FontContext texFontContext = new FontContext( prevFont, fContext.getColor(), fContext.getCcStyle() );
      TextChunk textChunk = new TextChunk( text, texFontContext );
      // The width is measured with the chunk's original layout, not with prevFont. The advance
      // below, however, uses prevFont.
      textChunk.setWidth( fContext.getFontLayout().stringWidth( text ) );
      handler.handleTextChunk( textChunk, x, y, width );
      // adjust start point
      if( textRotation == 0 ) {
         x += prevFont.stringWidth( text );
      } else if( textRotation == 90 ) {
         y -= prevFont.stringWidth( text );
      } else if( textRotation == 180 ) {
         x -= prevFont.stringWidth( text );
      } else if( textRotation == 270 ) {
         y += prevFont.stringWidth( text );
      }
      return new int[] { x, y };
   }

   /**
    * A handler for single TextChunks.
    */
   public interface TextChunkHandler {

      /**
       * This text chunk will be called every time if a text chunk was determined. If the text does not fit to the
       * defined font only more than one text chunk will be handles. If not only one text chunk.
       * 
       * @param textChunk the chunk to handle
       * @param x the start point of the text on the x-axis
       * @param y the start point of the text on the y-axis
       * @param width the width of the text area in pixel
       */
      public void handleTextChunk( @Nonnull TextChunk textChunk, int x, int y, int width );
   }
}
