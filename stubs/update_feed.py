#!/usr/bin/env python3
"""Stand-in for the app's update feed (the maker's server behind Updater.ENDPOINT,
https://app.updates.example/version.json), for runs and tests on this machine.

Serves HTTPS with updates-cert.pem (a certificate for app.updates.example; the JVMs trust it through
updates-trust.p12 and reach this machine through the hosts file beside it). version.json is
{"mobile-old": {"versionCode", "versionName", "url", "sha256", "notes"}} for the APK it is given,
whose SHA-256 it computes unless --sha256 names another; the APK is served at the url it names.

    python3 stubs/update_feed.py --apk FILE --code N --name NAME [--notes TEXT] [--sha256 HEX] [--port 443]
"""
import argparse
import hashlib
import json
import os
import ssl
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

p = argparse.ArgumentParser()
p.add_argument('--apk', required=True)
p.add_argument('--code', type=int, required=True)
p.add_argument('--name', required=True)
p.add_argument('--notes', default='')
p.add_argument('--sha256')
p.add_argument('--port', type=int, default=443)
a = p.parse_args()
with open(a.apk, 'rb') as f:
    apk = f.read()
path = '/downloads/' + os.path.basename(a.apk)
feed = json.dumps({'mobile-old': {'versionCode': a.code, 'versionName': a.name, 'url': path,
                                  'sha256': a.sha256 or hashlib.sha256(apk).hexdigest(), 'notes': a.notes}})
files = {'/version.json': (feed.encode('utf-8'), 'application/json'),
         path: (apk, 'application/vnd.android.package-archive')}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body, ctype = files.get(self.path, (b'Not found', 'text/plain'))
        self.send_response(200 if self.path in files else 404)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'updates-cert.pem'))
server.socket = tls.wrap_socket(server.socket, server_side=True)
print('update feed stand-in on https://app.updates.example:%d' % a.port, flush=True)
server.serve_forever()
