/* adhoc.reportproperty.renderer.logo.js of the ad hoc web GUI: not part of the plain page (the first commit holds no client code for it). */
