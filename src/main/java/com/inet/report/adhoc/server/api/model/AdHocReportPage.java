package com.inet.report.adhoc.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A model representing a full page for the Ad Hoc Report.
 */
@JsonData
public class AdHocReportPage
{

  /**
   * The list is stored as given, without a copy, so later changes to the caller's list show
   * through getDefinitions().
   */
  @Nonnull
  private List<@Nonnull AdHocDefinition> definitions;

  /**
   * No-argument constructor left for JSON deserialization; the field stays null until the parser
   * fills it.
   */
  @SuppressWarnings("unused")
  private AdHocReportPage()
  {
  }

  /**
   * @param definitions definitions for each ad hoc component
   */
  public AdHocReportPage( @Nonnull List<@Nonnull AdHocDefinition> definitions )
  {
    this.definitions = definitions;
  }

  /**
   * @return the definitions for each ad hoc component
   */
  @Nonnull
  public List<@Nonnull AdHocDefinition> getDefinitions()
  {
    return definitions;
  }
}
