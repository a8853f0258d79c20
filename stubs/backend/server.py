#!/usr/bin/env python3
"""Stand-in for the device-management backend's REST API (box_services_url).

Serves each GET path from the file under this folder with that path plus ".json" (or the path
itself, for other files but this script); 404 when there is none. Records each PUT or POST body on stdout and
answers it back as {"data": <body>} ({"data": null} for a body that is not JSON).
Usage: python3 stubs/backend/server.py [port]   (default 18080)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.abspath(__file__))


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, content_type='application/json'):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = os.path.normpath(os.path.join(ROOT, self.path.split('?')[0].lstrip('/')))
        for name, content_type in ((path + '.json', 'application/json'), (path, 'application/octet-stream')):
            if name.startswith(ROOT + os.sep) and os.path.isfile(name) and not name.endswith('.py'):
                with open(name, 'rb') as f:
                    return self.answer(200, f.read(), content_type)
        self.answer(404, b'{"error": {"status": "404", "code": "404", "title": "Not found"}}')

    def do_PUT(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            data = json.loads(body)
        except ValueError:
            data = None
        print('%s /%s body: %s' % (self.command, self.path.lstrip('/'), body.decode('utf-8', 'replace') if data is not None
              else '(%d bytes, not JSON)' % len(body)), flush=True)
        self.answer(200, json.dumps({'data': data}).encode())

    do_POST = do_PUT

    def log_message(self, fmt, *args):
        print('backend: ' + fmt % args, flush=True)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    print('backend stand-in on http://127.0.0.1:%d/' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
