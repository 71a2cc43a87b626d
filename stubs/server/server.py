#!/usr/bin/env python3
"""Stub bookstore server for the bookshelf app (a stand-in for the real store, which can't be had).

    python3 stubs/server/server.py [--port 443] [--state DIR]

HTTPS on 127.0.0.1 with cert.pem/key.pem beside this file; prints READY once listening.
Requests are told apart by their Host header: api.bookshop.example (API under /api/),
pns./quotes./qanda./memes.bookshop.example, memes.example and images.bookshop.example.
Catalogue and book files come from stubs/data/ (see catalogue.py); accounts and everything they
change are kept in memory and saved as JSON in the state folder (DIR/state.json).
Standard library only."""
import argparse
import base64
import datetime
import hashlib
import hmac
import json
import os
import re
import secrets
import socket
import ssl
import sys
import threading
import time
import traceback
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.dont_write_bytecode = True  # keep stubs/ free of __pycache__
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from catalogue import Catalogue, load_json  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))
TOKEN_DAYS = 30
PAGE = 3                      # discovery channel page size
JWT_HEADER = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9"  # {"alg":"HS256","typ":"JWT"}
SECTIONS = ("eBooksLastPosition", "audioBookmarks", "Workspace", "audioBooksLastPosition",
            "mediaCollections", "studyPlans", "Messages")


def d1(t=None):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))


def d2(t=None):
    return time.strftime("%Y-%m-%d %H:%M:%S +0000", time.gmtime(t))


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


# ---------------------------------------------------------------------------------------------
# State

