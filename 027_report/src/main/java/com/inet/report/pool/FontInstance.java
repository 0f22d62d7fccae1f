/*
 * Holds one font's metrics, scaled to 1000 units per em, for report output. The constructor copies
 * the style flags, takes the name and measures from a FontMetricsReader, and scales ascent,
 * descent, max width and bounding box. When an OutputSink is given, it writes a PostScript subset
 * through TrueTypeFontSubsetter. Glyph widths, character mapping and weight are read from the
 * reader. Code mapping reads the shared FontTables at fontIndex, which the creator sets after the
 * constructor returns.
 */
package com.inet.report.pool;

import com.inet.report.OutputSink;
import com.inet.report.ReportViewerSupport;

import java.io.IOException;
import java.io.Serializable;

/**
 * 字体实例，保存字体的度量信息
 */
public final class FontInstance implements Serializable
{
  //字体样式中是否有粗体
  public boolean bold = false;

  //字体样式中是否有斜体
  public boolean italic = false;
  
  //字体表
  FontTables tables;

  //字体索引
  int fontIndex;

  //字体度量系统
  private FontMetricsReader metrics;

  //是否有嵌入字体
  boolean embedded;

  //是否有以PDF格式存储
  boolean setPDFReportStorage;

  //从基线到上伸部的距离
  private int ascent;

  //大写字母高度
  private int capHeight;

  //字体下降高度
  private int descent;

  //字符的最大宽度
  private int maxWidth;

  //字体的垂直笔画的宽度
  int stemV = 80;

  //字体边界
  int left;

  //字体边界
  int bottom;

  //字体边界
  int right;

  //字体边界
  int top;

  //字体名称
  public String fontName;

  //字体名称数组
  public String[] glyphNames;

  //标志
  private int flags;

  /**
   * A null sink means the constructor writes no font program.
   */
  private OutputSink outputSink = null;

  /**
   * 构造方法
   */
  FontInstance(FontTables tables, FontMetricsReader metrics, boolean bold, boolean italic, int flag,
               OutputSink sink, String[] glyphNames)
  {
    //字体表
    this.tables = tables;

    // FontVariant passes its cached reader here, so all instances made by one variant share one
    // reader.
    this.metrics = metrics;

    //是否为粗体
    this.bold = bold;

    //是否为斜体
    this.italic = italic;

    //输出目标
    this.outputSink = sink;

    this.flags = flag;

    //字体名称
    this.fontName = metrics.getFontName();

    //以0.001字体单位计算 字体的各项指标
    this.computeMetrics();

    //有输出目标时写入字体子集
    if(sink != null)
    {
      // Any Throwable from subset writing, Errors included, is only logged, so the instance stays
      // usable for metrics.
      try
      {
        //像PostScript一样编写字体子集的编写器
        this.writeFontProgram();
      }
      catch(Throwable error)
      {
        ReportViewerSupport.logWarning("can\'t generate postscript " +
                                       error.getMessage());
      }
    }

    // This is assigned after the subset is written, so during writeFontProgram this field still
    // holds null.
    this.glyphNames = glyphNames;
  }

  public final int getFlags()
  {
    return this.flags;
  }

  final void markEmbedded()
  {
    //是嵌入字体
    this.embedded = true;

    //正被保存在PDF中
    this.setPDFReportStorage = true;
  }

  /**
   * Passes this instance, the raw font bytes from the tables and the reader's character map to the
   * subsetter, which writes to outputSink.
   */
  private void writeFontProgram() throws IOException
  {
    com.inet.report.list.CharMap charMap = this.metrics.getCharMap();

    TrueTypeFontSubsetter subsetter;
    (subsetter = new TrueTypeFontSubsetter(this, this.tables.fontData, this.fontName, charMap,
                                      this.outputSink)).writePostScript();
  }

