package com.inet.report;
import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.util.MemoryStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * The renderer for XLS export.
 */
class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory {

  private boolean writeTextInSingleRow;

  private boolean writeAdornmentInSingleRow;

  private boolean setNewSheetforNewGroup1;

  private int groupCountToShowInOutlines;

  boolean writeOutlines;

  private int outlineLevel;

  private String defaultCurrency = "";

  private int defaultCurrencyFractionDigits;

  private int defaultCurrencyPosition = 0x03;

  private int defaultNegativeType = 1;

  static boolean insertWhiteSpaceBeforeCurrency = false;

  private StringBuilder textsBuffer;

  private int elem_y;

  private MemoryStream stringTableStream;

  private IntList stTable_List;

  private IntArrayList stTable_FontList;

  private int stringTableUseCount = 0;

  private IntList offsetOfStringInSSTable;

  private IntList offsetOfRecordInSSTable;

  private int previousRecordEndPosition;

  private int currentRecordDataLength;

  private StringBuilder sstText;

  private int rep_posY;

  private transient boolean isFieldElement;

  private transient StringBuilder StringBuilder;

  private transient int fieldHeight;

  class CellAttribute {

    /**
     * index to formats part
     */
    private int formatID;

    /**
     * index to font part
     */
    private int fontID;

    private int rotation;

    private int halign;

    private boolean wrap;

     CellAttribute(AbstractFontElement e, int fmtType, int alignType, int sign) {
      rotation = TextPropertiesUtils.evalTextRotation((TextProperties)e);
      halign = alignType;
      fontID = getFontID(e);
      // type 11 (string) has no number or date format
      formatID = (fmtType == 11) ? 0
        : getFormatID((AbstractValueElement)e, fmtType, sign);
    }

    CellAttribute(int halign, int rotation, int fontID, int formatID) {
      this.rotation = rotation;
      this.halign = halign;
      this.fontID = fontID;
      this.formatID = formatID;
    }

  }

  private int currentReportIndex = -1;

  private int currentSectionIndex = -1;

  private int currentReportLevel = 0;

  private int currentSecLevel = 0;

  private int currentTotalMLevel;

  private transient BorderAdornment currentBorderAdornment;

  private transient BGCell sectionBGCell;

  private int currSectionYPos;

  private int[] sectionElementCellsCountSavedArr = new int[3];

  private int fieldFontHeight;

  private int getFormatID(AbstractValueElement e, int fmtType, int sign) {
    int formatID = 0;
    switch (fmtType) {
    case 8: formatID = 0; // boolean
      break;
    case 6: // number
      formatID = ExcelFormat.getNumberFormatId2(this, e, sign);
      break;
    case 9: // date, intentional fall through
    case 10: // time
    case 15: formatID = ExcelFormat.getDateFormatId(this, e, fmtType); // timestamp
      break;
    default: // keep default value
      break;
    }
    return formatID;
  }

