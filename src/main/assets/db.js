/*
 * db.js: the reader page's script (EBookFragment, EBookFootnoteView, EnhancedDialogFragment and the
 * paginator load it into every chapter). The Java side calls these functions through
 * CallJS.setValue(ts, f(...)) (JavascriptHandler) or evaluateJavascript and reads the answers below.
 *
 * Units: every coordinate in and out is in CSS pixels (what the Java side calls dp); points and
 * rects are in document coordinates except PointForBLROld (visible area).
 * A BLR location is "p<block>.<offset>": block is the 1-based index of a text block (paragraph,
 * heading, list item...) in the chapter, offset a character offset in its text. A full BLR is
 * "bookID|documentIdentifier|location"; the functions take either and use the location. A search
 * hit's location is the search index's element path instead (IndexManager): "bookID|href|HTML|BODY|"
 * then a step per element down from the body, "name[index]" with the index among the earlier
 * siblings of that name (e.g. "div[0]|p[2]"), then maybe the "|[0]" of the search, then maybe a
 * character offset in that element's block (a study plan's day has "|0"); without one it reads as the
 * start of that element's block. The page of a hidden block (htmlForHiddenBlock) answers its locations
 * in this form, "HTML|BODY|p[0]|5": EnhancedDialogFragment stores them in the chapter's form by putting
 * BLRPrefixForBlock in place of "HTML|BODY".
 * Answers: point "{x,y}", rect "{{x,y},{w,h}}", rects joined with "|", lists "id*value" joined
 * with "~" (RectsForBLRRangeArray ends each with "~"), "" when nothing is found.
 */
var DB_BLOCKS = 'p,h1,h2,h3,h4,h5,h6,li,dt,dd,td,th,pre,blockquote,figcaption,caption';

function dbBlocks() {
    var all = document.body ? document.body.querySelectorAll(DB_BLOCKS) : [];
    var blocks = [];
    for (var i = 0; i < all.length; i++) {
        if (!all[i].querySelector(DB_BLOCKS)) blocks.push(all[i]);
    }
    return blocks;
}

function dbLocation(blr) {
    var s = String(blr || '');
    var path = /(?:^|\|)HTML\|BODY((?:\|[^|\[\]]+\[\d+\])+)(?:\|\[\d+\])?(?:\|(\d+))?$/i.exec(s);
    if (path) return dbPathLocation(path[1], path[2]);
    s = s.replace(/\|\[\d+\]$/, '');
    s = s.substring(s.lastIndexOf('|') + 1);
    var m = /^p(\d+)(?:\.(\d+))?/.exec(s);
    return m ? { block: parseInt(m[1], 10), offset: m[2] ? parseInt(m[2], 10) : 0 } : null;
}

/** An element path "|div[0]|p[2]" from the body and an offset in its element's block, or null. */
function dbPathLocation(path, offset) {
    var steps = path.split('|'), el = document.body;
    for (var i = 1; el && i < steps.length; i++) {
        var m = /^(.+)\[(\d+)\]$/.exec(steps[i]), n = parseInt(m[2], 10), next = null;
        for (var c = el.firstElementChild; c && !next; c = c.nextElementSibling) {
            if (c.tagName.toLowerCase() === m[1].toLowerCase() && n-- === 0) next = c;
        }
        el = next;
    }
    var block = el ? dbBlockIndex(el) : -1;
    return block < 0 ? null : { block: block + 1, offset: offset ? parseInt(offset, 10) : 0 };
}

/** The element path of an element from the body, as IndexManager writes it: "div[0]|p[2]". */
function dbElementPath(el) {
    var steps = [];
    for (; el && el !== document.body; el = el.parentNode) {
        var name = el.tagName.toLowerCase(), n = 0;
        for (var s = el.previousElementSibling; s; s = s.previousElementSibling) {
            if (s.tagName.toLowerCase() === name) n++;
        }
        steps.unshift(name + '[' + n + ']');
    }
    return steps.join('|');
}

/** The BLR location of an offset in the i-th block: "p<i+1>.<offset>", on a hidden block's page its element path. */
function dbBLR(i, offset) {
    if (!document.body.hasAttribute('data-hidden-block')) return 'p' + (i + 1) + '.' + offset;
    return 'HTML|BODY|' + dbElementPath(dbBlocks()[i]) + '|' + offset;
}

