/* Password entry for both encrypted documents: not part of the plain page (the first commit holds no client code
   for it). */
