"""Stand-in for the internet speed-test host (speed.cloudflare.com), for the tests and the start
command. GET /__down?bytes=N streams N zero bytes (capped at 25,000,000) in 64 KiB chunks;
POST /__up reads the upload and answers with how many bytes arrived."""
import json

HOSTS = ["speed.cloudflare.com"]
MAX_BYTES = 25_000_000
CHUNK = bytes(65536)


def handle(req, path, query, body):
    if path == "/__up" and req.command == "POST":
        return req.reply(200, json.dumps({"bytes": len(body)}).encode())
    if path != "/__down" or req.command not in ("GET", "HEAD"):
        return req.reply(404, b"", "text/plain")
    raw = query.get("bytes", "0")
    if not raw.isdigit():
        return req.reply(400, b"", "text/plain")
    n = min(int(raw), MAX_BYTES)
    req.send_response(200)
    req.send_header("Content-Type", "application/octet-stream")
    req.send_header("Content-Length", str(n))
    req.send_header("Cache-Control", "no-store")
    req.end_headers()
    if req.command == "HEAD":
        return
    try:
        while n > 0:
            req.wfile.write(CHUNK[:min(n, len(CHUNK))])
            n -= len(CHUNK)
    except (BrokenPipeError, ConnectionResetError):
        req.close_connection = True  # the client stopped reading (its time budget ran out)
