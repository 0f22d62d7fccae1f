/* Display of the user's quota: not part of the plain page (the first commit holds no client code for it). */
