"""Stand-in for Emby Connect (https://connect.emby.media/service/, HOSTS.md section 5), for the tests and
the start command. Served by stubs/serve.py for the host connect.emby.media.

Accounts come from stubs/data/connect.json; the servers each account may use come from the Emby server
data files it names (stubs/data/emby.json): a server is listed for a Connect user when one of its users
carries that connect_user_id, with the server's name, id and Connect access key and the Url/LocalAddress
given in connect.json. Access tokens and PINs are kept in memory.
  POST user/authenticate   form nameOrEmail (name or e-mail, any case), rawpw -> {AccessToken, User{Id,Name,Email}}
  POST pin                 form deviceId -> {Pin, DeviceId, IsConfirmed, IsExpired} (expires after pin_ttl_seconds)
  GET  pin?deviceId=&pin=  the PIN's state
  POST pin/confirm         form pin, nameOrEmail, rawpw: what a person does on the Connect website to approve
                           the PIN shown on the TV (for tests; the app never calls it)
  POST pin/authenticate    form deviceId, pin -> {AccessToken, UserId} once confirmed (single use)
  GET  servers?userId=     header X-Connect-UserToken -> [{SystemId, Name, Url, LocalAddress, AccessKey, UserType}]
Every call needs the X-Application header (400 without). Wrong credentials or token: 401; unknown PIN: 404;
unconfirmed or expired PIN on pin/authenticate: 400.
"""
import json, os, secrets, threading, time
from urllib.parse import parse_qs

HOSTS = ["connect.emby.media"]
DATA = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "data")
_lock = threading.Lock()
_tokens = {}  # access token -> Connect user id
_pins = {}    # pin -> {"device", "created", "user" (confirming user id or None)}


def _data():
    with open(os.path.join(DATA, "connect.json"), encoding="utf-8") as f:
        return json.load(f)


def _user(data, name_or_email, password):
    key = (name_or_email or "").strip().lower()
    user = next((u for u in data["users"] if key and key in (u["name"].lower(), u["email"].lower())), None)
    return user if user is not None and user["password"] == password else None


def _pin_json(pin, p, ttl):
    return {"Pin": pin, "DeviceId": p["device"], "IsConfirmed": p["user"] is not None,
            "IsExpired": time.time() - p["created"] > ttl}


def _servers(data, user_id):
    out = []
    for s in data["servers"]:
        with open(os.path.join(DATA, s["data"]), encoding="utf-8") as f:
            emby = json.load(f)
        if any(u.get("connect_user_id") == user_id for u in emby["users"]):
            server = emby["server"]
            out.append({"SystemId": server["id"], "Name": server["name"], "Url": s["url"],
                        "LocalAddress": s.get("local_address"), "AccessKey": server["connect_access_key"],
                        "UserType": "LinkedUser"})
    return out


def handle(req, path, query, body):
    if not req.headers.get("X-Application"):
        return req.reply(400, b"")
    data, form = _data(), {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace")).items()}
    ttl = data.get("pin_ttl_seconds", 600)
    route = (req.command, path.rstrip("/"))
    if route == ("POST", "/service/user/authenticate"):
        user = _user(data, form.get("nameOrEmail"), form.get("rawpw", ""))
        if user is None:
            return req.reply(401, b"")
        token = secrets.token_hex(16)
        with _lock:
            _tokens[token] = user["id"]
        return _json(req, {"AccessToken": token, "User": {"Id": user["id"], "Name": user["name"], "Email": user["email"]}})
    if route == ("POST", "/service/pin"):
        if not form.get("deviceId"):
            return req.reply(400, b"")
        with _lock:
            for old in [k for k, p in _pins.items() if time.time() - p["created"] > ttl]:
                del _pins[old]
            pin = "%06d" % secrets.randbelow(10 ** 6)
            while pin in _pins:
                pin = "%06d" % secrets.randbelow(10 ** 6)
            _pins[pin] = {"device": form["deviceId"], "created": time.time(), "user": None}
            return _json(req, _pin_json(pin, _pins[pin], ttl))
    if route == ("GET", "/service/pin"):
        p = _pins.get(query.get("pin", ""))
        if p is None or p["device"] != query.get("deviceId"):
            return req.reply(404, b"")
        return _json(req, _pin_json(query["pin"], p, ttl))
    if route == ("POST", "/service/pin/confirm"):
        user, p = _user(data, form.get("nameOrEmail"), form.get("rawpw", "")), _pins.get(form.get("pin", ""))
        if user is None:
            return req.reply(401, b"")
        if p is None or time.time() - p["created"] > ttl:
            return req.reply(404, b"")
        p["user"] = user["id"]
        return _json(req, _pin_json(form["pin"], p, ttl))
    if route == ("POST", "/service/pin/authenticate"):
        pin = form.get("pin", "")
        p = _pins.get(pin)
        if p is None or p["device"] != form.get("deviceId"):
            return req.reply(404, b"")
        if p["user"] is None or time.time() - p["created"] > ttl:
            return req.reply(400, b"")
        token = secrets.token_hex(16)
        with _lock:
            _pins.pop(pin, None)
            _tokens[token] = p["user"]
        return _json(req, {"AccessToken": token, "UserId": p["user"]})
    if route == ("GET", "/service/servers"):
        user_id = query.get("userId", "")
        if not user_id or _tokens.get(req.headers.get("X-Connect-UserToken") or "") != user_id:
            return req.reply(401, b"")
        return _json(req, _servers(data, user_id))
    req.reply(404, b"")


def _json(req, obj):
    req.reply(200, json.dumps(obj).encode())
