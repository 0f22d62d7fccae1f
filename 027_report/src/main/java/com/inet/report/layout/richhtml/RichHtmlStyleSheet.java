/*
 * Resolves fonts for the rich HTML views with two adjustments. A bold font may be made non-bold
 * depending on what the PdfDocument reports for the accumulated text, and the CSS font-size is
 * converted to pixels and applied. The text is collected through appendText, which
 * ClipInlineView's constructor calls, so what getFont returns depends on how many views were
 * created before the call.
 */
package com.inet.report.layout.richhtml;

import com.inet.report.PdfDocument;
import com.inet.report.layout.AsianFontMetrics;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.ScaledFont;

import java.awt.Font;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;

public final class RichHtmlStyleSheet extends StyleSheet {
   private PdfDocument fontResolver;
   private String accumulatedText;

   /**
    * Swing's StyleSheet reads these two strings as settings rather than CSS: one enables W3C
    * length units and the other sets the base size to 16. A null fontResolver turns off the bold
    * adjustment in getFont.
    */
   RichHtmlStyleSheet(PdfDocument fontResolver) {
      addRule("W3C_LENGTH_UNITS_ENABLE");
      addRule("BASE_SIZE 16");
      this.fontResolver = fontResolver;
   }

   /**
    * Style bit 1 is Font.BOLD, and layoutText receives the point size times 20. An
    * AsianFontMetrics result makes the font plain. A platform ScaledFont loses only its bold bit
    * (style & -2), and only when text-decoration names underline or line-through.
    */
   public final Font getFont(AttributeSet attributes) {
      Font font = super.getFont(attributes);
      // bold fonts may need their style adjusted depending on how the collected text is laid out
      if(this.fontResolver != null && (font.getStyle() & 1) != 0 && this.accumulatedText != null) {
         FontDescriptor descriptor;
         if((descriptor = this.fontResolver.layoutText(font.getFamily(), font.getStyle(), font.getSize() * 20, this.accumulatedText)) instanceof AsianFontMetrics) {
            font = font.deriveFont(0);
         } else if(descriptor instanceof ScaledFont) {
            ScaledFont scaledFont = (ScaledFont)descriptor;
            if(scaledFont.isPlatformFont()) {
               Object decoration = attributes.getAttribute(CSS.Attribute.TEXT_DECORATION);
               if(decoration != null && (decoration.toString().indexOf("underline") != -1 || decoration.toString().indexOf("line-through") != -1)) {
                  font = font.deriveFont(font.getStyle() & -2);
               }
            }
         }
      }

      float size;
      // Applies to bold and non-bold fonts alike. Only a positive size that differs from the
      // current one derives a new font, so the -1 returned for an unknown unit such as em keeps
      // the size.
      if((size = parseCssLength(attributes.getAttribute(CSS.Attribute.FONT_SIZE))) > 0.0F && size != font.getSize2D()) {
         font = font.deriveFont(size);
      }

      return font;
   }

   /**
    * Converts a CSS length to pixels at 96 dpi; returns -1 if the value can not be parsed.
    */
   private static float parseCssLength(Object value) {
      // With no font-size attribute the result is 16, so getFont sets such fonts to 16.
      if(value == null) {
         return 16.0F;
      } else {
         String text;
         // Worked values at 96 dpi: 12pt gives 16, 10mm gives about 37.8, and 1in gives 96. A
         // number that does not parse returns -1.
         if((text = value.toString()).endsWith("pt")) {
            try {
               String number;
               return Float.parseFloat((number = text.substring(0, text.length() - 2))) * 96.0F / 72.0F;
            } catch (Exception e) {
               return -1.0F;
            }
         } else if(text.endsWith("px")) {
            try {
               String number;
               return Float.parseFloat((number = text.substring(0, text.length() - 2)));
            } catch (Exception e) {
               return -1.0F;
            }
         } else if(text.endsWith("mm")) {
            try {
               String number;
               return Float.parseFloat((number = text.substring(0, text.length() - 2))) * 96.0F / 25.4F;
            } catch (Exception e) {
               return -1.0F;
            }
         } else if(text.endsWith("cm")) {
            try {
               String number;
               return Float.parseFloat((number = text.substring(0, text.length() - 2))) * 96.0F / 2.54F;
            } catch (Exception e) {
               return -1.0F;
            }
         } else if(text.endsWith("cm")) {
            try {
               String number;
               return Float.parseFloat((number = text.substring(0, text.length() - 2))) * 96.0F / 2.54F;
            } catch (Exception e) {
               return -1.0F;
            }
         } else if(text.endsWith("pc")) {
            try {
               String number;
               return Float.parseFloat((number = text.substring(0, text.length() - 2))) * 96.0F / 6.0F;
            } catch (Exception e) {
               return -1.0F;
            }
         } else if(text.endsWith("in")) {
            try {
               String number;
               return Float.parseFloat((number = text.substring(0, text.length() - 2))) * 96.0F;
            } catch (Exception e) {
               return -1.0F;
            }
         } else {
            return -1.0F;
         }
      }
   }

   /**
    * Concatenates onto all earlier text with no separator; the first call just stores the string.
    */
   final void appendText(String text) {
      if(this.accumulatedText == null) {
         this.accumulatedText = text;
      } else {
         this.accumulatedText = (new StringBuffer()).append(this.accumulatedText).append(text).toString();
      }

   }
}