/** The index in dbBlocks() of the first block that is the element, inside it or after it, or -1. */
function dbBlockIndex(el) {
    var blocks = dbBlocks();
    for (var i = 0; i < blocks.length; i++) {
        if (el === blocks[i] || el.contains(blocks[i]) || (el.compareDocumentPosition(blocks[i]) & Node.DOCUMENT_POSITION_FOLLOWING)) return i;
    }
    return -1;
}

/** The text node and offset of a character offset inside a block. */
function dbNodeAt(block, offset) {
    var walker = document.createTreeWalker(block, NodeFilter.SHOW_TEXT, null, false);
    var node, last = null;
    while ((node = walker.nextNode())) {
        if (offset <= node.length) return { node: node, offset: offset };
        offset -= node.length;
        last = node;
    }
    return last ? { node: last, offset: last.length } : { node: block, offset: 0 };
}

function dbPosition(blr) {
    var loc = dbLocation(blr);
    var block = loc ? dbBlocks()[loc.block - 1] : null;
    return block ? dbNodeAt(block, loc.offset) : null;
}

function dbRange(startBLR, endBLR) {
    var start = dbPosition(startBLR), end = dbPosition(endBLR || startBLR);
    if (!start || !end) return null;
    var range = document.createRange();
    range.setStart(start.node, start.offset);
    range.setEnd(end.node, end.offset);
    return range;
}

/** The BLR location of a DOM position (node, offset), or "". */
function dbBLRFor(node, offset) {
    var blocks = dbBlocks();
    for (var i = 0; i < blocks.length; i++) {
        if (blocks[i] === node || blocks[i].contains(node)) {
            var walker = document.createTreeWalker(blocks[i], NodeFilter.SHOW_TEXT, null, false);
            var n, count = 0;
            while ((n = walker.nextNode())) {
                if (n === node) return dbBLR(i, count + offset);
                count += n.length;
            }
            return dbBLR(i, 0);
        }
    }
    return '';
}

function dbCaretAt(x, y) {
    x = parseFloat(x); y = parseFloat(y);
    if (document.caretRangeFromPoint) {
        var r = document.caretRangeFromPoint(x, y);
        if (r && r.startContainer.nodeType === 3) return { node: r.startContainer, offset: r.startOffset };
    }
    return null;
}

function dbRect(r) {
    return '{{' + Math.round(r.left + window.scrollX) + ',' + Math.round(r.top + window.scrollY) + '},{' +
        Math.round(r.width) + ',' + Math.round(r.height) + '}}';
}

function dbRects(range) {
    if (!range) return '';
    var rects = range.getClientRects(), out = [];
    for (var i = 0; i < rects.length; i++) {
        if (rects[i].width > 0 || rects[i].height > 0) out.push(dbRect(rects[i]));
    }
    if (out.length === 0) out.push(dbRect(range.getBoundingClientRect()));
    return out.join('|');
}

function dbElementRange(el) {
    var range = document.createRange();
    range.selectNodeContents(el);
    return range;
}

/** The position at a point of the visible area; else the first block seen on the screen. */
function BLRAtPoint(x, y, scale) {
    var caret = dbCaretAt(x, y);
    var blr = caret ? dbBLRFor(caret.node, caret.offset) : '';
    if (blr) return blr;
    var blocks = dbBlocks();
    for (var i = 0; i < blocks.length; i++) {
        var r = blocks[i].getBoundingClientRect();
        if (r.right > 0 && r.left < window.innerWidth && r.bottom > 0 && r.top < window.innerHeight) return dbBLR(i, 0);
    }
    return '';
}

function PointForBLR(blr) {
    var range = dbRange(blr, blr);
    if (!range) return '';
    var rects = range.getClientRects();
    var r = rects.length ? rects[0] : range.getBoundingClientRect();
    return '{' + Math.round(r.left + window.scrollX) + ',' + Math.round(r.top + window.scrollY) + '}';
}

/** As PointForBLR, relative to the visible area. */
function PointForBLROld(blr) {
    var range = dbRange(blr, blr);
    if (!range) return '';
    var r = range.getBoundingClientRect();
    return '{' + Math.round(r.left) + ',' + Math.round(r.top) + '}';
}

function PointForAnchor(anchor) {
    var el = document.getElementById(anchor) || document.getElementsByName(anchor)[0];
    if (!el) return '';
    var r = el.getBoundingClientRect();
    return '{' + Math.round(r.left + window.scrollX) + ',' + Math.round(r.top + window.scrollY) + '}';
}

