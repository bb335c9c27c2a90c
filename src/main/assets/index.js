// The plainest page: tells the native engine it is ready once loaded.
window.addEventListener("load", () => TorbetroNative.postMessage(JSON.stringify({ id: "1", type: "engineReady" })));
