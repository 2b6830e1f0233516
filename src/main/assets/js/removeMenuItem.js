/* Removes the navigation menu items that link to the account: the tab bar holds it. */
function () {
    var items = document.querySelectorAll("nav li");
    for (var i = 0; i < items.length; i++) {
        if (items[i].querySelector("a[href*=account]")) items[i].remove();
    }
}
