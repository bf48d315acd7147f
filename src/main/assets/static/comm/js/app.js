// The page's half of the NativeFun bridge: app.call asks the app and returns its answer;
// app.Callback hands an answer that comes later to the page's function named by its cb field.
var app = {
  call: function (action, data, cb) {
    return JSON.parse(NativeFun.call(action, JSON.stringify(data || {}), cb || ""));
  },
  Callback: function (res) {
    var fn = res.cb && window[res.cb];
    if (typeof fn === "function") fn(res);
  }
};
