package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.FontHandler;
import com.inet.report.renderer.pdf.PDFConfig;
import com.inet.report.renderer.pdf.model.structure.PDFStructureGenerator;
import com.inet.report.renderer.pdf.sec.Encrypter;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Contains all objects that need to be globally available. This is the substitute for global variables.
 *
 */
public class PDFContext {

  private PDFObjectFactory objectFactory;
  private final FontHandler fontHandler;
  private Encrypter encrypter;
  private Map<String, PDFImage> imageMap = new HashMap<>();
  private PDFConfig config;
  private PDFStructureGenerator structGenerator;

  public PDFContext( PDFConfig config ) {
    // Both receive this context before config is assigned, so they must not read the config from
    // their constructors.
    objectFactory = new PDFObjectFactory( this );
    fontHandler = new FontHandler( this );
    this.config = config;
  }

  public PDFObjectFactory getObjectFactory() {
    return objectFactory;
  }

  public FontHandler getFontHandler() {
    return fontHandler;
  }

  public void setEncrypter( Encrypter encrypter ) {
    this.encrypter = encrypter;
  }

  public Encrypter getEncrypter() {
    // Null means no encryption; writers check this to choose between encrypted and plain strings.
    return encrypter;
  }

  /**
   * To avoid the redefinition of PDFImage we store the image in a global context.
   */
  public Map<String, PDFImage> getImageMap() {
    // Returns the live map shared by the whole document; callers add images to it directly.
    return imageMap;
  }

  public PDFConfig getConfig() {
    return config;
  }

  /**
   * The structure generator.
   *
   * @return The structure tag generator
   */
  @Nullable
  public PDFStructureGenerator getStructGenerator() {
    // Null until setStructGenerator is called.
    return structGenerator;
  }

  public void setStructGenerator( PDFStructureGenerator structGenerator ) {
    this.structGenerator = structGenerator;
  }
}