class State:
    """Everything the server changes, saved after each change to <dir>/state.json."""

    def __init__(self, folder):
        self.lock = threading.RLock()
        self.path = os.path.join(folder, "state.json") if folder else None
        if self.path and os.path.exists(self.path):
            with open(self.path, encoding="utf-8") as f:
                self.data = json.load(f)
            return
        self.data = {"secret": secrets.token_hex(32), "next_user": 7100, "next_review": 1, "next_quote_sync": 1,
                     "accounts": {}, "reviews": [], "messages": [], "pns": [], "quote_items": {}}
        for seed in load_json("accounts.json"):
            self.add_account(seed)
        for r in load_json("reviews.json"):
            self.data["reviews"].append(dict(r, id=self.next("next_review"), approved=True))
        self.save()

    def next(self, key):
        self.data[key] += 1
        return self.data[key] - 1

    def save(self):
        if not self.path:
            return
        os.makedirs(os.path.dirname(self.path), exist_ok=True)
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.data, f, indent=1, sort_keys=True)
        os.replace(tmp, self.path)

    @staticmethod
    def hash_password(password, salt):
        return hashlib.sha256((salt + password).encode("utf-8")).hexdigest()

    def add_account(self, a):
        uid = a.get("id") or str(self.next("next_user"))
        salt = secrets.token_hex(8)
        now = d1()
        library = {}
        for m in CATALOGUE.media.values():
            for kind in ("ebook", "audiobook"):
                if m.get("starter") and m.get(kind) and not m[kind]["price"]:
                    library[m[kind]["sku"]] = {"sample": False, "subscribed": False, "created_at": now, "updated_at": now}
        acct = {"id": uid, "email": a["email"].strip().lower(), "salt": salt,
                "password": self.hash_password(a["password"], salt),
                "first_name": a["first_name"], "last_name": a["last_name"], "language": a.get("language", "en"),
                "created_at": a.get("created_at", now),
                "subscription_plan_ids": CATALOGUE.free_plans + a.get("subscription_plan_ids", []),
                "library": library, "wishlist": [], "tags": {}, "annotations": {}, "sync_seq": 0,
                "syncit": {}, "usage": [], "web_tokens": {}}
        self.data["accounts"][uid] = acct
        return acct

    def find_email(self, email):
        email = str(email or "").strip().lower()
        for a in self.data["accounts"].values():
            if a["email"] == email:
                return a
        return None

    # --- tokens --------------------------------------------------------------------------------

    def sign(self, text):
        mac = hmac.new(bytes.fromhex(self.data["secret"]), text.encode(), hashlib.sha256).digest()
        return base64.urlsafe_b64encode(mac).decode().rstrip("=")

    def make_token(self, acct):
        """header.payload.sig; the payload's base64 has no + / - _ and no padding (standard alphabet)."""
        now = int(time.time())
        while True:
            fields = {"sub": acct["id"], "exp": now + TOKEN_DAYS * 86400, "iat": now, "jti": secrets.token_hex(4), "p": ""}
            size = len(json.dumps(fields, separators=(",", ":")))
            fields["p"] = "x" * (-size % 3)          # pad the JSON to a multiple of 3 bytes: no '='
            enc = base64.b64encode(json.dumps(fields, separators=(",", ":")).encode()).decode()
            if not re.search(r"[+/=]", enc):
                return "%s.%s.%s" % (JWT_HEADER, enc, self.sign(JWT_HEADER + "." + enc))

    def account_for_token(self, token):
        parts = (token or "").split(".")
        if len(parts) != 3 or not hmac.compare_digest(parts[2], self.sign(parts[0] + "." + parts[1])):
            return None
        try:
            payload = json.loads(base64.b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
        except ValueError:
            return None
        if payload.get("exp", 0) <= time.time():
            return None
        return self.data["accounts"].get(payload.get("sub"))


# ---------------------------------------------------------------------------------------------
# Request handling

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "BookshopStub/1.0"

    def log_message(self, fmt, *args):
        if VERBOSE:
            sys.stderr.write("%s %s\n" % (self.headers.get("Host", ""), fmt % args))

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_DELETE(self):
        self.handle_any("DELETE")

    # --- plumbing ----------------------------------------------------------------------------------

    def handle_any(self, method):
        self.method = method
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.url_path = re.sub(r"/{2,}", "/", url.path)
        host = self.headers.get("Host", "").split(":")[0].lower()
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            try:
                self.body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "bad_request", "The request body is not valid JSON.")
            if not isinstance(self.body, dict):
                raise ApiError(400, "bad_request", "The request body must be a JSON object.")
            with STATE.lock:
                result = self.route(host)
                if not isinstance(result, tuple):
                    STATE.save()
            if isinstance(result, tuple):
                self.send_bytes(*result)
            else:
                self.send_json(200, result)
        except ApiError as e:
            key = "api_success" if host != "api.bookshop.example" else "success"
            err = {key: False, "error": {"code": e.code, "message": e.message}}
            if key == "api_success":
                err["api_error_message"] = e.message
            self.send_json(e.status, err)
        except Exception as e:  # a fault in this server: say so instead of dropping the connection
            traceback.print_exc()
            self.send_json(500, {"success": False, "error": {"code": "server_error", "message": repr(e)}})

    def send_json(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_bytes(self, data, ctype):
        """Binary reply with Content-Length; a single Range is answered with 206."""
        status, start, end = 200, 0, len(data) - 1
        rng = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", "").strip())
        if rng and (rng.group(1) or rng.group(2)):
            if rng.group(1):
                start = int(rng.group(1))
                end = min(int(rng.group(2)), len(data) - 1) if rng.group(2) else len(data) - 1
            else:
                start = max(0, len(data) - int(rng.group(2)))
            if start >= len(data) or start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % len(data))
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            status = 206
        part = data[start:end + 1]
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(part)))
        self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))
        self.end_headers()
        self.wfile.write(part)

    def route(self, host):
        path = self.url_path
        if host == "api.bookshop.example" or host in ("localhost", "127.0.0.1"):
            if path.startswith("/api/"):
                return self.dispatch(API_ROUTES, path[len("/api/"):].strip("/"))
            if path.startswith("/_stub/"):
                return self.dispatch(STUB_ROUTES, path[len("/_stub/"):].strip("/"))
            if path.startswith("/covers/"):
                return self.image()
        elif host == "images.bookshop.example":
            return self.image()
        elif host == "pns.bookshop.example":
            return self.dispatch([("POST", r"api/pns/register", Handler.pns_register, False)], path.strip("/"))
        elif host == "quotes.bookshop.example":
            return self.dispatch([("GET", r"api/quotes/query", Handler.quotes, False),
                                  ("POST", r"api/quotes/query", Handler.quotes, False)], path.strip("/"))
        elif host == "qanda.bookshop.example":
            return self.dispatch([("GET", r"api/qanda/queryQuestions", Handler.questions, False)], path.strip("/"))
        elif host == "memes.bookshop.example":
            return self.dispatch([("GET", r"packs\.json", Handler.meme_packs, False)], path.strip("/"))
        elif host == "memes.example":
            return self.meme_file()
        raise ApiError(404, "not_found", "Nothing here: %s%s" % (host, path))

    def dispatch(self, routes, path):
        allowed = False
        for method, pattern, func, auth in routes:
            m = re.fullmatch(pattern, path)
            if not m:
                continue
            allowed = True
            if method != self.method:
                continue
            self.account = STATE.account_for_token(self.headers.get("X-AUTH-TOKEN"))
            if auth and self.account is None:
                raise ApiError(401, "unauthorized", "Please sign in again: the token is missing, expired or unknown.")
            return func(self, *m.groups())
        if allowed:
            raise ApiError(405, "method_not_allowed", "%s is not allowed here." % self.method)
        raise ApiError(404, "not_found", "Unknown endpoint: %s" % path)

    @property
    def base(self):
        return "https://%s/api/" % self.headers.get("Host", "api.bookshop.example")

    # --- helpers -----------------------------------------------------------------------------------

    def item(self, m, only_in_library=False):
        a = self.account
        return CATALOGUE.media_item(m, self.base, a, a["library"] if a else None, self.positions(),
                                    only_in_library)

    def positions(self):
        """Last positions/favourites synced through syncit, by book id."""
        a = self.account
        if not a:
            return {}
        out = {}
        for section in ("eBooksLastPosition", "audioBooksLastPosition"):
            for ident, rec in a["syncit"].get(section, {}).items():
                if isinstance(rec.get("data"), dict):
                    out[ident] = rec["data"]
        return out

    def media_by_id(self, media_id):
        m = CATALOGUE.media.get(int(media_id))
        if not m:
            raise ApiError(404, "not_found", "No media with id %s." % media_id)
        return m

    def media_by_sku(self, sku):
        if not sku or sku not in CATALOGUE.by_sku:
            raise ApiError(404, "not_found", "No title with SKU %s." % sku)
        return CATALOGUE.by_sku[sku]

    def need(self, key):
        value = self.body.get(key) if isinstance(self.body, dict) else None
        if value is None or (isinstance(value, str) and not value.strip()):
            raise ApiError(422, "missing_field", "The field %s is required." % key)
        return value

    def user_json(self, a):
        plans = [p for p in CATALOGUE.plans if p["id"] in a["subscription_plan_ids"]]
        paid = [p for p in plans if p["id"] not in CATALOGUE.free_plans]
        return {"id": a["id"], "name": "%s %s" % (a["first_name"], a["last_name"]), "email": a["email"],
                "first_name": a["first_name"], "last_name": a["last_name"], "created_at": a["created_at"],
                "platinum": bool(paid), "platinum_points": 0,
                "platinum_expires_at": a.get("platinum_expires_at") if paid else None,
                "subscription_plan_ids": list(a["subscription_plan_ids"]), "subscription_plans": plans}

    # --- account -----------------------------------------------------------------------------------

    def login(self):
        a = STATE.find_email(self.body.get("email"))
        if not a or a["password"] != State.hash_password(str(self.body.get("password") or ""), a["salt"]):
            return {"success": False, "error": {"code": "invalid_credentials", "message": "Invalid email or password."}}
        return {"success": True, "hash": STATE.make_token(a), "user": self.user_json(a),
                "server": {"search_available": True}}

    def create_account(self):
        b = self.body
        for key, label in (("first_name", "First name"), ("last_name", "Last name"), ("email", "Email"),
                           ("password", "Password")):
            if not str(b.get(key) or "").strip():
                return {"success": False, "error": {"code": "missing_field", "message": "%s can't be blank." % label}}
        b = {k: v if isinstance(v, str) else str(v or "") for k, v in b.items()}
        if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", b["email"].strip()):
            return {"success": False, "error": {"code": "invalid_email", "message": "Email is not a valid address."}}
        if len(b["password"]) < 6:
            return {"success": False, "error": {"code": "password_too_short",
                                                "message": "Password is too short (minimum is 6 characters)."}}
        if b.get("password_confirmation") != b["password"]:
            return {"success": False, "error": {"code": "password_mismatch",
                                                "message": "Password confirmation doesn't match Password."}}
        if STATE.find_email(b["email"]):
            return {"success": False, "error": {"code": "email_taken", "message": "Email has already been taken."}}
        a = STATE.add_account({"email": b["email"], "password": b["password"], "first_name": b["first_name"].strip(),
                               "last_name": b["last_name"].strip(), "language": b.get("language") or "en"})
        return {"success": True, "hash": STATE.make_token(a), "user": self.user_json(a)}

    def delete_account(self):
        a = self.account
        if self.body.get("t") not in (None, self.headers.get("X-AUTH-TOKEN")):
            return {"success": False, "error": {"code": "invalid_token", "message": "The token does not match."}}
        if a["password"] != State.hash_password(str(self.body.get("password") or ""), a["salt"]):
            return {"success": False, "error": {"code": "invalid_credentials", "message": "The password is wrong."}}
        del STATE.data["accounts"][a["id"]]
        return {"success": True}

    def web_login_token(self):
        token = secrets.token_urlsafe(24)
        self.account["web_tokens"] = {token: int(time.time()) + 300}
        return {"success": True, "web_login_token": {"token": token, "expires_at": d2(time.time() + 300)}}

    def subscriptions(self):
        """Every plan of the store; the same for everyone, so no token is needed."""
        return {"success": True, "subscriptions": CATALOGUE.plans}

    # --- library -----------------------------------------------------------------------------------

    def prune_subscriptions(self):
        """Titles held through a subscription leave the library when the account no longer has the plan."""
        a = self.account
        for sku, entry in list(a["library"].items()):
            m, kind = CATALOGUE.by_sku[sku]
            if entry.get("subscribed") and not set(a["subscription_plan_ids"]) & set(m[kind]["subscription_plan_ids"]):
                del a["library"][sku]

    def library(self):
        self.prune_subscriptions()
        items = [self.item(m, True) for m in sorted(CATALOGUE.media.values(), key=lambda m: m["media_id"])]
        return {"success": True, "group": {"id": "library", "name": "Library", "media": [i for i in items if i]}}

    def add_to_library(self):
        m, kind = self.media_by_sku(self.query.get("sku"))
        fmt, lib = m[kind], self.account["library"]
        entry = lib.get(fmt["sku"])
        if entry and not entry["sample"]:
            return {"success": True, "media": self.item(m)}
        subscribed = bool(set(self.account["subscription_plan_ids"]) & set(fmt.get("subscription_plan_ids", [])))
        if fmt["price"] and not subscribed:
            return {"success": False, "error": {"code": "not_subscribable",
                                                "message": "%s is not part of your subscription." % m["title"]}}
        now = d1()
        lib[fmt["sku"]] = {"sample": False, "subscribed": bool(fmt["price"]), "created_at": now, "updated_at": now}
        return {"success": True, "media": self.item(m)}

    def remove_from_library(self):
        m, kind = self.media_by_sku(self.query.get("sku"))
        if self.account["library"].pop(m[kind]["sku"], None) is None:
            return {"success": False, "error": {"code": "not_in_library", "message": "%s is not in your library." % m["title"]}}
        return {"success": True}

    def add_sample(self):
        m, kind = self.media_by_sku(self.need("sku"))
        fmt = m[kind]
        if kind != "ebook" or not fmt.get("sample_chapters"):
            return {"success": False, "error": {"code": "no_sample", "message": "%s has no sample." % m["title"]}}
        entry = self.account["library"].get(fmt["sku"])
        if not entry:
            now = d1()
            self.account["library"][fmt["sku"]] = {"sample": True, "subscribed": False, "created_at": now, "updated_at": now}
        return {"success": True, "media": self.item(m)}

    def delete_sample(self, media_id, sku):
        m = self.media_by_id(media_id)
        entry = self.account["library"].get(sku)
        if sku not in [m[k]["sku"] for k in ("ebook", "audiobook") if m.get(k)] or not entry or not entry["sample"]:
            return {"success": False, "error": {"code": "not_a_sample", "message": "No sample of %s in your library." % m["title"]}}
        del self.account["library"][sku]
        return {"success": True}

    def buy_now(self):
        m, kind = self.media_by_sku(self.query.get("sku"))
        # No payment method exists on this server: every purchase is refused (the account stays unpaid).
        return {"success": False, "error": {"code": "payment_required",
                                            "message": "%s can't be bought: no payment method is set up for this account." % m["title"]}}

    def media_get(self, media_id):
        return {"success": True, "media": self.item(self.media_by_id(media_id))}

    # --- files -------------------------------------------------------------------------------------

    def get_ebook(self, book_id):
        m, kind = CATALOGUE.by_book.get(int(book_id), (None, None))
        if kind != "ebook":
            raise ApiError(404, "not_found", "No e-book with id %s." % book_id)
        self.prune_subscriptions()
        entry = self.account["library"].get(m["ebook"]["sku"])
        if not entry or entry["sample"]:
            raise ApiError(403, "not_in_library", "%s is not in your library." % m["title"])
        return CATALOGUE.books[int(book_id)].epub(), "application/epub+zip"

    def get_sample(self, book_id):
        m, kind = CATALOGUE.by_book.get(int(book_id), (None, None))
        if kind != "ebook" or not m["ebook"].get("sample_chapters"):
            raise ApiError(404, "not_found", "No sample for book %s." % book_id)
        return CATALOGUE.books[int(book_id)].epub(m["ebook"]["sample_chapters"]), "application/epub+zip"

    def manifest(self, media_id, sku):
        m = self.media_by_id(media_id)
        if not m.get("audiobook") or m["audiobook"]["sku"] != sku:
            return {"success": False, "error": {"code": "not_found", "message": "No audiobook %s in media %s." % (sku, media_id)}}
        if sku not in self.account["library"]:
            return {"success": False, "error": {"code": "not_in_library", "message": "%s is not in your library." % m["title"]}}
        return {"success": True, "manifest": CATALOGUE.manifest(m, self.base)}

    def audio(self, book_id, name):
        m, kind = CATALOGUE.by_book.get(int(book_id), (None, None))
        data = CATALOGUE.audio.get((int(book_id), name))
        if kind != "audiobook" or data is None:
            raise ApiError(404, "not_found", "No audio file %s/%s." % (book_id, name))
        if m["audiobook"]["sku"] not in self.account["library"]:
            raise ApiError(403, "not_in_library", "%s is not in your library." % m["title"])
        return data, "audio/wav"

    def image(self):
        data = CATALOGUE.image(self.url_path)
        if data is None:
            raise ApiError(404, "not_found", "No image %s." % self.url_path)
        return data, "image/png"

    # --- sync ----------------------------------------------------------------------------------------

    def sync(self):
        """Annotations and tags: store what the device sends, answer what other devices changed
        since last_sync_id."""
        a, b = self.account, self.body
        device = str(b.get("device_id") or "")
        last = int(b.get("last_sync_id") or 0)
        for key, store in (("tags", a["tags"]), ("annotations", a["annotations"])):
            for obj in b.get(key) or []:
                if not isinstance(obj, dict) or "id" not in obj:
                    raise ApiError(422, "bad_item", "Each %s entry needs an id." % key)
                a["sync_seq"] += 1
                rec = dict(store.get(str(obj["id"]), {})) if obj.get("sync_code") == 2 else {}
                rec.update(obj)
                rec.update({"id": str(obj["id"]), "sync_id": a["sync_seq"], "device_id": device})
                if key == "annotations":
                    rec.setdefault("start_blr", "")
                store[str(obj["id"])] = rec
        out = {"success": True, "last_sync_id": a["sync_seq"]}
        for key, store in (("tags", a["tags"]), ("annotations", a["annotations"])):
            out[key] = sorted((r for r in store.values() if r["sync_id"] > last and r["device_id"] != device),
                              key=lambda r: r["sync_id"])
        return out

    def syncit(self):
        a, b = self.account, self.body
        device = str(b.get("device_identifier") or "")
        out = {}
        for section in SECTIONS:
            sec = b.get(section)
            if sec is None:
                continue
            if not isinstance(sec, dict):
                raise ApiError(422, "bad_section", "%s must be an object." % section)
            store = a["syncit"].setdefault(section, {})
            last = int(sec.get("last_sync_id") or 0)
            for obj in sec.get("objects") or []:
                ident = str(obj.get("identifier", ""))
                if not ident:
                    continue
                data = obj.get("data")
                if isinstance(data, str):
                    try:
                        data = json.loads(data)
                    except ValueError:
                        pass
                a["sync_seq"] += 1
                store[ident] = {"identifier": ident, "sync_code": obj.get("sync_code", 1), "data": data,
                                "type": obj.get("type"), "sync_id": a["sync_seq"], "device": device}
            changed = sorted((r for r in store.values() if r["sync_id"] > last and r["device"] != device),
                             key=lambda r: r["sync_id"])
            out[section] = {"last_sync_id": max([r["sync_id"] for r in store.values()] + [last]),
                            "objects": [{k: r[k] for k in ("identifier", "sync_code", "data", "type") if r[k] is not None}
                                        for r in changed]}
        return out

    def usage(self):
        payload = self.body.get("payload")
        try:
            tracks = json.loads(payload) if isinstance(payload, str) else payload
        except ValueError:
            tracks = None
        if not isinstance(tracks, list):
            return {"success": False, "error": {"code": "bad_payload", "message": "payload must be a JSON array of tracks."}}
        for t in tracks:
            self.account["usage"].append(dict(t, device_id=self.body.get("device_id"), received_at=d1()))
        return {"success": True, "received": len(tracks)}

    def messages(self):
        """Server messages, less those this account deleted (messageStatus 2 synced through syncit)."""
        status = {ident: r["data"].get("messageStatus") for ident, r in self.account["syncit"].get("Messages", {}).items()
                  if isinstance(r.get("data"), dict)}
        msgs = [m for m in CATALOGUE.messages + STATE.data["messages"] if status.get(str(m["id"])) != 2]
        return {"success": True, "messages": msgs}

    # --- wish list, reviews, recommendations -----------------------------------------------------------

    def wish_get(self):
        return {"success": True, "media": [self.item(CATALOGUE.by_sku[s][0]) for s in self.account["wishlist"]
                                           if s in CATALOGUE.by_sku]}

    def wish_add(self, sku):
        self.media_by_sku(sku)
        if sku not in self.account["wishlist"]:
            self.account["wishlist"].append(sku)
        return {"success": True}

    def wish_remove(self, sku):
        if sku not in self.account["wishlist"]:
            return {"success": False, "error": {"code": "not_in_wish_list", "message": "%s is not in your wish list." % sku}}
        self.account["wishlist"].remove(sku)
        return {"success": True}

    def recommendations(self, media_id, sku):
        m = self.media_by_id(media_id)
        scored = []
        for other in CATALOGUE.listed():
            if other is m:
                continue
            score = 2 * len(set(other["authors"]) & set(m["authors"])) + len(set(other["topics"]) & set(m["topics"])) \
                + len(set(other["categories"]) & set(m["categories"]))
            if score:
                scored.append((-score, other["media_id"], other))
        return {"success": True, "recommendations": [{"media": self.item(o)} for _, _, o in sorted(scored, key=lambda s: s[:2])]}

    @staticmethod
    def review_json(r):
        out = {k: r.get(k) for k in ("id", "media_id", "name", "rating", "title", "review", "approved",
                                     "locale", "show_identifier")}
        out["user_id"] = int(r["user_id"])
        return out

    def reviews_get(self):
        media_id = int(self.query.get("media_id") or 0)
        self.media_by_id(media_id)
        out = [self.review_json(r) for r in STATE.data["reviews"] if r["media_id"] == media_id
               and (r["approved"] or r["user_id"] == self.account["id"])]
        return {"success": True, "reviews": out}

    def review_fields(self, r):
        body = self.body.get("review")
        if not isinstance(body, dict):
            raise ApiError(422, "missing_field", "The field review is required.")
        try:
            rating = int(body.get("rating"))
        except (TypeError, ValueError):
            rating = 0
        if not 1 <= rating <= 5:
            return {"success": False, "error": {"code": "invalid_rating", "message": "Rating must be from 1 to 5."}}
        r.update({"rating": rating, "title": str(body.get("title") or ""), "review": str(body.get("review") or ""),
                  "name": str(body.get("name") or "%s %s" % (self.account["first_name"], self.account["last_name"])),
                  "locale": str(body.get("locale") or "en"), "show_identifier": bool(body.get("show_identifier"))})
        return None

    def review_post(self):
        body = self.body.get("review") or {}
        m = self.media_by_id(body.get("media_id") or 0)
        for r in STATE.data["reviews"]:
            if r["media_id"] == m["media_id"] and r["user_id"] == self.account["id"]:
                return {"success": False, "error": {"code": "already_reviewed", "message": "You already reviewed this title."}}
        r = {"media_id": m["media_id"], "user_id": self.account["id"], "approved": False}
        error = self.review_fields(r)
        if error:
            return error
        r["id"] = STATE.next("next_review")
        STATE.data["reviews"].append(r)
        return {"success": True, "review": self.review_json(r)}

    def review_put(self, review_id):
        for r in STATE.data["reviews"]:
            if r["id"] == int(review_id):
                if r["user_id"] != self.account["id"]:
                    raise ApiError(403, "forbidden", "This review belongs to another account.")
                error = self.review_fields(r)
                if error:
                    return error
                r["approved"] = False
                return {"success": True, "review": self.review_json(r)}
        raise ApiError(404, "not_found", "No review %s." % review_id)

    # --- discovery ---------------------------------------------------------------------------------

    def channel_media(self, ch):
        rule = ch.get("content")
        media = sorted(CATALOGUE.listed(), key=lambda m: m["media_id"])
        if "newest" in rule:
            media = sorted(media, key=lambda m: m["created_at"], reverse=True)[:rule["newest"]]
        if "kind" in rule:
            media = [m for m in media if m.get(rule["kind"])]
        if "price" in rule:
            media = [m for m in media if any(m.get(k) and m[k]["price"] == rule["price"] for k in ("ebook", "audiobook"))]
        return media

    def channel_json(self, ch, page=1, nested=True):
        out = {"id": ch["id"], "name": ch["name"], "language": self.query.get("language") or "en",
               "image": "https://images.bookshop.example/channels/%s.png" % ch["id"],
               "browse_image": "https://images.bookshop.example/channels/%s.png" % ch["id"],
               "display": ch.get("display", {})}
        if isinstance(ch["content"], list):
            entries = [{"channel": self.channel_json(CHANNELS[c["channel"]], 1, False)} for c in ch["content"]] if nested \
                else []
            total = len(ch["content"])
        else:
            media = self.channel_media(ch)
            total = len(media)
            entries = [{"media": self.item(m)} for m in media[(page - 1) * PAGE:page * PAGE]]
        out.update({"is_see_more": total > PAGE, "content_total": total, "content": entries})
        return out

    def channel(self, channel_id=None):
        ch = CHANNELS.get(channel_id or CATALOGUE.channels["main"])
        if not ch:
            return {"success": False, "error": {"code": "not_found", "message": "No channel %s." % channel_id}}
        return {"success": True, "channel": self.channel_json(ch)}

    def channel_content(self, channel_id):
        ch = CHANNELS.get(channel_id)
        if not ch:
            return {"success": False, "error": {"code": "not_found", "message": "No channel %s." % channel_id}}
        try:
            page = max(1, int(self.query.get("page") or 1))
        except ValueError:
            page = 1
        j = self.channel_json(ch, page)
        return {"success": True, "page": page, "content_total": j["content_total"], "content": j["content"]}

    # --- search ------------------------------------------------------------------------------------

    def search_head(self):
        return {"success": True, "api_log_id": int(time.time()), "request_uuid": str(uuid.uuid4()),
                "generated": d2(), "original_request": {k: v for k, v in self.body.items()
                                                        if k in ("query", "content_set", "language", "include_skus")},
                "execution_time": 1}

    def scope(self):
        """media ids the search runs over: the account's library or the whole catalogue."""
        if self.body.get("content_set") == "library":
            return {m["media_id"] for m in CATALOGUE.media.values()
                    if any(m.get(k) and m[k]["sku"] in self.account["library"] for k in ("ebook", "audiobook"))}
        return set(CATALOGUE.media)

    def window(self, items):
        start = int(self.body.get("from") or 0)
        return items[start:start + int(self.body.get("size") or 50)]

    def ng_authors(self):
        scope = self.scope()
        authors = [a for a in CATALOGUE.search_authors(str(self.body.get("query") or ""))
                   if any(a["id"] in m["authors"] for mid, m in CATALOGUE.media.items() if mid in scope)]
        return dict(self.search_head(), author_matches=self.window(authors))

    def ng_titles(self):
        scope = self.scope()
        skus = self.body.get("include_skus") or None
        exclude = set(self.body.get("exclude_skus") or [])
        found = [m for m in CATALOGUE.search_titles(str(self.body.get("query") or "")) if m["media_id"] in scope
                 and (skus is None or any(m.get(k) and m[k]["sku"] in skus for k in ("ebook", "audiobook")))
                 and not any(m.get(k) and m[k]["sku"] in exclude for k in ("ebook", "audiobook"))]
        return dict(self.search_head(), media_title_matches=[self.item(m) for m in self.window(found)])

    def ng_contents(self):
        found = CATALOGUE.search_contents(str(self.body.get("query") or ""), self.scope(), self.body.get("paragraph_id"))
        return dict(self.search_head(), media_content_matches=[dict(self.item(m), matches=hits)
                                                               for m, hits in self.window(found)])

    def ng_media(self):
        try:
            author = int(self.need("author_id"))
        except ValueError:
            raise ApiError(422, "bad_author", "author_id must be a number.")
        scope = self.scope()
        media = [m for m in sorted(CATALOGUE.listed(), key=lambda m: m["media_id"]) if author in m["authors"] and m["media_id"] in scope]
        start, size = int(self.body.get("from") or 0), int(self.body.get("size") or 50)
        return dict(self.search_head(), **{"from": start, "size": size, "total": len(media),
                                           "media": [self.item(m) for m in media[start:start + size]]})

    def ng_suggest(self):
        query = self.query.get("query", "")
        return {"success": True, "api_log_id": int(time.time()), "request_uuid": str(uuid.uuid4()), "generated": d2(),
                "original_request": {"query": query, "language": self.query.get("language", "")},
                "execution_time": 1, "suggestions": CATALOGUE.suggestions(query)}

    def legacy_search(self):
        """Old site search: title hits as results, paragraph hits as highlights."""
        term = str(self.body.get("term") or " ".join(self.body.get("subjects") or []))

        def row(m, preview):
            return {"title": m["title"], "preview": preview, "scripture": False, "language": "en",
                    "sku": 0, "book_id": (m.get("ebook") or m.get("audiobook"))["book_id"],
                    "cover_url": "https://images.bookshop.example/covers/%d/full.png" % m["media_id"],
                    "cover_thumbnail_url": "https://images.bookshop.example/covers/%d/thumbnail.png" % m["media_id"],
                    "author": CATALOGUE.author_names(m), "publication_date": m["created_at"][:10], "publisher": "Bookshop"}
        results = [row(m, m["description"]) for m in CATALOGUE.search_titles(term)]
        highlights = [dict(row(m, hits[0]["content"]), matches=[{"blr": h["blr"], "text": h["content"]} for h in hits])
                      for m, hits in CATALOGUE.search_contents(term)]
        return {"success": True, "search": {"term": term, "results": results, "highlights": highlights}}

    def legacy_suggest(self):
        return {"success": True, "suggestions": [s["value"] for s in CATALOGUE.suggestions(self.query.get("q", ""))]}

    def book_info(self, book_id):
        m, kind = CATALOGUE.by_book.get(int(book_id), (None, None))
        if not m:
            raise ApiError(404, "not_found", "No book %s." % book_id)
        return {"success": True, "book": {"id": int(book_id), "title": m["title"], "description": m["description"],
                                          "link": "https://store.example/sku/i/%s" % m[kind]["sku"]}}

    # --- fixed hosts -------------------------------------------------------------------------------

    def pns_register(self):
        b = self.body
        missing = [k for k in ("APIKey", "AppToken", "Token", "UserID", "PlatformID") if not b.get(k)]
        if missing:
            return {"api_success": False, "api_error_message": "Missing fields: %s" % ", ".join(missing)}
        regs = [r for r in STATE.data["pns"] if r["UserID"] != b["UserID"]]
        regs.append(dict(b, registered_at=d2()))
        STATE.data["pns"] = regs
        return {"api_success": True, "registration_id": len(regs)}

    def quotes(self):
        q = self.query
        start, end = q.get("startDate", "0000-00-00"), q.get("endDate", "9999-99-99")
        locale, user, device = q.get("locale") or "en", q.get("userID") or "", q.get("deviceID") or ""
        try:
            last = int(q.get("lastSyncID") or 0)
        except ValueError:
            raise ApiError(400, "bad_request", "lastSyncID must be a number.")
        items = STATE.data["quote_items"].setdefault(user, {})
        for s in (self.body.get("syncItems") or []) if self.method == "POST" else []:
            if not isinstance(s, dict) or not s.get("quoteID"):
                raise ApiError(422, "bad_item", "Each sync item needs a quoteID.")
            rec = dict(items.get(s["quoteID"], {}))
            rec.update({"quoteID": s["quoteID"], "syncCode": int(s.get("syncCode") or 0),
                        "favorite": 1 if s.get("favorite") in (True, 1, "1", "true") else 0,
                        "device": device, "sync_id": STATE.next("next_quote_sync")})
            if isinstance(s.get("quote"), dict):
                rec["quote"] = s["quote"]
            items[s["quoteID"]] = rec
        # one quote a day, dated from the day of the request by its "day" (0: today, 1: tomorrow, -1: yesterday)
        today = datetime.date.today()
        quotes = [dict({k: v for k, v in x.items() if k != "day"},
                       publishDate=(today + datetime.timedelta(days=x["day"])).isoformat()) for x in CATALOGUE.quotes]
        quotes = [x for x in quotes if start <= x["publishDate"] <= end and x["locale"] == locale]
        changed = sorted((r for r in items.values() if r["sync_id"] > last and r["device"] != device),
                         key=lambda r: r["sync_id"])
        return {"api_success": True, "lastSyncID": max([r["sync_id"] for r in items.values()] + [last]),
                "quotes": quotes,
                "syncItems": [{k: r[k] for k in ("quoteID", "syncCode", "favorite", "quote") if k in r} for r in changed]}

    def questions(self):
        language = self.query.get("language") or "en"
        try:
            start = int(self.query.get("startID") or 0)
        except ValueError:
            start = 0
        rows = [t for t in CATALOGUE.tips if t["language"] == language and t["ID"] > start] or \
            [t for t in CATALOGUE.tips if t["language"] == "en" and t["ID"] > start]
        return {"api_success": True, "api_error_message": "",
                "questions": [{k: t[k] for k in ("ID", "question", "answer", "dateCreated")} for t in rows]}

    def meme_packs(self):
        return {"meme_packs": CATALOGUE.memes}

    def meme_file(self):
        name = self.url_path.lstrip("/")
        if name in CATALOGUE.fonts:
            return CATALOGUE.fonts[name], "font/ttf"
        return self.image()

    # --- test hooks (not app endpoints) ----------------------------------------------------------------

    def stub_message(self):
        ids = [m["id"] for m in CATALOGUE.messages + STATE.data["messages"]]
        msg = {"id": max(ids) + 1, "title": str(self.need("title")), "body": str(self.need("body"))}
        STATE.data["messages"].append(msg)
        return {"success": True, "message": msg}


    def stub_state(self):
        """What the server holds (passwords left out), for tests to check what the app sent."""
        accounts = {a["email"]: {k: v for k, v in a.items() if k not in ("password", "salt")}
                    for a in STATE.data["accounts"].values()}
        return {"success": True, "accounts": accounts, "pns": STATE.data["pns"], "reviews": STATE.data["reviews"],
                "messages": STATE.data["messages"], "quote_items": STATE.data["quote_items"]}


