package com.inet.report;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;
import com.inet.report.list.TypedValueMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

public class Chart extends Element implements HyperlinkProperties
{
    private boolean            modified;

    private int                chartIndex = 0;

    private int                           chartType;

    FieldList                                seriesList;


    private transient ChartDataBuilder chartData;
    SummaryField[]                        summaryFields;
    private String[] legendValues;

    private boolean customizeColorsEnabled = false;

    private int[] customColors;

    private boolean pendingDraw = false;

    private FormulaField colorFormula = null;

    private Color[] seriesColors;
    private Vector seriesItems = null;

    private boolean useSameXColors = false;

    int rowCount, columnCount;

    private int      labelGap              = 60;
    private int      labelWidth;
    private int      labelWidth2;
    private int      barSize;

    private String[] categories;
    private double[][] values;
    private double   scale;
    private boolean  percentMode;

    private Engine      engine;

    transient   boolean enabled      = true;


    private Canvas canvas;
    private int           dataCount;
    private String hoverText = null;


   Color getSeriesColor(final int index)
   {
      int color_index = index;
      if (this.useSameXColors)
      {
         if (this.seriesItems.size() == 0) this.useSameXColors = false;
         else
         {
            // With shared X colors, a category keeps the palette slot of its first appearance in
            // seriesItems, so the same category gets the same color wherever it shows up.
            int pos = this.seriesItems.indexOf(this.categories[index]);
            if (pos != -1) color_index = pos;
         }
      }

      if (this.pendingDraw && null != this.seriesColors)
      {
         int size = this.seriesColors.length;
         // With 30 or more supplied colors the index wraps on the array length. With fewer, it
         // wraps at 30 and falls through to the next color source when it lands past the end. For
         // 5 colors, index 33 maps to entry 3, while index 7 falls through.
         if (size >= 0x1E) return this.seriesColors[color_index % size];
         else if (color_index % 0x1E < size) return this.seriesColors[color_index % 0x1E];
      }

      if (this.customizeColorsEnabled && null != this.customColors)
      {
         final int size = this.customColors.length;
         if (size >= 0x1E) return RDC.toJavaColor(this.customColors[color_index % size]);
         else if (color_index % 0x1E < size) return RDC.toJavaColor(this.customColors[color_index % 0x1E]);
      }

      if (!this.getUseBlackWhite())
      {
         // The built-in palette repeats every 30 entries. A negative index gives a negative
         // remainder, matches no case and ends in the null return.
         switch (color_index % 0x1E)
         {
            case 0x00:
               return Color.blue;
            case 0x01:
               return Color.red;
            case 0x02:
               return Color.yellow;
            case 0x03:
               return Color.green;
            case 0x04:
               return Color.cyan;
            case 0x05:
               return Color.magenta;
            case 0x06:
               return new Color(0x804000);
            case 0x07:
               return Color.lightGray;
            case 0x08:
               return new Color(0x0AC80A);
            case 0x09:
               return Color.orange;
            case 0x0A:
               return new Color(0xAA50B4);
            case 0x0B:
               return new Color(0xB4B450);
            case 0x0C:
               return new Color(0x408080);
            case 0x0D:
               return new Color(0xDC285A);
            case 0x0E:
               return new Color(0x0A0A0A);
            case 0x0F:
               return Color.pink;
            case 0x10:
               return new Color(0x800080);
            case 0x11:
               return new Color(0x32bec8);
            case 0x12:
               return Color.gray;
            case 0x13:
               return Color.white;
            case 0x14:
               return new Color(0x699664);
            case 0x15:
               return new Color(0x0A0AC8);
            case 0x16:
               return new Color(0xdcdc1e);
            case 0x17:
               return new Color(0xf00fa0);
            case 0x18:
               return new Color(0x00aaff);
            case 0x19:
               return new Color(0xfaa00a);
            case 0x1A:
               return new Color(0xff6400);
            case 0x1B:
               return new Color(0x0afaa0);
            case 0x1C:
               return new Color(0x64aaaa);
            case 0x1D:
               return new Color(0xb45a50);
         }
      } else
      {
         // Black-and-white mode cycles through 10 grays instead.
         switch (color_index % 10)
         {
            case 0x00:
               return new Color(0x0A0A0A);
            case 0x01:
               return Color.lightGray;
            case 0x02:
               return Color.gray;
            case 0x03:
               return new Color(0xDCDCDC);
            case 0x04:
               return Color.darkGray;
            case 0x05:
               return new Color(0x969696);
            case 0x06:
               return new Color(0x4B4B4B);
            case 0x07:
               return new Color(0x7D7D7D);
            case 0x08:
               return new Color(0xC3C3C3);
            case 0x09:
               return Color.white;
         }
      }
      return null;
   }

