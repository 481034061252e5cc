// excanvas.js: the canvas shim NetTable's HTML report loads for browsers without a native <canvas>.
// Every current browser has <canvas>, so the shim is empty.