H = Handler
API_ROUTES = [
    ("POST", r"login_account", H.login, False),
    ("POST", r"create_account", H.create_account, False),
    ("DELETE", r"account/delete_account", H.delete_account, True),
    ("GET", r"web_login_token", H.web_login_token, True),
    ("GET", r"subscriptions", H.subscriptions, False),
    ("GET", r"media/library", H.library, True),
    ("POST", r"subscribed_items", H.add_to_library, True),
    ("DELETE", r"subscribed_items", H.remove_from_library, True),
    ("POST", r"add_sample", H.add_sample, True),
    ("POST", r"buy_now", H.buy_now, True),
    ("GET", r"media/(\d+)", H.media_get, True),
    ("DELETE", r"media/(\d+)/([^/]+)", H.delete_sample, True),
    ("GET", r"media/(\d+)/([^/]+)/manifest", H.manifest, True),
    ("GET", r"media/(\d+)/([^/]+)/recommendations", H.recommendations, True),
    ("GET", r"get_ebook/(\d+)", H.get_ebook, True),
    ("GET", r"samples/(\d+)", H.get_sample, True),
    ("GET", r"audio/(\d+)/([\w.-]+)", H.audio, True),
    ("POST", r"sync", H.sync, True),
    ("POST", r"syncit", H.syncit, True),
    ("POST", r"usage", H.usage, True),
    ("GET", r"messages", H.messages, True),
    ("GET", r"wish_lists/digital_bookshelf/media", H.wish_get, True),
    ("POST", r"wish_lists/digital_bookshelf/media/([^/]+)", H.wish_add, True),
    ("DELETE", r"wish_lists/digital_bookshelf/media/([^/]+)", H.wish_remove, True),
    ("GET", r"reviews", H.reviews_get, True),
    ("POST", r"reviews", H.review_post, True),
    ("PUT", r"reviews/(\d+)", H.review_put, True),
    ("GET", r"channels(?:/([\w-]+))?", H.channel, False),
    ("GET", r"channels/([\w-]+)/content", H.channel_content, False),
    ("POST", r"ng_search/authors", H.ng_authors, True),
    ("POST", r"ng_search/media_titles", H.ng_titles, True),
    ("POST", r"ng_search/media_contents", H.ng_contents, True),
    ("POST", r"ng_search/media", H.ng_media, True),
    ("GET", r"ng_search/suggest", H.ng_suggest, True),
    ("POST", r"search", H.legacy_search, True),
    ("GET", r"search/suggest", H.legacy_suggest, True),
    ("GET", r"books/(\d+)/info", H.book_info, True),
]
STUB_ROUTES = [
    ("POST", r"push_message", H.stub_message, False),
    ("GET", r"state", H.stub_state, False),
]