   private void updateUniqueCategories()
   {
      if (!this.useSameXColors) return;
      // Shared X colors need categories and exactly one series; otherwise the option is switched
      // off.
      if (this.categories == null || this.values.length != 1)
      {
         this.useSameXColors = false;
         return;
      }

      if (this.enabled && this.useSameXColors) this.useSameXColors = false;
      if (null == this.categories) this.useSameXColors = false;

      if (this.useSameXColors)
      {
         if (null == this.seriesItems)
         {
            this.seriesItems = new Vector();
            // A freshly created category list discards any pending formula colors.
            this.pendingDraw = false;
         }
         // New categories are appended in first-seen order, so existing ones keep their slot and
         // color.
         for (int i = 0; i < this.categories.length; i++)
            if (!this.seriesItems.contains(this.categories[i])) this.seriesItems.add(this.categories[i]);
         this.seriesItems.trimToSize();
      }
   }

   public Field getCurrentField()
   {
      Field theField = null;
      // Exceptions are swallowed, so the result is null if the field cannot be created, and it may
      // be partly configured if a setter fails.
      try
      {
         theField = new PromptField(ownerEngine);
         ((PromptField) theField).setPromptType(6);
         ((PromptField) theField).setAllowMultipleValues(false);
         ((PromptField) theField).setDiscreteOrRangeType(0);
         ((PromptField) theField).setPromptValue(new Double(-1.0));
      } catch (Exception e)
      {
      }
      return theField;
   }
   public void setColorFormula(final String color_formula, final int syntax)
   {
      this.pendingDraw = false;
      if (null == color_formula || color_formula.trim().length() == 0)
      {
         this.colorFormula = null;
         return;
      }

      int type = -2;
      try
      {
         final PromptField tmp_field = new PromptField(ownerEngine);
         tmp_field.setPromptType(6);
         tmp_field.setAllowMultipleValues(false);
         tmp_field.setDiscreteOrRangeType(0);
         tmp_field.setPromptValue(new Double(0.0));

         // The trial check runs against a throwaway numeric prompt field holding 0.0, and syntax
         // 1002 is passed as the boolean flag. Only a result type of 6 is accepted. Any exception
         // leaves type at -2, so the formula is dropped.
         type = FormulaField.checkFormula(color_formula.trim(), syntax == 1002, this.engine, tmp_field,
                                          new Integer(0), 3, 0);
      } catch (final Exception e)
      {
      }
      if (type != 6)
      {
         this.colorFormula = null;
         return;
      }

      try
      {
         this.colorFormula = this.ownerEngine.getRootEngine().getFields().addFormulaField("", color_formula.trim(), 3);

         this.colorFormula.setValueType(6);
         this.colorFormula.setSyntax(syntax);
      } catch (final Exception e)
      {
         this.colorFormula = null;
         return;
      }

      // The formula is kept even when this chart type does not support it, but pendingDraw stays
      // false, so no colors are computed from it.
      if (!ChartHelper.supportsCode(this.chartIndex))
      {
         return;
      }

      this.pendingDraw = true;
   }

   public void setColorFormula(final FormulaField color_formula)
   {
      // The previous formula is released before the new one is checked, so a rejected formula
      // leaves none in place.
      FormulaField.removeFormula(this.colorFormula);
      // Only formula type 3 is accepted; null clears the formula.
      if (null != color_formula && color_formula.getFormulaType() != 3)
      {
         this.colorFormula = null;
         this.pendingDraw = false;
         return;
      }

      this.colorFormula = color_formula;
      if (null == color_formula) this.pendingDraw = false;
      else this.pendingDraw = true;

      if (!ChartHelper.supportsCode(this.chartIndex)) this.pendingDraw = false;
   }

