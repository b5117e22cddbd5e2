#!/usr/bin/env python3
"""Stand-in server for the outside hosts the app calls (local replacement, not the real services).

Start:  python3 stubs/server.py PORT        (PORT 0 picks a free port)
Then run the app/JVM with -Dcalnenor.stub=http://127.0.0.1:PORT ; net.Api then sends
https://HOST/path to http://127.0.0.1:PORT/HOST/path.

The first path segment names the original host; stubs/hosts/<host>.py answers it through
handle(req) -> (status, content_type, body). body may be dict/list (sent as JSON), str, bytes,
or an iterator of str/bytes (streamed as it is produced, e.g. SSE). The one line printed on start
is the address actually bound, so callers that passed 0 learn the port.
"""
import importlib.util
import json
import os
import sys
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOSTS_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "hosts")
_modules = {}


def load(host):
    """hosts/<host>.py as a module, or None when no stand-in exists for that host."""
    if host not in _modules:
        path = os.path.join(HOSTS_DIR, host + ".py")
        if not host or "/" in host or host.startswith(".") or not os.path.isfile(path):
            return None
        spec = importlib.util.spec_from_file_location("stub_" + host.replace(".", "_").replace("-", "_"), path)
        mod = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(mod)
        _modules[host] = mod
    return _modules[host]


class Request:
    def __init__(self, method, path, query, headers, body, client):
        self.method, self.path, self.query, self.headers, self.body, self.client = method, path, query, headers, body, client

    def arg(self, name, default=None):
        return self.query.get(name, [default])[0]

    def json(self):
        return json.loads(self.body.decode("utf-8") or "null")


class Handler(BaseHTTPRequestHandler):
    def _serve(self):
        parts = urlsplit(self.path)
        host, _, rest = parts.path.lstrip("/").partition("/")
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n else b""
        mod = load(host)
        if mod is None:
            return self._send(404, "application/json", {"error": "no stand-in for host '%s'" % host})
        req = Request(self.command, "/" + rest, parse_qs(parts.query, keep_blank_values=True),
                      self.headers, body, self.client_address[0])
        try:
            status, ctype, out = mod.handle(req)
        except Exception as e:  # a broken stub shows as 500 with its error, never as a fake answer
            traceback.print_exc()
            status, ctype, out = 500, "application/json", {"error": "%s: %s" % (type(e).__name__, e)}
        self._send(status, ctype, out)

    def _send(self, status, ctype, out):
        if isinstance(out, (dict, list)):
            out = json.dumps(out, ensure_ascii=False)
        if isinstance(out, str):
            out = out.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        if isinstance(out, bytes):
            self.send_header("Content-Length", str(len(out)))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(out)
            return
        self.end_headers()  # streamed: HTTP/1.0, the connection close ends the body
        for piece in out:
            self.wfile.write(piece.encode("utf-8") if isinstance(piece, str) else piece)
            self.wfile.flush()

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = _serve

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    print("stubs listening on http://127.0.0.1:%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
