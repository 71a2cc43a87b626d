"""Catalogue of the stub bookstore: reads the plain files under stubs/data/ and builds from them
the media items, EPUB files, audio files, images and search answers the server sends.
Standard library only."""
import hashlib
import html
import io
import json
import math
import os
import re
import struct
import wave
import zipfile
import zlib

DATA = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "data")
IMAGES = "https://images.bookshop.example"
AUDIO_RATE = 8000


def load_json(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def words(text):
    return re.findall(r"\w+", text.lower())


# ---------------------------------------------------------------------------------------------
# Generated binary assets: PNG, WAV, TTF

def png(rgb_hex, width=60, height=90):
    """A solid-colour RGB PNG."""
    r, g, b = bytes.fromhex(rgb_hex)
    row = b"\x00" + bytes((r, g, b)) * width
    raw = zlib.compress(row * height, 9)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def colour_for(text):
    return hashlib.md5(text.encode()).hexdigest()[:6]


def wav(seconds, tone):
    """A mono 16-bit PCM WAV holding a sine tone that fades in and out."""
    n = int(seconds * AUDIO_RATE)
    frames = bytearray()
    for i in range(n):
        env = min(1.0, i / 800.0, (n - i) / 800.0)
        frames += struct.pack("<h", int(9000 * env * math.sin(2 * math.pi * tone * i / AUDIO_RATE)))
    out = io.BytesIO()
    w = wave.open(out, "wb")
    w.setnchannels(1)
    w.setsampwidth(2)
    w.setframerate(AUDIO_RATE)
    w.writeframes(bytes(frames))
    w.close()
    return out.getvalue()


def ttf(family):
    """A minimal valid TrueType font (glyphs .notdef and a box used for every Latin letter)."""
    box = struct.pack(">hhhhh", 1, 50, 0, 450, 700) + struct.pack(">H", 3) + struct.pack(">H", 0) \
        + bytes([1, 1, 1, 1]) + struct.pack(">hhhh", 50, 0, 400, 0) + struct.pack(">hhhh", 0, 700, 0, -700)
    # contour end point 3; flags all on-curve with 2-byte coordinates; x deltas then y deltas
    box = box + (b"\x00" if len(box) % 2 else b"")
    glyf = box + box
    loca = struct.pack(">HHH", 0, len(box) // 2, len(glyf) // 2)
    # cmap format 4: 0x20..0x7E -> glyph 1 through a glyph id array, 0xFFFF -> glyph 0
    fmt4 = struct.pack(">HHHHHHH", 4, 16 + 8 * 2 + 2 * 95, 0, 4, 4, 1, 0)
    fmt4 += struct.pack(">HHHHHhhHH", 0x7E, 0xFFFF, 0, 0x20, 0xFFFF, 0, 1, 4, 0) + struct.pack(">95H", *([1] * 95))
    cmap = struct.pack(">HHHHI", 0, 1, 3, 1, 12) + fmt4
    head = struct.pack(">IIIIHHqqhhhhHHhhh", 0x00010000, 0x00010000, 0, 0x5F0F3CF5, 0x000B, 1000, 0, 0,
                       0, 0, 500, 700, 0, 8, 2, 0, 0)
    hhea = struct.pack(">IhhhHhhhhhhhhhhhH", 0x00010000, 800, -200, 0, 500, 0, 0, 450, 1, 0, 0, 0, 0, 0, 0, 0, 2)
    maxp = struct.pack(">IHHHHHHHHHHHHHH", 0x00010000, 2, 4, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0)
    hmtx = struct.pack(">HhHh", 500, 0, 500, 50)
    post = struct.pack(">IIhhIIIII", 0x00030000, 0, -100, 50, 0, 0, 0, 0, 0)
    os2 = struct.pack(">HhHHHhhhhhhhhhhh", 3, 500, 400, 5, 0, 650, 600, 0, 75, 650, 600, 0, 350, 50, 300, 0)
    os2 += bytes(10) + bytes(16) + b"STUB" + struct.pack(">HHH", 0x40, 0x20, 0x7E)
    os2 += struct.pack(">hhhHH", 800, -200, 0, 800, 200) + struct.pack(">II", 1, 0)
    os2 += struct.pack(">hhHHH", 0, 700, 0, 0x20, 0)
    names = [(1, family), (2, "Regular"), (4, family), (6, family.replace(" ", ""))]
    records, strings = b"", b""
    for nid, text in names:
        data = text.encode("utf-16-be")
        records += struct.pack(">HHHHHH", 3, 1, 0x409, nid, len(data), len(strings))
        strings += data
    name = struct.pack(">HHH", 0, len(names), 6 + 12 * len(names)) + records + strings
    tables = {b"OS/2": os2, b"cmap": cmap, b"glyf": glyf, b"head": head, b"hhea": hhea,
              b"hmtx": hmtx, b"loca": loca, b"maxp": maxp, b"name": name, b"post": post}
    count = len(tables)
    entry = 1 << (count.bit_length() - 1)
    font = struct.pack(">IHHHH", 0x00010000, count, entry * 16, count.bit_length() - 1, count * 16 - entry * 16)
    offset = 12 + 16 * count
    directory, body = b"", b""
    for tag in sorted(tables):
        data = tables[tag]
        padded = data + b"\x00" * (-len(data) % 4)
        checksum = sum(struct.unpack(">%dI" % (len(padded) // 4), padded)) & 0xFFFFFFFF
        directory += struct.pack(">4sIII", tag, checksum, offset + len(body), len(data))
        body += padded
    return font + directory + body


# ---------------------------------------------------------------------------------------------
# Books

def paragraph_paths(xhtml):
    """The element path of each <p> of a chapter as the app's indexer writes it: a step per element
    down from the body, name[index] with the index among the earlier siblings of that name
    (e.g. "p[2]", "div[0]|p[0]")."""
    body = xhtml[xhtml.index(">", xhtml.index("<body")) + 1:xhtml.index("</body>")]
    paths, open_elements = [], [("", {})]  # (path, {child name: count}) from the body down
    for close, tag, void in re.findall(r"<(/?)(\w+)[^>]*?(/?)>", body):
        if close:
            open_elements.pop()
            continue
        parent, counts = open_elements[-1]
        path = "%s|%s[%d]" % (parent, tag, counts.get(tag, 0))
        counts[tag] = counts.get(tag, 0) + 1
        if tag == "p":
            paths.append(path[1:])
        if not void:
            open_elements.append((path, {}))
    return paths


class Book:
    """An e-book folder stubs/data/books/<book_id>/: content.opf, content.ncx and XHTML chapters
    (the OPF's image/png items are generated as solid placeholders).
    In the OPF every <item>/<itemref> and in the NCX every <navPoint> sits on its own line, so a
    sample can be cut from the same files by dropping lines."""

    def __init__(self, book_id):
        self.book_id = book_id
        self.folder = os.path.join(DATA, "books", str(book_id))
        opf = self.read("content.opf")
        items = dict(re.findall(r'<item id="([^"]+)" href="([^"]+)"', opf))
        # an itemref with a "linear" other than yes/no is a footnote file of the chapter before it
        self.spine = re.findall(r'<itemref idref="([^"]+)"(?! linear="(?!yes"|no"))', opf)
        self.notes = [items[i] for i in re.findall(r'<itemref idref="([^"]+)" linear="(?!yes"|no")', opf)]
        self.images = re.findall(r'<item id="[^"]+" href="([^"]+)" media-type="image/png"', opf)
        labels = dict((src, html.unescape(label)) for label, src in
                      re.findall(r"<navLabel><text>(.*?)</text></navLabel><content src=\"([^\"#]+)", self.read("content.ncx")))
        self.chapters = []  # (item id, href, label, [(paragraph's element path, text)])
        for idref in self.spine:
            href = items[idref]
            chapter = self.read(href)
            paras = [html.unescape(re.sub(r"<[^>]+>", "", p)).strip()
                     for p in re.findall(r"<p[^>]*>(.*?)</p>", chapter, re.S)]
            self.chapters.append((idref, href, labels.get(href, idref), list(zip(paragraph_paths(chapter), paras))))

    def read(self, name):
        with open(os.path.join(self.folder, name), encoding="utf-8") as f:
            return f.read()

    def epub(self, only_items=None):
        """The EPUB zip; with only_items, just those spine items (a sample)."""
        keep = set(only_items) if only_items else None
        dropped = [] if keep is None else [(i, h) for i, h, _, _ in self.chapters if i not in keep]

        def cut(text):
            lines = text.splitlines(True)
            for idref, href in dropped:
                lines = [l for l in lines if 'id="%s"' % idref not in l and 'idref="%s"' % idref not in l
                         and 'src="%s' % href not in l and 'href="%s"' % href not in l]
            return "".join(lines)
        out = io.BytesIO()
        with zipfile.ZipFile(out, "w") as z:
            z.writestr(zipfile.ZipInfo("mimetype"), "application/epub+zip")
            z.writestr("META-INF/container.xml",
                       '<?xml version="1.0"?>\n<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">\n'
                       '  <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>\n'
                       '</container>\n', zipfile.ZIP_DEFLATED)
            z.writestr("OEBPS/content.opf", cut(self.read("content.opf")), zipfile.ZIP_DEFLATED)
            z.writestr("OEBPS/content.ncx", cut(self.read("content.ncx")), zipfile.ZIP_DEFLATED)
            for idref, href, _, _ in self.chapters:
                if keep is None or idref in keep:
                    z.writestr("OEBPS/" + href, self.read(href), zipfile.ZIP_DEFLATED)
            for href in self.notes:
                z.writestr("OEBPS/" + href, self.read(href), zipfile.ZIP_DEFLATED)
            for href in self.images:  # pictures: solid placeholders, coloured from their names
                z.writestr("OEBPS/" + href, png(colour_for(href), 64, 64))
        return out.getvalue()


# ---------------------------------------------------------------------------------------------
# The catalogue

class Catalogue:
    def __init__(self):
        data = load_json("catalogue.json")
        self.authors = {a["id"]: a for a in data["authors"]}
        self.topics = {t["id"]: t for t in data["topics"]}
        self.categories = {c["id"]: c for c in data["categories"]}
        self.plans = data["subscription_plans"]
        # the plan named "Free" (as the app compares it, ignoring case): every account holds it
        self.free_plans = [p["id"] for p in self.plans if p["name"].lower() == "free"]
        self.media = {m["media_id"]: m for m in data["media"]}
        self.by_sku = {}       # sku -> (media, "ebook"|"audiobook")
        self.by_book = {}      # book id -> (media, kind)
        self.books = {}        # e-book id -> Book
        self.audio = {}        # (audiobook id, file name) -> bytes
        for m in data["media"]:
            for kind in ("ebook", "audiobook"):
                f = m.get(kind)
                if f:
                    self.by_sku[f["sku"]] = (m, kind)
                    self.by_book[f["book_id"]] = (m, kind)
            if m.get("ebook"):
                self.books[m["ebook"]["book_id"]] = Book(m["ebook"]["book_id"])
            if m.get("audiobook"):
                for n, ch in enumerate(m["audiobook"]["chapters"], 1):
                    self.audio[(m["audiobook"]["book_id"], "ch%d.wav" % n)] = wav(ch["seconds"], ch["tone"])
        self.channels = load_json("channels.json")
        self.messages = load_json("messages.json")
        self.tips = load_json("tips.json")
        self.quotes = load_json("quotes.json")
        self.memes = load_json("memes.json")
        self.fonts = {}
        for pack in self.memes:
            for theme in pack["themes"]:
                for font in theme["fonts"]:
                    self.fonts[font["font_url"]] = ttf(font["name"])

    # --- media items -------------------------------------------------------------------------

    def author_list(self, m):
        return [dict(self.authors[a]) for a in m["authors"]]

    def author_names(self, m):
        return ", ".join("%s %s" % (a["first_name"], a["last_name"]) for a in self.author_list(m))

    @staticmethod
    def price_text(price):
        return "Free" if not price else "$%.2f" % price

    def user_info(self, fmt, entry, account, extra):
        """user_info of one format (ebook/audiobook) for an account; entry = its library record."""
        plans = set(account["subscription_plan_ids"]) if account else set()
        subscribable = bool(plans & set(fmt.get("subscription_plan_ids", [])))
        full = entry is not None and not entry.get("sample")
        return {"in_library": entry is not None,
                "purchased": False,  # no purchase ever passes on this server
                "subscribed": bool(full and entry.get("subscribed")),
                "subscribable": subscribable,
                "sample": bool(entry and entry.get("sample")),
                "can_buy_now": bool(fmt["price"]) and not full,
                "created_at": entry["created_at"] if entry else "",
                "updated_at": entry["updated_at"] if entry else "",
                "expires_at": "",
                "last_position": extra.get("lastBLR", "") if extra else "",
                "favorite": bool(extra.get("favorite")) if extra else False}

    def media_item(self, m, base, account=None, library=None, positions=None, only_in_library=False):
        """The media JSON (network.md 2.9) for this account; None if only_in_library and not held."""
        library = library or {}
        positions = positions or {}
        mid = m["media_id"]
        cover = "%s/covers/%d/" % (IMAGES, mid)
        item = {"media_id": mid, "title": m["title"], "description": m["description"],
                "cover": {k + "_url": cover + k + ".png" for k in ("full", "thumbnail", "listing", "detail")},
                "browse_image": cover + "browse.png",
                "authors": self.author_list(m),
                "topics": [dict(self.topics[t]) for t in m["topics"]],
                "categories": [dict(self.categories[c]) for c in m["categories"]]}
        held = False
        for kind in ("ebook", "audiobook"):
            fmt = m.get(kind)
            if not fmt:
                continue
            entry = library.get(fmt["sku"])
            if only_in_library and entry is None:
                continue
            held = held or entry is not None
            out = {"book_id": fmt["book_id"], "sku": fmt["sku"], "media_id": mid, "version": fmt["version"],
                   "price": fmt["price"], "pretty_price": self.price_text(fmt["price"]),
                   "product_url": "https://store.example/sku/i/%s" % fmt["sku"],
                   "subscription_plan_ids": list(fmt.get("subscription_plan_ids", [])),
                   "created_at": m["created_at"], "updated_at": m["created_at"],
                   "user_info": self.user_info(fmt, entry, account, positions.get(str(fmt["book_id"])))}
            if kind == "ebook":
                out.update({"scriptures": bool(fmt.get("scriptures")), "view_mode": fmt.get("view_mode", "paginate"),
                            "sample_available": bool(fmt.get("sample_chapters")),
                            "file_name": "%s.epub" % fmt["sku"],
                            "file_url": base + "samples/%d" % fmt["book_id"] if fmt.get("sample_chapters") else ""})
            else:
                out.update({"sample_available": False,
                            "manifest_url": base + "media/%d/%s/manifest" % (mid, fmt["sku"])})
            item[kind] = out
            item.setdefault("book_id", fmt["book_id"])
        if only_in_library and not held:
            return None
        return item

    def manifest(self, m, base):
        ab = m["audiobook"]
        chapters = []
        for n, ch in enumerate(ab["chapters"], 1):
            name = "ch%d.wav" % n
            chapters.append({"name": ch["name"], "length": ch["seconds"],
                             "files": [{"file_name": name, "file_url": base + "audio/%d/%s" % (ab["book_id"], name),
                                        "size": len(self.audio[(ab["book_id"], name)]), "length": ch["seconds"],
                                        "codec": "pcm_s16le"}]})
        return {"media_id": m["media_id"], "chapters": chapters}

    def image(self, path):
        """PNG for an image path: covers take the title's colour, anything else a colour from its name."""
        match = re.match(r"/covers/(\d+)/(\w+)\.png$", path)
        if match and int(match.group(1)) in self.media:
            size = (120, 40) if match.group(2) == "browse" else (60, 90)
            return png(self.media[int(match.group(1))]["colour"], *size)
        match = re.match(r"/channels/(\w+)\.png$", path)
        if match:
            for ch in self.channels["channels"]:
                if ch["id"] == match.group(1):
                    return png(ch["image_colour"], 120, 60)
        for pack in self.memes:
            for theme in pack["themes"]:
                if path.lstrip("/") == theme["cover_url"] and theme.get("colour"):
                    return png(theme["colour"], 64, 64)
        if path.endswith(".png"):
            return png(colour_for(path), 64, 64)
        return None

    # --- search ------------------------------------------------------------------------------

    def listed(self):
        """Titles shown in search and discovery; an "unlisted" one (the scriptures) is reached only by its id."""
        return [m for m in self.media.values() if not m.get("unlisted")]

    def matches_text(self, query, text):
        q = words(query)
        t = words(text)
        return bool(q) and all(any(w.startswith(x) for w in t) for x in q)

    def search_authors(self, query):
        return [a for a in self.authors.values() if self.matches_text(query, a["first_name"] + " " + a["last_name"])]

    def search_titles(self, query):
        out = []
        for m in self.listed():
            text = " ".join([m["title"], m["description"], self.author_names(m)]
                            + [self.topics[t]["name"] for t in m["topics"]])
            if self.matches_text(query, text):
                score = 2.0 if self.matches_text(query, m["title"]) else 1.0
                out.append((score, m))
        out.sort(key=lambda sm: (-sm[0], sm[1]["title"]))
        return [m for _, m in out]

    def search_contents(self, query, media_ids=None, paragraph_id=None):
        """[(media, [match])] for paragraphs of the e-books holding every word of the query."""
        q = words(query)
        out = []
        for m in self.listed():
            if not m.get("ebook") or (media_ids is not None and m["media_id"] not in media_ids):
                continue
            book = self.books[m["ebook"]["book_id"]]
            hits = []
            for chapter_no, (idref, href, label, paras) in enumerate(book.chapters, 1):
                for p_no, (path, text) in enumerate(paras):
                    pid = "%d-%s-%d" % (book.book_id, idref, p_no)
                    if paragraph_id and pid != paragraph_id:
                        continue
                    t = words(text)
                    if not q or not all(any(w.startswith(x) for w in t) for x in q):
                        continue
                    score = float(sum(t.count(x) for x in q) or 1)
                    # blr as the app's indexer writes it: bookid|href|HTML|BODY|element path
                    hits.append({"content": text, "blr": "%d|%s|HTML|BODY|%s" % (book.book_id, href, path),
                                 "chapter": chapter_no, "verse": "", "source": href, "page": chapter_no,
                                 "scripture": False, "score": score, "chapter_name": label,
                                 "reference": "%s - %s" % (m["title"], label), "chapter_paragraph": p_no + 1,
                                 "paragraph_id": pid})
            if hits:
                out.append((m, hits))
        out.sort(key=lambda mh: -max(h["score"] for h in mh[1]))
        return out

    def suggestions(self, query):
        q = query.lower().strip()
        if not q:
            return []
        out = []
        for a in self.authors.values():
            name = "%s %s" % (a["first_name"], a["last_name"])
            if any(w.startswith(q) for w in words(name)) or name.lower().startswith(q):
                out.append({"type": "author", "value": name})
        for m in self.listed():
            if any(w.startswith(q) for w in words(m["title"])) or m["title"].lower().startswith(q):
                out.append({"type": "title", "value": m["title"]})
        for t in self.topics.values():
            if t["name"].lower().startswith(q):
                out.append({"type": "topic", "value": t["name"]})
        return out
