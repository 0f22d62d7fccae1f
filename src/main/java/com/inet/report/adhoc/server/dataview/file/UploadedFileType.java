package com.inet.report.adhoc.server.dataview.file;

import com.inet.report.Database;
import com.inet.report.database.DataFactory;
import com.inet.report.database.weblog.DatabaseWeblog;
import com.inet.report.database.xml.JsonDataFactory;
import com.inet.report.database.xml.XmlDataFactory;

import javax.annotation.Nonnull;

/**
 * File types that are available for the Ad-Hoc Uploader.
 */
public enum UploadedFileType
{
    /**
     * CSV file.
     */
    CSV(DatabaseWeblog.class),

    /**
     * XML file.
     */
    XML(XmlDataFactory.class),

    /**
     * JSON file.
     */
    JSON(JsonDataFactory.class),

    /**
     * A Microsoft Excel Workbook in the *.xlsx file format.
     */
    XLSX(Database.class);

  /**
   * The primary data factory class that is used to read a file of this type.
   */
  @Nonnull
  private final Class<? extends DataFactory> dataFactoryClass;

  /**
   * Creates a new instance.
   * 
   * @param dataFactoryClass
   *          the primary data factory class that is used to read a file of this type
   */
  UploadedFileType(@Nonnull Class<? extends DataFactory> dataFactoryClass)
  {
    this.dataFactoryClass = dataFactoryClass;
  }

  /**
   * Returns the primary data factory class that is used to read a file of this type.
   * 
   * @return the primary data factory class that is used to read a file of this type
   */
  @Nonnull
  public Class<? extends DataFactory> getDataFactoryClass()
  {
    return dataFactoryClass;
  }
}
