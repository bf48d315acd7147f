// Asks the app for its version through the NativeFun bridge and shows it.
function showVersion() {
  var res = app.call("versionName", {});
  document.getElementById("version").textContent = JSON.parse(res.data).version;
}
// The scan result comes back later through app.Callback to onScan.
function scan() {
  app.call("qrCodeScan", {}, "onScan");
}
function onScan(res) {
  document.getElementById("version").textContent = JSON.parse(res.data).code;
}
window.addEventListener("load", showVersion);
