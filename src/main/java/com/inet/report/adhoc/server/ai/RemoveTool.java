/*
 * Removes a component, or any element of one, named by its ref. call forwards to removeItem, which
 * records the call on the assistant and then passes the ref to the assistant's removeComponent.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An AI tool that allows to remove items/cells/rows/...
 */
class RemoveTool implements AITool, BaseAITool
{

  private final AdHocAiAssistant editor;

  RemoveTool( @Nonnull AdHocAiAssistant editor )
  {
    this.editor = editor;
  }

  @Nonnull
  @Override
  public String getName()
  {
    return "remove";
  }

  @Nonnull
  @Override
  public String getDescription()
  {
    return "remove any object/attribute from a component";
  }

  @Nonnull
  @Override
  public List<ParameterDescription> getRequiredParameters()
  {
    return List.of( refParameter );
  }

  @Nonnull
  @Override
  public List<ParameterDescription> getOptionalParameters()
  {
    return List.of();
  }

  @Nullable
  public String removeItem( @Nonnull Map<String, Object> args ) throws AIToolException
  {
    // Recording happens before removal, so a call whose removal throws is still recorded.
    editor.onToolCall( this, args );

    String ref = (String)args.get( "ref" );
    editor.removeComponent( ref );
    // Success returns no message text.
    return null;
  }

  @Nullable
  @Override
  public Object call( @Nonnull Map parameters ) throws AIToolException
  {
    return removeItem( parameters );
  }
}
