"""Stand-in for the source REST API that the tap reads; it is not part of the core.

python3 stubs/rest_api.py PORT DATA_FILE USERNAME PASSWORD

Serves the JSON data file, an object of lists, on 127.0.0.1:PORT, behind basic auth (401 otherwise):
GET /<list> answers the list, with ChangedSince=T only the items whose "changed" is later than T (as text);
GET /<list>/<id> answers the item with that id, or 404. The file is read at each request.
"""
import base64
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

port, data_file, username, password = sys.argv[1:5]
auth = "Basic " + base64.b64encode(f"{username}:{password}".encode()).decode()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.headers.get("Authorization") != auth:
            return self.answer(401, "Unauthorized")
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        with open(data_file, encoding="utf-8") as file:
            items = json.load(file).get(parts[0])
        if items is None or len(parts) > 2:
            return self.answer(404, f"No such path: {url.path}")
        if len(parts) == 1:
            since = parse_qs(url.query).get("ChangedSince")
            return self.answer(200, [item for item in items if not since or item.get("changed", "") > since[0]])
        found = [item for item in items if str(item.get("id")) == parts[1]]
        if not found:
            return self.answer(404, f"No {parts[0]} with id {parts[1]}")
        self.answer(200, found[0])

    def answer(self, status, body):
        plain = isinstance(body, str)
        data = (body if plain else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/plain" if plain else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(("127.0.0.1", int(port)), Handler).serve_forever()
