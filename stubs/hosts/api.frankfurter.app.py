"""Stand-in for api.frankfurter.app (local replacement, not the real service).

GET /latest?from=USD&to=CNY[,JPY]&amount=1 -> {"amount", "base", "date", "rates"} like Frankfurter.
Cross rates are computed from the EUR reference table in data/rates.json (a fixed snapshot, see its
"date"); an unknown currency gets HTTP 404 {"message": "not found"} as the real API does.
"""
import json
import os

_DATA = json.load(open(os.path.join(os.path.dirname(__file__), "..", "data", "rates.json"), encoding="utf-8"))


def handle(req):
    if req.path.rstrip("/") != "/latest":
        return 404, "application/json", {"message": "not found"}
    eur = dict(_DATA["rates"], EUR=1.0)
    base = (req.arg("from") or req.arg("base") or "EUR").upper()
    to = [c for c in (req.arg("to") or "").upper().split(",") if c] or [c for c in eur if c != base]
    try:
        amount = float(req.arg("amount") or 1)
    except ValueError:
        return 422, "application/json", {"message": "invalid amount"}
    if base not in eur or any(c not in eur for c in to):
        return 404, "application/json", {"message": "not found"}
    rates = {c: round(amount * eur[c] / eur[base], 5) for c in to if c != base}
    return 200, "application/json", {"amount": amount, "base": base, "date": _DATA["date"], "rates": rates}
