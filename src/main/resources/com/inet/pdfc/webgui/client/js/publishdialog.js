/* Dialog to publish a comparison to other users: not part of the plain page (the first commit holds no client code
   for it). */
