"""Stand-in for dns.google's JSON resolver (local replacement, not live DNS).

GET /resolve?name=HOST&type=A|AAAA|CNAME|MX|TXT|NS -> {"Status", "Question", "Answer"?} in the
resolver's shape. Records come from the sample zone file data/dns.json (documentation addresses,
not the names' real records); an unknown name gets Status 3 (NXDOMAIN), a known name without that
record type gets Status 0 and no Answer, an unknown type gets HTTP 400.
"""
import json
import os

_ZONE = json.load(open(os.path.join(os.path.dirname(__file__), "..", "data", "dns.json"), encoding="utf-8"))
TYPES = {"A": 1, "NS": 2, "CNAME": 5, "MX": 15, "TXT": 16, "AAAA": 28}


def handle(req):
    if req.path.rstrip("/") != "/resolve":
        return 404, "application/json", {"error": "not found"}
    name = (req.arg("name") or "").strip().rstrip(".").lower()
    rtype = (req.arg("type") or "A").upper()
    if rtype.isdigit():
        rtype = next((k for k, v in TYPES.items() if str(v) == rtype), rtype)
    if not name or rtype not in TYPES:
        return 400, "application/json", {"error": "Invalid name or type"}
    out = {"Status": 0, "TC": False, "RD": True, "RA": True, "AD": False, "CD": False,
           "Question": [{"name": name + ".", "type": TYPES[rtype]}]}
    zone = _ZONE.get(name)
    if zone is None:
        out["Status"] = 3
        return 200, "application/json", out
    answers = [{"name": name + ".", "type": TYPES[rtype], "TTL": 300, "data": d} for d in zone.get(rtype, [])]
    if answers:
        out["Answer"] = answers
    return 200, "application/json", out
