"""Stand-in for the app's resolver (resolver.example, BuildConfig.RESOLVER_BASE), for the tests and the
start command. Everything is computed from stubs/data/resolver.json on each request:
  GET  /catalog/{portalId}/{catalogKey}  gzipped {"live":{categories,streams}} of the catalog's channels
  GET  /epg/{portalId}/{catalogKey}      gzipped {"at","window","epg":{"<id>":[{n,d,s,e}]}} blob; each
                                         channel's schedule repeats end to end from schedule_epoch
  POST /stream/resolve                   {"portalId","panel","path"} -> {"url"} on the portal's streamUrl
  GET  /meta/{movie|tv}?tmdb_id= | ?q=[&year=]   TmdbMeta (v=1) from the meta list, 404 when none
  GET  /sports/today | /sports/YYYY-MM-DD        SportsDay built from fixture templates for that day
                                         (weekdays: 0 = Monday; times are local to sports.tz)
  POST /diag/start, /diag/upload         key handout; uploads stored in target/stubs-state/diag/
  GET  /{code}                           provider-code lookup: {"portal"} for a known code, 404 else.
                                         Unsigned: the resolver's signing key is not available here.
/vpnlist is not served here (the app reads its VPN list from lists.example)."""
import gzip, hashlib, json, os, re, secrets, threading, time, unicodedata
from datetime import date, datetime, timedelta, timezone
from zoneinfo import ZoneInfo

HOSTS = ["resolver.example"]
HERE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
STATE = os.path.join(os.path.dirname(HERE), "target", "stubs-state")
PID_RE = re.compile(r"^[A-Za-z0-9_]{1,128}$")
KEY_RE = re.compile(r"^[a-f0-9]{40}$")
DIAG_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
_diag_keys, _lock = {}, threading.Lock()


def data():
    with open(os.path.join(HERE, "data", "resolver.json"), encoding="utf-8") as f:
        return json.load(f)


def send(req, status, obj, headers=None):
    req.reply(status, json.dumps(obj).encode(), headers=headers)


def send_gzip(req, obj):
    req.reply(200, gzip.compress(json.dumps(obj).encode(), mtime=0), "application/gzip")


def catalog(d, pid, key):
    """(portal, channels) for a known portalId/catalogKey pair, else None."""
    if not PID_RE.match(pid) or not KEY_RE.match(key):
        return None
    portal = next((p for p in d["portals"] if p["portalId"] == pid), None)
    cat = portal and next((c for c in portal["catalogs"] if c["catalogKey"] == key), None)
    if not cat:
        return None
    return portal, [c for c in d["channels"] if c["stream_id"] in cat["streams"]]


def programmes(ch, epoch, t0, t1):
    """The channel's schedule repeated end to end from epoch, rows overlapping [t0, t1)."""
    cycle = sum(p["minutes"] for p in ch["schedule"]) * 60
    t, out = epoch + (t0 - epoch) // cycle * cycle, []
    while t < t1:
        for p in ch["schedule"]:
            e = t + p["minutes"] * 60
            if e > t0 and t < t1:
                out.append({"n": p["n"], "d": p["d"], "s": t, "e": e})
            t = e
    return out


def normalize(title):
    """Folds a title the way the app compares them: accents, case, '&', punctuation, leading 'the'."""
    s = "".join(c for c in unicodedata.normalize("NFKD", title) if not unicodedata.category(c).startswith("M"))
    s = re.sub(r"['’`]", "", s.lower().replace("&", " and "))
    s = " ".join(re.sub(r"[\W_]+", " ", s).split())
    return s[4:] if s.startswith("the ") else s


def meta(req, d, kind, query):
    items = [m for m in d["meta"] if m["kind"] == kind]
    if "tmdb_id" in query:
        if not query["tmdb_id"].isdigit():
            return send(req, 400, {"error": "bad tmdb_id"})
        hits = [m for m in items if m["tmdbId"] == int(query["tmdb_id"])]
    elif query.get("q", "").strip():
        q, year = normalize(query["q"][:200]), query.get("year", "")
        hits = [m for m in items if q in (normalize(m["title"]), normalize(m.get("originalTitle", "")))]
        if year.isdigit():
            hits = [m for m in hits if abs(m.get("year", 0) - int(year)) <= 1]
    else:
        return send(req, 400, {"error": "tmdb_id or q required"})
    if not hits:
        return send(req, 404, {"error": "not found"})
    out = {k: v for k, v in hits[0].items() if k != "kind"}
    out["v"] = 1
    send(req, 200, out, {"Cache-Control": "max-age=%d" % d.get("meta_max_age_sec", 86400)})


