"""Stand-in for TMDB's image host (image.tmdb.org), for the tests and the start command.
GET /t/p/{w<width>}/{name}.{png|jpg|jpeg} answers a small PNG in one solid colour derived from the
name (width/10 pixels wide, 3:2 tall); anything else is 404."""
import hashlib, re, struct, zlib

HOSTS = ["image.tmdb.org"]
PATH_RE = re.compile(r"^/t/p/w(\d{2,4})/([A-Za-z0-9_-]{1,100})\.(png|jpg|jpeg)$")


def png(name, width, height):
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    raw = (b"\x00" + bytes([r, g, b]) * width) * height
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def handle(req, path, query, body):
    m = PATH_RE.match(path)
    if m is None or req.command not in ("GET", "HEAD"):
        return req.reply(404, b"", "text/plain")
    width = max(8, int(m.group(1)) // 10)
    req.reply(200, png(m.group(2), width, width * 3 // 2), "image/png", {"Cache-Control": "max-age=86400"})
