// Plain stand-in for the helpers that the 3-D view page written by BabylonFile calls (createScene,
// createDevice, createCustomDevice, createPolyPin, createCustomWire, createPolyObstacle), built on
// babylon.js. Babylon's y axis is up: the design's x, y and height are Babylon's x, z and y.

function createScene() {
	var canvas = document.getElementById("renderCanvas");
	var engine = new BABYLON.Engine(canvas, true, { preserveDrawingBuffer: true });
	var scene = new BABYLON.Scene(engine);
	scene.engine = engine;
	scene.clearColor = new BABYLON.Color4(1, 1, 1, 1);
	var camera = new BABYLON.ArcRotateCamera("camera", 0, 0, 10, BABYLON.Vector3.Zero(), scene);
	camera.attachControl(canvas, true);
	scene.currentCamera = camera;
	// the page sets the radius afterwards: keep the clipping planes in proportion to it
	scene.onBeforeRenderObservable.add(function () {
		camera.minZ = camera.radius / 1000;
		camera.maxZ = camera.radius * 100;
		camera.wheelPrecision = 100 / camera.radius;
		camera.panningSensibility = 1000 / camera.radius;
	});
	var light = new BABYLON.HemisphericLight("light", new BABYLON.Vector3(0.3, 1, -0.2), scene);
	light.specular = BABYLON.Color3.Black();
	return scene;
}

function material3D(material) {
	// a via pin passes the index into materials instead of the material
	return typeof material === "number" ? materials[material] : material;
}

// extrudes a flat outline (x, y, 0) upwards by the extrusion length; the result spans
// heights -t..0 before it is moved
function extrudeFlat(name, shape, extrusion, material, scene) {
	var mesh = BABYLON.MeshBuilder.ExtrudeShape(name, { shape: shape, path: extrusion,
		cap: BABYLON.Mesh.CAP_ALL, sideOrientation: BABYLON.Mesh.DOUBLESIDE }, scene);
	mesh.rotation.x = Math.PI / 2;
	mesh.material = material3D(material);
	return mesh;
}

function thicknessOf(extrusion) {
	return extrusion[extrusion.length - 1].z;
}

// a box centred on (x, y, z), rotation in radians counter-clockwise seen from above
function createDevice(name, x, y, z, width, thickness, depth, rotation, material, scene) {
	var box = BABYLON.MeshBuilder.CreateBox(name, { width: width, height: thickness, depth: depth }, scene);
	box.position = new BABYLON.Vector3(x, y, z);
	box.rotation.y = -rotation;
	box.material = material3D(material);
	// see-through, so the wires and pins inside the substrate show
	box.visibility = 0.4;
	return box;
}

// a device outline centred at height y
function createCustomDevice(name, shape, extrusion, y, thickness, rotation, material, scene) {
	var mesh = extrudeFlat(name, shape, extrusion, material, scene);
	mesh.position.y = y + thickness / 2;
	mesh.rotation.y = -rotation;
	mesh.visibility = 0.4;
	return mesh;
}

// a pad outline around its own origin, centred on (x, y, z), rotation in degrees
function createPolyPin(name, shape, extrusion, x, y, z, rotation, material, scene) {
	var mesh = extrudeFlat(name, shape, extrusion, material, scene);
	mesh.position = new BABYLON.Vector3(x, y + thicknessOf(extrusion) / 2, z);
	mesh.rotation.y = -rotation * Math.PI / 180;
	return mesh;
}

// the cross-section shape swept along the wire's points
function createCustomWire(name, shape, path, height, material, scene) {
	if (path.length < 2)
		return null;
	var mesh = BABYLON.MeshBuilder.ExtrudeShape(name, { shape: shape, path: path,
		cap: BABYLON.Mesh.CAP_ALL, sideOrientation: BABYLON.Mesh.DOUBLESIDE }, scene);
	mesh.material = material3D(material);
	return mesh;
}

// an obstacle outline centred at height z
function createPolyObstacle(name, shape, extrusion, z, material, scene) {
	var mesh = extrudeFlat(name, shape, extrusion, material, scene);
	mesh.position.y = z + thicknessOf(extrusion) / 2;
	mesh.visibility = 0.5;
	return mesh;
}
