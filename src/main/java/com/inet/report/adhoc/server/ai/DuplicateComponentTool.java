/*
 * Duplicates a component through the assistant and tells the model the ref of the copy. call
 * forwards to duplicateComponent: on failure the message is passed to the assistant's failure
 * state and the exception is rethrown; only on success is the call recorded and a text returned
 * that points all further edits at the new ref.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An AI tool that duplicates a component.
 */
class DuplicateComponentTool implements AITool, BaseAITool
{

  /**
   * Assistant that performs the copy, records the call and holds the failure state.
   */
  @Nonnull
  private final AdHocAiAssistant editor;

  DuplicateComponentTool(@Nonnull AdHocAiAssistant editor )
  {
    this.editor = editor;
  }

  @Nonnull
  @Override
  public String getName()
  {
    return "duplicate_component";
  }

  @Nonnull
  @Override
  public String getDescription()
  {
    return "duplicate a component exactly as it exists in the current snapshot, including manual filters, columns, grouping, and sorting; the result identifies the new component ref that must be used for requested changes; if duplication fails, report the failure and stop without changing the layout or retrying";
  }

  @Nonnull
  @Override
  public List<ParameterDescription> getRequiredParameters()
  {
    // The ref of the component to copy is the only input.
    return List.of( refParameter );
  }

  @Nonnull
  @Override
  public List<ParameterDescription> getOptionalParameters()
  {
    return List.of();
  }

  @Nonnull
  public String duplicateComponent( @Nonnull Map<String, Object> args ) throws AIToolException
  {
    String duplicatedRef;
    try
    {
      duplicatedRef = editor.duplicateComponent( (String)args.get( "ref" ) );
    }
    catch( AIToolException e )
    {
      // The failure is stored on the assistant before rethrowing, so the assistant keeps the
      // message even though the call is not recorded.
      editor.setFailure( e.getMessage() );
      throw e;
    }

    // The tool call is recorded only after the duplication succeeded.
    editor.onToolCall( this, args );

    // Text for the model; it steers later edits to the copy so the source stays unchanged.
    return "The duplicated component is ref=" + duplicatedRef
           + ". Apply every requested difference only to this new ref; keep the source unchanged.";
  }

  @Nonnull
  @Override
  public Object call( @Nonnull Map parameters ) throws AIToolException
  {
    return duplicateComponent( parameters );
  }
}
