#!/usr/bin/env python3
# Stand-in for an Xtream Codes IPTV panel, used by the app's tests in place of a real remote panel.
# Start: python3 stubs/xtream_panel.py --port N --data stubs/data/xtream_catalog.json
#   (port default 18080, port 0 picks a free one; prints "xtream_panel listening on <port>" when ready)
# Serves, computed from the data file on every request (Python 3.11 stdlib only, 127.0.0.1 only):
#   /player_api.php  handshake, categories, live/vod/series lists, get_series_info, get_vod_info,
#                    get_short_epg, get_simple_data_table (EPG laid out cyclically from a fixed epoch day)
#   /xmltv.php       XMLTV guide from yesterday 00:00 UTC to now+2 days (gzip when accepted)
#   /{u}/{p}/{id}, /live/{u}/{p}/{id}[.ts|.|.m3u8], /hls/{u}/{p}/{id}/{seq}.ts   MPEG-TS / HLS
#   /movie/{u}/{p}/{id}.{ext}, /series/{u}/{p}/{id}.{ext}   MPEG-TS of the item's length (vod_ts), with Range
#   /timeshift/{u}/{p}/{minutes}/{yyyy-MM-dd:HH-mm}/{id}.ts  catch-up TS inside the archive window
#   /images/{name}.png  small generated icons used by stream_icon / cover fields
# Wrong credentials: 401 ({"user_info":{"auth":0}} on player_api, empty elsewhere); expired accounts get
# the auth object from list actions and 403 on stream / xmltv paths. Never HTML, never redirects.
import argparse, base64, gzip, hashlib, json, struct, sys, time, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr
from zoneinfo import ZoneInfo

UTC = timezone.utc
DAY = 86400
PKT_PER_SEC = 100          # TS packets per second of "video"
LIVE_PACKETS = 200         # finite live body: 2 seconds
HLS_SEG_SECS = 6


class Catalog:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            self.d = json.load(f)
        self.started = int(time.time())
        self.tz = ZoneInfo(self.d.get("timezone") or "UTC")
        self.epoch = int(datetime.fromisoformat(self.d.get("schedule_epoch", "2024-01-01")).replace(tzinfo=UTC).timestamp())
        self.live = {c["stream_id"]: c for c in self.d["live_streams"]}
        self.vod = {m["stream_id"]: m for m in self.d["vod_streams"]}
        self.series = {s["series_id"]: s for s in self.d["series"]}
        self.episodes = {e["id"]: e for s in self.d["series"] for se in s["seasons"] for e in se["episodes"]}

    def ago(self, days):
        return str(self.started - int(days) * DAY)

    def user(self, username, password):
        """(user, info) when the credentials match, else None; info is the user_info object."""
        u = next((u for u in self.d["users"] if u["username"] == username), None)
        if u is None or u["password"] != password:
            return None
        exp = None if u.get("exp_days") is None else self.started + int(u["exp_days"] * DAY)
        status = u.get("status") or ("Expired" if exp is not None and exp <= time.time() else "Active")
        info = {"username": u["username"], "password": u["password"], "message": "", "auth": 1, "status": status,
                "exp_date": None if exp is None else str(exp), "is_trial": str(u.get("is_trial", 0)),
                "active_cons": "0", "created_at": self.ago(365),
                "max_connections": str(u.get("max_connections", 1)), "allowed_output_formats": ["m3u8", "ts"]}
        return u, info

    # ---- schedule: each channel's programme list repeats end to end from the epoch day ----
    def schedule(self, ch, t0, t1):
        progs = ch.get("programmes") or []
        cycle = sum(p["minutes"] for p in progs) * 60
        if not ch.get("epg_channel_id") or cycle <= 0:
            return []
        k = (t0 - self.epoch) // cycle
        start, n, out = self.epoch + k * cycle, k * len(progs), []
        while start < t1:
            for p in progs:
                end = start + p["minutes"] * 60
                if end > t0 and start < t1:
                    out.append((n, start, end, p))
                start, n = end, n + 1
        return out

    def local(self, ts):
        return datetime.fromtimestamp(ts, self.tz).strftime("%Y-%m-%d %H:%M:%S")

    def listing(self, ch, n, s, e, p, **extra):
        b64 = lambda t: base64.b64encode(t.encode("utf-8")).decode("ascii")
        return {"id": str(ch["stream_id"] * 1000000 + n), "epg_id": "1", "title": b64(p["title"]), "lang": "en",
                "start": self.local(s), "end": self.local(e), "description": b64(p.get("description", "")),
                "channel_id": ch["epg_channel_id"], "start_timestamp": str(s), "stop_timestamp": str(e), **extra}


