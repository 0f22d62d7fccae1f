/* List of the user's comparisons: not part of the plain page (the first commit holds no client code for it). */