   public FormulaField getColorFormula()
   {
      return this.colorFormula;
   }


   private double[] getDatasetValues()
   {
      Dataset dataset = this.chartData.getDataset();
      if (dataset != null)
      {
         if (dataset instanceof CategoryDataset) return this.getCategoryValues((CategoryDataset) dataset);
         if (dataset instanceof PieDataset) return this.getPieValues((PieDataset) dataset);
         if (BaseUtils.isDebugEnabled())
         {
            BaseUtils.logDebug((Object) "Unknown type of Dataset");
         }
         // An unrecognized dataset type yields an empty array rather than null. No dataset at all
         // falls back to the raw values.
         return new double[0];
      }

      return this.getRawValues();
   }

   private double[] getCategoryValues(CategoryDataset dataset)
   {
      double theNewValues[] = null;
      if (dataset != null)
      {
         // Values are flattened column by column: all rows of column 0, then all rows of column 1.
         // With 2 rows and 3 columns the result has 6 entries, and row r of column c sits at
         // c*2+r. Missing values count as 0.
         double vals[] = new double[dataset.getColumnCount() * dataset.getRowCount()];
         int n = 0;
         for (int s = 0; s < dataset.getColumnCount(); s++)
            for (int c = 0; c < dataset.getRowCount(); c++)
            {
               Number nn = dataset.getValue(c, s);
               if (nn != null)
                  vals[n] = nn.doubleValue();
               else
                  vals[n] = 0;
               n++;
            }
         theNewValues = vals;
      }
      return theNewValues;
   }

   private double[] getPieValues(PieDataset dataset)
   {
      double vals[] = null;
      if (dataset != null)
      {
         vals = new double[dataset.getItemCount()];
         int n = 0;
         for (int c = 0; c < dataset.getItemCount(); c++)
         {
            Number nn = dataset.getValue(c);
            if (nn != null)
               vals[n] = nn.doubleValue();
            else
               vals[n] = 0;
            n++;
         }
      }
      return vals;
   }


   private double[] getRawValues()
   {
      if (this.values.length == 1)
      {
         // Only a single series is handled; more series return null. Positive values are packed to
         // the front and the array keeps its full length, so {3, -1, 5} becomes {3, 5, 0}.
         final double[] result = new double[this.values[0].length];
         int j = 0;

         for (int i = 0; i < this.values[0].length; i++)
            if (this.values[0][i] <= 0)
            {
            } else result[j++] = this.values[0][i];
         return result;
      }
      return null;
   }

   private boolean useDataValues = true;
   private int offsetX;
   private int offsetY;
   private static final TypedValueMap defaultProperties;

   // default values by property key
   static
   {
      initChart();
      defaultProperties = new TypedValueMap();
      defaultProperties.put(397, Boolean.TRUE);
      defaultProperties.put(421, Boolean.TRUE);
      defaultProperties.put(424, Boolean.TRUE);
      defaultProperties.put(428, Boolean.TRUE);
      defaultProperties.put(430, Boolean.FALSE);
      defaultProperties.put(414, new Integer(7));
      defaultProperties.put(431, new Integer(0));
      defaultProperties.put(100286, Boolean.TRUE);
      defaultProperties.put(100287, Boolean.TRUE);
      defaultProperties.put(411, Boolean.TRUE);
      defaultProperties.put(410, new Integer(13));
      defaultProperties.put(100288, new Integer(-1));
      defaultProperties.put(100291, new Double(0.0));
      defaultProperties.put(100289, Boolean.FALSE);
      defaultProperties.put(100290, new Double(-1.0));
      defaultProperties.put(100417, Boolean.FALSE);
      defaultProperties.put(100420, Boolean.TRUE);
      defaultProperties.put(381, "");
      defaultProperties.put(382, "");
      defaultProperties.put(383, "");
      defaultProperties.put(386, "");
      defaultProperties.put(384, "");
      defaultProperties.put(385, "");
      defaultProperties.put(387, "");
      defaultProperties.put(388, "");
      defaultProperties.put(389, "");
      defaultProperties.put(390, "");
      defaultProperties.put(391, "");
      defaultProperties.put(394, "");
      defaultProperties.put(392, "");
      defaultProperties.put(393, "");
      defaultProperties.put(395, "");
      defaultProperties.put(396, "");
      defaultProperties.put(10440, new Integer(255));
      defaultProperties.put(10441, new Integer(16711680));
      defaultProperties.put(436, Boolean.TRUE);
      defaultProperties.put(437, Boolean.TRUE);
      defaultProperties.put(438, Boolean.TRUE);
      defaultProperties.put(439, Boolean.TRUE);
      defaultProperties.put(435, Boolean.TRUE);
      defaultProperties.put(417, new Integer(-1));
   }


