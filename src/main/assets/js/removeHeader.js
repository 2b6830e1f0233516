/* Removes the site header: the app shows its own toolbar and tab bar. */
function () {
    var els = document.querySelectorAll("header, [role=banner]");
    for (var i = 0; i < els.length; i++) els[i].remove();
}
