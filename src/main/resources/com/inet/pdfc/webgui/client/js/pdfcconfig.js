/* Settings of the comparison profile: not part of the plain page (the first commit holds no client code for it). */
