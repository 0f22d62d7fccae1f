/* Task planner extension of the report server for the web GUI: the report job needs no client code of its own; the
   first commit holds no client script. */
