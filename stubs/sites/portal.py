"""Stand-in for the provider portal (portal.example: pairing, refresh and sync), for the tests and the
start command. Accounts, one-time codes and pre-registered devices come from stubs/data/portal.json.
  POST /api/v1/device-pair  {"code","device"}: a code is consumed once and mints a device (refresh and
        device tokens); {"refreshToken","device"}: a known refresh or device token gets the account's
        current services. Both answer the PairResponse (xtreams, emby, sync, branding, refreshToken).
        Unknown code 404, too many wrong codes 429, inactive account 403, refresh of an unknown token
        401, of a revoked device 401 {"revoked": true} (revoked in the data, or listed by refresh or
        device token in target/stubs-state/portal-revoked.json), no services on refresh 404.
  POST /sync  {"token", resume, favTitles, favChannels, reminders, recentChannels, del}: merged per
        account (newest timestamp per key wins, a tombstone at least as new deletes, tombstones keep
        their newest time) and answered with the merged state, its del maps and serverNow.
State (consumed codes, minted devices, synced data) is kept in memory."""
import json, os, secrets, threading, time

HOSTS = ["portal.example"]
HERE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
STATE = os.path.join(os.path.dirname(HERE), "target", "stubs-state")
_lock = threading.Lock()
_used_codes, _minted, _failures, _synced = set(), [], [], {}
# section -> (key of an entry, its timestamp field, cap)
SECTIONS = {
    "resume": (lambda e: e["key"], "updatedAt", 500),
    "favTitles": (lambda e: "%s|%s|%s" % (e["source"], e.get("sourceAccountId") or "", e["id"]), "favoritedAt", 1000),
    "favChannels": (lambda e: "%s|%s" % (e["accountKey"], e["streamId"]), "addedAt", 1000),
    "reminders": (lambda e: "%s|%s|%s" % (e["accountKey"], e["streamId"], e["startMs"]), "addedAt", 500),
    "recentChannels": (lambda e: "%s|%s" % (e["accountKey"], e["streamId"]), "lastWatchedAt", 1000),
}


def data():
    with open(os.path.join(HERE, "data", "portal.json"), encoding="utf-8") as f:
        return json.load(f)


def send(req, status, obj):
    req.reply(status, json.dumps(obj).encode())


def revoked(device):
    path = os.path.join(STATE, "portal-revoked.json")
    listed = []
    if os.path.exists(path):
        with open(path) as f:
            listed = json.load(f)
    return device.get("revoked") or device["refreshToken"] in listed or device["deviceToken"] in listed


def device_for(d, token):
    with _lock:
        devices = d["devices"] + _minted
    return next((x for x in devices if token and token in (x["refreshToken"], x["deviceToken"])), None)


def services(d, account_id, device):
    acct = d["accounts"][account_id]
    out = {"name": d["name"], "portalId": d["portalId"], "xtreams": acct.get("xtreams", []),
           "sync": {"deviceToken": device["deviceToken"], "customerRef": acct["customerRef"], "syncBase": d["syncBase"]},
           "branding": d["branding"], "refreshToken": device["refreshToken"]}
    for k in ("emby", "cloudtvs"):
        if k in acct:
            out[k] = acct[k]
    return out


def pair(req, d, r):
    if not isinstance(r.get("device"), dict):
        return send(req, 400, {"error": "device required"})
    now = time.time()
    if "code" in r:
        with _lock:
            _failures[:] = [t for t in _failures if t > now - 60]
            if len(_failures) >= d["maxFailedCodesPerMinute"]:
                return send(req, 429, {"error": "too many attempts"})
            entry = next((c for c in d["codes"] if c["code"] == str(r["code"]).strip()), None)
            if entry is None or entry["code"] in _used_codes:
                _failures.append(now)
                return send(req, 404, {"error": "code not recognized"})
            if not d["accounts"][entry["account"]].get("active"):
                return send(req, 403, {"error": "account not active"})
            _used_codes.add(entry["code"])
            device = {"refreshToken": "rt-" + secrets.token_hex(16), "deviceToken": "dt-" + secrets.token_hex(16),
                      "account": entry["account"], "device": r["device"]}
            _minted.append(device)
        return send(req, 200, services(d, entry["account"], device))
    token = r.get("refreshToken")
    if not isinstance(token, str) or not token.strip():
        return send(req, 400, {"error": "code or refreshToken required"})
    device = device_for(d, token)
    if device is None:
        return send(req, 401, {"error": "unknown device"})
    if revoked(device):
        return send(req, 401, {"revoked": True})
    acct = d["accounts"][device["account"]]
    if not acct.get("active"):
        return send(req, 403, {"error": "account not active"})
    if not (acct.get("xtreams") or acct.get("emby") or acct.get("cloudtvs")):
        return send(req, 404, {"error": "no services"})
    send(req, 200, services(d, device["account"], device))


def sync(req, d, r):
    device = device_for(d, r.get("token"))
    if device is None or device["deviceToken"] != r.get("token") or revoked(device):
        return send(req, 401, {"error": "unknown device token"})
    dels = r.get("del") or {}
    if not isinstance(dels, dict) or any(not isinstance(r.get(s, []), list) for s in SECTIONS):
        return send(req, 400, {"error": "malformed push"})
    now_ms = int(time.time() * 1000)
    out = {"del": {}}
    with _lock:
        state = _synced.setdefault(device["account"], {s: ({}, {}) for s in SECTIONS})
        for name, (key, ts, cap) in SECTIONS.items():
            live, tombs = state[name]
            for k, t in (dels.get(name) or {}).items():
                if isinstance(t, int) and t > tombs.get(k, -1):
                    tombs[k] = t
            for e in r.get(name, []):
                try:
                    k, t = key(e), int(e.get(ts, 0))
                except (KeyError, TypeError, ValueError, AttributeError):
                    continue  # an entry without its key fields is skipped
                if k not in live or t >= int(live[k].get(ts, 0)):
                    live[k] = e
            for k in [k for k, e in live.items() if tombs.get(k, -1) >= int(e.get(ts, 0))
                      or (name == "reminders" and e.get("stopMs", 0) <= now_ms)]:
                del live[k]
            out[name] = sorted(live.values(), key=lambda e: -int(e.get(ts, 0)))[:cap]
            out["del"][name] = dict(sorted(tombs.items(), key=lambda kv: -kv[1])[:cap])
    out["serverNow"] = now_ms
    send(req, 200, out)


def handle(req, path, query, body):
    if req.command != "POST" or path not in ("/api/v1/device-pair", "/sync"):
        return send(req, 404, {"error": "not found"})
    try:
        r = json.loads(body)
        assert isinstance(r, dict)
    except (ValueError, AssertionError):
        return send(req, 400, {"error": "JSON object expected"})
    (pair if path == "/api/v1/device-pair" else sync)(req, data(), r)
