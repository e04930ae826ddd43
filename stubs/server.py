#!/usr/bin/env python3
"""Ersatz für den BandHub-Server (nicht erreichbar): die API, die die App abfragt.

Liest bei jeder Anfrage die Datendatei, damit Änderungen beim nächsten Sync wirken.
Aufruf: server.py PORT DATEN.json  (bindet an 127.0.0.1)
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        with open(self.server.data_file, encoding="utf-8") as f:
            data = json.load(f)
        if self.path == "/api/app/version":
            return self.answer(200, data["app"])
        m = re.fullmatch(r"/api/bands/(\d+)/(gigs|rehearsals)", self.path)
        if m is None and self.path not in ("/api/auth/me", "/api/bands"):
            return self.answer(404, {"error": "unbekannt"})
        cookies = dict(c.strip().partition("=")[::2] for c in self.headers.get("Cookie", "").split(";"))
        user = next((u for u in data["users"] if u["session"] == cookies.get("session")), None)
        if user is None:
            return self.answer(401, {"error": "nicht angemeldet"})
        bands = [b for b in data["bands"] if b["id"] in user["bands"]]
        if self.path == "/api/auth/me":
            return self.answer(200, {"id": user["id"], "name": user["name"]})
        if self.path == "/api/bands":
            return self.answer(200, {"bands": [{"id": b["id"], "name": b["name"]} for b in bands]})
        band = next((b for b in bands if b["id"] == int(m[1])), None)
        if band is None:
            return self.answer(403, {"error": "keine Band des Nutzers"})
        self.answer(200, {m[2]: band[m[2]]})

    def answer(self, status, body):
        raw = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.data_file = sys.argv[2]
    server.serve_forever()
