/* Place for renderers of single value types: promptRenderers[valueType] = function( parent, prompt ) returning a reader. */
