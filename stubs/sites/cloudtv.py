"""Stand-in for the CloudTV hosts (authorize.akamaized.net, cloudtv.akamaized.net, cloudtv03.akamaized.net,
devices.tvms.io), for the tests and the start command. Everything is computed from stubs/data/cloudtv.json;
what clients store (recordings, devices, profile documents) lives in target/stubs-state/cloudtv.json (delete
it to start over). Serves (HOSTS.md section 6):
  authorize  /mappings/<super>/settings/services.json, /mappings/<service host>/settings/settings.json
             (JSON strings holding JSON); /encrypt.php?CID=<text> -> {"CID":c,"":c} (c = <text> encrypted);
             /login.php?CID=<c of the customer path> -> session token, {"CID":""} when the credentials in the
             path match no account
  cloudtv    /getfile.php?CID=<c of "path=<customer path>~token=<token>"> -> subscriber object (a JSON string
             holding JSON; 403 on a bad token); /<ims>/images/<cms>/<icon> logos (PNG);
             <web_api_location>/device/setCloudPVR, deleteCloudPVR (text "Not Approved" when refused);
             inferred, no URL is in the app's code: <web_api_location>/device/getDevices, setDevice
             (&uuid&model&type&app_version&ut_start&ut_end), deleteDevice (&uuid): {"status","limit","server_time","devices"}
  cdn hosts  /<ims>/jsons/<crm>/<pid>_product_v2.json (JSON string holding JSON), <pid>_product_channels_v2.json,
             <dd_MM_yyyy>_<pid>_product_epg_v4.json, <dd_MM_yyyy>_<pid>_product_catchup.json (plain JSON);
             /<ims>/recordings/<crm>/<channel>/<start>-<end>.ts, a finished recording's URL: an MPEG-TS of its
             length (xtream_panel.vod_ts) for a request signed with the product's Akamai key (hdnts), else 403
  tvms       GET /getprofile?collection_key=<ims>.<crm>&document_key=<alnum user>.<password>.profile,
             POST /setprofile {"collection_key","document_key","document_data":{"profile":[...]}}
"""
import base64, hashlib, hmac, json, os, re, secrets, threading, time
from datetime import datetime, timedelta, timezone
from zoneinfo import ZoneInfo
import xtream_panel

HOSTS = ["authorize.akamaized.net", "cloudtv.akamaized.net", "cloudtv03.akamaized.net", "devices.tvms.io"]
HERE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
STATE = os.path.join(os.path.dirname(HERE), "target", "stubs-state", "cloudtv.json")
SECRET = secrets.token_bytes(32)
_lock = threading.Lock()
with open(os.path.join(HERE, "data", "cloudtv.json"), encoding="utf-8") as _f:
    D = json.load(_f)
TZ = ZoneInfo(D["timezone"])
EPOCH = int(datetime.fromisoformat(D["schedule_epoch"]).replace(tzinfo=timezone.utc).timestamp())
SERVICES = {s["service_id"]: s for s in D["services"]}
PRODUCTS = {p["product_id"]: p for p in D["products"]}
CHANNELS = {c["channel_id"]: (p, c) for p in D["products"] for c in p["channels"]}


def alnum(s):
    return "".join(c for c in s if c.isascii() and c.isalnum())


def j(obj):
    return json.dumps(obj).encode()


