package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Data of an datasource for the validation
 */
@JsonData
@Schema(description = "Response data for datasource validation")
public class ValidateResponseData
{

  /**
   * Identifies the datasource that was validated.
   */
  @Schema(description = "The unique identifier of the validated datasource")
  private GUID uuid;

  /**
   * Null means no warnings.
   */
  @Schema(description = "Warning message if validation produced warnings, null otherwise")
  private String warningMessage;

  /**
   * @param uuid datasource identifier
   * @param warningMessage warning message or {@code null}
   */
  public ValidateResponseData( GUID uuid, String warningMessage )
  {
    this.uuid = uuid;
    this.warningMessage = warningMessage;
  }

}
