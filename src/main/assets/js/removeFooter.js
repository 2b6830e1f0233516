/* Removes the site footer. */
function () {
    var els = document.querySelectorAll("footer, [role=contentinfo]");
    for (var i = 0; i < els.length; i++) els[i].remove();
}
