// Plain stand-in viewer for JSONExport.dumpJSON: draws the "design" object of design.js (its
// structure and shapes) on a plain canvas, zoomed to fit. Coordinates are user units, y up.
(function () {
	var canvas = document.getElementById("view");
	var side = document.getElementById("side");
	var ctx = canvas.getContext("2d");

	function num(v) {
		return parseFloat(v) || 0;
	}

	function esc(s) {
		var d = document.createElement("div");
		d.textContent = s;
		return d.innerHTML;
	}

	if (typeof design === "undefined") {
		side.innerHTML = "design.js could not be read.";
		return;
	}
	// the file is a JavaScript literal: a skipped entry leaves a hole in an array
	var objects = (design.shapes && design.shapes.objects || []).filter(Boolean);
	var devices = (design.structure && design.structure.devices || []).filter(Boolean);

	var html = "";
	devices.forEach(function (d) {
		html += "<h3>" + esc(d.name) + "</h3>";
		(d.layers || []).filter(Boolean).forEach(function (l) {
			html += "<div><span style='background:" + l.color + "'></span>" + esc(l.name) + "</div>";
		});
	});
	side.innerHTML = html + "<h3>" + objects.length + " shapes</h3>";

	// extent of every shape
	var box = { x0: Infinity, y0: Infinity, x1: -Infinity, y1: -Infinity };
	function grow(x, y, r) {
		box.x0 = Math.min(box.x0, x - r);
		box.y0 = Math.min(box.y0, y - r);
		box.x1 = Math.max(box.x1, x + r);
		box.y1 = Math.max(box.y1, y + r);
	}
	objects.forEach(function (o) {
		if (o.points) {
			o.points.forEach(function (p) { grow(p.x, p.y, num(o.width) / 2); });
		} else if (o.type === "rat") {
			grow(o.x0, o.y0, 0);
			grow(o.x1, o.y1, 0);
		} else if (o.shape === "circle") {
			grow(o.x, o.y, o.radius);
		} else if (o.width !== undefined) {
			grow(o.x, o.y, 0);
			grow(o.x + num(o.width), o.y + num(o.height), 0);
		}
	});
	devices.forEach(function (d) {
		(d.layers || []).filter(Boolean).forEach(function (l) {
			if (l.sub_w > 0 || l.sub_h > 0) {
				grow(l.sub_x, l.sub_y, 0);
				grow(l.sub_x + l.sub_w, l.sub_y + l.sub_h, 0);
			}
		});
	});

	function draw() {
		var w = canvas.width = canvas.clientWidth;
		var h = canvas.height = canvas.clientHeight;
		ctx.clearRect(0, 0, w, h);
		if (!(box.x1 >= box.x0)) {
			ctx.fillText("No shapes.", 20, 20);
			return;
		}
		var bw = Math.max(box.x1 - box.x0, 1), bh = Math.max(box.y1 - box.y0, 1);
		var s = 0.92 * Math.min(w / bw, h / bh);
		var cx = (box.x0 + box.x1) / 2, cy = (box.y0 + box.y1) / 2;
		function X(x) { return w / 2 + (x - cx) * s; }
		function Y(y) { return h / 2 - (y - cy) * s; }

		function path(pts, close) {
			ctx.beginPath();
			pts.forEach(function (p, i) {
				if (i === 0)
					ctx.moveTo(X(p.x), Y(p.y));
				else
					ctx.lineTo(X(p.x), Y(p.y));
			});
			if (close)
				ctx.closePath();
		}

		ctx.lineJoin = ctx.lineCap = "round";
		objects.forEach(function (o) {
			ctx.globalAlpha = 1;
			ctx.fillStyle = ctx.strokeStyle = o.color || "#808080";
			ctx.lineWidth = 1;
			if (o.type === "rat") {
				ctx.beginPath();
				ctx.moveTo(X(o.x0), Y(o.y0));
				ctx.lineTo(X(o.x1), Y(o.y1));
				ctx.stroke();
			} else if (o.type === "wire" || o.type === "bundle") {
				path(o.points, false);
				ctx.globalAlpha = o.type === "bundle" ? 0.4 : 0.8;
				ctx.lineWidth = Math.max(1, num(o.width) * s);
				ctx.stroke();
			} else if (o.points) {
				path(o.points, true);
				ctx.globalAlpha = o.type === "obs" ? 0.3 : (o.opacity ? num(o.opacity) : 0.7);
				ctx.fill();
				ctx.globalAlpha = 1;
				ctx.stroke();
			} else if (o.shape === "circle") {
				ctx.beginPath();
				ctx.arc(X(o.x), Y(o.y), Math.max(1, o.radius * s), 0, 2 * Math.PI);
				ctx.globalAlpha = num(o.opacity);
				ctx.fill();
			} else if (o.type === "device") {
				ctx.globalAlpha = 0.25;
				ctx.fillRect(X(o.x), Y(o.y + o.height), o.width * s, o.height * s);
				ctx.globalAlpha = 1;
				ctx.strokeStyle = "#404040";
				ctx.strokeRect(X(o.x), Y(o.y + o.height), o.width * s, o.height * s);
				ctx.fillStyle = "#000";
				ctx.fillText(o.name, X(o.x) + 3, Y(o.y + o.height) + 12);
			} else {
				ctx.globalAlpha = num(o.opacity);
				ctx.fillRect(X(o.x), Y(o.y + num(o.height)), Math.max(1, num(o.width) * s),
						Math.max(1, num(o.height) * s));
			}
		});

		// layer labels
		ctx.globalAlpha = 1;
		devices.forEach(function (d) {
			(d.layers || []).filter(Boolean).forEach(function (l) {
				if (l.layertext && l.text_fontsize > 0) {
					ctx.fillStyle = l.color;
					ctx.font = l.text_fontsize + "px sans-serif";
					ctx.fillText(l.layertext, X(l.text_x), Y(l.text_y));
					ctx.font = "10px sans-serif";
				}
			});
		});
	}

	window.addEventListener("resize", draw);
	draw();
})();
