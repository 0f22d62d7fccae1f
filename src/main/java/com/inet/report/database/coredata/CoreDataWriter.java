/*
 * Captures a report and the rows it fetched so they can be stored together in one zip archive. The
 * constructor saves the report's engine into a new temporary file in the core directory, then
 * opens that file as a zip file system and adds a CoreData/timezone entry. writeReportData encodes
 * the renderer's kept columns and row values with writeObject and stores them under
 * CoreData/<key>, next to a properties entry. The only state shared between calls is zipPath, and
 * each write reopens the archive and closes it again.
 */
package com.inet.report.database.coredata;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaRange;
import com.inet.report.InternalAPI;
import com.inet.report.RDC;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.rowsource.RowSource;
import com.inet.report.util.MemoryStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Writes the core data of a report into a zip file.
 */
public class CoreDataWriter {

  /**
   * Location of the saved report file; it stays null when the constructor returns before init.
   */
  private Path zipPath;

  public CoreDataWriter(RendererBase<?> renderer) throws IOException, ReportException {
    Engine engine = renderer.getEngine();
    final URL reportFile = engine.getReportFile();
    // Decodes percent escapes in the URL path before taking the file name, so "my%20report.rpt"
    // becomes "my report.rpt".
    File file = new File(URLDecoder.decode(reportFile.getPath(), "UTF-8"));
    String name = file.getName();
    // An empty name comes from a URL path that is empty or ends in a separator; the report title,
    // or else "", is used instead.
    if (name.isEmpty()) {
      name = engine.getReportTitle();
      if (name == null) {
        name = "";
      }
    }
    // Strips the extension so "sales.rpt" yields a temp name of the form
    // "CCcore.sales.<random>.rpt".
    if (name.endsWith(".rpt")) {
      name = name.substring(0, name.length() - 4);
    }
    file = File.createTempFile(CoreUtils.CCCORE + '.' + name + '.', ".rpt", CoreUtils.getCoreFilePath());
    // A file with no parent directory cannot hold the archive, so nothing is saved and zipPath
    // stays unset.
    if (file.getParent() == null) {
      if (BaseUtils.isError()) {
        BaseUtils.error("The core file prefix is invalid and contains no path info: \"" + CoreUtils.getCoreFilePrefix()
                        + "\".");
      }
      if (BaseUtils.isInfo()) {
        BaseUtils.info("Could not capture data.");
      }
      return;
    }

    RDC.saveEngine(file, engine);
    // Passes the report's original URL back to the engine after it has been saved into the temp
    // file.
    engine.relocateFile(reportFile);

    // Opening the saved file as a zip file system only works if RDC.saveEngine wrote a zip
    // archive.
    init(file);
  }

  private void init(File file) throws IOException {
    this.zipPath = file.toPath();

    // Closing the zip file system is what writes the new entries back into the file.
    try (FileSystem zip = openZip()) {
      // add timezone file
      Files.createDirectories(zip.getPath("CoreData"));
      try (OutputStream os = Files.newOutputStream(zip.getPath("CoreData", "timezone"))) {
        // Stores the default zone ID because date and time values are written as epoch
        // milliseconds without any zone.
        os.write(TimeZone.getDefault().getID().getBytes(Charset.forName("UTF8")));
      }
    }
  }

  private FileSystem openZip() throws IOException {
    // A null class loader makes the lookup use only the installed file system providers, such as
    // the JDK's zip provider.
    return FileSystems.newFileSystem(zipPath, (ClassLoader)null);
  }