/** "7*blr~8*blr~" gives "7*{x,y}~8*{x,y}". */
function PointsForBLRArray(list) {
    var out = [];
    String(list || '').split('~').forEach(function (item) {
        var parts = item.split('*');
        if (parts.length === 2) {
            var p = PointForBLR(parts[1]);
            if (p) out.push(parts[0] + '*' + p);
        }
    });
    return out.join('~');
}

function RectsForBLRRange(startBLR, endBLR) {
    return dbRects(dbRange(startBLR, endBLR));
}

/** "7*start^end~" gives "7*rect|rect~". */
function RectsForBLRRangeArray(list) {
    var out = [];
    String(list || '').split('~').forEach(function (item) {
        var parts = item.split('*');
        if (parts.length === 2) {
            var blrs = parts[1].split('^');
            var rects = RectsForBLRRange(blrs[0], blrs[1] || blrs[0]);
            if (rects) out.push(parts[0] + '*' + rects + '~');
        }
    });
    return out.join('');
}

function textForBLR(startBLR, endBLR) {
    var range = dbRange(startBLR, endBLR);
    return range ? range.toString() : '';
}

/** The word at a point: "startBLR:endBLR:rect", or "". */
function StartStopBLRAtPoint(x, y, scale) {
    var caret = dbCaretAt(x, y);
    if (!caret) return '';
    var text = caret.node.data, start = caret.offset, end = caret.offset;
    while (start > 0 && /\S/.test(text.charAt(start - 1))) start--;
    while (end < text.length && /\S/.test(text.charAt(end))) end++;
    if (start === end) return '';
    var range = document.createRange();
    range.setStart(caret.node, start);
    range.setEnd(caret.node, end);
    return dbBLRFor(caret.node, start) + ':' + dbBLRFor(caret.node, end) + ':' + dbRect(range.getBoundingClientRect());
}

/** The block at a point: "startBLR:endBLR:rect", or "". */
function StartStopBLRAtPointForBookmark(x, y, scale) {
    var caret = dbCaretAt(x, y);
    var blr = caret ? dbBLRFor(caret.node, caret.offset) : BLRAtPoint(x, y, scale);
    var loc = dbLocation(blr);
    if (!loc) return '';
    var block = dbBlocks()[loc.block - 1];
    return 'p' + loc.block + '.0:p' + loc.block + '.' + block.textContent.length + ':' + dbRect(block.getBoundingClientRect());
}

/**
 * Moving a selection handle: the BLR at the point and the rects of the selection from startBLR
 * (or to endBLR, the one not empty) to it: "blr:rect|rect".
 */
function SelectionInformationForPoint(x, y, scale, startBLR, endBLR) {
    var caret = dbCaretAt(x, y);
    if (!caret) return '';
    var blr = dbBLRFor(caret.node, caret.offset);
    if (!blr) return '';
    var rects = startBLR ? RectsForBLRRange(startBLR, blr) : RectsForBLRRange(blr, endBLR);
    return rects ? blr + ':' + rects : '';
}

function ScrollWebView(x, y) {
    window.scrollTo(parseFloat(x) || 0, parseFloat(y) || 0);
    return '';
}

function dbFindRanges(block, phrase) {
    var ranges = [];
    if (!block || !phrase) return ranges;
    var text = block.textContent.toLowerCase(), p = phrase.toLowerCase(), i = text.indexOf(p);
    while (i !== -1) {
        var s = dbNodeAt(block, i), e = dbNodeAt(block, i + p.length);
        var range = document.createRange();
        range.setStart(s.node, s.offset);
        range.setEnd(e.node, e.offset);
        ranges.push(range);
        i = text.indexOf(p, i + p.length);
    }
    return ranges;
}

function dbSearchBlock(blr) {
    var loc = dbLocation(blr);
    return loc ? dbBlocks()[loc.block - 1] : document.body;
}

/** Rects of the phrase in the block of the BLR. */
function getRectsForSearchPhraseInBLR(phrase, blr) {
    return dbFindRanges(dbSearchBlock(blr), phrase).map(dbRects).join('|');
}

/** Rects of every word of the search text in the block of the BLR. */
function getRectsForSearchAllInBLR(words, blr) {
    var block = dbSearchBlock(blr), out = [];
    String(words || '').split(/\s+/).forEach(function (word) {
        dbFindRanges(block, word).forEach(function (range) { out.push(dbRects(range)); });
    });
    return out.join('|');
}

