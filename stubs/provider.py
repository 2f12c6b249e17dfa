#!/usr/bin/env python3
"""Stand-in for an IPTV provider (Xtream Codes compatible), for runs and tests on this machine.

Serves the catalogue in catalog.json beside this file on 127.0.0.1: player_api.php (login and the
category, stream, info and short EPG actions), get.php playlists (type m3u_plus, output ts, m3u8
or hls), the same playlist at /playlist/USER/PASS.m3u, and logo images. Username and password are
checked against the catalogue's users. The short EPG is made in half-hour slots around the current
time, titles and descriptions base64-encoded as the API sends them. Like real providers it can
refuse user agents with 403: every --refuse-ua TEXT refuses agents that contain TEXT.

    python3 stubs/provider.py PORT [--refuse-ua TEXT ...]
"""
import base64
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'catalog.json'), encoding='utf-8') as f:
    CAT = json.load(f)
REFUSE = [sys.argv[i + 1] for i, a in enumerate(sys.argv[:-1]) if a == '--refuse-ua']
SLOT = 1800


def entries(kind):
    """(category id, category name, item) for each item of a kind, numbered across the kind."""
    out = []
    for ci, c in enumerate(CAT[kind]):
        for it in c['items']:
            out.append((str(ci + 1), c['category'], it))
    return out