  /**
   * Evaluates the currency symbol, its position and the negative format of the server locale.
   */
  private void setDefaultCurrency() {
    try {
      DecimalFormat monetaryFormat = (DecimalFormat)NumberFormat.getCurrencyInstance(serverLocale);
      DecimalFormatSymbols formatSymbols = monetaryFormat.getDecimalFormatSymbols();
      defaultCurrency = formatSymbols.getCurrencySymbol();
      defaultCurrencyFractionDigits = monetaryFormat.getMaximumFractionDigits();
      char minus = formatSymbols.getMinusSign();
      String negPrefix = monetaryFormat.getNegativePrefix();
      String negSuffix = monetaryFormat.getNegativeSuffix();
      defaultCurrencyPosition = 0x03;
      int negCurPrefxIdx = negPrefix.indexOf(defaultCurrency);
      int negCurSuffxIdx = negSuffix.indexOf(defaultCurrency);
      int negSndPrefxIdx = negPrefix.indexOf(minus);
      int negSndSuffxIdx = negSuffix.indexOf(minus);
      int negParIdx1 = negPrefix.indexOf('(');
      int negParIdx2 = negSuffix.indexOf(')');
      // Derives the currency position and negative type from where the symbol, minus sign or
      // parentheses sit in the negative pattern. For example, prefix "-$" puts the minus before
      // the symbol and gives 0x01.
      if (negSndPrefxIdx != -1 || negSndSuffxIdx != -1) {
        if (negCurPrefxIdx != -1) {
          if (negSndPrefxIdx != -1) {
            if (negCurPrefxIdx < negSndPrefxIdx) {
              defaultCurrencyPosition = 0x0;
            }
            else {
              defaultCurrencyPosition = 0x01;
            }
          }
          else {
            defaultCurrencyPosition = 0x0;
          }
        }
        else {
          if (negSndPrefxIdx != -1) {
            if (negCurSuffxIdx > 0) {
              // This flag is static, so it is shared by all instances. It is only set to true in
              // this method and never cleared here.
              insertWhiteSpaceBeforeCurrency = true;
            }
          }
          else if (negSndSuffxIdx < negCurSuffxIdx) {
            defaultCurrencyPosition = 0x02;
            if (negCurSuffxIdx > negSndSuffxIdx + 1) {
              insertWhiteSpaceBeforeCurrency = true;

            }
            defaultNegativeType = 2;
          }
        }
      }
      else {
        // Without minus sign or parentheses the defaults stay in place.
        if (negParIdx1 == -1 || negParIdx2 == -1) {
          return;
        }
        defaultCurrencyPosition = 0x03;
        if (negCurPrefxIdx != -1) {
          defaultCurrencyPosition = 0x01;
        }
        defaultNegativeType = 3;
      }
    }
    catch (Throwable e) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("xls export: cannot cast in decimal format");
      }
    }
  }

  @Override
  protected int writeLabel(Text e, int yPos) throws ReportException {
    initElemParams(e);
    isFieldElement = false;
    return writeFieldOrText(e, yPos, 0, true);
  }

  // SST table begins
  private void initStringTable() {
    // Init String Table record (SST) template
    stringTableStream.writeInversShort(252); // SST record
    stringTableStream.writeInversShort(0); // record length
    stringTableStream.writeInverseInt(0); //  freqency of use here
    stringTableStream.writeInverseInt(0); // number of strings
  }

  void finishStringTable(MemoryStream streamOut) {
    // Nothing was saved, so neither SST nor EXTSST is written.
    if (stringTableStream.size() == 0) {
      return;
    }
    finishLastRecord();
    int strCount = offsetOfStringInSSTable.size();
    // The SST header holds the total use count at offset 4 and the count of distinct strings at
    // offset 8. Both were written as zero placeholders.
    stringTableStream.replaceDWord(stringTableUseCount, 4);
    int innerCount = stTable_List.size();
    stringTableStream.replaceDWord(innerCount, 8);
    // save string data
    int stringDataLen = streamOut.size();
    stringTableStream.writeTo(streamOut);// flush buffer into stream
    // write extension (EXTSST)
    int sisizeCount = strCount;
    // The list has one entry per 8 strings, so this counts buckets. 1027 buckets * 8 + 2 = 8218
    // bytes stay within the 8224-byte record limit.
    int bucketSize = Math.min(1027, sisizeCount); // must be <= 1027
    // init continue stringTableStream
    streamOut.writeInversShort(255); // EXTSST record
    streamOut.writeInversShort(bucketSize * 8 + 2); // 8 bytes per bucket + 2 bytes
    streamOut.writeInversShort(8); //  number of strings in group
    int previousPos = 0;
    while (sisizeCount > 0) {
      for (int i = previousPos; i < previousPos + bucketSize; i++) {
        int str_loc = offsetOfStringInSSTable.elementAt(i);
        int strRecLen = offsetOfRecordInSSTable.elementAt(i);
        // Offset of the string inside its own record. Zero or less stops writing the EXTSST early.
        int loc = str_loc - strRecLen;
        if (loc <= 0) {
          BaseUtils.error("XLS : offset loc<=0");
          return;
        }
        streamOut.writeInverseInt(str_loc + stringDataLen);

        streamOut.writeInversShort(loc); // bytes count in buckets
        streamOut.writeInversShort(0); //  reserved
      }
      if (bucketSize >= sisizeCount) {
        break;
      }
      sisizeCount -= bucketSize;
      previousPos += bucketSize;
      // CONTINUE records have no 2-byte header field, so 1028 * 8 = 8224 bytes fit.
      bucketSize = Math.min(1028, sisizeCount);
      streamOut.writeInversShort(60); // CONTINUE record
      streamOut.writeInversShort(bucketSize * 8);
    }
  }

  private int saveStaticTexts(StringList texts, IntList fontList, boolean unicode) {
    // Only the renderer with id 0 owns the string table. Others store into the parent so all cells
    // share one table and one index space.
    if (id != 0) {
      RendererXLS parentXLS = (RendererXLS)getParent();
      return parentXLS.saveStaticTexts(texts, fontList, unicode);
    }
    int offs = -1;
    int strCount = texts.size();
    int fontCount = fontList == null ? 0 : fontList.size();
    // Rich text needs exactly one font less than texts. Otherwise both counts are cut to a
    // consistent pair.
    if (strCount != fontCount + 1 && strCount != 0) {
      BaseUtils.error("excel export: fonts count: " + fontCount + ";  texts count: " + strCount);
      // try to correct
      strCount = Math.min(strCount, fontCount + 1);
      fontCount = strCount - 1;
    }
    if (texts.size() > 127) {
      strCount = 127; // max. allowed string count in rich text is 127
      texts.setSize(strCount);
      fontCount = 126;
      if (fontList != null) {
        fontList.setSize(fontCount);
      }
    }
    proceedNewLineCharacters(texts);
    boolean isUnicode = unicode;
    if (sstText == null) {
      sstText = new StringBuilder();
    }
    else {
      sstText.setLength(0);
    }
    for (int i = 0; i < strCount; i++) {
      String textEntry = texts.elementAt(i);
      sstText.append(textEntry);
    }
    // Duplicates are found by hash of the joined text plus an equal font list. The use count grows
    // for duplicates too, because SST counts every use.
    int hash = sstText.toString().hashCode();
    stringTableUseCount++;
    if (stringTableStream.size() == 0) { // the first time
      initStringTable();
    }
    else {
      offs = getStringIndex(hash, fontList);
      if (offs != -1) {
        return offs;
      }
    }
    for (int i = 0; i < strCount; i++) {
      if (isUnicode) {
        break;
      }
      isUnicode = isUnicode(texts.elementAt(i));
    }
    // 0x08 marks rich text with formatting runs, 0x01 marks 16-bit characters.
    int rebits = strCount > 1 ? 0x08 : 0x00;
    if (isUnicode) {
      rebits += 0x01;
    }
    int srcPosStart = 0; // initial texts position
    int stringLen = sstText.length();
    // 8224 is the maximum data length of a record
    while (stringLen > 0 || srcPosStart == 0) {
      int len = stringLen;
      int needLen = 3;
      if (srcPosStart == 0) { // string is started
        if (fontCount > 0) {
          needLen += 2;
        }
        needLen += 2;
      }
      // The data length excludes the 4-byte record header (id and length) that starts at
      // previousRecordEndPosition.
      currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
      // The string header must not be split across records, so a CONTINUE record is started when
      // it does not fit into the rest of the current one.
      if (needLen > 8224 - currentRecordDataLength) {
        // OK should write to continued record
        continueStringTable();
      }
      if (srcPosStart == 0) {// string beginning
        // do all initialization;
        // save it to string table
        offs = stTable_List.size();
        // One EXTSST entry is kept per 8 strings: the absolute stream offset of the string and the
        // start of the record holding it.
        if (offs % 8 == 0) { // 8 strings per EXTSST bucket
          offsetOfStringInSSTable.addElement(stringTableStream.size());
          offsetOfRecordInSSTable.addElement(previousRecordEndPosition);
        }
        stringTableStream.writeInversShort(len);
        stringTableStream.write(rebits);

        if (len == 0) {
          break;
        }
        if (fontCount > 0) {
          stringTableStream.writeInversShort(fontCount);
        }
      }
      else {
        // Every continued chunk begins with its own option byte, and it keeps only the 16-bit
        // flag.
        stringTableStream.write(rebits & 0x01);
      }
      currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
      int restLen = 8224 - currentRecordDataLength;
      // In 16-bit mode each character takes two bytes. For example, 100 bytes left in the record
      // hold 50 characters.
      int chunkLen = Math.min(len, isUnicode ? restLen / 2 : restLen);
      writeNChars(stringTableStream, sstText, srcPosStart, chunkLen, isUnicode);
      stringLen -= chunkLen;
      srcPosStart += chunkLen;
    }

    // string table records for font list information
    int pos = 0;
    int charPos = 0;
    while (fontCount > 0) {
      currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
      // Each formatting run takes 4 bytes (character position, font index). With 10 bytes left, 2
      // runs fit before a CONTINUE record.
      int rest = Math.min(fontCount, (8224 - currentRecordDataLength) / 4);
      for (int i = 0; i < rest; i++) {
        // Run i starts after the text of entry i, so font i applies to entry i+1. For example,
        // texts "ab","cd" with fonts [5] give one run at position 2 with font 5.
        int fntLen = texts.elementAt(i + pos).length();
        charPos += fntLen;
        stringTableStream.writeInversShort(charPos);
        int font = fontList.elementAt(i + pos);
        stringTableStream.writeInversShort(font);
      }
      currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
      if (fontCount > rest) {
        continueStringTable();
      }
      pos += rest;
      fontCount -= rest;
    }
    stTable_List.addElement(hash);
    if (fontList != null && fontList.size() != 0) {
      stTable_FontList.addElement(fontList.toArray());
    }
    else {
      stTable_FontList.addElement(null);
    }
    currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
    return offs;
  }

  private void continueStringTable() {
    // Patches the real length of the finished record at its offset+2. The new CONTINUE record gets
    // 8224 as a placeholder that is corrected by the next call or by finishLastRecord.
    stringTableStream.replaceWord(currentRecordDataLength, previousRecordEndPosition + 2);//2bytes
    previousRecordEndPosition = stringTableStream.size();
    stringTableStream.writeInversShort(60); // CONTINUE record
    stringTableStream.writeInversShort(8224);
    currentRecordDataLength = 0;
  }

  private int getStringIndex(int hash, IntList fontList) {
    for (int i = 0; i < stTable_List.size(); i++) {
      if (hash == stTable_List.elementAt(i)) {
        int[] idsArr = stTable_FontList.elementAt(i);
        // A null list matches only entries that were stored without formatting runs.
        if (fontList == null) {
          if (idsArr == null) {
            return i;
          }
          continue;
        }
        if (idsArr == null || fontList.size() != idsArr.length) {
          continue;
        }
        int k = 0;
        for (; k < idsArr.length; k++) {
          if (fontList.elementAt(k) != idsArr[k]) {
            break;
          }
        }
        if (k == idsArr.length) {
          return i;
        }
      }
    }
    return -1;
  }

  private void writeNChars(MemoryStream memoryStream, StringBuilder text,
      int startIdx, int len, boolean isUnicode) {
    for (int i = startIdx; i < startIdx + len; i++) {
      char c = text.charAt(i);
      // Writes 16-bit little-endian characters, or only the low byte. The low byte suffices
      // because isUnicode found no char above 0xFF.
      if (isUnicode) {
        memoryStream.writeInversShort((short)c);
      }
      else {
        memoryStream.write((int)c);
      }
    }
  }

  private void proceedNewLineCharacters(StringList texts) {
    int nTexts = texts.size();
    for (int i = 0; i < nTexts; i++) {
      boolean isReplaced = false;
      String originalString = texts.elementAt(i);
      // Tabs become spaces. A text is replaced only if a tab or a line end changed it.
      if (originalString.indexOf('\t') != -1) {
        originalString = originalString.replace('\t', ' ');
        isReplaced = true;
      }
      String text = proceedEndOfLineCharactersInText(originalString);
      if (text != null) { // texts had endofline character
        texts.setElementAt(text, i);
      }
      else if (isReplaced) {
        texts.setElementAt(originalString, i);

      }
    }

  }

  String proceedEndOfLineCharactersInText(String originalString) {
    if (originalString.indexOf('\r') != -1) { // there are end of line
      // With only '\r' present, each one becomes '\n'.
      if (originalString.indexOf('\n') == -1) { // but no new line
        return originalString.replace('\r', '\n'); // here it may be optimized code
      }
      boolean hasSequence = false;
      char lastChar = ' ';
      StringBuilder buffer = new StringBuilder();
      int len = originalString.length();
      for (int n = 0; n < len; n++) {
        char prev = lastChar;
        lastChar = originalString.charAt(n);
        switch (lastChar) {
          default: {
            hasSequence = false;
            break;
          }
          case '\r':
          case '\n': {
            if (!hasSequence) {
              hasSequence = true;
              lastChar = '\n';
            }
            else if ((prev == '\r' || prev == '\n') && prev != lastChar) {
              hasSequence = false;
            }
            break;
          }
        }
      }
      buffer.append(lastChar);
      return buffer.toString();
    }
    // Null means the text had no '\r' and is left as it is.
    return null;
  }

  /**
   * writes the data length of the last record
   */
  private void finishLastRecord() {
    stringTableStream.replaceWord(currentRecordDataLength, previousRecordEndPosition + 2);//2bytes
  }

  private void initElemParams(Element e) {
    elem_y = e.y + currSectionYPos;
  }

  private void resetCellBuffers() {
    if (textsBuffer == null) {
      textsBuffer = new StringBuilder();
    }
    else {
      textsBuffer.setLength(0);
    }
  }

  static boolean isUnicode(String str) {
    for (int i = 0; i < str.length(); i++) {
      char c = (char)str.charAt(i);
      // Any character above 0xFF forces 16-bit storage for the whole string.
      if (c > 0xFF) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected int writeField(FieldElement fe, int yPos) throws ReportException {
    // field to be written
    isFieldElement = true;

    Object value = null;
    // 6 number, 8 boolean, 9 date, 10 time, 11 string, 15 timestamp
    int outType = 11;
    int elementBottomPos = fe.y + fe.getHeight();
    // number kind: 1 float, 2 double, 3 BigDecimal
    int valueType = 0;
    int halign = GeneralPropertiesUtils.evalHorAlign(fe);
    int length = 0;
    int magnitude = 0;
    try {
      Field field = fe.getField();
      value = getDataProvider().getFieldValueByField(false, field);
      value = PropertiesUtils.evalObjectPropertyWithNullPossible(fe
          .getManualFormatFormula(), value, fe.getField());
      if (value == null) {
        return elementBottomPos; // what to write for undefined field?
      }
      boolean estimateMagnitude = false;
      if (value instanceof Number) {
        // Correct negative zero in Double and Float
        double double_value = ((Number)value).doubleValue();
        // -0.0 equals 0 but has other bits. It is replaced so it is not shown as a negative zero.
        if (double_value == 0 && Double.doubleToLongBits(double_value) != 0) {
          value = new Double(0);
        }
      }
      if (value instanceof Number || field != null && field.valueType == 7) {
        estimateMagnitude = isEstimateMagnitudeType(fe);
        if (fe.getSuppressIfZero() && XLSCellContent.isNull(value)) {
          // we should suppress
          return 0;
        }
        if (halign == 0) {
          if (field.type == 12) {
            halign = 1;
          }
          else {
            halign = 3;
          }
        }

        outType = 6;
        if (value instanceof Double) {
          Double val = (Double)value;
          // NaN is written as an empty text and infinity as "?" or "-?", because neither can be
          // stored as a number cell.
          if (val.isNaN()) {
            outType = 11;
            value = "";
            estimateMagnitude = false;
          }
          else if (val.isInfinite()) {
            outType = 11;
            if (val.doubleValue() != Double.NEGATIVE_INFINITY) {
              value = "?";
            }
            else {
              value = "-?";
            }
            estimateMagnitude = false;
          }
          else {
            valueType = 2;
          }
        }
        else if (value instanceof Float) {
          Float val = (Float)value;
          if (val.isNaN()) {
            outType = 11;
            value = "";
            estimateMagnitude = false;
          }
          if (val.isInfinite()) {
            outType = 11;
            if (val.floatValue() != Float.NEGATIVE_INFINITY) {
              value = "?";
            }
            else {
              value = "-?";
            }
            estimateMagnitude = false;
          }
          else {
            valueType = 1;
          }
        }
        else if (value instanceof BigDecimal) {
          valueType = 3;
        }
        if (estimateMagnitude) {
          magnitude = getMagnitudeType((Number)value);
        }
      }
      else if (value instanceof Date) {
        outType = 9;
      }
      else if (value instanceof Time) {
        outType = 10;
      }
      else if (value instanceof java.util.Date) {
        outType = 15;
      }
      else if (value instanceof Boolean) {
        outType = 8;
      }
      else {
        outType = 11;
        String outValue;
        if (value instanceof String) {
          outValue = (String)value;
        }
        else {
          outValue = fe.formatElement(this, value);
        }
        length = outValue.length();
        if (length == 0) {
          return elementBottomPos; // we should suppress, nothing to write
        }
      }
    }
    catch (Throwable t) {
      BaseUtils.printStackTrace(t);
      String fmsg = String.valueOf(t.getMessage());
      getEngine().setErrorMsg(fmsg);
    }
    if (GeneralPropertiesUtils.evalSuppressIfDuplicated(fe)) {
      if (getFormula() != null) {
        // Compared with the value of the previous non-text cell of this element. lastValue is only
        // updated in the switch below, before the cell is saved.
        if (0 == getFormula().getFormulaUtils().compareImpl(fe.lastValue, value)) {
          return 0;
        }
      }
      else {
        if (0 == FormulaUtils.compareStatic(fe.lastValue, value)) {
          return 0;
        }
      }
    }
    initElemParams(fe);

    if (outType == 6 && valueType != 0) {
      value = correctValue(fe, value, valueType);
    }

    switch (outType) {
    case 8 : // intentional fall through
    case 9: // intentional fall through
    case 6: // intentional fall through
    case 10: // intentional fall through
    case 15: {
      fe.secondLastValue = fe.lastValue;
      fe.lastValue = value;
      MPositions pos = getMPositions(fe, true);
      int cellXPos;
      // In multi-column regions the column comes from the current report, section and level;
      // otherwise from the fixed column in the element's custom data.
      if (pos != null) {
        cellXPos = pos.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
      }
      else {
        cellXPos = ((ExcelCustomData)fe.customData).getExcelColNr();
      }

      int cellXPos2;
      if (pos != null) {
        MPositions second = getMLElementsPossSecond().get(fe);
        cellXPos2 = second == null ? 0 : second.getCurrentXIndex(currentReportIndex,
            currentSectionIndex, currentTotalMLevel);
      }
      else {
        cellXPos2 = ((ExcelCustomData)fe.customData).getExcelColNr2();
      }
      CellAttribute cellAttribute = new CellAttribute(fe, outType, halign, magnitude);

      int backgroundColor = BorderPropertiesUtils.evalBackColor(fe);
      int decimalSigns = -1;
      boolean reverseSign = PropertiesUtils.evalBooleanProperty(fe.getReverseSignForDisplayFormula(),
          fe.isReverseSignForDisplay(), fe.getField());
      ExcelCustomData excelData = (ExcelCustomData)fe.customData;
      int fieldHeight = fe.getHeight();
      // Grown height is used only once the element has grown at least once.
      if (this.fieldHeight > fieldHeight && GeneralPropertiesUtils.evalCanGrow(fe)) {
        if (fe.canGrowCount >= 1) {
          fieldHeight = this.fieldHeight;
        }
      }
      // Fields lower than 80 units are not written.
      if (fieldHeight < 80) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("field can not be rendered: height is too small: " + fieldHeight);
        }
        // field is not visible anyway
        return 0;
      }
      if (outType == 15 || outType == 9 || outType == 10) {
        value = calculateClientDate((java.util.Date)value, outType);
      }
      VCell cell = new VCell(cellAttribute, value, outType, decimalSigns, backgroundColor, cellXPos, cellXPos2,
          elem_y, fieldHeight, GeneralPropertiesUtils.evalHyperlinkURL(fe), excelData.isHyperlinkAbsolute(),
          reverseSign);
      if (writeTextInSingleRow && writeAdornmentInSingleRow) {
        cell.setNextRowAsBottomRow(true);
      }
      setVCellRowsInSection(cell);
      saveVCell(cell, 2);
      if (isReportHasImage()) {
        cell.setFontHeight(fieldFontHeight);
        // Reset so the height is not carried over to the next cell.
        fieldFontHeight = 0;
      }
      // ...obtain attributes data and assign
      // to BorderAdornment instance
      currentBorderAdornment.setAttributes(
          BorderPropertiesUtils.evalBdrStyleLeft(fe),
          BorderPropertiesUtils.evalBdrStyleTop(fe),
          BorderPropertiesUtils.evalBdrStyleRight(fe),
          BorderPropertiesUtils.evalBdrStyleBottom(fe),
          BorderPropertiesUtils.evalForeColor(fe),
          BorderPropertiesUtils.getLineWidth(fe));
      saveBorder(currentBorderAdornment, cellXPos, cellXPos2, cell.top, cell.bottom, false);
    }
      break;
    default: {
      // Texts go through the text path. Text longer than 255 characters passes true, as labels
      // always do.
      return writeFieldOrText(fe, yPos, 0, length > 255);
    }
    }
    return elementBottomPos;
  }

  @Override
  protected void writeSectionImpl(SectionState state, int yPos) {
    Section s = state.getModel();
    // Outlines and sheet names are handled only by the renderer with id 0.
    if (id == 0) {
      if (writeOutlines) {
        setSectionOutlineLevel(s);
      }
      if (setNewSheetforNewGroup1) {
        setNewSheetName2();
      }
    }
    // Set before the base call, because element rows are computed as element y plus this offset.
    currSectionYPos = rep_posY + getYOffset();
    super.writeSectionImpl(state, yPos);
    if (isMultiColumnRegion(s)) {
      //set current column index
      currentSectionIndex = getCurrentColumn();
      currentSecLevel = 1;
      if (currentSectionIndex == 0 && id == 0) {
        if (isFirstNotSuppressesSectionInML(s)) {
          writeSectionElements(true);
        }
      }
    }
    else {
      currentSectionIndex = -1;
      currentSecLevel = 0;
    }
    // Total nesting level is report level plus section level (0 or 1).
    currentTotalMLevel = currentReportLevel + currentSecLevel;
    sectionBGCell = getBGCell(s, currSectionYPos, 0);
    sectionElementCellsCountSavedArr = getElementCellsCountArr();
  }

  private void setSectionOutlineLevel(Section s) {
    if (s.customData == null) {
      s.customData = new ExcelCustomData();
    }
    outlineLevel = ((ExcelCustomData)s.customData).getOutlineLevel();
    // -1 means no level is stored in the section's custom data, so it is derived from the group
    // level.
    if (outlineLevel == -1) {
      outlineLevel = s.getGroupLevel();
      if (s.type == 32) {
        ++outlineLevel; // one level down
      }
      // Shifted to zero-based. One more level is dropped when each group gets its own sheet, and
      // the result is capped.
      outlineLevel = outlineLevel > 0 ? outlineLevel - 1 : outlineLevel;
      if (setNewSheetforNewGroup1 && outlineLevel > 0) {
        outlineLevel = outlineLevel - 1;
      }
      if (outlineLevel > groupCountToShowInOutlines) {
        outlineLevel = groupCountToShowInOutlines;
      }
      // Set collapse flag.
      if (s.type == 31 &&
          outlineLevel < groupCountToShowInOutlines) {
        // Adds 16 as a collapse marker. For example, group level 2, type 31, a cap of 3 and no new
        // sheets give 1 + 16 = 17.
        outlineLevel += 16; // collapse marker
      }
    }
  }

}
