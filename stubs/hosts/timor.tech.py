"""Stand-in for timor.tech's holiday API (local replacement, not the real service).

GET /api/holiday/info/YYYY-MM-DD -> {"code": 0, "type": {"type", "name", "week"}, "holiday": ...}
in timor.tech's shape (type 0 workday, 1 weekend, 2 holiday, 3 make-up workday). Days off and
make-up workdays come from data/holidays.json (the State Council schedule for the years listed
there); other dates are workday/weekend by their weekday. A date that does not parse gets HTTP 400.
"""
import datetime
import json
import os

_DAYS = json.load(open(os.path.join(os.path.dirname(__file__), "..", "data", "holidays.json"), encoding="utf-8"))
WEEK = "一二三四五六日"


def handle(req):
    if not req.path.startswith("/api/holiday/info/"):
        return 404, "application/json", {"code": -1, "msg": "not found"}
    raw = req.path.rsplit("/", 1)[1]
    try:
        y, m, d = (int(p) for p in raw.split("-"))
        day = datetime.date(y, m, d)
    except ValueError:
        return 400, "application/json", {"code": -1, "msg": "日期格式不对：" + raw}
    key = day.isoformat()
    week = day.isoweekday()
    entry = _DAYS.get(key)  # [name, wage, off]
    if entry:
        name, wage, off = entry
        t = {"type": 2 if off else 3, "name": name, "week": week}
        h = {"holiday": off, "name": name, "wage": wage, "date": key}
        return 200, "application/json", {"code": 0, "type": t, "holiday": h}
    t = {"type": 1 if week >= 6 else 0, "name": "周" + WEEK[week - 1], "week": week}
    return 200, "application/json", {"code": 0, "type": t, "holiday": None}
