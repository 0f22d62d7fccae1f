/* One entry of the profile list: not part of the plain page (the first commit holds no client code for it). */
