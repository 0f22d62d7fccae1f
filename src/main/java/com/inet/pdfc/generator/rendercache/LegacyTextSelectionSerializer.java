package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;

/**
 * Deprecated serializer that behaves like {@link TextSelectionSerializer}.
 */
@Deprecated
@InternalApi
public class LegacyTextSelectionSerializer extends TextSelectionSerializer
{

}
