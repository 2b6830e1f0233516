/* Removes from the site header the links the tab bar holds (account, wish list). */
function () {
    var els = document.querySelectorAll("header a[href*=account], header a[href*=wishlist]");
    for (var i = 0; i < els.length; i++) els[i].remove();
}