  /**
   * Zip all report-data provided by the {@link RendererBase} instance.
   *
   * @param renderer the renderer that holds the report data
   * @throws ReportException is thrown for writer errors
   */
  public void writeReportData(RendererBase<?> renderer) throws ReportException {
    try {
      final String id = CoreData.getCoreFileKey(renderer);
      if (BaseUtils.isInfo()) {
        BaseUtils.info("write binary core called: " + id);
      }
      // Without fetched columns the method returns quietly and adds no entry.
      if (renderer.getDatabaseColumns() == null) {
        if (BaseUtils.isInfo()) {
          BaseUtils.info("writing core file failed because of no received data");
        }
        return; // no core data to write
      }
      MemoryStream ms = new MemoryStream();
      // Reserves 16 zero bytes at the start of the entry before the column data.
      ms.write(new byte[16]); // Header
      writeMatrix(renderer, ms);
      ms.close();
      try (FileSystem zip = openZip()) {
        Path path = zip.getPath("CoreData", id);
        // The first data written for a key is kept; a later write with the same key is dropped.
        if (Files.exists(path)) {
          if (BaseUtils.isDebug()) {
            BaseUtils.debug("Core path '" + path + "' already exists. Duplicate will be skipped.");
          }
        } else {
          try (OutputStream os = Files.newOutputStream(path)) {
            os.write(ms.getBuffer());
          }
          try (OutputStream os = Files.newOutputStream(zip.getPath("CoreData", id + ".properties"))) {
            Properties properties = new Properties();
            properties.setProperty("sortExecutedOnDB",
                                   Boolean.toString(InternalAPI.isSortExecutedOnDB(renderer.getEngine().getDatabaseTables())));
            properties.store(os, "");
          }
        }
      }
    } catch (Throwable e) {
      // Any throwable, errors included, is rethrown wrapped as a ReportException.
      throw ReportExceptionFactory.createReportExceptionWithCause(e);
    }
  }

  /**
   * Write a Datatype-Label, followed by its payload. If the value type is unknown a STRING will be written.
   *
   * @param ms MemoryStream where {@code o} will be written
   * @param o an objects that should be either String, (s.u.) Number or null.
   */
  public void writeObject(MemoryStream ms, Object o) {
    // Each value is a one-byte type tag followed by its payload. Time and Timestamp are tested
    // before Date because both extend it, and currency is tested before the generic Number case.
    if (o == null) {
      ms.write(0);
    } else if (o instanceof Boolean) {
      ms.write(1);
      ms.writeBoolean((Boolean)o);
    } else if (o instanceof Float) {
      ms.write(2);
      ms.writeFloat((Float)o);
    } else if (o instanceof Double) {
      ms.write(3);
      ms.writeDouble((Double)o);
    } else if (o instanceof Byte) {
      ms.write(4);
      ms.writeByte(((Byte)o).intValue());
    } else if (o instanceof Short) {
      ms.write(5);
      ms.writeShort(((Short)o).shortValue());
    } else if (o instanceof Integer) {
      ms.write(6);
      ms.writeInt((Integer)o);
    } else if (o instanceof Long) {
      ms.write(7);
      ms.writeLong((Long)o);
    } else if (o instanceof String) {
      ms.write(8);
      ms.writeStringJava2((String)o);
    } else if (o instanceof Time) {
      ms.write(9);
      ms.writeLong(((Time)o).getTime());
    } else if (o instanceof Timestamp) {
      ms.write(10);
      ms.writeLong(((Timestamp)o).getTime());
    } else if (o instanceof Date) {
      ms.write(11);
      ms.writeLong(((Date)o).getTime());
    } else if (o instanceof byte[]) {
      ms.write(12);
      byte[] bytes = (byte[])o;
      ms.writeInt(bytes.length);
      ms.write(bytes);
    } else if (o instanceof BigDecimal) {
      // Scale, then the length and two's complement bytes of the unscaled value: 12.34 gives scale
      // 2, unscaled 1234, bytes 0x04 0xD2, length 2.
      ms.write(14);
      BigDecimal bigDecimal = (BigDecimal)o;
      ms.writeInt(bigDecimal.scale());
      byte[] newBytes = bigDecimal.unscaledValue().toByteArray();
      ms.writeInt(newBytes.length);
      ms.write(newBytes);
    } else if (FormulaNumber.isCurrency(o)) {
      ms.write(16);
      ms.writeDouble(((FormulaNumber)o).doubleValue());
    } else if (o instanceof FormulaRange) {
      ms.write(32);
      // A range is written recursively as tag 32 followed by its two tagged end values.
      writeObject(ms, ((FormulaRange)o).getFrom());
      writeObject(ms, ((FormulaRange)o).getTo());
    } else if (o instanceof Number) {
      // Other numbers are widened to a double under tag 3, so a BigInteger 5 is written as 5.0.
      ms.write(3);
      ms.writeDouble(((Number)o).doubleValue());
    } else {
      // Unknown types are still written, as their string form under the String tag, and an error
      // is logged.
      ms.write(8);
      ms.writeStringJava2(o.toString());
      BaseUtils.error("[WriteCoreFile] Unknown datatype: " + o.getClass());
    }
  }

