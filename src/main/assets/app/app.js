// Shared by the local screens: what the app says of itself, and the theme it names.
var info = {};
try { info = JSON.parse(MagHavenApp.info()); } catch (e) {}

function $(id) { return document.getElementById(id); }

(function () {
  var dark = matchMedia('(prefers-color-scheme: dark)');
  function apply() {
    var t = info.theme === 'light' || info.theme === 'dark' ? info.theme : (dark.matches ? 'dark' : 'light');
    document.documentElement.setAttribute('data-theme', t);
  }
  apply();
  dark.addEventListener('change', apply);
})();
