// Joins the page to the app's JavaScript interface window.EGNative.
(function () {
  var bridge = window.EGNative;
  if (!bridge) return;
  window.isNativeApp = true;
  bridge.setWebAlive(true);
  document.addEventListener('visibilitychange', function () {
    bridge.setPageVisible(document.visibilityState === 'visible');
  });
  window.addEventListener('pagehide', function () { bridge.setWebAlive(false); });
})();
