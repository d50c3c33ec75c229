#!/usr/bin/env python3
"""Starts the stand-ins for the remote hosts the app talks to, for the tests and the start command.

- The Xtream panel (xtream_panel.py) on http://127.0.0.1:18080.
- The Emby media server (emby_server.py) on http://127.0.0.1:18096.
- Every site module in sites/ on https://127.0.0.1:443, chosen by the request's Host; the
  hostnames the code names reach it through stubs/hosts (-Djdk.net.hosts.file), and its
  certificate comes from the test CA that tls.sh makes (target/stubs-tls).
- A private Samba smbd (smb.sh) on 127.0.0.1:445 with the share //127.0.0.1/recordings
  (dvr/dvr-pass); stopped again with the servers if this run started it.
Listens on 127.0.0.1 only. Prints "stand-ins ready" once every server listens; runs until killed,
or with --until-stdin-closes until its standard input ends (the test JVM that started it is gone,
even when it crashed and ran no shutdown hook).
Site state that tests may change lives in target/stubs-state (see each site).
"""
import argparse, importlib, os, pkgutil, signal, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
sys.path.insert(0, HERE)

SITES = {}
for info in pkgutil.iter_modules([os.path.join(HERE, "sites")]):
    module = importlib.import_module("sites." + info.name)
    for host in module.HOSTS:
        SITES[host] = module


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def dispatch(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        site = SITES.get(host)
        url = urlsplit(self.path)
        if site is None:
            return self.reply(404, b"")
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        site.handle(self, url.path, {k: v[0] for k, v in parse_qs(url.query).items()}, body)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = dispatch

    def reply(self, status, body, content_type="application/json", headers=None):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--https-port", type=int, default=443)
    parser.add_argument("--xtream-port", type=int, default=18080)
    parser.add_argument("--emby-port", type=int, default=18096)
    parser.add_argument("--tls", default=os.path.join(ROOT, "target", "stubs-tls"))
    parser.add_argument("--until-stdin-closes", action="store_true")
    args = parser.parse_args()
    subprocess.run(["bash", os.path.join(HERE, "tls.sh"), args.tls], check=True)
    os.makedirs(os.path.join(ROOT, "target", "stubs-state"), exist_ok=True)
    smb = subprocess.run(["bash", os.path.join(HERE, "smb.sh")], check=True,
                         stdout=subprocess.PIPE, text=True).stdout

    children = []
    for script, port, data in (("xtream_panel.py", args.xtream_port, "xtream_catalog.json"),
                               ("emby_server.py", args.emby_port, "emby.json")):
        child = subprocess.Popen(
            [sys.executable, os.path.join(HERE, script), "--port", str(port),
             "--data", os.path.join(HERE, "data", data)],
            stdout=subprocess.PIPE, text=True)
        child.stdout.readline()
        children.append(child)

    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(args.tls, "server.pem"), os.path.join(args.tls, "server.key"))
    server = ThreadingHTTPServer(("127.0.0.1", args.https_port), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True)

    def stop(*_):
        for child in children:
            child.terminate()
        if "already running" not in smb:
            subprocess.run(["bash", os.path.join(HERE, "smb.sh"), "stop"])
        threading.Thread(target=server.shutdown).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    if args.until_stdin_closes:
        threading.Thread(target=lambda: (sys.stdin.buffer.read(), stop()), daemon=True).start()
    print("stand-ins ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
