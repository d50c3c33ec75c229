"""Stand-in for the VPN list host (lists.example, the app's fallback list URL), for the tests and the start
command (HOSTS.md section 9). From stubs/data/vpn.json it serves:
  GET /vpnlist                 text, one "name,https://lists.example/configs/<file>" line per listed server
  GET /configs/<file>.ovpn     a plain OpenVPN client config (remote, proto, auth-user-pass, inline <ca>);
                               a server with "extra" directives (e.g. `up /bin/sh`) feeds the refusal path
  GET /configs/<file>.zip      a bundle of several servers' .ovpn files that reference a separate ca file
"""
import io, json, os, zipfile

HOSTS = ["lists.example"]
HERE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def data():
    with open(os.path.join(HERE, "data", "vpn.json"), encoding="utf-8") as f:
        return json.load(f)


def ovpn(d, s, ca_file=None):
    lines = ["client", "dev tun", "proto " + s["proto"], "remote %s %d" % (s["remote"], s["port"]),
             "resolv-retry infinite", "nobind", "persist-key", "persist-tun", "remote-cert-tls server",
             "cipher " + s["cipher"], "auth-user-pass", "verb 3", *s.get("extra", [])]
    lines += ["ca " + ca_file] if ca_file else ["<ca>", *d["ca_pem"], "</ca>"]
    return ("\n".join(lines) + "\n").encode()


def handle(req, path, query, body):
    d = data()
    if path == "/vpnlist":
        text = "\n".join("%s,https://lists.example/configs/%s" % (s["name"], s["file"]) for s in d["servers"] if s["listed"])
        return req.reply(200, text.encode(), "text/plain; charset=utf-8")
    name = path.removeprefix("/configs/") if path.startswith("/configs/") else None
    server = next((s for s in d["servers"] if s["file"] == name), None)
    if server:
        return req.reply(200, ovpn(d, server), "application/x-openvpn-profile")
    bundle = next((b for b in d["bundles"] if b["file"] == name), None)
    if bundle:
        out = io.BytesIO()
        with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
            for f in bundle["servers"]:
                z.writestr(f, ovpn(d, next(s for s in d["servers"] if s["file"] == f), bundle["ca_file"]))
            z.writestr(bundle["ca_file"], "\n".join(d["ca_pem"]) + "\n")
        return req.reply(200, out.getvalue(), "application/zip")
    req.reply(404, b"", "text/plain")
