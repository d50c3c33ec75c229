"""Stand-in for the app's update host (updates.example, R.string.update_manifest_url): serves the
update manifest and the APK it names. The release comes from stubs/data/update.json, or from
target/stubs-state/update.json when a test writes one; the APK is built with aapt for that
versionCode, and the manifest's sha256 and size are computed from it."""
import hashlib, json, os, subprocess, threading

HOSTS = ["updates.example"]
HERE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
STATE = os.path.join(os.path.dirname(HERE), "target", "stubs-state")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
_lock = threading.Lock()


def release():
    path = os.path.join(STATE, "update.json")
    if not os.path.exists(path):
        path = os.path.join(HERE, "data", "update.json")
    with open(path) as f:
        return json.load(f)


def apk(rel):
    """Builds (once per version) a minimal APK of package com.solrivia.app for the release."""
    out = os.path.join(STATE, "solrivia-%d.apk" % rel["versionCode"])
    with _lock:
        if not os.path.exists(out):
            folder = os.path.join(STATE, "update-%d" % rel["versionCode"])
            os.makedirs(folder, exist_ok=True)
            manifest = os.path.join(folder, "AndroidManifest.xml")
            with open(manifest, "w") as f:
                f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" '
                        'package="com.solrivia.app" android:versionCode="%d" android:versionName="%s">'
                        '<application/></manifest>' % (rel["versionCode"], rel["versionName"]))
            subprocess.run(["aapt", "package", "-f", "-M", manifest, "-I", FRAMEWORK, "-F", out], check=True)
    with open(out, "rb") as f:
        return f.read()


def handle(req, path, query, body):
    rel = release()
    if path == "/solrivia/update.json":
        data = apk(rel)
        manifest = dict(rel)
        manifest["apkUrl"] = "https://updates.example/solrivia/solrivia-%d.apk" % rel["versionCode"]
        manifest.setdefault("sha256", hashlib.sha256(data).hexdigest())
        manifest["size"] = len(data)
        return req.reply(200, json.dumps(manifest).encode())
    if path == "/solrivia/solrivia-%d.apk" % rel["versionCode"]:
        return req.reply(200, apk(rel), "application/vnd.android.package-archive")
    req.reply(404, b"")