# ---- MPEG-TS generation ----
def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1) & 0xFFFFFFFF
    return crc


PMT_PID, ES_PID = 0x1000, 0x0100


def psi(table_id, ext_id, body):
    length = 5 + len(body) + 4
    sec = bytes([table_id, 0xB0 | (length >> 8), length & 0xFF]) + ext_id.to_bytes(2, "big") + b"\xC1\x00\x00" + body
    return b"\x00" + sec + crc32_mpeg(sec).to_bytes(4, "big")  # pointer_field + section + CRC


PAT = psi(0x00, 1, b"\x00\x01" + bytes([0xE0 | PMT_PID >> 8, PMT_PID & 0xFF]))


def pmt(pcr_pid):
    """The PMT: one private-data stream (type 0x06) on ES_PID; PCR on pcr_pid (0x1FFF: none)."""
    return psi(0x02, 1, bytes([0xE0 | pcr_pid >> 8, pcr_pid & 0xFF, 0xF0, 0x00, 0x06, 0xE0 | ES_PID >> 8, ES_PID & 0xFF, 0xF0, 0x00]))


def pts_bytes(pts):
    pts &= (1 << 33) - 1
    return bytes([0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, 0x01 | ((pts >> 14) & 0xFE),
                  (pts >> 7) & 0xFF, 0x01 | ((pts << 1) & 0xFE)])


