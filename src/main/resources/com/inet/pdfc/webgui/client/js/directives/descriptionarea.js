/* Description text of a comparison: not part of the plain page (the first commit holds no client code for it). */
