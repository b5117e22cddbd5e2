"""Stand-in for the Meting music API at api.i-meto.com (local replacement, not the real service).

GET /meting/api?server=netease|tencent|kuwo&type=T&id=ID answers from the catalogue in
data/music.json, in Meting's JSON format:
  type=search    id=keyword, page (1-based), limit -> [{id, name, artist[], album, pic_id, url_id,
                 lyric_id, source, duration}] of the tracks whose name/artist/album hold every word
  type=playlist  id=playlist id -> its tracks (unknown id -> [])
  type=playlists id=tag -> [{id, name, cover, trackCount, creator, desc, plays}] carrying that tag
  type=url       id=track id, br=128|320 -> {url, size, br, preview}; vip or unknown track -> url ""
  type=lrc       id=track id -> {lyric: LRC with the track's lines spread over its duration, tlyric}
  type=pic       id=pic id -> a PNG cover in a colour computed from the id
GET /meting/audio/SERVER/ID.wav?br=B -> a real WAV: sine-tone melody computed from the id, 16 kHz
(br 320) or 8 kHz (br 128), the track's duration (a 3 s clip for preview tracks).
"""
import json
import math
import os
import struct
import zlib
from urllib.parse import quote

HOST = "https://api.i-meto.com"
_CAT = json.load(open(os.path.join(os.path.dirname(__file__), "..", "data", "music.json"), encoding="utf-8"))


def _seed(s):
    return zlib.crc32(s.encode("utf-8"))


def _track(server, tid):
    return next((t for t in _CAT.get(server, {}).get("tracks", []) if t["id"] == tid), None)


def _meting(server, t):
    return {"id": t["id"], "name": t["name"], "artist": t["artist"], "album": t["album"],
            "pic_id": "%s-%s" % (server, t["id"]), "url_id": t["id"], "lyric_id": t["id"],
            "source": server, "duration": t["duration"]}


def _wav(server, t, br):
    rate = 16000 if br >= 320 else 8000
    secs = 3 if t.get("preview") else t["duration"]
    scale = [0, 2, 4, 7, 9, 12]  # pentatonic steps above A3
    seed, n = _seed(server + t["id"]), rate * secs
    frames = bytearray()
    for i in range(n):
        note = i // (rate // 2)  # half-second notes
        f = 220.0 * 2 ** (scale[(seed >> (note % 24)) % len(scale)] / 12.0)
        frames += struct.pack("<h", int(9000 * math.sin(2 * math.pi * f * i / rate)))
    head = struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + len(frames), b"WAVE", b"fmt ", 16, 1, 1,
                       rate, rate * 2, 2, 16, b"data", len(frames))
    return head + bytes(frames)


def _png(pid, size=64):
    c = _seed(pid)
    rgb = bytes([(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF])
    raw = b"".join(b"\0" + rgb * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def _lrc(t):
    step = t["duration"] / max(1, len(t["lines"]))
    out = ["[ti:%s]" % t["name"], "[ar:%s]" % " / ".join(t["artist"])]
    for i, line in enumerate(t["lines"]):
        ms = int(i * step * 1000)
        out.append("[%02d:%02d.%02d]%s" % (ms // 60000, ms // 1000 % 60, ms % 1000 // 10, line))
    return "\n".join(out)


def handle(req):
    if req.path.startswith("/meting/audio/"):
        server, _, name = req.path[len("/meting/audio/"):].partition("/")
        t = _track(server, name[:-4]) if name.endswith(".wav") else None
        if t is None or t.get("vip"):
            return 404, "text/plain", "no such track"
        return 200, "audio/wav", _wav(server, t, int(req.arg("br", "320")))
    if req.path.rstrip("/") != "/meting/api":
        return 404, "application/json", {"error": "not found"}
    server, kind, ident = req.arg("server", "netease"), req.arg("type", ""), req.arg("id", "")
    if server not in _CAT:
        return 400, "application/json", {"error": "unknown server"}
    cat = _CAT[server]
    if kind == "search":
        words = ident.lower().split()
        hits = [t for t in cat["tracks"] if words and all(
            w in (t["name"] + " " + " ".join(t["artist"]) + " " + t["album"]).lower() for w in words)]
        limit = max(1, int(req.arg("limit", "30")))
        page = max(1, int(req.arg("page", "1")))
        return 200, "application/json", [_meting(server, t) for t in hits[(page - 1) * limit:page * limit]]
    if kind == "playlist":
        pl = next((p for p in cat["playlists"] if p["id"] == ident), None)
        tracks = [_track(server, i) for i in (pl["tracks"] if pl else [])]
        return 200, "application/json", [_meting(server, t) for t in tracks if t]
    if kind == "playlists":
        return 200, "application/json", [
            {"id": p["id"], "name": p["name"], "cover": HOST + "/meting/api?server=%s&type=pic&id=%s-pl%s" % (server, server, p["id"]),
             "trackCount": len(p["tracks"]), "creator": p["creator"], "desc": p["desc"], "plays": p["plays"]}
            for p in cat["playlists"] if ident in p["tags"]]
    if kind == "url":
        t = _track(server, ident)
        br = 320 if req.arg("br", "320") == "320" else 128
        if t is None or t.get("vip"):
            return 200, "application/json", {"url": "", "size": 0, "br": -1}
        return 200, "application/json", {
            "url": HOST + "/meting/audio/%s/%s.wav?br=%d" % (server, quote(t["id"]), br),
            "size": len(_wav(server, t, br)), "br": br, "preview": bool(t.get("preview"))}
    if kind == "lrc":
        t = _track(server, ident)
        return 200, "application/json", {"lyric": _lrc(t) if t else "", "tlyric": ""}
    if kind == "pic":
        return 200, "image/png", _png(ident)
    return 400, "application/json", {"error": "unknown type '%s'" % kind}
