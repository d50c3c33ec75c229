#!/usr/bin/env python3
# Stand-in for a user's Emby media server (HOSTS.md section 5), for the tests and the start command.
# Start: python3 stubs/emby_server.py --port N --data stubs/data/emby.json
#   (port default 18096, 0 picks a free one; prints "emby_server listening on <port>" when ready)
# Plain HTTP on 127.0.0.1; the app's server address is http://127.0.0.1:<port> (Retrofit base .../emby/).
# Everything is computed from the data file (server, users with passwords and starting play state,
# libraries, movies, box sets, series/seasons/episodes, genres, people, media sources and streams):
#   POST Users/AuthenticateByName            {"Username","Pw"} checked against the data; random AccessToken
#   GET  Connect/Exchange?ConnectUserId=      token header = the server's Connect access key
#   GET  System/Info/Public, Items/{id}/Images/{type}[/{i}]   (no token, as on Emby; images are PNGs)
#   GET  Users/{u}/Views | Items | Items/Resume | Items/{id} | Items/{id}/LocalTrailers
#   POST Users/{u}/Items/{id}/HideFromResume, DELETE Users/{u}/PlayedItems/{id}
#   GET  Shows/NextUp, Shows/{id}/Episodes, Genres, Playback/BitrateTest?Size=N
#   POST Items/{id}/PlaybackInfo (direct play/stream decided against the DeviceProfile; no transcoding)
#   GET  Videos/{id}/stream[.ext] (an MPEG-TS of the item's runtime, Range), Videos/{id}/{source}/Subtitles/{n}/Stream.{srt|vtt|ass}
#   POST Sessions/Playing[/Progress|/Stopped] (update the user's play state), DELETE Videos/ActiveEncodings
# Tokens, play sessions and play-state changes are kept in memory: a restart forgets issued tokens.
# No or unknown token: 401; a path naming another user: 403; unknown item: 404. Never HTML or redirects.
import argparse, hashlib, json, re, secrets, struct, sys, threading, time, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xtream_panel import vod_ts

TICKS = 10_000_000  # Emby ticks per second
DAY = 86400
PLAYABLE = ("Movie", "Episode", "Trailer")
SUBS = {"srt": "application/x-subrip", "vtt": "text/vtt", "ass": "text/x-ssa"}
LANGS = {"eng": "English", "fra": "French", "spa": "Spanish", "deu": "German", "jpn": "Japanese"}
LAYOUTS = {1: "mono", 2: "stereo", 6: "5.1", 8: "7.1"}


def tag(*parts, n=32):
    return hashlib.md5("/".join(map(str, parts)).encode()).hexdigest()[:n]


def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.0000000Z")


def split(v):
    return [x.strip() for x in re.split(r"[,|]", v or "") if x.strip()]


def png(seed):
    r, g, b = hashlib.md5(seed.encode()).digest()[:3]
    raw = b"".join(b"\x00" + bytes([r, g, b]) * 16 for _ in range(16))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class HttpError(Exception):
    def __init__(self, code):
        self.code = code


