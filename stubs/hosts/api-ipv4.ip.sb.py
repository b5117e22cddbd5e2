"""Stand-in for api-ipv4.ip.sb (local replacement, not the real service).

GET /ip            -> the address the request came from, as plain text.
GET /geoip/{ip}    -> JSON in ip.sb's shape, looked up in the small range table data/ipgeo.json
                      (a few well-known public ranges); other valid IPs get only "ip" (and
                      "organization" for reserved ranges), an invalid IP gets HTTP 400.
"""
import ipaddress
import json
import os

_TABLE = json.load(open(os.path.join(os.path.dirname(__file__), "..", "data", "ipgeo.json"), encoding="utf-8"))
_FIELDS = ["country", "country_code", "region", "city", "isp", "organization", "asn", "asn_organization",
           "timezone", "latitude", "longitude"]


def handle(req):
    if req.path.rstrip("/") == "/ip":
        return 200, "text/plain", req.client + "\n"
    if req.path.startswith("/geoip/"):
        raw = req.path[len("/geoip/"):].strip("/")
        try:
            ip = ipaddress.IPv4Address(raw)
        except ValueError:
            return 400, "application/json", {"code": 400, "message": "Invalid IP address: " + raw}
        out = {"ip": str(ip)}
        for row in _TABLE:
            if ip in ipaddress.IPv4Network(row[0]):
                out.update(zip(_FIELDS, row[1:]))
                break
        else:
            if not ip.is_global:
                out["organization"] = "Reserved / private range"
        return 200, "application/json", out
    return 404, "application/json", {"code": 404, "message": "Not Found"}
