#!/usr/bin/env python3
"""Stand-in for the dictionary server's search API (GET /api/v1/search), which can't be had here.

It searches entries.tsv beside it (id, reading, writing, German definition) for real: an entry
matches when the query is a case-insensitive substring of its reading, writing or definition.
Usage: python3 stubs/server.py [port]   listens on 127.0.0.1, port 8010 by default.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "entries.tsv"), encoding="utf-8") as f:
    ENTRIES = [line.rstrip("\n").split("\t") for line in f if line.strip()]


class Search(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/v1/search":
            return self.send_error(404)
        params = {name: values[0] for name, values in parse_qs(url.query).items()}
        query = params.get("query", "").lower()
        offset, limit = int(params.get("offset", 0)), int(params.get("limit", 30))
        found = [entry for entry in ENTRIES if any(query in field.lower() for field in entry[1:])]
        body = json.dumps({"total": len(found), "limit": limit, "entries": [
            {"wadoku_id": id, "furigana": reading, "writing": writing,
             "definition": f'<span class="def">{german}</span> <a href="/entry/view/{id}">Eintrag</a>'}
            for id, reading, writing, german in found[offset:offset + limit]]}, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8010), Search).serve_forever()