def b64(s):
    return base64.b64encode(s.encode('utf-8')).decode('ascii')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body, ctype='application/json'):
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass

    def do_GET(self):
        if any(r in self.headers.get('User-Agent', '') for r in REFUSE):
            return self.send(403, 'Forbidden', 'text/plain')
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        self.base = 'http://' + self.headers.get('Host', '127.0.0.1')
        parts = u.path.strip('/').split('/')
        if u.path == '/player_api.php':
            return self.api(q.get('username', ''), q.get('password', ''), q)
        if u.path == '/get.php':
            return self.playlist(q.get('username', ''), q.get('password', ''), q.get('output', 'ts'))
        if len(parts) == 3 and parts[0] == 'playlist' and parts[2].endswith('.m3u'):
            return self.playlist(parts[1], parts[2][:-4], 'ts')
        if parts[0] == 'logos':
            with open(os.path.join(HERE, 'logo.png'), 'rb') as f:
                return self.send(200, f.read(), 'image/png')
        self.send(404, 'Not found', 'text/plain')

    def logo(self, item_id):
        return '%s/logos/%s.png' % (self.base, item_id)

    def api(self, user, pw, q):
        if not user or CAT['users'].get(user) != pw:
            return self.send(200, json.dumps({'user_info': {'auth': 0}}))
        action = q.get('action', '')
        now = int(time.time())
        if action == '':
            out = {'user_info': {'auth': 1, 'username': user, 'status': 'Active', 'exp_date': str(now + 30 * 86400),
                                 'max_connections': '2', 'active_cons': '0'},
                   'server_info': {'timestamp_now': now}}
        elif action.endswith('_categories'):
            kind = action[4:-11]
            out = [{'category_id': str(i + 1), 'category_name': c['category'], 'parent_id': 0}
                   for i, c in enumerate(CAT[kind])]
        elif action == 'get_live_streams':
            out = [{'num': n + 1, 'name': it['name'], 'stream_type': 'live', 'stream_id': it['id'],
                    'stream_icon': self.logo(it['id']), 'epg_channel_id': it['epg'] or None, 'category_id': cid}
                   for n, (cid, _, it) in enumerate(entries('live'))]
        elif action == 'get_vod_streams':
            out = [{'num': n + 1, 'name': it['name'], 'stream_type': 'movie', 'stream_id': it['id'],
                    'stream_icon': self.logo(it['id']), 'rating': str(it['rating']), 'added': str(it['added']),
                    'year': it['year'], 'category_id': cid, 'container_extension': it['ext']}
                   for n, (cid, _, it) in enumerate(entries('vod'))]
        elif action == 'get_series':
            out = [{'num': n + 1, 'name': it['name'], 'series_id': it['id'], 'cover': self.logo(it['id']),
                    'plot': it['plot'], 'genre': it['genre'], 'releaseDate': it['year'] + '-01-01',
                    'last_modified': str(it['added']), 'rating': str(it['rating']), 'category_id': cid}
                   for n, (cid, _, it) in enumerate(entries('series'))]
        elif action == 'get_vod_info':
            it = next((it for _, _, it in entries('vod') if str(it['id']) == q.get('vod_id')), None)
            if it is None:
                return self.send(200, json.dumps({'info': [], 'movie_data': []}))
            out = {'info': {'plot': it['plot'], 'cast': it['cast'], 'director': it['director'], 'genre': it['genre'],
                            'releasedate': it['year'] + '-05-01', 'duration': it['duration'], 'rating': str(it['rating']),
                            'country': it['country'], 'movie_image': self.logo(it['id']),
                            'backdrop_path': [self.logo(it['id'])]},
                   'movie_data': {'stream_id': it['id'], 'name': it['name'], 'container_extension': it['ext']}}
        elif action == 'get_series_info':
            it = next((it for _, _, it in entries('series') if str(it['id']) == q.get('series_id')), None)
            if it is None:
                return self.send(200, json.dumps({'info': [], 'episodes': []}))
            out = {'info': {'name': it['name'], 'cover': self.logo(it['id']), 'plot': it['plot'], 'cast': it['cast'],
                            'director': it['director'], 'genre': it['genre'], 'releaseDate': it['year'] + '-01-01',
                            'rating': str(it['rating']), 'backdrop_path': [self.logo(it['id'])]},
                   'episodes': {str(s + 1): [{'id': str(e['id']), 'episode_num': n + 1, 'title': e['title'],
                                              'container_extension': 'mp4', 'season': s + 1,
                                              'info': {'duration': e['duration'], 'movie_image': self.logo(e['id'])}}
                                             for n, e in enumerate(eps)]
                                for s, eps in enumerate(it['seasons'])}}
        elif action == 'get_short_epg':
            out = {'epg_listings': self.epg(q.get('stream_id', ''), int(q.get('limit', '4')), now)}
        else:
            return self.send(400, json.dumps({'error': 'unknown action'}))
        self.send(200, json.dumps(out))

    def epg(self, stream_id, limit, now):
        it = next((it for _, _, it in entries('live') if str(it['id']) == stream_id), None)
        if it is None or not it['epg']:
            return []
        progs = CAT['programmes']
        first = now - now % SLOT
        out = []
        for k in range(limit):
            start = first + k * SLOT
            title = progs[(it['id'] + start // SLOT) % len(progs)]
            out.append({'id': str(k), 'epg_id': it['epg'], 'channel_id': it['epg'], 'title': b64(title),
                        'description': b64('%s on %s' % (title, it['name'])),
                        'start_timestamp': str(start), 'stop_timestamp': str(start + SLOT)})
        return out

    def playlist(self, user, pw, output):
        if not user or CAT['users'].get(user) != pw:
            return self.send(401, 'Unauthorized', 'text/plain')
        cred = '%s/%s' % (quote(user), quote(pw))
        ext = 'm3u8' if output in ('m3u8', 'hls') else 'ts'
        lines = ['#EXTM3U']

        def add(attrs, name, url):
            lines.append('#EXTINF:-1 %s,%s' % (' '.join('%s="%s"' % kv for kv in attrs), name))
            lines.append(url)
        for n, (_, cat, it) in enumerate(entries('live')):
            add([('tvg-id', it['epg']), ('tvg-name', it['name']), ('tvg-logo', self.logo(it['id'])),
                 ('group-title', cat), ('tvg-chno', n + 1)], it['name'], '%s/live/%s/%s.%s' % (self.base, cred, it['id'], ext))
        for _, cat, it in entries('vod'):
            add([('tvg-name', it['name']), ('tvg-logo', self.logo(it['id'])), ('group-title', cat)], it['name'],
                '%s/movie/%s/%s.%s' % (self.base, cred, it['id'], it['ext']))
        for _, cat, it in entries('series'):
            for s, eps in enumerate(it['seasons']):
                for n, e in enumerate(eps):
                    name = '%s S%02d E%02d' % (it['name'], s + 1, n + 1)
                    add([('tvg-name', name), ('group-title', cat)], name, '%s/series/%s/%s.mp4' % (self.base, cred, e['id']))
        self.send(200, '\n'.join(lines) + '\n', 'audio/x-mpegurl')


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('provider stand-in on http://127.0.0.1:%d' % server.server_port, flush=True)
    server.serve_forever()
