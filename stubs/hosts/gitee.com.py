"""Stand-in for Gitee's releases API and release downloads (local replacement, not gitee.com).

GET /api/v5/repos/OWNER/REPO/releases?per_page=N&page=P -> releases of OWNER/REPO from
  data/releases.json in Gitee's JSON shape (id, tag_name, name, body, prerelease, created_at,
  assets[{name, browser_download_url}]); an unknown repository -> 404 {"message": "Not Found Project"}.
GET /OWNER/REPO/releases/download/TAG/NAME -> the asset: a real zip (starts with "PK") built on the
  spot, holding a text manifest naming the repository, tag and file and the release notes. A file
  that the release does not list -> 200 with an HTML page, as Gitee answers with its web page.
"""
import io
import json
import os
import zipfile

_DATA = json.load(open(os.path.join(os.path.dirname(__file__), "..", "data", "releases.json"), encoding="utf-8"))


def _gitee(repo, i, r):
    base = "https://gitee.com/%s/releases/download/%s/" % (repo, r["tag"])
    return {"id": i + 1, "tag_name": r["tag"], "target_commitish": "master", "prerelease": r["prerelease"],
            "name": r["name"], "body": r["body"], "created_at": r["created_at"],
            "assets": [{"name": a, "browser_download_url": base + a} for a in r["assets"]]}


def _apk(repo, r, name):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr("AndroidManifest.xml", "stand-in package: %s %s %s\nversionName=%s\n"
                   % (repo, r["tag"], name, r["tag"].lstrip("vV")))
        z.writestr("assets/release-notes.txt", r["body"])
    return buf.getvalue()


def handle(req):
    p = req.path.strip("/").split("/")
    if len(p) == 6 and p[:2] == ["api", "v5"] and p[2] == "repos" and p[5] == "releases":
        repo = p[3] + "/" + p[4]
        if repo not in _DATA:
            return 404, "application/json", {"message": "Not Found Project"}
        per, page = int(req.arg("per_page") or 20), int(req.arg("page") or 1)
        rs = [_gitee(repo, i, r) for i, r in enumerate(_DATA[repo])]
        return 200, "application/json", rs[(page - 1) * per:page * per]
    if len(p) == 6 and p[2:4] == ["releases", "download"]:
        repo = p[0] + "/" + p[1]
        r = next((r for r in _DATA.get(repo, []) if r["tag"] == p[4]), None)
        if r is None or p[5] not in r["assets"]:
            return 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>文件不存在或已删除</body></html>"
        return 200, "application/vnd.android.package-archive", _apk(repo, r, p[5])
    return 404, "application/json", {"message": "404 Not Found"}