  /**
   * Writes the names of the required columns followed by the values of all rows.
   */
  private void writeMatrix(RendererBase<?> renderer, MemoryStream stream) throws Exception {
    // Layout: field count, the field names, row count, the field count again, then the values of
    // the kept fields for each row.
    FieldList databaseColumns = renderer.getDatabaseColumns();
    RowSource rowSource = renderer.getDataProvider().getOriginalRowSource();
    DatabaseFieldList requiredColumns = rowSource.getRequiredColumns();

    FieldList fields = new FieldList();
    for (int i = 0; i < databaseColumns.size(); i++) {
      Field obj = databaseColumns.elementAt(i);
      if (isRequiredField(requiredColumns, obj, renderer)) {
        // writeUTF needs a non-null string, so a missing name is replaced with "null" on the field
        // object itself.
        if (obj.getName() == null) {
          obj.setName("null");
        }
        fields.addElement(obj);
      }
    }

    stream.writeInt(fields.size());

    for (int i = 0; i < fields.size(); i++) {
      Field obj = (Field)fields.getObjectAt(i);
      stream.writeUTF(obj.getName());
    }

    stream.writeInt(rowSource.getRowCount());
    stream.writeInt(fields.size());
    for (int row = 0; row < rowSource.getRowCount(); row++) {
      rowSource.setRowPosition(row);
      // Row-source column col is matched to the entry at the same index in the renderer's column
      // list. Only kept fields write values, so each row holds fields.size() values in the same
      // order as the names.
      for (int col = 0; col < rowSource.getRowLength(); col++) {
        Field field = (Field)renderer.getDatabaseColumns().getObjectAt(col);
        if (fields.contains(field)) {
          writeObject(stream, rowSource.getObject(col));
        }
      }
    }
  }

  private static boolean isRequiredField(DatabaseFieldList requiredColumns, Field field, RendererBase renderer) {
    // SQL fields are always kept. Database fields are kept when there is no required list or when
    // they appear in it. Any other field is dropped.
    if (field instanceof SQLField) {
      return true;
    }
    if (field instanceof DatabaseField) {
      if (requiredColumns == null) {
        return true;
      }
      return requiredColumns.contains((DatabaseField)field);
    }
    return false;
  }

  /**
   * Writes all user settings. Used for debugging.
   */
  public void writeUserProperties(Properties properties) throws IOException {
    // Works on a clone so that the caller's properties are left untouched.
    Properties prop = (Properties)properties.clone();
    // filter non string values
    Enumeration<?> keys = prop.keys();
    while (keys.hasMoreElements()) {
      String name = (String)keys.nextElement();
      // Properties.getProperty returns null for a non-String value, so such entries fail the check
      // below and are removed.
      Object pref = prop.getProperty(name);
      if (!(pref instanceof String)) {
        prop.remove(name);
      }
    }
    writeProperties("user.properties", prop);
  }

  /**
   * Writes additional properties to the core data.
   */
  public void writeProperties(String filename, Properties properties) throws IOException {
    try (FileSystem zip = openZip()) {
      // The default open options create the entry or truncate an existing one, so writing the same
      // filename again replaces it.
      try (OutputStream outputStream = Files.newOutputStream(zip.getPath("CoreData", filename))) {
        properties.store(outputStream, "");
      }
    }
  }

  public boolean isFileExisting(String name) {
    try {
      try (FileSystem zip = openZip()) {
        return Files.exists(zip.getPath("CoreData", name));
      }
    } catch (IOException e) {
      return false;
    }
  }
}
