/* Choice and editing of comparison profiles: not part of the plain page (the first commit holds no client code for
   it). */