class Library:
    """The server's content, built from the data file, plus the in-memory tokens and play state."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            d = json.load(f)
        self.started, self.lock = time.time(), threading.Lock()
        self.server, self.users = d["server"], {u["id"]: u for u in d["users"]}
        self.genre_ids = {g["name"]: g["id"] for g in d["genres"]}
        self.people = {p["id"]: p for p in d["people"]}
        self.items, self.children, self.views = {}, {}, []
        self.tokens, self.sessions, self.state = {}, {}, {}
        base = d.get("media_defaults", {})
        for lib in d["libraries"]:
            self.add(lib, "CollectionFolder", None, collection_type=lib["collection_type"])
            self.views.append(lib["id"])
        for m in d["movies"]:
            it = self.add(m, "Movie", m["library"], media={**base, **m.get("media", {})})
            it["trailers"] = [self.add(t, "Trailer", None, media={**base, "subs": []}, listed=False)["id"]
                              for t in m.get("local_trailers", [])]
        for b in d["boxsets"]:
            self.add(b, "BoxSet", b["library"])
            self.children[b["id"]] = list(b["movies"])
        for s in d["series"]:
            self.add(s, "Series", s["library"])
            media = {**base, **s.get("media", {})}
            for se in s["seasons"]:
                self.add({"id": se["id"], "name": "Season %d" % se["number"]}, "Season", s["id"],
                         index=se["number"], series_id=s["id"], series_name=s["name"])
                for n, e in enumerate(se["episodes"], 1):
                    self.add({"runtime_min": s.get("episode_min", 45), "added_days_ago": s.get("added_days_ago", 0),
                              "overview": "%s, season %d episode %d." % (s["name"], se["number"], n), **e},
                             "Episode", se["id"], media={**media, **e.get("media", {})}, index=n,
                             parent_index=se["number"], series_id=s["id"], series_name=s["name"], season_id=se["id"])
        for uid, u in self.users.items():
            self.state[uid] = {}
            for iid, ud in u.get("user_data", {}).items():
                days = ud.get("last_played_days_ago")
                self.state[uid][iid] = {"pos": int(ud.get("position_min", 0) * 60 * TICKS),
                                        "played": bool(ud.get("played")), "count": 1 if ud.get("played") else 0,
                                        "fav": bool(ud.get("favorite")), "hidden": False,
                                        "last": None if days is None else self.started - days * DAY}

    def add(self, raw, kind, parent, listed=True, **extra):
        it = {"id": raw["id"], "name": raw["name"], "type": kind, "parent": parent, "raw": raw,
              "runtime": int(raw["runtime_min"] * 60 * TICKS) if raw.get("runtime_min") else None,
              "created": self.started - raw.get("added_days_ago", 0) * DAY, **extra}
        self.items[it["id"]] = it
        if parent is not None and listed:
            self.children.setdefault(parent, []).append(it["id"])
        return it

    # ---- tokens ----
    def issue(self, uid, auth):
        token = secrets.token_hex(16)
        with self.lock:
            self.tokens[token] = {"user": uid, "device": auth.get("DeviceId", ""), "client": auth.get("Client", "")}
        return token

    # ---- per-user play state ----
    def ud(self, uid, iid):
        return self.state[uid].setdefault(iid, {"pos": 0, "played": False, "count": 0, "fav": False,
                                                 "hidden": False, "last": None})

    def episodes(self, sid):
        return [e for se in self.children.get(sid, []) for e in self.children.get(se, [])]

    def user_data(self, uid, it):
        st = self.ud(uid, it["id"])
        out = {"PlaybackPositionTicks": st["pos"], "PlayCount": st["count"], "IsFavorite": st["fav"],
               "Played": st["played"]}
        if it["type"] == "Series":
            eps = [self.ud(uid, e) for e in self.episodes(it["id"])]
            out["Played"] = bool(eps) and all(e["played"] for e in eps)
            out["UnplayedItemCount"] = sum(not e["played"] for e in eps)
            lasts = [e["last"] for e in eps if e["last"]]
            st = dict(st, last=max(lasts) if lasts else st["last"])
        if st["pos"] and it.get("runtime"):
            out["PlayedPercentage"] = round(100.0 * st["pos"] / it["runtime"], 2)
        if st["last"]:
            out["LastPlayedDate"] = iso(st["last"])
        return out

    # ---- DTOs ----
    def source(self, it):
        m = it["media"]
        codec, h = m["video"], m["height"]
        streams = [{"Index": 0, "Type": "Video", "Codec": codec, "Width": m["width"], "Height": h,
                    "BitRate": m["bitrate"], "IsDefault": True, "IsExternal": False,
                    "DisplayTitle": "%s %s" % ("4K" if h >= 2160 else "%dp" % h, codec.upper())}]
        for a in m["audio"]:
            layout = LAYOUTS.get(a.get("channels", 2), "%dch" % a.get("channels", 2))
            streams.append({"Index": len(streams), "Type": "Audio", "Codec": a["codec"], "Language": a["lang"],
                            "Channels": a.get("channels", 2), "ChannelLayout": layout, "IsDefault": len(streams) == 1,
                            "IsExternal": False, "DisplayTitle": "%s %s %s" % (
                                LANGS.get(a["lang"], a["lang"]), a["codec"].upper(), layout)})
        for s in m["subs"]:
            streams.append({"Index": len(streams), "Type": "Subtitle", "Codec": s["codec"], "Language": s["lang"],
                            "IsDefault": False, "IsExternal": bool(s.get("external")), "IsTextSubtitleStream": True,
                            "SupportsExternalStream": True,
                            "DisplayTitle": s.get("title") or "%s (%s)" % (LANGS.get(s["lang"], s["lang"]), s["codec"].upper())})
        return {"Id": tag(it["id"], "source"), "Name": it["name"], "Protocol": "File", "Type": "Default",
                "Container": m["container"], "Size": m["size_kb"] * 1024, "Bitrate": m["bitrate"],
                "RunTimeTicks": it["runtime"], "SupportsDirectPlay": True, "SupportsDirectStream": True,
                "SupportsTranscoding": False, "RequiresOpening": False, "MediaStreams": streams}

    def dto(self, uid, it, fields=None):
        """The item as Emby's BaseItemDto; optional fields only when asked (fields None = all)."""
        raw, kind = it["raw"], it["type"]
        want = lambda f: fields is None or f in fields
        d = {"Id": it["id"], "Name": it["name"], "ServerId": self.server["id"], "Type": kind,
             "SortName": re.sub(r"^(the|a|an) ", "", it["name"].lower()), "IsFolder": kind not in PLAYABLE,
             "ImageTags": {"Primary": tag(it["id"], "Primary", n=8)},
             "BackdropImageTags": [tag(it["id"], "Backdrop", i, n=8) for i in range(self.backdrops(it))],
             "UserData": self.user_data(uid, it)}
        for key, name in (("collection_type", "CollectionType"), ("runtime", "RunTimeTicks"),
                          ("index", "IndexNumber"), ("parent_index", "ParentIndexNumber"), ("series_id", "SeriesId"),
                          ("series_name", "SeriesName"), ("season_id", "SeasonId"), ("parent", "ParentId")):
            if it.get(key) is not None:
                d[name] = it[key]
        for key, name in (("year", "ProductionYear"), ("rating", "CommunityRating"),
                          ("official_rating", "OfficialRating")):
            if raw.get(key) is not None:
                d[name] = raw[key]
        if raw.get("premiere"):
            d["PremiereDate"] = raw["premiere"] + "T00:00:00.0000000Z"
        if kind in PLAYABLE:
            d["MediaType"] = "Video"
            d["LocalTrailerCount"] = len(it.get("trailers", []))
        if want("DateCreated"):
            d["DateCreated"] = iso(it["created"])
        if want("Overview") and raw.get("overview"):
            d["Overview"] = raw["overview"]
        if want("Genres"):
            d["Genres"] = list(raw.get("genres", []))
            d["GenreItems"] = [{"Name": g, "Id": self.genre_ids.get(g, tag(g, n=6))} for g in raw.get("genres", [])]
        if want("People"):
            d["People"] = [dict({"Id": pid, "Name": self.people[pid]["name"], "Type": ptype, "Role": role},
                                **({"PrimaryImageTag": tag(pid, "Primary", n=8)} if self.people[pid].get("image") else {}))
                           for pid, ptype, role in raw.get("people", [])]
        if want("RemoteTrailers") and raw.get("remote_trailers"):
            d["RemoteTrailers"] = raw["remote_trailers"]
        if it.get("media") and (want("MediaSources") or want("MediaStreams")):
            src = self.source(it)
            if want("MediaSources"):
                d["MediaSources"] = [src]
            if want("MediaStreams"):
                d["MediaStreams"] = src["MediaStreams"]
        return d

    def backdrops(self, it):
        return it["raw"].get("backdrops", 1 if it["type"] in ("Movie", "Series", "BoxSet") else 0)

    # ---- queries ----
    def descendants(self, pid):
        out, stack, seen = [], list(reversed(self.children.get(pid, []))), set()
        while stack:
            i = stack.pop()
            if i not in seen:
                seen.add(i)
                out.append(i)
                stack.extend(reversed(self.children.get(i, [])))
        return out

    def flags(self, uid, it):
        ud = self.user_data(uid, it)
        return {"IsFavorite": ud["IsFavorite"], "IsPlayed": ud["Played"], "IsUnplayed": not ud["Played"],
                "IsResumable": ud["PlaybackPositionTicks"] > 0 and not ud["Played"]}

    def select(self, uid, q, ids):
        items = [self.items[i] for i in ids]
        types = {t.lower() for t in split(q.get("IncludeItemTypes"))}
        if types:
            items = [i for i in items if i["type"].lower() in types]
        if "Video" in split(q.get("MediaTypes")):
            items = [i for i in items if i["type"] in PLAYABLE]
        term = (q.get("SearchTerm") or "").strip().lower()
        if term:
            items = [i for i in items if term in i["name"].lower()]
        gids = set(split(q.get("GenreIds")))
        gnames = {g.lower() for g in split(q.get("Genres"))}
        if gids or gnames:
            items = [i for i in items if any(self.genre_ids.get(g) in gids or g.lower() in gnames
                                             for g in i["raw"].get("genres", []))]
        years = {int(y) for y in split(q.get("Years")) if y.isdigit()}
        if years:
            items = [i for i in items if i["raw"].get("year") in years]
        if q.get("MinCommunityRating"):
            floor = float(q["MinCommunityRating"])
            items = [i for i in items if (i["raw"].get("rating") or 0) >= floor]
        for f in split(q.get("Filters")):
            if f in ("IsFavorite", "IsPlayed", "IsUnplayed", "IsResumable"):
                items = [i for i in items if self.flags(uid, i)[f]]
        return items

    def order(self, uid, items, q, default="SortName"):
        keys = {"SortName": lambda i: re.sub(r"^(the|a|an) ", "", i["name"].lower()),
                "DateCreated": lambda i: i["created"],
                "DatePlayed": lambda i: self.ud(uid, i["id"])["last"] or 0,
                "PremiereDate": lambda i: i["raw"].get("premiere") or "",
                "ProductionYear": lambda i: i["raw"].get("year") or 0,
                "CommunityRating": lambda i: i["raw"].get("rating") or 0,
                "Runtime": lambda i: i.get("runtime") or 0}
        orders = split(q.get("SortOrder"))
        for n, by in reversed(list(enumerate(split(q.get("SortBy")) or [default]))):
            desc = (orders[min(n, len(orders) - 1)] if orders else "Ascending") == "Descending"
            items = sorted(items, key=keys.get(by, keys["SortName"]), reverse=desc)
        return items

    def page(self, uid, items, q, fields=None):
        start = int(q.get("StartIndex") or 0)
        limit = int(q["Limit"]) if q.get("Limit") else None
        fields = set(split(q.get("Fields"))) if fields is None else fields
        chosen = items[start:] if limit is None else items[start:start + limit]
        return {"Items": [self.dto(uid, i, fields) for i in chosen], "TotalRecordCount": len(items),
                "StartIndex": start}

    def query(self, uid, q):
        parent, rec = q.get("ParentId"), (q.get("Recursive") or "").lower() == "true"
        if parent:
            if parent not in self.items:
                raise HttpError(404)
            ids = self.descendants(parent) if rec else self.children.get(parent, [])
        elif rec:
            ids = [i for i, it in self.items.items() if it["type"] not in ("CollectionFolder", "Trailer")]
        else:
            ids = self.views
        return self.page(uid, self.order(uid, self.select(uid, q, ids), q), q)

    def resume(self, uid, q):
        ids = [i for i, st in self.state[uid].items() if st["pos"] > 0 and not st["played"] and not st["hidden"]
               and self.items.get(i, {}).get("type") in PLAYABLE]
        if q.get("ParentId"):
            under = set(self.descendants(q["ParentId"]))
            ids = [i for i in ids if i in under]
        items = self.select(uid, q, ids)
        return self.page(uid, sorted(items, key=lambda i: -(self.ud(uid, i["id"])["last"] or 0)), q)

    def next_up(self, uid, q):
        found = []
        for sid in [i for i, it in self.items.items() if it["type"] == "Series"]:
            eps = self.episodes(sid)
            played = [n for n, e in enumerate(eps) if self.ud(uid, e)["played"]]
            if not played:
                continue
            nxt = next((e for e in eps[played[-1] + 1:] if not self.ud(uid, e)["played"]), None)
            if nxt:
                found.append((max(self.ud(uid, e)["last"] or 0 for e in eps), self.items[nxt]))
        found.sort(key=lambda p: -p[0])
        return self.page(uid, [it for _, it in found], q)

    def genres(self, uid, q):
        ids = self.descendants(q["ParentId"]) if q.get("ParentId") else list(self.items)
        names = {g for it in self.select(uid, {"IncludeItemTypes": q.get("IncludeItemTypes")}, ids)
                 for g in it["raw"].get("genres", [])}
        rows = [{"Id": self.genre_ids.get(g, tag(g, n=6)), "Name": g, "Type": "Genre", "ServerId": self.server["id"],
                 "ImageTags": {}} for g in sorted(names, key=str.lower)]
        if q.get("SortOrder") == "Descending":
            rows.reverse()
        start = int(q.get("StartIndex") or 0)
        end = start + int(q["Limit"]) if q.get("Limit") else None
        return {"Items": rows[start:end], "TotalRecordCount": len(rows), "StartIndex": start}

    def report(self, uid, body, kind):
        it = self.items.get(str(body.get("ItemId") or ""))
        if it is None or it["type"] not in PLAYABLE:
            raise HttpError(400)
        pos = max(int(body.get("PositionTicks") or 0), 0)
        with self.lock:
            st = self.ud(uid, it["id"])
            st["last"], st["hidden"] = time.time(), False
            psid = body.get("PlaySessionId")
            if kind == "Stopped":
                self.sessions.pop(psid, None)
                pct = 100.0 * pos / it["runtime"] if it["runtime"] else 0
                if pct >= 90:  # Emby's default resume window: 5% .. 90%
                    st.update(played=True, count=st["count"] + 1, pos=0)
                else:
                    st["pos"] = pos if pct >= 5 else 0
            elif kind == "Progress":
                st["pos"] = pos
                if psid in self.sessions:
                    self.sessions[psid].update(pos=pos, paused=bool(body.get("IsPaused")))

    def subtitle(self, it, stream, fmt):
        """A few cues in the first minute, naming the item and the track, in srt, vtt or ass."""
        cues = [(k * 5 + 1, k * 5 + 4, "%s - %s line %d" % (it["name"], stream["DisplayTitle"], k + 1)) for k in range(12)]
        ts = lambda s, sep: "%02d:%02d:%02d%s000" % (s // 3600, s // 60 % 60, s % 60, sep)
        if fmt == "srt":
            return "".join("%d\n%s --> %s\n%s\n\n" % (n + 1, ts(a, ","), ts(b, ","), t) for n, (a, b, t) in enumerate(cues))
        if fmt == "vtt":
            return "WEBVTT\n\n" + "".join("%s --> %s\n%s\n\n" % (ts(a, "."), ts(b, "."), t) for a, b, t in cues)
        return ("[Script Info]\nScriptType: v4.00+\n\n[Events]\nFormat: Layer, Start, End, Style, Text\n"
                + "".join("Dialogue: 0,%d:%02d:%02d.00,%d:%02d:%02d.00,Default,%s\n" % (
                    a // 3600, a // 60 % 60, a % 60, b // 3600, b // 60 % 60, b % 60, t) for a, b, t in cues))


def profile_allows(profile, src):
    """Direct play/stream is allowed when a Video DirectPlayProfile matches container, video and audio codec
    (a blank list matches anything). A request without a DeviceProfile is not restricted."""
    if profile is None:
        return True
    streams = src["MediaStreams"]
    video = next((s["Codec"] for s in streams if s["Type"] == "Video"), "")
    audio = next((s["Codec"] for s in streams if s["Type"] == "Audio"), "")
    for p in profile.get("DirectPlayProfiles") or []:
        if (p.get("Type") or "Video").lower() != "video":
            continue
        fits = lambda lst, v: not split(lst) or v.lower() in [x.lower() for x in split(lst)]
        if fits(p.get("Container"), src["Container"]) and fits(p.get("VideoCodec"), video) and fits(p.get("AudioCodec"), audio):
            return True
    return False


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "emby-standin"
    error_message_format, error_content_type = "", "text/plain"
    lib: Library = None

    def log_message(self, fmt, *args):
        sys.stderr.write("emby_server: " + (fmt % args) + "\n")

    def do_GET(self):
        self.route()

    do_POST = do_DELETE = do_HEAD = do_GET

    def send(self, code, body=b"", ctype="application/json", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def auth(self):
        """The X-Emby-Authorization fields (MediaBrowser Client="..", Device="..", DeviceId="..", Version="..")."""
        raw = self.headers.get("X-Emby-Authorization") or ""
        scheme, _, rest = raw.strip().partition(" ")
        return dict(re.findall(r'(\w+)="([^"]*)"', rest)) if scheme.lower() in ("mediabrowser", "emby") else {}

    def token(self, q):
        return self.headers.get("X-Emby-Token") or q.get("api_key") or q.get("X-Emby-Token") or self.auth().get("Token")

    def route(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        seg = [unquote(s) for s in url.path.split("/")[1:] if s]
        if seg and seg[0].lower() == "emby":
            seg = seg[1:]
        low = [s.lower() for s in seg]
        try:
            out = self.dispatch(self.command, seg, low, q, body)
            if out is not None:
                self.send(200, out)
        except HttpError as e:
            self.send(e.code, b"", "text/plain")
        except (BrokenPipeError, ConnectionResetError):
            pass
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            self.log_message("bad request %r on %s", e, self.path)
            self.send(400, b"", "text/plain")
        except Exception as e:  # keep answering; report the fault on stderr
            self.log_message("error %r on %s", e, self.path)
            self.send(500, b"", "text/plain")

    def dispatch(self, method, seg, low, q, body):
        lib = self.lib
        if method == "POST" and low == ["users", "authenticatebyname"]:
            fields, creds = self.auth(), json.loads(body or b"{}")
            if not fields.get("Client"):
                raise HttpError(400)
            name, pw = str(creds.get("Username") or ""), str(creds.get("Pw") or "")
            user = next((u for u in lib.users.values() if u["name"].lower() == name.strip().lower()), None)
            if user is None or user["password"] != pw:
                raise HttpError(401)
            return {"User": {"Id": user["id"], "Name": user["name"], "ServerId": lib.server["id"],
                             "HasPassword": bool(user["password"])},
                    "AccessToken": lib.issue(user["id"], fields), "ServerId": lib.server["id"]}
        if method == "GET" and low == ["system", "info", "public"]:
            port = self.server.server_port
            return {"ServerName": lib.server["name"], "Version": lib.server["version"], "Id": lib.server["id"],
                    "LocalAddress": "http://127.0.0.1:%d" % port}
        if method in ("GET", "HEAD") and len(low) in (4, 5) and low[0] == "items" and low[2] == "images":
            return self.image(seg[1], seg[3], int(seg[4]) if len(seg) == 5 else 0)
        if method == "GET" and low == ["connect", "exchange"]:
            key, cid = self.headers.get("X-Emby-Token") or "", q.get("ConnectUserId") or ""
            user = next((u for u in lib.users.values() if cid and u.get("connect_user_id") == cid), None)
            if key != lib.server.get("connect_access_key") or user is None:
                raise HttpError(401)
            return {"LocalUserId": user["id"], "AccessToken": lib.issue(user["id"], self.auth())}

        session = lib.tokens.get(self.token(q) or "")
        if session is None:
            raise HttpError(401)
        uid = session["user"]
        if low and low[0] == "users" and len(low) >= 3:
            if seg[1] != uid:
                raise HttpError(403)
            return self.user_route(method, uid, seg[2:], low[2:], q)
        if q.get("UserId") and q["UserId"] != uid:
            raise HttpError(403)
        if method == "GET" and low == ["shows", "nextup"]:
            return lib.next_up(uid, q)
        if method == "GET" and len(low) == 3 and low[0] == "shows" and low[2] == "episodes":
            if lib.items.get(seg[1], {}).get("type") != "Series":
                raise HttpError(404)
            return lib.page(uid, [lib.items[e] for e in lib.episodes(seg[1])], q)
        if method == "GET" and low == ["genres"]:
            if q.get("ParentId") and q["ParentId"] not in lib.items:
                raise HttpError(404)
            return lib.genres(uid, q)
        if method == "POST" and len(low) == 3 and low[0] == "items" and low[2] == "playbackinfo":
            return self.playback_info(uid, seg[1], q, json.loads(body or b"{}"))
        if method == "POST" and low[:2] == ["sessions", "playing"] and len(low) <= 3:
            kind = "Start" if len(low) == 2 else seg[2].capitalize()
            if kind not in ("Start", "Progress", "Stopped"):
                raise HttpError(404)
            lib.report(uid, json.loads(body or b"{}"), kind)
            return self.send(204)
        if method == "DELETE" and low == ["videos", "activeencodings"]:
            return self.send(204)  # nothing is ever transcoded here
        if method in ("GET", "HEAD") and len(low) == 3 and low[0] == "videos" and re.fullmatch(r"stream(\.\w+)?", low[2]):
            return self.stream(seg[1], q)
        if method == "GET" and len(low) == 6 and low[0] == "videos" and low[3] == "subtitles":
            return self.subtitles(seg[1], seg[2], seg[4], low[5])
        if method == "GET" and low == ["playback", "bitratetest"]:
            return self.bitrate_test(int(q.get("Size") or 0))
        raise HttpError(404)

    def user_route(self, method, uid, seg, low, q):
        lib = self.lib
        if method == "GET" and low == ["views"]:
            return lib.page(uid, [lib.items[v] for v in lib.views], {})
        if method == "GET" and low == ["items"]:
            return lib.query(uid, q)
        if method == "GET" and low == ["items", "resume"]:
            return lib.resume(uid, q)
        it = lib.items.get(seg[1]) if len(seg) >= 2 else None
        if it is None:
            raise HttpError(404)
        if method == "GET" and len(low) == 2 and low[0] == "items":
            return lib.dto(uid, it)
        if method == "GET" and low[::2] == ["items", "localtrailers"]:
            return [lib.dto(uid, lib.items[t]) for t in it.get("trailers", [])]
        if method == "POST" and low[::2] == ["items", "hidefromresume"]:
            with lib.lock:
                lib.ud(uid, it["id"])["hidden"] = (q.get("Hide") or "true").lower() == "true"
            return lib.user_data(uid, it)
        if method == "DELETE" and low[0] == "playeditems" and len(low) == 2:
            with lib.lock:
                lib.ud(uid, it["id"]).update(played=False, count=0, pos=0)
            return lib.user_data(uid, it)
        raise HttpError(404)

    def playback_info(self, uid, iid, q, body):
        lib, it = self.lib, self.lib.items.get(iid)
        if it is None or it["type"] not in PLAYABLE:
            raise HttpError(404)
        if body.get("UserId") and body["UserId"] != uid:
            raise HttpError(403)
        flag = lambda name: str(q.get(name, body.get(name, True))).lower() != "false"
        src, psid = lib.source(it), secrets.token_hex(16)
        allowed = profile_allows(body.get("DeviceProfile"), src)
        src["SupportsDirectPlay"] = allowed and flag("EnableDirectPlay")
        src["SupportsDirectStream"] = allowed and flag("EnableDirectStream")
        if src["SupportsDirectStream"]:
            src["DirectStreamUrl"] = "/emby/Videos/%s/stream.%s?Static=true&MediaSourceId=%s&PlaySessionId=%s&api_key=%s" % (
                iid, src["Container"], src["Id"], psid, self.token(q))
        with lib.lock:
            lib.sessions[psid] = {"user": uid, "item": iid, "source": src["Id"], "pos": int(q.get("StartTimeTicks") or 0)}
        out = {"MediaSources": [src], "PlaySessionId": psid}
        if not (src["SupportsDirectPlay"] or src["SupportsDirectStream"]):
            out["ErrorCode"] = "NoCompatibleStream"
        return out

    def stream(self, iid, q):
        it = self.lib.items.get(iid)
        if it is None or it["type"] not in PLAYABLE:
            raise HttpError(404)
        src = self.lib.source(it)
        if q.get("MediaSourceId") and q["MediaSourceId"] != src["Id"]:
            raise HttpError(404)
        data = vod_ts("emby item=%s" % iid, it["runtime"] // TICKS)
        size, ctype, rng = len(data), "video/mp2t", self.headers.get("Range")
        if not rng:
            return self.send(200, data, ctype, [("Accept-Ranges", "bytes")])
        try:
            unit, _, spec = rng.partition("=")
            a, _, b = spec.split(",")[0].strip().partition("-")
            if unit.strip() != "bytes" or (not a and not b):
                raise ValueError
            start, end = (size - int(b), size - 1) if not a else (int(a), min(int(b) if b else size - 1, size - 1))
            start = max(start, 0)
            if start > end or start >= size:
                raise ValueError
        except ValueError:
            return self.send(416, b"", "text/plain", [("Content-Range", "bytes */%d" % size)])
        self.send(206, data[start:end + 1], ctype, [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (start, end, size))])

    def subtitles(self, iid, source_id, index, name):
        it = self.lib.items.get(iid)
        fmt = name.rpartition(".")[2] if name.startswith("stream.") else ""
        if it is None or it["type"] not in PLAYABLE or fmt not in SUBS or not index.isdigit():
            raise HttpError(404)
        src = self.lib.source(it)
        st = next((s for s in src["MediaStreams"] if s["Index"] == int(index) and s["Type"] == "Subtitle"), None)
        if src["Id"] != source_id or st is None:
            raise HttpError(404)
        self.send(200, self.lib.subtitle(it, st, fmt).encode(), SUBS[fmt] + "; charset=utf-8")

    def image(self, iid, kind, index):
        lib = self.lib
        it = lib.items.get(iid)
        if it is not None:
            ok = kind.lower() == "primary" or (kind.lower() == "backdrop" and index < lib.backdrops(it))
        else:
            ok = kind.lower() == "primary" and lib.people.get(iid, {}).get("image", False)
        if not ok:
            raise HttpError(404)
        self.send(200, png("%s/%s/%d" % (iid, kind.lower(), index)), "image/png")

    def bitrate_test(self, size):
        if size <= 0 or size > 100_000_000:
            raise HttpError(400)
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(size))
        self.end_headers()
        block = bytes(range(256)) * 256
        while size > 0:
            self.wfile.write(block[:min(size, len(block))])
            size -= len(block)


def main():
    ap = argparse.ArgumentParser(description="Stand-in Emby media server for tests")
    ap.add_argument("--port", type=int, default=18096)
    ap.add_argument("--data", default="stubs/data/emby.json")
    args = ap.parse_args()
    Handler.lib = Library(args.data)
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    print("emby_server listening on %d" % srv.server_port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
