/* Removes the log-out button of the account page: the app signs out from its settings. */
function () {
    var els = document.querySelectorAll("a[href*=logout], button[name=logout], form[action*=logout]");
    for (var i = 0; i < els.length; i++) els[i].remove();
}