   private void updateColors(final double[] sampledvalues)
   {
      if (!this.pendingDraw || null == sampledvalues)
      {
         this.seriesColors = null;
         return;
      }

      // Category mode needs X data; without any, the formula is evaluated against the sampled
      // values.
      if (!this.useDataValues && (this.getXData() == null || this.getXData().length == 0)) this.useDataValues = true;
      // Cleared during evaluation so getSeriesColor below ignores the half-filled seriesColors
      // array and yields the base palette color. It is set back once every entry is filled.
      this.pendingDraw = false;
      // Data mode gets one color per sampled value, category mode one per category.
      final int length = this.useDataValues ? sampledvalues.length : this.categories.length;
      this.seriesColors = new Color[length];
      for (int j = 0; j < length; j++)
      {
         final PromptField field = new PromptField(this.ownerEngine);
         if (this.useDataValues) field.setPromptType(6);
         else field.setPromptType(11);
         field.setAllowMultipleValues(false);

         try
         {
            field.setDiscreteOrRangeType(0);
            if (this.useDataValues) field.setPromptValue(new Double(sampledvalues[j]));
            else field.setPromptValue(this.categories[j]);
         } catch (final Exception e)
         {
            // If the prompt value cannot be set, this entry keeps the plain palette color instead
            // of a formula result.
            this.seriesColors[j] = this.getSeriesColor(j);
            continue;
         }

         final int col = RDC.toCcColor(this.getSeriesColor(j));
         final int colorcode = evaluateColorFormula(this.ownerEngine, this.getColorFormula(), col, field);

         // A negative result selects palette slot -colorcode, so -3 yields palette color 3.
         // Anything else is read as a color code.
         if (colorcode < 0) this.seriesColors[j] = this.getSeriesColor(-colorcode);
         else this.seriesColors[j] = RDC.toJavaColor(colorcode);
      }
      this.pendingDraw = true;
   }

   private String getPointLabel(final double x, final double y)
   {
      // Fewer than two data points means no XY label at all.
      if (this.getDataPoints() < 2) return "";
      String fontName = "SansSerif";
      if (null != this.fontForKey(445)) fontName = this.fontForKey(445).getName();
      // Font size is half the scale, clamped to 135..180. A scale of 400 gives 180, and one of 200
      // gives 135.
      int size = (int) (this.scale / 2.0);
      if (size > 0xB4) size = 0xB4;
      if (size < 0x87) size = 0x87;
      final Font font = this.engine.engineState.loadFont(fontName, Font.PLAIN, size);
      this.canvas.setFont(font);
      final FontMetrics fmet = this.canvas.getFontMetrics();
      final String formula1 = this.formatValue(x, 100.0);
      final String formula2 = this.formatValue(y, 100.0);
      final String result = "(" + formula1 + "; " + formula2 + ")";
      this.labelWidth2 = fmet.stringWidth(result);

      // The gap leaves room for the marker: marker size 2 gives 45 + 45 = 90.
      this.labelGap = 0x2D + (this.getMarkerSize() * 0xF + 0xF);

      return result;
   }



