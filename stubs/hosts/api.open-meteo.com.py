"""Stand-in for api.open-meteo.com (local replacement, not a forecast).

GET /v1/forecast?latitude=..&longitude=..&current=a,b,..&timezone=..
Answers in Open-Meteo's shape ("current" + "current_units"), but the values come from a simple
climate model of latitude, longitude, day of year and local hour (warmer near the equator and in
the afternoon, seasons flipped south of the equator), so the same place and time give the same
numbers. Out-of-range coordinates get HTTP 400 {"error": true, "reason": ...} as the real API does.
"""
import datetime
import math

UNITS = {"temperature_2m": "°C", "apparent_temperature": "°C", "relative_humidity_2m": "%",
         "wind_speed_10m": "km/h", "weather_code": "wmo code"}


def _zone(name):
    try:
        from zoneinfo import ZoneInfo
        return ZoneInfo(name)
    except Exception:
        return datetime.timezone(datetime.timedelta(hours=8)) if name == "Asia/Shanghai" else datetime.timezone.utc


def model(lat, lon, now):
    doy = now.timetuple().tm_yday
    season = math.cos(2 * math.pi * (doy - 200) / 365.0) * (1 if lat >= 0 else -1)
    temp = 27 - 0.42 * abs(lat) + 0.2 * abs(lat) * season + 4 * math.cos(2 * math.pi * (now.hour - 15) / 24.0)
    humidity = 55 + 30 * math.sin(math.radians(lon * 3 + lat * 2 + doy))
    wind = 6 + abs(lat) / 6 + 6 * abs(math.sin(math.radians(lon + doy * 7)))
    feels = temp - 0.07 * wind + 0.04 * (humidity - 50)
    if humidity > 82:
        code = 71 if temp < 0 else 61
    elif humidity > 70:
        code = 3
    elif humidity > 55:
        code = 2
    else:
        code = 0
    return {"temperature_2m": round(temp, 1), "relative_humidity_2m": int(round(humidity)),
            "apparent_temperature": round(feels, 1), "weather_code": code, "wind_speed_10m": round(wind, 1)}


def handle(req):
    if req.path.rstrip("/") != "/v1/forecast":
        return 404, "application/json", {"error": True, "reason": "Not Found"}
    try:
        lat, lon = float(req.arg("latitude")), float(req.arg("longitude"))
    except (TypeError, ValueError):
        return 400, "application/json", {"error": True, "reason": "Parameter 'latitude' and 'longitude' must be numbers"}
    if not -90 <= lat <= 90:
        return 400, "application/json", {"error": True, "reason": "Latitude must be in range of -90 to 90°. Given: %s." % lat}
    if not -180 <= lon <= 180:
        return 400, "application/json", {"error": True, "reason": "Longitude must be in range of -180 to 180°. Given: %s." % lon}
    tz = req.arg("timezone") or "GMT"
    now = datetime.datetime.now(_zone(tz)).replace(minute=0, second=0, microsecond=0)
    values = model(lat, lon, now)
    wanted = [k for k in (req.arg("current") or "").split(",") if k in values]
    cur = {"time": now.strftime("%Y-%m-%dT%H:%M"), "interval": 900}
    cur.update({k: values[k] for k in wanted})
    units = {"time": "iso8601", "interval": "seconds"}
    units.update({k: UNITS[k] for k in wanted})
    return 200, "application/json", {"latitude": lat, "longitude": lon, "timezone": tz,
                                     "current_units": units, "current": cur}
