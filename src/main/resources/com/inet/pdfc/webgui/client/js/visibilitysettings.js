/* Settings which kinds of differences are shown: not part of the plain page (the first commit holds no client code
   for it). */
