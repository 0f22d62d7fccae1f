/* Password entry for an encrypted document: not part of the plain page (the first commit holds no client code for
   it). */