   private String getValueLabel(final double value, final int seriesIndex, final int valueIndex)
   {
      String fontName = "SansSerif";
      if (null != this.fontForKey(445)) fontName = this.fontForKey(445).getName();
      final Font font = this.engine.engineState.loadFont(fontName, Font.PLAIN, 0xB4);
      this.canvas.setFont(font);
      final FontMetrics fmet = this.canvas.getFontMetrics();
      String result = null;

      this.labelWidth = 0;
      this.labelGap = 0x3C;
      // Labels of negative values use one line height as the gap instead of the fixed 60.
      if (value < 0) this.labelGap = fmet.getHeight();

      // Data point mode 1 shows the series name, and modes 2 and 3 the formatted value. Any other
      // mode returns null and leaves labelWidth at 0.
      if (this.getDataPoints() == 1) result = this.getSeriesName(seriesIndex, valueIndex);
      if (this.getDataPoints() == 2 || this.getDataPoints() == 3) result = this.formatValue(value, 100.0);

      if (result != null)
      {
         this.labelWidth2 = fmet.stringWidth(result);
         this.barSize = fmet.getHeight();

         // Styles 3, 4 and 5 push the label further out by three point sizes or bar widths, except
         // for non-positive values of the first series.
         if ((value > 0 || seriesIndex > 0) &&
                    (this.getStyle() == 3 || this.getStyle() == 4 || this.getStyle() == 5))
            if (this.getHorizontal()) this.labelGap += 3 * this.getPointSize();
            else this.labelGap += 3 * this.getBarWidth();
         if (this.getHorizontal())
            if (this.getStyle() == 3 || this.getStyle() == 4 || this.getStyle() == 5 ||
                   this.getStyle() == 534 || this.getStyle() == 535) this.labelWidth =
                          (fmet.getHeight() + (fmet.getMaxDecent()) - 3 * this.getPointSize()) / 2;
            else this.labelWidth = (fmet.getHeight() + fmet.getMaxDecent()) / 2;

         else
         {
            if (this.getStyle() == 3 || this.getStyle() == 4 || this.getStyle() == 5 ||
                   this.getStyle() == 534 || this.getStyle() == 535)
               this.labelWidth = fmet.stringWidth(result) - 6 * this.getBarWidth();
            else this.labelWidth = fmet.stringWidth(result) - 0x1E;
         }
      }
      return result;
   }

   private String getSeriesName(final int series, final int cat)
   {
      String result = "";

      if (this.chartType == 0) result = this.legendValues[cat];

      else if (this.hasMultipleGroups())
      {
         result = (String) ((ObjectList) this.chartData.groupValues.get(1)).elementAt(cat);
         // For a double group the name is entry cat of the second group list; otherwise it is
         // entry series of group cat.
         if (!this.getIsDoubleGroup()) result = (String) ((ObjectList) this.chartData.groupValues.get(cat)).elementAt(series);
      }

      else if (this.values.length >= 1) if (this.summaryFields != null && this.values.length > 1)
         result = this.summaryFields[cat].getField().shortName;
      else if (this.seriesList.size() > 0 && this.seriesList.get(0).getField() != null)
         result = this.seriesList.get(0).getField().shortName;
      else
      {
      }

      else result = this.categories[series];
      return result;
   }