  // 计算以0.001字体单位计量的字体指标,无论原始字体单位是多少
  private void computeMetrics()
  {
    //字体单位
    int unitsPerEm = this.metrics.getUnitsPerEm();

    //从基线到上伸部的距离
    int ascender = this.metrics.getAscender();

    //从基线到下伸部的距离
    int descender = this.metrics.getDescender();

    //最大宽度
    int width = this.metrics.getMaxWidth();

    //换算为1000点标准
    this.ascent = ascender * 1000 / unitsPerEm;

    // The descender is negated so the descent comes out positive. For example, with unitsPerEm
    // 2048 and descender -434, 434000 / 2048 truncates to 211. A unitsPerEm of zero throws
    // ArithmeticException, and since this runs outside the constructor's try block, construction
    // fails.
    this.descent = (-descender) * 1000 / unitsPerEm;

    this.maxWidth = width * 1000 / unitsPerEm;

    //如果 基线到上伸部的距离 为0
    if(this.ascent == 0)
    {
      //用其他数据计算
      //altAscender 基线到上伸部
      //altCapHeight 大写字母上部 
      //altDescender 基线到下伸部
      //altWidth 字符的最大宽度
      int altAscender = this.metrics.getAltAscender();

      // The cap height is only computed in this branch, so otherwise it stays 0.
      int altCapHeight = this.metrics.getCapHeight();

      int altDescender = this.metrics.getAltDescender();

      int altWidth = this.metrics.getAltMaxWidth();

      //换算为1000点标准
      this.ascent = altAscender * 1000 / unitsPerEm;

      this.capHeight = altCapHeight * 1000 / unitsPerEm;

      // The alternate descender is used as returned, without the sign flip applied to the primary
      // descender.
      this.descent = altDescender * 1000 / unitsPerEm;

      this.maxWidth = altWidth * 1000 / unitsPerEm;

      // 基线到上伸部的距离 还是为 0，使用备用值
      if(this.ascent == 0)
      {
        altAscender = this.metrics.getFallbackAscender();

        // The fallback pairs fallback ascender and descender values with the primary max width.
        altWidth = this.metrics.getMaxWidth();

        altDescender = this.metrics.getFallbackDescender();

        this.ascent = altAscender * 1000 / unitsPerEm;

        this.maxWidth = altWidth * 1000 / unitsPerEm;

        this.descent = altDescender * 1000 / unitsPerEm;
      }
    }

    //字体边界框，换算为1000点标准
    int xMin = this.metrics.getXMin();

    int yMin = this.metrics.getYMin();

    int xMax = this.metrics.getXMax();

    int  yMax = this.metrics.getYMax();

    // The signs are kept and division truncates toward zero. For example, xMin -100 at 2048 units
    // per em gives -48.
    this.left = xMin * 1000 / unitsPerEm;

    this.bottom = yMin * 1000 / unitsPerEm;

    this.right = xMax * 1000 / unitsPerEm;

    this.top = yMax * 1000 / unitsPerEm;
  }

  //按索引获取字形宽度
  final int getGlyphWidth(int index)
  {
    //宽度表
    int[] widths;

    //如果索引超出宽度表
    if(index >= (widths = this.metrics.getWidths()).length)
    {
      //使用最后一项
      index = widths.length - 1;
    }

    // Indices past the end clamp to the last width. A negative index, or an empty table, throws
    // ArrayIndexOutOfBoundsException.
    return widths[index];
  }

  //宽度表长度
  final int getGlyphCount()
  {
    int[] widths;

    if((widths = this.metrics.getWidths()) != null)
    {
      return widths.length;
    }
    else
    {
      return 0;
    }
  }

  final int getCodeMapping(int code)
  {
    // The table is indexed by font, then by code, and -1 marks an unmapped code. A code outside
    // the row throws ArrayIndexOutOfBoundsException instead.
    if(this.tables.codeMap[this.fontIndex][code]  != -1)
    {
      return this.tables.codeMap[this.fontIndex][code];
    }
    else
    {
      throw new RuntimeException("Table not found " + this.fontIndex + " : " + code);
    }
  }

  public final int getAscent()
  {
    return this.ascent;
  }

  public final int getCapHeight()
  {
    return this.capHeight;
  }

  public final int getDescent()
  {
    return this.descent;
  }

  public final int getMaxWidth()
  {
    return this.maxWidth;
  }

  public final int getBboxLeft()
  {
    return this.left;
  }

  public final int getBboxBottom()
  {
    return this.bottom;
  }

  public final int getBboxRight()
  {
    return this.right;
  }

  public final int getBboxTop()
  {
    return this.top;
  }

  /**
   * Compares tag.length bytes of data starting at offset and returns false at the first mismatch.
   * With log set, both byte runs are decoded in the default charset and logged.
   */
  static boolean matchesTag(byte[] data, int offset, byte[] tag, boolean log)
  {
    for(int i = 0; i < tag.length; ++i)
    {
      if(data[i + offset] != tag[i])
      {
        if(log)
        {
          byte[] actual = new byte[tag.length];

          System.arraycopy(data, offset, actual, 0, tag.length);

          ReportViewerSupport.logMessage((Object) ("tag " + new String(tag) + " : " +
                                         new String(actual)));
        }

        return false;
      }
    }

    return true;
  }

  final int getMaxGlyphId()
  {
    return this.metrics.getMaxGlyphId();
  }

  //默认字符宽度
  final int getDefaultWidth()
  {
    return this.metrics.getDefaultWidth();
  }

  final char mapChar(char c)
  {
    return this.metrics.mapChar(c);
  }

  //字符宽度
  final int getCharWidth(char c)
  {
    return this.metrics.getCharWidth((int) c);
  }

  /**
   * 获取字体权重
   */
  final int getFontWeight()
  {
    return this.metrics.getWeight();
  }

  //获得Unicode的字符索引
  public final int getCharIndex(char c)
  { 
    return this.metrics.getCharIndex(c);
  }

  public final boolean isBuiltIn()
  {
    // This reports the active flag of the variant that shares this instance's fontIndex.
    return this.tables.getVariant(this.fontIndex).isActive();
  }
}
