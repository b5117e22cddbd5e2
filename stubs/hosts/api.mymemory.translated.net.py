"""Stand-in for api.mymemory.translated.net (local replacement, not a real translator).

GET /get?q=TEXT&langpair=FROM|TO -> {"responseData": {"translatedText", "match"}, "responseStatus", ...}
in MyMemory's shape. Translates word by word with the small glossary data/glossary.json (one row per
word: zh, en, ja, fr); CJK text is split by longest match, other text by words. Words not in the
glossary stay as they are and lower "match". A bad langpair gets responseStatus 403 as the real API.
"""
import json
import os
import re

_ROWS = json.load(open(os.path.join(os.path.dirname(__file__), "..", "data", "glossary.json"), encoding="utf-8"))
_LANGS = _ROWS[0]
_WORDS = _ROWS[1:]
_CJK = ("zh", "ja")


def _tokens(text, lang, table):
    if lang in _CJK:
        out, i, longest = [], 0, max(map(len, table))
        while i < len(text):
            for n in range(min(longest, len(text) - i), 0, -1):
                if text[i:i + n] in table:
                    out.append(text[i:i + n]); i += n; break
            else:
                out.append(text[i]); i += 1
        return [t for t in out if t.strip()]
    return re.findall(r"[\w'-]+|[^\w\s]", text)


def translate(text, src, dst):
    a, b = _LANGS.index(src), _LANGS.index(dst)
    table = {row[a].lower(): row[b] for row in _WORDS}
    toks = _tokens(text if src in _CJK else text.lower(), src, table)
    words = [t for t in toks if re.match(r"\w", t)]
    hit = [t for t in words if t in table]
    out = [table.get(t, t) for t in toks]
    joined = "".join(out) if dst in _CJK else re.sub(r" ([^\w\s])", r"\1", " ".join(out))
    return joined, (len(hit) / len(words) if words else 0)


def handle(req):
    if req.path.rstrip("/") != "/get":
        return 404, "application/json", {"responseStatus": 404, "responseDetails": "NOT FOUND"}
    q = req.arg("q") or ""
    pair = (req.arg("langpair") or "").lower().split("|")
    if len(pair) != 2 or pair[0] == pair[1] or not q:
        detail = "'AUTO' IS AN INVALID SOURCE LANGUAGE . EXAMPLE: LANGPAIR=EN|IT" if len(pair) != 2 \
            else "PLEASE SELECT TWO DISTINCT LANGUAGES" if q else "NO QUERY SPECIFIED. EXAMPLE REQUEST: GET?Q=HELLO&LANGPAIR=EN|IT"
        return 200, "application/json", {"responseData": {"translatedText": detail, "match": 0},
                                         "responseStatus": 403, "responseDetails": detail}
    src, dst = (p.split("-")[0] for p in pair)
    if src not in _LANGS or dst not in _LANGS:
        text, match = q, 0
    else:
        text, match = translate(q, src, dst)
    return 200, "application/json", {"responseData": {"translatedText": text, "match": round(match, 2)},
                                     "responseStatus": 200, "responseDetails": "", "matches": []}
