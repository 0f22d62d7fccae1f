/* Text search in the compared documents: not part of the plain page (the first commit holds no client code for
   it). */
