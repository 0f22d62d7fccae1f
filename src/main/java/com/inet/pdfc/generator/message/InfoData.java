package com.inet.pdfc.generator.message;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;

/**
 * Information about current comparison
 */
@JsonData
@PublicApi
public class InfoData implements Chunk {

  private static final long serialVersionUID = -4126862251020998563L;

  private PdfSource f1;

  private PdfSource f2;

  private IProfile comparisonConfig;

  private int firstTotalPages;

  private int secondTotalPages;

  /**
   * Only for JSON deserialisation
   */
  private InfoData() { //NOSONAR
    super();
  }

  /**
   * Create comparison info object
   *
   * @param first the {@link PdfSource} of the first document
   * @param second the {@link PdfSource} of the second document
   * @param firstTotalPages number of pages of first document
   * @param secondTotalPages number of pages of second document
   * @param comparisonConfig this {@link IProfile} was selected for current comparison.
   */
  public InfoData( PdfSource first, PdfSource second, int firstTotalPages, int secondTotalPages,
                   IProfile comparisonConfig ) {
    this.f1 = first;
    this.f2 = second;
    this.firstTotalPages = firstTotalPages;
    this.secondTotalPages = secondTotalPages;
    // The profile is wrapped in a new DefaultProfile, and a null argument becomes a default
    // profile, so getProfile never returns null.
    this.comparisonConfig = comparisonConfig != null ? new DefaultProfile( comparisonConfig ) : new DefaultProfile();
  }

  /**
   * Create comparison info object
   *
   * @param firstFile the {@link PdfSource} of the first document
   * @param secondFile the {@link PdfSource} of the second document
   * @param comparisonConfig this {@link IProfile} was selected for current comparison.
   */
  public InfoData( PdfSource firstFile, PdfSource secondFile, IProfile comparisonConfig ) {
    // -1 marks the page counts as unknown.
    this( firstFile, secondFile, -1, -1, comparisonConfig );
  }

  /**
   * @return the secondFile
   */
  public PdfSource getSecondFile() {
    return f2;
  }

  /**
   * @return the firstFile
   */
  public PdfSource getFirstFile() {
    return f1;
  }

  /**
   * Get the number of pages from the first document
   *
   * @return -1 if not known at runtime
   */
  public int getFirstPageCount() {
    return firstTotalPages;
  }

  /**
   * Get the number of pages from the second document
   *
   * @return -1 if not known at runtime
   */
  public int getSecondPageCount() {
    return secondTotalPages;
  }

  /**
   * @return the comparisonConfig
   */
  public IProfile getProfile() {
    return comparisonConfig;
  }

  @Override
  public ChunkType getType() {
    return ChunkType.info;
  }
}
