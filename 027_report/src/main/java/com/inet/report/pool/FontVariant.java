/*
 * Binds a font family and style index to font names and a font id within shared FontTables, and
 * creates FontInstance objects. The metrics reader is built from the first name on the first
 * createInstance call, then reused. Each instance is marked embedded and given this font id.
 */
package com.inet.report.pool;

import com.inet.report.FontFamily;
import com.inet.report.OutputSink;

/**
 * 字体族实际对应字体
 */
public final class FontVariant
{
  //字体族信息
  FontFamily family;

  //字体名称
  String[] fontNames;

  //样式索引
  int styleIndex;
  
  //字体表
  private FontTables owner;
  
  //字体度量系统
  private FontMetricsReader cachedMetrics;

  //字体索引
  private int fontId;

  //是否被使用标志
  private boolean active;

  FontVariant(FontFamily family, int styleIndex, String[] fontNames, FontTables owner,
              int fontId)
  {
    //字体族信息
    this.family = family;

    //样式索引
    this.styleIndex = styleIndex;

    //字体名称
    this.fontNames = fontNames;

    //字体表
    this.owner = owner;

    //字体索引
    this.fontId = fontId;
  }

  //创建字体实例
  final FontInstance createInstance(boolean bold, boolean italic, int flags,
                                    OutputSink sink)
  {
    //如果字体度量系统 没有创建
    if(this.cachedMetrics == null)
    {
      // This needs a non-empty fontNames array.
      this.cachedMetrics = new FontMetricsReader(this.owner, this.fontId,
                                            this.fontNames[0]);
    }

    FontInstance instance;
    // The font-name array is passed in as the instance's glyph names.
    instance= new FontInstance(this.owner, this.cachedMetrics, bold, italic, flags, sink, fontNames);
    
    //标记为嵌入
    instance.markEmbedded();

    //字体索引
    instance.fontIndex = this.fontId;

    // The font index is set only after the constructor has run, so during construction the field
    // is still 0.
    return instance;
  }

  //置是否被使用标志
  final void setActive(boolean active)
  {
    // FontInstance.isBuiltIn reads this flag back.
    this.active = active;
  }

  //是否被使用标志
  final boolean isActive()
  {
    return this.active;
  }
}
