"""Stand-in for www.traveldealz.ai's flight chat (local replacement: no real flights or prices).

POST /api/stream/flight-chat {"message", "sessionId", ...} with an X-API-Key header -> an SSE stream
of `data: {"type": "content", "content": "..."}` lines ending with `data: [DONE]`. The reply names
the cities it finds in the message (small table below) and computes their great-circle distance
and a rough flight time; it quotes no fares. A missing key -> 401, a missing message -> 400.
"""
import json
import math

CITIES = {"北京": ("PEK", 40.08, 116.58), "上海": ("SHA", 31.20, 121.34), "广州": ("CAN", 23.39, 113.30),
          "深圳": ("SZX", 22.64, 113.81), "成都": ("CTU", 30.58, 103.95), "香港": ("HKG", 22.31, 113.91),
          "台北": ("TPE", 25.08, 121.23), "东京": ("TYO", 35.55, 139.78), "大阪": ("OSA", 34.43, 135.23),
          "首尔": ("SEL", 37.46, 126.44), "曼谷": ("BKK", 13.69, 100.75), "新加坡": ("SIN", 1.36, 103.99),
          "伦敦": ("LON", 51.47, -0.45), "巴黎": ("PAR", 49.01, 2.55), "纽约": ("NYC", 40.64, -73.78),
          "洛杉矶": ("LAX", 33.94, -118.41), "悉尼": ("SYD", -33.95, 151.18)}


def km(a, b):
    p1, p2 = math.radians(a[1]), math.radians(b[1])
    dl = math.radians(b[2] - a[2])
    c = math.sin(p1) * math.sin(p2) + math.cos(p1) * math.cos(p2) * math.cos(dl)
    return 6371 * math.acos(max(-1.0, min(1.0, c)))


def reply(msg):
    found = sorted((msg.find(n), n) for n in CITIES if n in msg)
    yield "（本机替身服务，不查真实航班和票价）"
    if len(found) < 2:
        yield "没从「%s」里认出出发地和目的地两个城市，换个说法试试，比如「12月上海飞东京往返」。" % msg
        return
    (_, a), (_, b) = found[0], found[1]
    d = km(CITIES[a], CITIES[b])
    yield "识别到航线：%s(%s) → %s(%s)。" % (a, CITIES[a][0], b, CITIES[b][0])
    yield "大圆距离约 %d 公里，" % round(d)
    yield "直飞约 %.1f 小时。" % (d / 800 + 0.5)
    if "往返" in msg:
        yield "往返按两段计，约 %.1f 小时飞行。" % (2 * (d / 800 + 0.5))


def handle(req):
    if req.method != "POST" or req.path.rstrip("/") != "/api/stream/flight-chat":
        return 404, "application/json", {"error": "not found"}
    if not req.headers.get("X-API-Key"):
        return 401, "application/json", {"error": "missing X-API-Key"}
    try:
        msg = (req.json() or {})["message"].strip()
    except (ValueError, KeyError, TypeError, AttributeError):
        msg = ""
    if not msg:
        return 400, "application/json", {"error": "message is required"}
    events = ("data: %s\n\n" % json.dumps({"type": "content", "content": p}, ensure_ascii=False) for p in reply(msg))
    return 200, "text/event-stream", _then_done(events)


def _then_done(events):
    yield from events
    yield "data: [DONE]\n\n"