   private String formatValue(final double ovalue, final double max)
   {
      double value = ovalue;
      // Format 13 first rounds to six decimals so floating-point noise does not reach the output.
      if (this.getDataPointsFormat() == 13)
         value = Math.round(value * 1000000.) / 1000000.;

      // In percent mode, formats 0 to 4 show the value divided by 100.
      if (this.percentMode &&
             (this.getDataPointsFormat() == 0 ||
                     this.getDataPointsFormat() == 1 ||
                     this.getDataPointsFormat() == 2 ||
                     this.getDataPointsFormat() == 3 ||
                     this.getDataPointsFormat() == 4))
         value /= 100;

      String prefix = "";
      // Formats 9 and 11 show thousands, and formats 10 and 12 show millions, with a K or M suffix
      // added below. For example, 4000000 with format 10 prints "4 M".
      if (11 == this.getDataPointsFormat() ||
             9 == this.getDataPointsFormat())
      {
         value = value / 1000;
      }
      if (12 == this.getDataPointsFormat() ||
             10 == this.getDataPointsFormat())
      {
         value = value / 1000000;
      }

      String theNewString;
      switch (this.getDataPointsFormat())
      {
         case 0:
         case 9:
         case 10:
            theNewString = Long.toString((int) this.roundTo(value, 0));
            if (this.getDataPointsFormat() == 9) theNewString = theNewString + " K";
            if (this.getDataPointsFormat() == 10) theNewString = theNewString + " M";
            break;

         case 2:
         case 1:
            final int stellenanz = this.getDataPointsFormat() == 1 ? 1 : 2;
            theNewString = Double.toString(this.roundTo(value, stellenanz));
            // The two-decimal format pads the fraction with zeros, so 3.5 becomes "3.50".
            if (this.getDataPointsFormat() == 2)
            {
               final String valuestr = Integer.toString((int) value);
               final String fraction = theNewString.substring(valuestr.length() + 1);
               final int diff = 2 - fraction.length();
               for (int i = 0; i < diff; i++)
                  theNewString = theNewString + "0";
            }
            break;

         case 3:
         case 11:
         case 12:
            final NumberFormat fmt = NumberFormat.getCurrencyInstance(this.ownerEngine.locale);
            fmt.setMaximumFractionDigits(0);

            theNewString = fmt.format(this.roundTo(value, 0));
            if (this.getDataPointsFormat() == 11) theNewString = theNewString + " K";
            if (this.getDataPointsFormat() == 12) theNewString = theNewString + " M";
            break;
         case 4:
            final NumberFormat fmt3 = NumberFormat.getCurrencyInstance(this.ownerEngine.locale);
            theNewString = fmt3.format(value);
            break;

         case 5:
         case 6:
         case 7:
            // Formats 5, 6 and 7 show value/max as a percentage with 0, 1 or 2 decimals. With
            // format 6, value 25 and max 100 give 25.0 percent in the locale's style.
            final int add = this.getDataPointsFormat() - 5;

            final NumberFormat fmt4 = NumberFormat.getPercentInstance(this.ownerEngine.locale);
            fmt4.setMinimumFractionDigits(add);
            fmt4.setMaximumFractionDigits(add);

            theNewString = fmt4.format(value / max);
            break;

         case 13:
            final DecimalFormat format = new DecimalFormat("##,###,###,##0.#######");
            theNewString = format.format(value);

            final int dotIndex = theNewString.indexOf(format.getDecimalFormatSymbols().getDecimalSeparator());
            // Long results are cut at seven characters, or at the decimal separator if that lies
            // further right. So "1234.56789" becomes "1234.56", and the integer part is never cut.
            if (dotIndex != -1 && theNewString.length() > 7) theNewString = theNewString.substring(0, Math.max(7, dotIndex));
            break;

         default:
            final int theIntegerValue2 = (int) value;
            // Whole numbers print without a fraction; others print in full double notation.
            if (((double) theIntegerValue2) != value) theNewString = Double.toString(value);
            else theNewString = Long.toString(theIntegerValue2);
            break;
      }
      return theNewString;
   }

   private String formatValueWithFormat(final int format, final double value, final double max)
   {
      final int oldVal = this.getDataPointsFormat();
      // The format is swapped only for this one call and restored afterwards.
      this.setDataPointsFormat(format);
      final String res = this.formatValue(value, max);
      this.setDataPointsFormat(oldVal);
      return res;
   }

   private void drawMarker(final Canvas canvas, final int xstart, final int ystart, final Color col)
   {
      this.drawMarkerScaled(canvas, xstart, ystart, col, 1.0);
   }

   private void drawMarkerScaled(final Canvas canvas, final int xstart, final int ystart, final Color col,
                                 final double drawScale)
   {
      this.canvas.setColor(col);
      // Marker size is (markerSize*15 + 15) * 2.5 * drawScale, so marker size 1 at scale 1 gives
      // 75.
      final int size = (int) ((this.getMarkerSize() * 0xF + 0xF) * 2.5 * drawScale);

      if (this.hoverText != null)
      {
         final Font font = this.engine.engineState.loadFont("SansSerif", Font.PLAIN, 0x96);
         this.canvas.setFont(font);
         final FontMetrics fmet = this.canvas.getFontMetrics();
         // Hover text is centered on the marker and placed 30 units above its top edge.
         this.canvas.drawText(this.hoverText, xstart - (fmet.stringWidth(this.hoverText) / 2), ystart - (size / 2) - 0x1E);
      }
      ChartHelper.drawSymbol(canvas, this.getMarkerShape(), xstart, ystart, size);
   }

}