class TlsServer(ThreadingHTTPServer):
    """TLS handshake in each connection's own thread, so one slow client can't hold up the rest."""
    daemon_threads = True
    ctx = None

    def finish_request(self, request, client_address):
        request.settimeout(60)
        try:
            request = self.ctx.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            if VERBOSE:
                sys.stderr.write("TLS handshake failed: %s\n" % e)
            return
        try:
            super().finish_request(request, client_address)
        finally:
            try:
                request.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass
            request.close()

    def handle_error(self, request, client_address):
        if VERBOSE:
            super().handle_error(request, client_address)


def main():
    global CATALOGUE, CHANNELS, STATE, VERBOSE
    p = argparse.ArgumentParser(description="Stub bookstore server (HTTPS on 127.0.0.1)")
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--state", default=None, help="folder for state.json (default: memory only)")
    p.add_argument("--verbose", action="store_true", help="log every request to stderr")
    args = p.parse_args()
    VERBOSE = args.verbose
    CATALOGUE = Catalogue()
    CHANNELS = {c["id"]: c for c in CATALOGUE.channels["channels"]}
    STATE = State(args.state)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    try:
        httpd = TlsServer(("127.0.0.1", args.port), Handler)
    except OSError as e:
        sys.stderr.write("Cannot listen on 127.0.0.1:%d: %s\n" % (args.port, e))
        sys.exit(2)
    httpd.ctx = ctx
    print("READY", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


CATALOGUE = CHANNELS = STATE = None
VERBOSE = False

if __name__ == "__main__":
    main()
