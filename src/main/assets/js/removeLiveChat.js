/* Removes the site live-chat widget (its launcher button or frame). */
function () {
    var els = document.querySelectorAll("[id*=livechat], [class*=livechat], [id*=live-chat], [class*=live-chat], iframe[title*=chat]");
    for (var i = 0; i < els.length; i++) els[i].remove();
}
