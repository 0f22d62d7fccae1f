/*
 * Serves the suggestions for the datasource search box. It asks a new DatasourceSearchIndex's
 * search engine for suggestions for the typed filter text. It wraps each kept suggestion as a
 * SuggestedEntry for the client, in the order the engine returns them. The only ones dropped are
 * the field suggestions named "content".
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.report.plugins.datasources.server.data.DatasourceSearchRequestData;
import com.inet.report.plugins.datasources.server.data.DatasourceSearchResponseData;
import com.inet.report.plugins.datasources.server.search.DatasourceSearchIndex;
import com.inet.search.SuggestedValue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Searches the datasource search index and filters out all suggestions that are "content" field matches.
 */
public class GroupsSearchHandler extends BaseServiceMethod<DatasourceSearchRequestData, DatasourceSearchResponseData> {

  private static final String METHOD_NAME = "groups-search";

  public DatasourceSearchResponseData process(@Nonnull HttpServletRequest req,
                                              @Nonnull HttpServletResponse resp,
                                              DatasourceSearchRequestData searchRequest) throws IOException {
    String input = searchRequest.getFilterString();
    DatasourceSearchIndex searchIndex = new DatasourceSearchIndex();
    // The third argument is passed as null. Because the limit is applied before filtering, the
    // response can hold fewer entries than requested when "content" suggestions are removed.
    List<SuggestedValue> suggestedValues = searchIndex.getSearchEngine().getSuggestedValues(input, 13, null);
    ArrayList<SuggestedEntry> results = new ArrayList<>();
    for (SuggestedValue searchItem : suggestedValues) {
      // An entry is dropped only when both conditions hold: it is a FIELD suggestion and its
      // display name is exactly "content". Value suggestions that happen to read "content" are
      // kept.
      if (searchItem.getType() != SuggestedValue.SuggestedValueType.FIELD || !"content".equals(searchItem.getDisplayName())) {
        results.add(new SuggestedEntry(searchItem));
      }
    }
    return new DatasourceSearchResponseData(results);
  }

  @Override
  public String getMethodName() {
    return METHOD_NAME;
  }

  @Override
  public DatasourceSearchResponseData invoke(@Nonnull HttpServletRequest req,
                       @Nonnull HttpServletResponse resp,
                       DatasourceSearchRequestData requestObject) throws IOException {
    return process(req, resp, requestObject);
  }

}
