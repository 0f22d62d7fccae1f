package com.inet.pdfc.generator.continuous;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.ConfigurableDataSource;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PageCountListener;
import com.inet.pdfc.generator.PageDataGenerator;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.postcompare.PostCompareProcessor;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Page;

/**
 * Uses the continuous differ {@link ContinuousComparatorFactory}.
 */
public class ContinuousComparator extends AbstractComparator
{
  /**
   * Create a diff generator.
   *
   * @param config a configuration for this generator
   */
  public ContinuousComparator( IProfile config )
  {
    super(config);
  }

  /**
   * Create necessary steps of a comparison process.
   *
   * @param generatorListener listener of the generator
   * @param counter           information object to count pages
   * @param storeMap          object store for progress information
   * @return a new comparer
   */
  @Override
  protected PageDataGenerator createComparer(DataGeneratorListener generatorListener, PageCountListener counter,
                                             PdfcRenderCache storeMap)
  {
    // Works on a copy so the override below does not change the shared profile.
    DefaultProfile config = new DefaultProfile(getProfile());
    // A very large image distance tolerance is forced for the continuous comparison; the stored
    // setting is ignored.
    config.putValue( PDFCProperty.TOLERANCE_IMAGE_DISTANCE, "1000000" );
    int mergeFactor = config.getInt(PDFCProperty.DIFF_MERGE_FACTOR);
    ContinuousDiffer differ =
                            new ContinuousDiffer(ElementComparatorFactory.createComparator(config), new PostCompareProcessor(config),
                                                 config.getInt(PDFCProperty.CONTINUOUS_DETECT_PAGES), mergeFactor > 0, counter);
    return new PageDataGenerator(config, differ, generatorListener, storeMap);
  }

  /**
   * Create new diff steps.
   *
   * @param comparer          to configure again.
   * @param generatorListener listener of the generator
   * @param counter           information object to count pages
   * @param storeMap          object store for progress information
   */
  @Override
  protected void reInitComparer( ConfigurableDataSource<Page> comparer, DataGeneratorListener generatorListener,
                                 PageCountListener counter, PdfcRenderCache storeMap )
  {
    DefaultProfile config = new DefaultProfile( getProfile() );
    // Must apply the same override as createComparer so a re-initialised comparer acts like a new
    // one.
    config.putValue( PDFCProperty.TOLERANCE_IMAGE_DISTANCE, "1000000" );
    comparer.initialize( generatorListener, config, counter, storeMap );
  }
}
