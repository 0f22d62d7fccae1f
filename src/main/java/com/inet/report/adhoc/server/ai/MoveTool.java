/*
 * Lets the model reorder an element within its list by naming it, a target element and a relative
 * position. call forwards to moveItem, which records the call on the assistant first and then
 * hands all three values unchanged to the assistant's moveComponent.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An AI tool that allows moving items into a specific position
 */
class MoveTool implements AITool, BaseAITool
{

  private final AdHocAiAssistant editor;

  MoveTool( @Nonnull AdHocAiAssistant editor )
  {
    this.editor = editor;
  }

  @Nonnull
  @Override
  public String getName()
  {
    return "move";
  }

  @Nonnull
  @Override
  public String getDescription()
  {
    return "Move an object/attribute (columns, grouping, sortings, cells) to another position in a list";
  }

  /**
   * The four allowed positions; the values are passed through to moveComponent without being
   * checked here.
   */
  @Nonnull
  private static final ParameterDescription positionParameter = new ParameterDescription( "position", "Position relative to the target: after, before, first, last", ParameterType.string, "after", "before", "first", "last" );

  @Nonnull
  private static final ParameterDescription targetRefParameter = new ParameterDescription( "targetRef", "Reference to the target element in the list", ParameterType.string );

  @Nonnull
  @Override
  public List<ParameterDescription> getRequiredParameters()
  {
    // All three inputs are required, so no move is made from only partial input.
    return List.of( refParameter, targetRefParameter, positionParameter );
  }

  @Nonnull
  @Override
  public List<ParameterDescription> getOptionalParameters()
  {
    return List.of();
  }

  @Nullable
  public String moveItem( @Nonnull Map<String, Object> args ) throws AIToolException
  {
    // The call is recorded before the move, so it is recorded even when moveComponent throws.
    editor.onToolCall( this, args );

    String ref = (String)args.get( "ref" );
    String targetRef = (String)args.get( "targetRef" );
    String position = (String)args.get( "position" );

    editor.moveComponent( ref, targetRef, position );
    // A successful move returns no message text.
    return null;
  }

  @Nullable
  @Override
  public Object call( @Nonnull Map parameters ) throws AIToolException
  {
    return moveItem( parameters );
  }
}