function dbVerse(verse) {
    return document.getElementById('verse_' + verse) || document.getElementById('v' + verse);
}

function getRectsForVerse(verse) {
    var el = dbVerse(verse);
    return el ? dbRects(dbElementRange(el)) : '';
}

function getRectsForVerseRange(startVerse, endVerse) {
    var a = dbVerse(startVerse), b = dbVerse(endVerse);
    if (!a || !b) return getRectsForVerse(startVerse);
    var range = document.createRange();
    range.setStartBefore(a);
    range.setEndAfter(b);
    return dbRects(range);
}

function getRectsForTopic(topic) {
    var el = document.getElementById('topic_' + topic) || document.getElementById(topic);
    return el ? dbRects(dbElementRange(el)) : '';
}

function getRectForElementWithID(id) {
    var el = document.getElementById(id);
    return el ? dbRect(el.getBoundingClientRect()) : '';
}

/**
 * Enhanced content: a hidden block (id DISC_BLOCK_...) as a page of its own, with the chapter's styles;
 * its body names the block, so the page answers locations as element paths (dbBLR).
 */
function htmlForHiddenBlock(id) {
    var el = document.getElementById(id);
    var links = document.querySelectorAll('head link, head style'), head = '';
    for (var i = 0; i < links.length; i++) head += links[i].outerHTML;
    return '<html><head>' + head + '</head><body data-hidden-block="' + id + '">' + (el ? el.innerHTML : '') + '</body></html>';
}

/** The element path of a hidden block in the chapter, "HTML|BODY|div[0]": its page's paths start there. */
function BLRPrefixForBlock(id) {
    var el = document.getElementById(id);
    return el ? 'HTML|BODY|' + dbElementPath(el) : '';
}

/** The image under a point: its src as written in the chapter, or "". */
function imageAtPointAndroid(x, y) {
    var el = document.elementFromPoint(parseFloat(x), parseFloat(y));
    return el && el.tagName === 'IMG' ? el.getAttribute('src') : '';
}

/** The YouTube video under a point (the reader's DBYOUTUBE block): its source, or "". */
function getYoutubeElement(x, y) {
    var el = document.elementFromPoint(parseFloat(x), parseFloat(y));
    var box = el && el.closest ? el.closest('#DBYOUTUBE') : null;
    var player = box ? box.querySelector('#ytplayer') : null;
    if (!player) return '';
    var src = player.getAttribute('src') || '';
    var thumb = /img\.youtube\.com\/vi\/([^\/]+)\//.exec(src);
    return thumb ? 'www.youtube.com/embed/' + thumb[1] + '?modestbranding=1' : src;
}

/** Below Android O the reader writes each video as its thumbnail; show it as an image. */
function embedYoutubeVideos() {
    var players = document.querySelectorAll('.youtubevideobefore8 iframe'), count = 0;
    for (var i = 0; i < players.length; i++) {
        var img = document.createElement('img');
        img.id = players[i].id;
        img.setAttribute('src', players[i].getAttribute('src'));
        img.style.maxWidth = '100%';
        players[i].parentNode.replaceChild(img, players[i]);
        count++;
    }
    return count;
}

/**
 * Reports the laid out chapter to the reader (cssPaginateJS.paginate). The Java side reads, in
 * order: the width of the columns (pages are cut from it), the end of the text in one-column and
 * in two-column layout, the page height, the current position, then the page height and the
 * threshold that decide whether the end is extended by half a page (only when the reader added
 * its bottom margin; the whole-book paginator reads the threshold one place later, hence twice)
 * and the line height. A threshold above the page height keeps the end where the text ends.
 */
function dbPaginate() {
    if (!window.cssPaginateJS) return;
    var blocks = dbBlocks();
    if (!document.body) {
        if (cssPaginateJS.canNotPaginate) cssPaginateJS.canNotPaginate();
        return;
    }
    var width = document.documentElement.scrollWidth;
    var end = width;
    if (blocks.length) {
        var r = blocks[blocks.length - 1].getBoundingClientRect();
        end = Math.max(0, r.right + window.scrollX - 1);
    }
    var height = window.innerHeight;
    var lineHeight = parseFloat(window.getComputedStyle(document.body).lineHeight) || 0;
    cssPaginateJS.paginate(String(width), String(end), String(end), String(height), BLRAtPoint(0, 0, 1),
        String(height), String(height + 1), String(height + 1), String(lineHeight));
}

window.addEventListener('load', function () {
    setTimeout(dbPaginate, 0);
});