def sports_day(d, day, now):
    s = d["sports"]
    tz, leagues = ZoneInfo(s["tz"]), {lg["id"]: lg for lg in s["leagues"]}

    def at(hhmm):
        h, m = map(int, hhmm.split(":"))
        return int(datetime(day.year, day.month, day.day, h, m, tzinfo=tz).timestamp())

    def on_day(t):
        return day.weekday() in t.get("weekdays", range(7))

    games = []
    for g in filter(on_day, s["games"]):
        start, minutes = at(g["time"]), leagues[g["league"]]["minutes"]
        state = "pre" if now < start else "in" if now < start + minutes * 60 else "post"
        seed = hashlib.sha256(("%s|%s" % (g["key"], day)).encode()).digest()
        share = 0 if state == "pre" else 1 if state == "post" else (now - start) / (minutes * 60)
        team = lambda side, goals: dict(s["teams"][g[side]], id=g[side], score="" if state == "pre" else str(int(goals * share)),
                                        logo="https://image.tmdb.org/t/p/w185/team-%s.png" % g[side], record="")
        home, away = team("home", seed[0] % 5), team("away", seed[1] % 4)
        detail = {"pre": datetime.fromtimestamp(start, tz).strftime("%H:%M"), "post": "FT",
                  "in": "%d'" % ((now - start) // 60)}[state]
        games.append({"id": "%s-%s" % (g["key"], day.strftime("%Y%m%d")), "league": g["league"], "start": start,
                      "name": "%s at %s" % (away["name"], home["name"]), "short": "%s @ %s" % (away["abbr"], home["abbr"]),
                      "state": state, "completed": state == "post", "detail": detail, "home": home, "away": away,
                      "networks": g.get("networks", []), "national": g.get("national", []), "venue": g.get("venue", "")})
    events = []
    for e in filter(on_day, s["events"]):
        start = at(e.get("time", "00:00"))
        end = at("23:59") + 60 if e.get("allDay") else start + 7200
        events.append({"id": "%s-%s" % (e["key"], day.strftime("%Y%m%d")), "league": e["league"], "name": e["name"],
                       "start": start, "state": "pre" if now < start else "in" if now < end else "post",
                       "venue": e.get("venue", ""), "allDay": bool(e.get("allDay")), "sport": e.get("sport", "")})
    body = {"v": 1, "date": day.isoformat(), "tz": s["tz"],
            "generatedAt": datetime.fromtimestamp(now, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"),
            "leagues": [{k: lg[k] for k in ("id", "name", "sport")} for lg in s["leagues"]],
            "aliases": s.get("aliases", {}), "errors": [], "games": games, "events": events}
    body["hash"] = hashlib.sha1(json.dumps([games, events], sort_keys=True).encode()).hexdigest()
    return body


def diag(req, d, path, body):
    cfg, now = d["diag"], time.time()
    with _lock:
        for k in [k for k, t in _diag_keys.items() if t < now]:
            del _diag_keys[k]
    if path == "/diag/start":
        try:
            about = json.loads(body or b"null")
            assert isinstance(about, dict) and all(isinstance(v, str) for v in about.values())
        except (ValueError, AssertionError):
            return send(req, 400, {"error": "expected a JSON object of strings"})
        key = "".join(secrets.choice(DIAG_ALPHABET) for _ in range(8))
        with _lock:
            _diag_keys[key] = now + cfg["keyTtlSec"]
        folder = os.path.join(STATE, "diag")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, key + ".json"), "w") as f:
            json.dump(about, f)
        return send(req, 200, {"key": key})
    key = (req.headers.get("X-Diag-Key") or "").strip().upper().replace("-", "").replace(" ", "")
    with _lock:
        known = key in _diag_keys
    if not known:
        return send(req, 404, {"error": "unknown or expired key"})
    if len(body) > cfg["maxUploadBytes"]:
        return send(req, 413, {"error": "too large"})
    if body[:2] != b"\x1f\x8b":
        return send(req, 400, {"error": "body must be gzip"})
    upload_id = "%s-%d" % (key, int(now * 1000))
    with open(os.path.join(STATE, "diag", upload_id + ".gz"), "wb") as f:
        f.write(body)
    with open(os.path.join(STATE, "diag", upload_id + ".info"), "w") as f:
        f.write(req.headers.get("X-Diag-Info") or "")
    send(req, 200, {"ok": True, "id": key})


def handle(req, path, query, body):
    d, now = data(), int(time.time())
    parts = path.strip("/").split("/")
    if req.command == "GET" and len(parts) == 3 and parts[0] in ("catalog", "epg"):
        found = catalog(d, parts[1], parts[2])
        if found is None:
            return send(req, 404, {"error": "unknown catalog"})
        portal, channels = found
        if parts[0] == "catalog":
            used = {c["category_id"] for c in channels}
            streams = [{"num": c["num"], "name": c["name"], "stream_id": c["stream_id"],
                        "stream_icon": "%s/live%d.png" % (portal["iconBase"], c["stream_id"]),
                        "epg_channel_id": c["epg_channel_id"], "category_id": c["category_id"],
                        "tv_archive": c["tv_archive"], "tv_archive_duration": c["tv_archive_duration"],
                        "added": str(now - c["added_days_ago"] * 86400)} for c in channels]
            return send_gzip(req, {"live": {"categories": [k for k in d["categories"] if k["category_id"] in used],
                                            "streams": streams}})
        hours = d["epg_window_hours"]
        t0, t1 = now // 3600 * 3600 - hours["back"] * 3600, now // 3600 * 3600 + hours["ahead"] * 3600
        epoch = int(datetime.fromisoformat(d["schedule_epoch"]).replace(tzinfo=timezone.utc).timestamp())
        return send_gzip(req, {"at": now, "window": {"from": t0, "to": t1},
                               "epg": {str(c["stream_id"]): programmes(c, epoch, t0, t1) for c in channels}})
    if req.command == "POST" and path == "/stream/resolve":
        try:
            r = json.loads(body)
            pid, panel, ppath = r["portalId"], r["panel"], r["path"]
        except (ValueError, KeyError, TypeError):
            return send(req, 400, {"error": "portalId, panel and path required"})
        portal = next((p for p in d["portals"] if p["portalId"] == pid), None)
        host = re.sub(r"^[a-z]+://", "", str(panel)).split("/")[0].rsplit(":", 1)[0].strip("[]")
        m = re.search(r"/(\d+)(?:\.[A-Za-z0-9]*)?$", str(ppath))
        if portal is None or host not in portal["panelHosts"] or m is None:
            return send(req, 404, {"error": "unknown stream"})
        sid = int(m.group(1))
        if not any(sid in c["streams"] for c in portal["catalogs"]):
            return send(req, 404, {"error": "unknown stream"})
        return send(req, 200, {"url": portal["streamUrl"].format(id=sid)})
    if req.command == "GET" and len(parts) == 2 and parts[0] == "meta":
        if parts[1] not in ("movie", "tv"):
            return send(req, 404, {"error": "unknown kind"})
        return meta(req, d, parts[1], query)
    if req.command == "GET" and len(parts) == 2 and parts[0] == "sports":
        if parts[1] == "today":
            day = datetime.fromtimestamp(now, ZoneInfo(d["sports"]["tz"])).date()
        else:
            try:
                assert re.match(r"^\d{4}-\d{2}-\d{2}$", parts[1])
                day = date.fromisoformat(parts[1])
            except (ValueError, AssertionError):
                return send(req, 400, {"error": "bad date"})
        return send_gzip(req, sports_day(d, day, now))
    if req.command == "POST" and path in ("/diag/start", "/diag/upload"):
        return diag(req, d, path, body)
    if req.command == "GET" and len(parts) == 1:
        portal = d["providerCodes"].get(parts[0].lower())
        if portal:
            return send(req, 200, {"portal": portal})
    send(req, 404, {"error": "not found"})