# ---- "encryption" of the handshake texts: SHA-256 keystream with a per-run secret, MAC'd, base64url ----
def _stream(nonce, n):
    return b"".join(hashlib.sha256(SECRET + nonce + i.to_bytes(4, "big")).digest() for i in range(n // 32 + 1))[:n]


def seal(text):
    nonce, raw = secrets.token_bytes(8), text.encode()
    ct = bytes(a ^ b for a, b in zip(raw, _stream(nonce, len(raw))))
    tag = hmac.new(SECRET, nonce + ct, "sha256").digest()[:10]
    return base64.urlsafe_b64encode(nonce + tag + ct).decode().rstrip("=")


def unseal(token):
    try:
        b = base64.urlsafe_b64decode(token + "=" * (-len(token) % 4))
    except ValueError:
        return None
    nonce, tag, ct = b[:8], b[8:18], b[18:]
    if len(b) < 18 or not hmac.compare_digest(tag, hmac.new(SECRET, nonce + ct, "sha256").digest()[:10]):
        return None
    return bytes(a ^ b for a, b in zip(ct, _stream(nonce, len(ct)))).decode(errors="replace")


# ---- accounts and state ----
def account_by_path(path, suffix_ok):
    """The account whose credentials make up /<ims>/customers/<u/s/e/r>/<password>.json (or None)."""
    m = re.fullmatch(r"/([^/]+)/customers/((?:[A-Za-z0-9]/)+)([A-Za-z0-9]+)\.json" + (r"(?:\?id=\d+|\d+)?" if suffix_ok else ""), path or "")
    if not m:
        return None
    user, pw = m.group(2).replace("/", ""), m.group(3)
    return next((a for a in D["accounts"] if SERVICES[a["service_id"]]["client"] == m.group(1)
                 and alnum(a["username"]) == user and alnum(a["password"]) == pw), None)


def akey(a):
    return a["service_id"] + "|" + a["username"]


def load_state():
    try:
        with open(STATE) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {"accounts": {}, "profiles": {}}


def save_state(st):
    os.makedirs(os.path.dirname(STATE), exist_ok=True)
    with open(STATE + ".tmp", "w") as f:
        json.dump(st, f)
    os.replace(STATE + ".tmp", STATE)


def acct_state(st, a):
    """The account's stored recordings and devices, seeded from the data on first use."""
    s = st["accounts"].get(akey(a))
    if s is None:
        now, recs = int(time.time()), []
        for i, r in enumerate(a.get("recordings", []), 1):
            start = now + int(r["start_hours"] * 3600)
            recs.append(dict(pvr_id=i, channel_id=r["channel_id"], program_name=r["program_name"], ut_start=start,
                             ut_end=start + r["minutes"] * 60, program_id=program_at(r["channel_id"], start)))
        devs = [dict(uuid=d["uuid"], model=d["model"], type=d["type"], ip=d["ip"], app_version=d["app_version"],
                     lease_end=now + int(d["lease_hours"] * 3600)) for d in a.get("devices", [])]
        s = st["accounts"][akey(a)] = {"recordings": recs, "next_pvr": len(recs) + 1, "devices": devs}
    return s


def plan(a):
    return D["plans"][a["plan"]]


# ---- schedule: each channel's programme list repeats end to end from the epoch ----
def schedule(ch, t0, t1):
    progs, out = ch["programmes"], []
    cycle = sum(p["minutes"] for p in progs) * 60
    k = (t0 - EPOCH) // cycle
    start, n = EPOCH + k * cycle, k * len(progs)
    while start < t1:
        for p in progs:
            end = start + p["minutes"] * 60
            if end > t0 and start < t1:
                out.append({"id": ch["channel_id"] * 1000000 + n, "s": start, "e": end, "n": p["title"],
                            "d": p.get("description", ""), "i": ""})
            start, n = end, n + 1
    return out


def program_at(channel_id, t):
    hit = schedule(CHANNELS[channel_id][1], t, t + 1) if channel_id in CHANNELS else []
    return hit[0]["id"] if hit else 0


def day_window(day, product):
    """(start, end) unix seconds of day dd_MM_yyyy in the data's timezone, or None outside what the CDN holds."""
    try:
        d = datetime.strptime(day, "%d_%m_%Y").date()
    except ValueError:
        return None
    today = datetime.now(TZ).date()
    if not (today - timedelta(days=product["catchup_days"]) <= d <= today + timedelta(days=product["epg_days_ahead"])):
        return None
    start = datetime(d.year, d.month, d.day, tzinfo=TZ)
    return int(start.timestamp()), int((start + timedelta(days=1)).timestamp())


def channel_row(ch):
    cu = ch["stream"] if ch.get("catchup") else ""
    return {"channel_id": ch["channel_id"], "channel_number": ch["channel_number"], "name": ch["name"],
            "group_id": ch["group_id"], "group_name": next(c["name"] for p in D["products"] for c in p["categories"]
                                                           if c["id"] == ch["group_id"]),
            "icon": ch["icon"], "url_high": ch["stream"], "url_low": ch["stream"], "standard_url": "",
            "url_interactivetv": cu, "is_flussonic": 0, "is_dveo": 0, "drm_stream": "0",
            "akamai_token": ch.get("akamai_token", "true")}


def recording_row(r, now):
    p, ch = CHANNELS.get(r["channel_id"], (None, {}))
    svc = p and SERVICES[p["service_id"]]
    url = "https://cloudtv03.akamaized.net/%s/recordings/%s/%d/%d-%d.ts" % (
        svc["client"], svc["crm"], r["channel_id"], r["ut_start"], r["ut_end"]) if svc and r["ut_end"] < now else ""
    return {**{k: r[k] for k in ("pvr_id", "channel_id", "program_id", "program_name", "ut_start", "ut_end")},
            "channel_name": ch.get("name", ""), "channel_icon": ch.get("icon", ""),
            "url": url, "bitrate": ch.get("bitrate", 0)}


def recording_file(req, m, q):
    """The recording's file when hdnts (st~exp~acl~hmac, HMAC-SHA256 under the product's akamai_key) admits it."""
    p = CHANNELS.get(int(m.group(3)), (None,))[0]
    svc, t0, t1, now = p and SERVICES[p["service_id"]], int(m.group(4)), int(m.group(5)), int(time.time())
    fields, _, mac = q.get("hdnts", "").rpartition("~hmac=")
    token = dict(f.split("=", 1) for f in fields.split("~") if "=" in f)
    expect = p and hmac.new(bytes.fromhex(p["akamai_key"]), fields.encode(), "sha256").hexdigest()
    if (not svc or (svc["client"], svc["crm"]) != m.group(1, 2) or not t0 < t1 <= now
            or not hmac.compare_digest(mac, expect) or not token.get("st", "x").isdigit()
            or not int(token["st"]) <= now <= int(token.get("exp") or 0)
            or not m.group(0).startswith(token.get("acl", "").rstrip("*") or "*")):
        return req.reply(403, b"")
    req.reply(200, xtream_panel.vod_ts("recording ch=%s start=%d" % (m.group(3), t0), t1 - t0), "video/mp2t")


def storage(a, s):
    used = sum(r["ut_end"] - r["ut_start"] for r in s["recordings"]) / 3600.0
    return {"total": plan(a)["record_hours"], "used": round(used, 2), "total_hours": plan(a)["record_hours"]}


def device_rows(s, now):
    return [{"uuid": d["uuid"], "model": d["model"], "type": d["type"], "ip": d["ip"], "app_version": d["app_version"],
             "lease_left": max(0, d["lease_end"] - now)} for d in s["devices"]]


# ---- hosts ----
def authorize(req, path, q):
    m = re.fullmatch(r"/mappings/(.+)/settings/(services|settings)\.json", path)
    if m and m.group(2) == "services" and m.group(1) == D["super_bucket"]:
        return req.reply(200, j(json.dumps({k: s["url"] for k, s in SERVICES.items()})))
    if m and m.group(2) == "settings":
        s = next((s for s in SERVICES.values() if s["url"].split("://", 1)[-1].rstrip("/") == m.group(1)), None)
        if s:
            return req.reply(200, j(json.dumps({k: s[k] for k in ("client", "cms", "crm", "web_api_location")})))
    if path == "/encrypt.php" and q.get("CID"):
        c = seal(q["CID"])
        return req.reply(200, j({"CID": c, "": c}))
    if path == "/login.php":
        a = account_by_path(unseal(q.get("CID", "")), True)
        if a is None:
            return req.reply(200, j({"CID": ""}))
        c = seal("session|%s|%d" % (akey(a), int(time.time()) + 3600))
        return req.reply(200, j({"CID": c, "": c}))
    req.reply(404, b"")


def getfile(req, q):
    m = re.fullmatch(r"path=(.*)~token=(.*)", unseal(q.get("CID", "")) or "")
    a = m and account_by_path(m.group(1), False)
    sess = (unseal(m.group(2)) or "").split("|") if m else []
    if not a or len(sess) != 4 or "|".join(sess[1:3]) != akey(a) or int(sess[3]) < time.time():
        return req.reply(403, b"")
    with _lock:
        st = load_state()
        s = acct_state(st, a)
        save_state(st)
    now = int(time.time())
    obj = {"products": {"productid": a["products"][0] if a["products"] else 0},
           "profiles": a.get("profiles", []),
           "recordings": [recording_row(r, now) for r in s["recordings"]], "storage": storage(a, s)}
    req.reply(200, j(json.dumps(obj)))


def web_api(req, svc, op, q):
    a = next((a for a in D["accounts"] if a["service_id"] == svc["service_id"] and a["username"] == q.get("userid")
              and a["password"] == q.get("password")), None)
    if a is None:
        return req.reply(401, b"", "text/plain")
    if q.get("cmsService", svc["cms"]) != svc["cms"] or q.get("crmService", svc["crm"]) != svc["crm"]:
        return req.reply(400, b"", "text/plain")
    now = int(time.time())
    with _lock:
        st = load_state()
        s = acct_state(st, a)
        try:
            if op == "setCloudPVR":
                cid, t0, t1 = int(q["channel_id"]), int(q["ut_start"]), int(q["ut_end"])
                p = CHANNELS.get(cid, (None,))[0]
                hours = sum(r["ut_end"] - r["ut_start"] for r in s["recordings"]) / 3600.0 + (t1 - t0) / 3600.0
                if (p is None or p["product_id"] not in a["products"] or t1 <= max(t0, now)
                        or hours > plan(a)["record_hours"]):
                    return req.reply(200, b"Not Approved", "text/plain")
                s["recordings"].append(dict(pvr_id=s["next_pvr"], channel_id=cid, program_name=q.get("progam_name", ""),
                                            ut_start=t0, ut_end=t1, program_id=program_at(cid, t0 + 120)))
                s["next_pvr"] += 1
                save_state(st)
                return req.reply(200, b"Approved", "text/plain")
            if op == "deleteCloudPVR":
                keep = [r for r in s["recordings"] if str(r["pvr_id"]) != q.get("item_id")]
                if len(keep) == len(s["recordings"]):
                    return req.reply(404, b"", "text/plain")
                s["recordings"] = keep
                save_state(st)
                return req.reply(200, b"Deleted", "text/plain")
            s["devices"] = [d for d in s["devices"] if d["lease_end"] > now - 7 * 86400]
            status, uuid = "Approved", q.get("uuid", "")
            if op == "setDevice":
                live = [d for d in s["devices"] if d["lease_end"] > now and d["uuid"] != uuid]
                if not uuid or len(live) >= plan(a)["devices"]:
                    status = "Not Approved"
                else:
                    s["devices"] = [d for d in s["devices"] if d["uuid"] != uuid] + [dict(
                        uuid=uuid, model=q.get("model", ""), type=q.get("type", ""), ip=req.client_address[0],
                        app_version=q.get("app_version", ""), lease_end=int(q.get("ut_end") or now + 600))]
            elif op == "deleteDevice":
                keep = [d for d in s["devices"] if d["uuid"] != uuid]
                status = "Approved" if len(keep) < len(s["devices"]) else "Not Found"
                s["devices"] = keep
            elif op != "getDevices":
                return req.reply(404, b"", "text/plain")
            save_state(st)
        except (KeyError, ValueError):
            return req.reply(400, b"", "text/plain")
    req.reply(404 if status == "Not Found" else 200, j({"status": status, "limit": plan(a)["devices"], "server_time": now, "devices": device_rows(s, now)}))


def cdn(req, path, q):
    m = re.fullmatch(r"/([^/]+)/recordings/([^/]+)/(\d+)/(\d+)-(\d+)\.ts", path)
    if m:
        return recording_file(req, m, q)
    m = re.fullmatch(r"/([^/]+)/jsons/([^/]+)/(?:(\d\d_\d\d_\d{4})_)?(\d+)_product_(v2|channels_v2|epg_v4|catchup)\.json", path)
    p = m and PRODUCTS.get(int(m.group(4)))
    svc = p and SERVICES[p["service_id"]]
    if not p or (svc["client"], svc["crm"]) != m.group(1, 2) or (m.group(3) is None) != (m.group(5) in ("v2", "channels_v2")):
        return req.reply(404, b"")
    kind, now = m.group(5), int(time.time())
    if kind == "v2":
        return req.reply(200, j(json.dumps({k: p[k] for k in ("akamai_key", "akamai_legacy_key", "product_has_epg", "catchup_days")})))
    if kind == "channels_v2":
        tv = [{"id": c["id"], "name": c["name"], "position": c["position"],
               "channels": [channel_row(ch) for ch in p["channels"] if ch["group_id"] == c["id"]]} for c in p["categories"]]
        return req.reply(200, j({"ServerTime": str(now), "tv": tv}))
    win = day_window(m.group(3), p)
    if win is None or not p["product_has_epg"]:
        return req.reply(404, b"")
    chans = []
    for ch in p["channels"]:
        progs = schedule(ch, *win)
        if kind == "catchup":
            if not ch.get("catchup"):
                continue
            progs = [x for x in progs if x["e"] <= now and x["s"] >= now - p["catchup_days"] * 86400]
        chans.append({"id": ch["channel_id"], "name": ch["name"], "is_dveo": 0, "is_flussonic": 0, "epgdata": progs})
    req.reply(200, j({"channels": chans}))


def tvms(req, path, q, body):
    if path == "/setprofile" and req.command == "POST":
        try:
            doc = json.loads(body)
            q, profiles = doc, doc["document_data"]["profile"]
            assert isinstance(profiles, list) and all(isinstance(p, dict) for p in profiles)
        except (ValueError, KeyError, TypeError, AssertionError):
            return req.reply(400, j({"error": "bad document"}))
    elif path != "/getprofile":
        return req.reply(404, b"")
    coll, key = q.get("collection_key", ""), q.get("document_key", "")
    user, _, pw = key.removesuffix(".profile").partition(".")
    a = next((a for a in D["accounts"] if key.endswith(".profile") and alnum(a["username"]) == user and a["password"] == pw
              and "%s.%s" % (SERVICES[a["service_id"]]["client"], SERVICES[a["service_id"]]["crm"]) == coll), None)
    if a is None:
        return req.reply(403, j({"error": "unknown document"}))
    with _lock:
        st = load_state()
        if path == "/setprofile":
            st["profiles"][coll + "|" + key] = profiles
            save_state(st)
            return req.reply(200, j({"status": "ok"}))
        profiles = st["profiles"].get(coll + "|" + key, a.get("tvms_profiles"))
    req.reply(200, j({} if profiles is None else {"profile": profiles}))


def handle(req, path, query, body):
    host = (req.headers.get("Host") or "").split(":")[0].lower()
    if host == "authorize.akamaized.net":
        return authorize(req, path, query)
    if host == "devices.tvms.io":
        return tvms(req, path, query, body)
    if host == "cloudtv.akamaized.net":
        if path == "/getfile.php":
            return getfile(req, query)
        m = re.fullmatch(r"/([^/]+)/images/([^/]+)/([^/]+)", path)
        if m and any((s["client"], s["cms"]) == m.group(1, 2) for s in SERVICES.values()) \
                and any(c["icon"] == m.group(3) for _, c in CHANNELS.values()):
            return req.reply(200, xtream_panel.png(m.group(3)), "image/png")
        for svc in SERVICES.values():
            api_host, _, prefix = svc["web_api_location"].split("://", 1)[-1].partition("/")
            prefix = "/" + (prefix.strip("/") + "/" if prefix.strip("/") else "") + "device/"
            if api_host == host and path.startswith(prefix):
                return web_api(req, svc, path[len(prefix):], query)
    return cdn(req, path, query)
