#!/usr/bin/env python3
"""Stand-in receiving server for local runs of the app. It replaces two servers that can't be had:
the "buffer" upload server (POST .../buffer/?name=icons.zip) and an Errbit error-report server
(POST /notices...). Every POST body is stored as a file in the folder (gzip bodies decompressed).
Also works as an HTTP proxy target (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), where the
request path is an absolute URI.

Usage: python3 stubs/receiver.py [port] [folder]   (defaults: 8099, target/received)
"""
import gzip
import itertools
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
FOLDER = sys.argv[2] if len(sys.argv) > 2 else "target/received"
counter = itertools.count(1)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        parts = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding", "").lower() == "gzip":
            body = gzip.decompress(body)
        name = os.path.basename(parse_qs(parts.query).get("name", [""])[0])
        if not name or name in (".", ".."):
            prefix = "notice" if parts.path.startswith("/notices") else "post"
            name = "%s-%d.%s" % (prefix, next(counter), "json" if prefix == "notice" else "bin")
        with open(os.path.join(FOLDER, name), "wb") as f:
            f.write(body)
        print("POST %s -> %s (%d bytes)" % (self.path, name, len(body)), flush=True)
        reply = ("stored %s\n" % name).encode()
        self.send_response(201)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    os.makedirs(FOLDER, exist_ok=True)
    print("receiver on localhost:%d, storing in %s" % (PORT, FOLDER), flush=True)
    ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
