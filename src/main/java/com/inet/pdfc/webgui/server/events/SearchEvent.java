package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.webgui.server.events.data.SearchSuggestionsRequest;
import com.inet.pdfc.webgui.server.websocket.MyComparisonsRegistry;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * Event to search in comparisons used in MyComparisonsPage
 */
public class SearchEvent extends WebSocketEvent<SearchSuggestionsRequest>
{

  /**
   * Handle the search phrase and start search.
   *
   * @param handler WebSocketEventHandler
   * @param connection WebsocketConnection
   * @param request SearchSuggestionsRequest
   * @throws IOException error
   */
  public void executeSearch( WebSocketEventHandler handler, WebsocketConnection connection,
                             SearchSuggestionsRequest request )
    throws IOException
  {
    // The phrase is trimmed, so leading and trailing spaces do not affect the search. A null
    // phrase would throw a NullPointerException.
    String searchString = request.getPhrase().trim();
    boolean showPublic = request.isShowPublic();
    String sorting = request.getSorting();

    MyComparisonsRegistry myComparisonsRegistry = MyComparisonsRegistry.getInstance();

    GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();

    // The final false is passed to handleRequest unchanged; the results are delivered over the
    // given connection.
    myComparisonsRegistry.handleRequest( currentUserID, connection, searchString, showPublic, sorting,
                                         request.getViewSize(), false );
  }

  @Override
  public String getEventName()
  {
    return "mycomparisons.executesearch";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handle( WebSocketEventHandler source, WebsocketConnection connection, final SearchSuggestionsRequest requestObject )
    throws IOException
  {
    // The cast to the parameter type assumes the payload was parsed as a SearchSuggestionsRequest;
    // any other type throws a ClassCastException.
    executeSearch( source, connection, requestObject );
  }
}
