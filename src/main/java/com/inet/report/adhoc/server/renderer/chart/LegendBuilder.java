package com.inet.report.adhoc.server.renderer.chart;

import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A basic information class, that contains all information parts for the legend.
 */
public class LegendBuilder {

  /**
   * Name of the client side script variable that maps the keys to the original names.
   */
  private static final String LABEL_MAP_KEY = "legendLabels";

  /**
   * These keys replace the real names in the chart data; the script maps them back.
   */
  @Nonnull
  private List<@Nonnull String> keys;

  @Nonnull
  private String formatterScript;

  private LegendBuilder(@Nonnull List<@Nonnull String> keys, @Nonnull String formatterScript) {
    this.keys = keys;
    this.formatterScript = formatterScript;
  }

  /**
   * Creates the needed script to translate on client side the key to the original name.
   * Used for records grouping when the names contain duplicates.
   *
   * @param groupingType the GroupingType
   * @param nameArray the field names
   * @return an instance with keys and translation script, null if no translation is needed
   */
  public static @Nullable LegendBuilder createLabelFormatter(@Nonnull GroupingType groupingType, @Nonnull List<@Nonnull String> nameArray) {
    // Only forEachRecord is translated. Other grouping types return null even when the names
    // contain duplicates.
    if (GroupingType.forEachRecord.equals(groupingType)) {
      // only translate labels if a label is equal to a previous label
      if (nameArray.stream().distinct().count() < nameArray.size()) {
        // Translation is only needed when at least one name repeats.
        List<String> labels = new ArrayList<>();
        Map<String, String> apiNames = new HashMap<>();
        // prepare data
        for (int i = 0; i < nameArray.size(); i++) {
          // Each key is the position. For example, ["A","B","A"] gives keys ["0","1","2"] and
          // legendLabels {"0":"A","1":"B","2":"A"}, so duplicate slices keep separate legend
          // entries.
          String newTag = String.valueOf(i);
          labels.add(newTag);
          apiNames.put(newTag, nameArray.get(i));
        }
        // create script to translate labels
        StringBuilder sb = new StringBuilder();
        // The variable is declared in the script itself so that the legend formatter and the
        // tooltip formatter added after it can look labels up.
        sb.append("var ").append(LABEL_MAP_KEY).append(" = ").append(new Json().toJson(apiNames)).append(";");
        sb.append("option.legend.formatter = function (name) {");
        sb.append("return ").append(LABEL_MAP_KEY).append("[name];");
        sb.append("};");
        return new LegendBuilder(labels, sb.toString());
      }
    }
    return null;
  }

  /**
   * Get labels, that should be displayed in the client.
   *
   * @return list of labels
   */
  public @Nonnull List<@Nonnull String> getKeys() {
    return keys;
  }

  /**
   * Get the script to translate the label.
   *
   * @return the instruction to translate a label name
   */
  public @Nonnull String getFormatterScript() {
    return formatterScript;
  }
}