def ts_body(tag, first, count, rate=PKT_PER_SEC, pcr=False):
    """count payload packets, rate a second (plus PAT/PMT every 50), whose PES data encode tag and packet counter.
    With pcr each payload packet carries the clock (PCR) too, so a reader knows the body's length and can seek."""
    out, cc = bytearray(), {0: 0, PMT_PID: 0, ES_PID: 0}
    table = pmt(ES_PID if pcr else 0x1FFF)

    def packet(pid, payload, adaptation=b""):
        out.extend(bytes([0x47, 0x40 | (pid >> 8), pid & 0xFF, (0x30 if adaptation else 0x10) | cc[pid]]))
        body = (bytes([len(adaptation)]) + adaptation if adaptation else b"") + payload
        out.extend(body + b"\xFF" * (184 - len(body)))
        cc[pid] = (cc[pid] + 1) & 0x0F

    for i in range(count):
        n = first + i
        if i % 50 == 0:
            packet(0, PAT)
            packet(PMT_PID, table)
        base = n * 90000 // rate
        # adaptation field: flags (PCR present) + 33-bit base, 6 reserved bits, 9-bit extension 0
        adaptation = bytes([0x10]) + (base << 15 | 0x3F << 9).to_bytes(6, "big") if pcr else b""
        size = 170 - (len(adaptation) + 1 if pcr else 0)
        text = f"SOLRIVIA {tag} n={n} ".encode()
        data = (text * (size // len(text) + 1))[:size]
        # private_stream_1 PES filling the rest of the packet exactly: 3 flag bytes + 5 PTS + data
        packet(ES_PID, b"\x00\x00\x01\xBD" + (8 + size).to_bytes(2, "big") + b"\x80\x80\x05"
               + pts_bytes(base) + data, adaptation)
    return bytes(out)


def vod_ts(tag, seconds):
    """An on-demand file: an MPEG-TS of the item's length, one packet a second with its PCR."""
    return ts_body(tag, 0, int(seconds) + 1, rate=1, pcr=True)


def png(seed):
    r, g, b = hashlib.md5(seed.encode()).digest()[:3]
    raw = b"".join(b"\x00" + bytes([r, g, b]) * 16 for _ in range(16))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "xtream-standin"
    error_message_format, error_content_type = "", "text/plain"  # protocol errors: empty body, never HTML
    cat: Catalog = None

    def log_message(self, fmt, *args):
        sys.stderr.write("xtream_panel: " + (fmt % args) + "\n")

    def do_HEAD(self):
        self.head, self.form = True, ""
        self.route()

    def do_GET(self):
        self.head, self.form = False, ""
        self.route()

    def do_POST(self):
        self.head = False
        n = int(self.headers.get("Content-Length") or 0)
        self.form = self.rfile.read(n).decode("utf-8", "replace") if n else ""
        self.route()

    def send(self, code, body=b"", ctype="application/json", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if not self.head:
            self.wfile.write(body)

    def base(self):
        return "http://" + (self.headers.get("Host") or f"127.0.0.1:{self.server.server_port}")

    def route(self):
        url = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(url.query + "&" + self.form, keep_blank_values=True).items()}
        seg = [unquote(s) for s in url.path.split("/")[1:]]
        try:
            if url.path == "/player_api.php":
                return self.player_api(q)
            if url.path == "/xmltv.php":
                return self.xmltv(q)
            if len(seg) == 2 and seg[0] == "images" and seg[1].endswith(".png"):
                return self.send(200, png(seg[1]), "image/png")
            if len(seg) == 3 and seg[2].isdigit():
                return self.live(seg[0], seg[1], seg[2], "ts", q)
            if len(seg) == 4 and seg[0] == "live":
                sid, _, ext = seg[3].partition(".")
                return self.live(seg[1], seg[2], sid, ext or "ts", q)
            if len(seg) == 5 and seg[0] == "hls" and seg[4].endswith(".ts"):
                return self.hls_segment(seg[1], seg[2], seg[3], seg[4][:-3])
            if len(seg) == 4 and seg[0] in ("movie", "series"):
                return self.file(seg[0], seg[1], seg[2], seg[3])
            if len(seg) == 6 and seg[0] == "timeshift" and seg[5].endswith(".ts"):
                return self.timeshift(seg[1], seg[2], seg[3], seg[4], seg[5][:-3])
            self.send(404, b"", "text/plain")
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # keep answering; report the fault on stderr
            self.log_message("error %r on %s", e, self.path)
            self.send(500, b"", "text/plain")

    # ---- player_api.php ----
    def player_api(self, q):
        c, now = self.cat, int(time.time())
        auth = c.user(q.get("username", ""), q.get("password", ""))
        if auth is None:
            return self.send(401, {"user_info": {"auth": 0}})
        _, info = auth
        action = q.get("action", "")
        if not action:
            host = self.base()[7:]
            return self.send(200, {"user_info": info, "server_info": {
                "url": host.rsplit(":", 1)[0], "port": str(self.server.server_port),
                "https_port": str(c.d.get("https_port", "443")), "server_protocol": "http", "rtmp_port": "",
                "timezone": c.d.get("timezone", "UTC"), "timestamp_now": now, "time_now": c.local(now)}})
        if info["status"] != "Active":
            return self.send(200, {"user_info": info})
        fn = getattr(self, "act_" + action, None)
        self.send(200, fn(q, now) if fn else [])

    def categories(self, key):
        return [{"category_id": str(x["category_id"]), "category_name": x["category_name"], "parent_id": 0}
                for x in self.cat.d[key]]

    act_get_live_categories = lambda self, q, now: self.categories("live_categories")
    act_get_vod_categories = lambda self, q, now: self.categories("vod_categories")
    act_get_series_categories = lambda self, q, now: self.categories("series_categories")

    def listed(self, items, q):
        cid = q.get("category_id", "")
        return [(i + 1, x) for i, x in enumerate(items) if not cid or str(x["category_id"]) == cid]

    def act_get_live_streams(self, q, now):
        return [{"num": n, "name": ch["name"], "stream_type": "live", "stream_id": ch["stream_id"],
                 "stream_icon": f"{self.base()}/images/live{ch['stream_id']}.png",
                 "epg_channel_id": ch.get("epg_channel_id") or None, "added": self.cat.ago(ch.get("added_days_ago", 0)),
                 "category_id": str(ch["category_id"]), "custom_sid": "", "tv_archive": ch.get("tv_archive", 0),
                 "direct_source": "", "tv_archive_duration": ch.get("tv_archive_duration", 0)}
                for n, ch in self.listed(self.cat.d["live_streams"], q)]

    def act_get_vod_streams(self, q, now):
        return [{"num": n, "name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
                 "stream_icon": f"{self.base()}/images/vod{m['stream_id']}.png", "rating": m.get("rating", ""),
                 "rating_5based": round(float(m.get("rating") or 0) / 2, 1), "added": self.cat.ago(m.get("added_days_ago", 0)),
                 "category_id": str(m["category_id"]), "container_extension": m["container_extension"],
                 "custom_sid": "", "direct_source": ""}
                for n, m in self.listed(self.cat.d["vod_streams"], q)]

    def series_fields(self, s):
        return {"name": s["name"], "cover": f"{self.base()}/images/series{s['series_id']}.png", "plot": s.get("plot", ""),
                "cast": s.get("cast", ""), "director": s.get("director", ""), "genre": s.get("genre", ""),
                "releaseDate": s.get("releaseDate", ""), "last_modified": self.cat.ago(s.get("modified_days_ago", 0)),
                "rating": s.get("rating", ""), "rating_5based": round(float(s.get("rating") or 0) / 2, 1),
                "backdrop_path": [f"{self.base()}/images/series{s['series_id']}_bd.png"], "youtube_trailer": "",
                "episode_run_time": str(max(e["duration_secs"] for se in s["seasons"] for e in se["episodes"]) // 60),
                "category_id": str(s["category_id"])}

    def act_get_series(self, q, now):
        return [{"num": n, "series_id": s["series_id"], **self.series_fields(s)}
                for n, s in self.listed(self.cat.d["series"], q)]

    @staticmethod
    def hms(secs):
        return f"{secs // 3600:02d}:{secs % 3600 // 60:02d}:{secs % 60:02d}"

    def act_get_series_info(self, q, now):
        s = self.cat.series.get(int(q["series_id"])) if q.get("series_id", "").isdigit() else None
        if s is None:
            return {"seasons": [], "info": [], "episodes": []}
        seasons, episodes, sid = [], {}, s["series_id"]
        for se in s["seasons"]:
            num = se["season_number"]
            seasons.append({"air_date": se.get("air_date", ""), "episode_count": len(se["episodes"]), "id": sid * 100 + num,
                            "name": f"Season {num}", "overview": "", "season_number": num,
                            "cover": f"{self.base()}/images/series{sid}_s{num}.png"})
            episodes[str(num)] = [{
                "id": str(e["id"]), "episode_num": e["episode_num"], "title": e["title"],
                "container_extension": e["container_extension"], "custom_sid": "", "direct_source": "",
                "added": self.cat.ago(s.get("modified_days_ago", 0)), "season": num,
                "info": {"plot": e.get("plot", ""), "movie_image": f"{self.base()}/images/ep{e['id']}.png",
                         "duration_secs": e["duration_secs"], "duration": self.hms(e["duration_secs"]),
                         "releasedate": e.get("releasedate", ""), "rating": s.get("rating", "")}}
                for e in se["episodes"]]
        return {"seasons": seasons, "info": self.series_fields(s), "episodes": episodes}

    def act_get_vod_info(self, q, now):
        m = self.cat.vod.get(int(q["vod_id"])) if q.get("vod_id", "").isdigit() else None
        if m is None:
            return {"info": [], "movie_data": []}
        sid = m["stream_id"]
        return {"info": {"plot": m.get("plot", ""), "genre": m.get("genre", ""), "releasedate": m.get("releasedate", ""),
                         "duration": self.hms(m["duration_secs"]), "duration_secs": m["duration_secs"],
                         "rating": m.get("rating", ""), "movie_image": f"{self.base()}/images/vod{sid}.png",
                         "backdrop_path": [f"{self.base()}/images/vod{sid}_bd.png"], "cast": m.get("cast", ""),
                         "director": m.get("director", ""), "youtube_trailer": m.get("youtube_trailer", ""),
                         "tmdb_id": m.get("tmdb_id", ""), "name": m["name"]},
                "movie_data": {"stream_id": sid, "name": m["name"], "added": self.cat.ago(m.get("added_days_ago", 0)),
                               "category_id": str(m["category_id"]), "container_extension": m["container_extension"],
                               "custom_sid": "", "direct_source": ""}}

    def channel(self, q):
        sid = q.get("stream_id", "")
        return self.cat.live.get(int(sid)) if sid.isdigit() else None

    def act_get_short_epg(self, q, now):
        ch, limit = self.channel(q), q.get("limit", "")
        limit = int(limit) if limit.isdigit() and int(limit) > 0 else 4
        if ch is None:
            return {"epg_listings": []}
        rows = self.cat.schedule(ch, now, now + 2 * DAY)[:limit]
        return {"epg_listings": [self.cat.listing(ch, *r, has_archive=0) for r in rows]}

    def act_get_simple_data_table(self, q, now):
        ch = self.channel(q)
        if ch is None:
            return {"epg_listings": []}
        archive = ch.get("tv_archive") == 1 and ch.get("tv_archive_duration", 0) > 0
        since = now - ch.get("tv_archive_duration", 0) * DAY if archive else now
        return {"epg_listings": [
            self.cat.listing(ch, n, s, e, p, now_playing=int(s <= now < e),
                             has_archive=int(archive and e <= now and s >= since))
            for n, s, e, p in self.cat.schedule(ch, since, now + DAY)]}

    # ---- xmltv.php ----
    def xmltv(self, q):
        c, now = self.cat, int(time.time())
        auth = c.user(q.get("username", ""), q.get("password", ""))
        if auth is None or auth[1]["status"] != "Active":
            return self.send(401 if auth is None else 403, b"", "text/plain")
        t0 = now - now % DAY - DAY
        xt = lambda ts: datetime.fromtimestamp(ts, UTC).strftime("%Y%m%d%H%M%S +0000")
        lines, seen = ['<?xml version="1.0" encoding="UTF-8"?>',
                       '<tv generator-info-name="xtream_panel stand-in" generator-info-url=%s>' % quoteattr(self.base())], {}
        for ch in c.d["live_streams"]:
            if ch.get("epg_channel_id") and ch["epg_channel_id"] not in seen:
                seen[ch["epg_channel_id"]] = ch
                lines.append(f'  <channel id={quoteattr(ch["epg_channel_id"])}><display-name>{escape(ch["name"])}'
                             f'</display-name><icon src={quoteattr(self.base() + "/images/live%d.png" % ch["stream_id"])}/></channel>')
        for eid, ch in seen.items():
            for _, s, e, p in c.schedule(ch, t0, now + 2 * DAY):
                lines.append(f'  <programme start="{xt(s)}" stop="{xt(e)}" channel={quoteattr(eid)}>'
                             f'<title lang="en">{escape(p["title"])}</title>'
                             f'<desc lang="en">{escape(p.get("description", ""))}</desc></programme>')
        body = ("\n".join(lines + ["</tv>"]) + "\n").encode("utf-8")
        if "gzip" in (self.headers.get("Accept-Encoding") or "").lower():
            return self.send(200, gzip.compress(body), "application/xml; charset=utf-8", [("Content-Encoding", "gzip")])
        self.send(200, body, "application/xml; charset=utf-8")

    # ---- streams ----
    def stream_auth(self, u, p):
        auth = self.cat.user(u, p)
        if auth is None:
            self.send(401, b"", "text/plain")
        elif auth[1]["status"] != "Active":
            self.send(403, b"", "text/plain")
        else:
            return True
        return False

    def live(self, u, p, sid, ext, q):
        if not self.stream_auth(u, p):
            return
        ch = self.cat.live.get(int(sid)) if sid.isdigit() else None
        if ch is None or ext not in ("ts", "m3u8"):
            return self.send(404, b"", "text/plain")
        if ext == "ts":
            first = int(time.time()) * PKT_PER_SEC
            return self.send(200, ts_body(f"live ch={sid}", first, LIVE_PACKETS), "video/mp2t")
        seq = int(time.time()) // HLS_SEG_SECS - 2
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{HLS_SEG_SECS}", f"#EXT-X-MEDIA-SEQUENCE:{seq}"]
        for s in range(seq, seq + 3):
            lines += [f"#EXTINF:{HLS_SEG_SECS}.000,", f"/hls/{quote(u, safe='')}/{quote(p, safe='')}/{sid}/{s}.ts"]
        self.send(200, ("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")

    def hls_segment(self, u, p, sid, seq):
        if not self.stream_auth(u, p):
            return
        if not (sid.isdigit() and int(sid) in self.cat.live and seq.isdigit()):
            return self.send(404, b"", "text/plain")
        n = HLS_SEG_SECS * PKT_PER_SEC
        self.send(200, ts_body(f"hls ch={sid}", int(seq) * n, n), "video/mp2t")

    def file(self, kind, u, p, name):
        if not self.stream_auth(u, p):
            return
        fid = name.partition(".")[0]
        item = (self.cat.vod if kind == "movie" else self.cat.episodes).get(int(fid)) if fid.isdigit() else None
        if item is None:
            return self.send(404, b"", "text/plain")
        data = vod_ts(f"{kind} id={fid}", item["duration_secs"])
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
            return self.send(416, b"", "text/plain", [("Content-Range", f"bytes */{size}")])
        self.send(206, data[start:end + 1], ctype, [("Accept-Ranges", "bytes"), ("Content-Range", f"bytes {start}-{end}/{size}")])

    def timeshift(self, u, p, minutes, start, sid):
        if not self.stream_auth(u, p):
            return
        ch = self.cat.live.get(int(sid)) if sid.isdigit() else None
        try:
            t = int(datetime.strptime(start, "%Y-%m-%d:%H-%M").replace(tzinfo=self.cat.tz).timestamp())
            mins = int(minutes)
        except ValueError:
            return self.send(404, b"", "text/plain")
        now = int(time.time())
        if (ch is None or ch.get("tv_archive") != 1 or mins <= 0
                or not now - ch.get("tv_archive_duration", 0) * DAY <= t < now):
            return self.send(404, b"", "text/plain")
        self.send(200, ts_body(f"timeshift ch={sid} start={t}", (t - self.cat.epoch) * PKT_PER_SEC, LIVE_PACKETS), "video/mp2t")


def main():
    ap = argparse.ArgumentParser(description="Stand-in Xtream Codes panel for tests")
    ap.add_argument("--port", type=int, default=18080)
    ap.add_argument("--data", default="stubs/data/xtream_catalog.json")
    args = ap.parse_args()
    Handler.cat = Catalog(args.data)
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    print(f"xtream_panel listening on {srv.server_port}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
