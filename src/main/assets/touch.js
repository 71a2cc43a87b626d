/*
 * touch.js: reports touches on links and enhanced-content blocks to the reader, which reads them in
 * its WebViewClient.shouldOverrideUrlLoading (EBookFragment, EBookFootnoteView):
 *   dbinternal://touchStart?uri=HREF&   a touch starts on a link (the reader then ignores the tap)
 *   dbinternal://longTouchEnd?uri=HREF& a long press on a link ends
 *   dbinternal://touchEnd?uri={HREF}&   a tap on a link
 *   dbinternal://touchEnd?blruri=LOC&   a tap on a link to a place in the chapter (href "blr:LOC")
 *   dbinternal://expandBlock?&ID=DISC_CONTENT_X  a tap on enhanced content (id DISC_CONTENT_X)
 *                                       whose hidden block has the id DISC_BLOCK_X
 * Page turns, selection and other taps are the reader's own gestures.
 */
(function () {
    var LONG_PRESS_MS = 600;
    var start = null;

    function send(url) {
        window.location.href = url;
    }

    function targetOf(event) {
        var el = event.target && event.target.nodeType === 3 ? event.target.parentNode : event.target;
        var link = el && el.closest ? el.closest('a[href]') : null;
        var block = el && el.closest ? el.closest('[id^="DISC_CONTENT_"]') : null;
        return { link: link ? link.getAttribute('href') : null, block: block ? block.id : null };
    }

    document.addEventListener('touchstart', function (event) {
        var touch = event.touches[0];
        start = { target: targetOf(event), x: touch.clientX, y: touch.clientY, time: Date.now() };
        if (start.target.link) send('dbinternal://touchStart?uri=' + start.target.link + '&');
    }, true);

    document.addEventListener('touchmove', function (event) {
        var touch = event.touches[0];
        if (start && (Math.abs(touch.clientX - start.x) > 10 || Math.abs(touch.clientY - start.y) > 10)) start = null;
    }, true);

    document.addEventListener('touchend', function () {
        if (!start) return;
        var target = start.target, longPress = Date.now() - start.time >= LONG_PRESS_MS;
        start = null;
        if (target.link && longPress) {
            send('dbinternal://longTouchEnd?uri=' + target.link + '&');
        } else if (target.link && target.link.indexOf('blr:') === 0) {
            send('dbinternal://touchEnd?blruri=' + target.link.substring(4) + '&');
        } else if (target.link) {
            send('dbinternal://touchEnd?uri={' + target.link + '}&');
        } else if (target.block) {
            send('dbinternal://expandBlock?&ID=' + target.block);
        }
    }, true);

    // the reader opens links itself (above); the page does not follow them
    document.addEventListener('click', function (event) {
        if (targetOf(event).link) event.preventDefault();
    }, true);
})();
