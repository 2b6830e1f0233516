/* Removes the site responsive (small-screen) sub menu. */
function () {
    var els = document.querySelectorAll("[class*=responsiveSubMenu], [class*=responsive-sub-menu]");
    for (var i = 0; i < els.length; i++) els[i].remove();
}
