/* iconDropRenderer: the plain page renders this property type through configController.addProperty in controller.js. */
