// Stand-in client part of the EchoPointNG command JavaScriptEval: runs the scripts the server sent.
EPJavaScriptEval = {
    MessageProcessor: {
        process: function(messagePartElement) {
            for (var i = 0; i < messagePartElement.childNodes.length; ++i) {
                var node = messagePartElement.childNodes[i];
                if (node.nodeType == 1 && node.tagName == "eval") {
                    try {
                        eval(node.getAttribute("script"));
                    } catch (ex) {
                        // a failing script must not stop the processing of the message
                    }
                }
            }
        }
    }
};
