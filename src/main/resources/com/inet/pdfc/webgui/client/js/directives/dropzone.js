/* Drop zone for documents: the plain page takes the files with file inputs (the first commit holds no client code
   for it). */
