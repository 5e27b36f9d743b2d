#!/usr/bin/env python3
"""Stand-in for the tracking server (not the real one): serves on this machine the three calls
that ApiClient makes, keeping its devices in a JSON file so that a restart keeps their keys."""
import argparse, json, secrets, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

arg = argparse.ArgumentParser()
arg.add_argument('--port', type=int, default=8080)
arg.add_argument('--frecuencia', type=int, default=30)
arg.add_argument('--ruta', help='JSON file with a list of {"lat": .., "lng": ..}')
arg.add_argument('--db', default='devices.json')
args = arg.parse_args()
ruta = json.load(open(args.ruta)) if args.ruta else None
try:
    devices = json.load(open(args.db))  # imei -> {device_id, api_key, nombre}
except FileNotFoundError:
    devices = {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        try:
            j = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        except ValueError:
            j = {}
        if self.path == '/api/v1/register':
            if not j.get('imei') or not j.get('nombre'):
                return self.reply(400, {'error': 'imei y nombre requeridos'})
            d = devices.setdefault(j['imei'], {'device_id': len(devices) + 1, 'api_key': secrets.token_hex(16)})
            d['nombre'] = j['nombre']
            with open(args.db, 'w') as f:
                json.dump(devices, f)
            return self.reply(200, dict(api_key=d['api_key'], device_id=d['device_id'], tenant_id=1,
                                        frecuencia=args.frecuencia))
        if self.path != '/api/v1/report':
            return self.reply(404, {'error': 'no encontrado'})
        d = next((d for d in devices.values() if d['api_key'] == self.headers.get('X-API-Key')), None)
        if d is None:
            return self.reply(401, {'error': 'api key'})
        if 'lat' not in j or 'lng' not in j:
            return self.reply(400, {'error': 'lat y lng requeridos'})
        j.setdefault('ts', int(time.time() * 1000))
        print('device', d['device_id'], *(j.get(k) for k in ('lat', 'lng', 'velocidad', 'evento', 'ts')), flush=True)
        self.reply(200, {'ok': True})

    def do_GET(self):
        url = urlparse(self.path)
        imei = parse_qs(url.query).get('imei', [''])[0]
        if url.path != '/api/v1/config' or imei not in devices:
            return self.reply(404, {'error': 'no encontrado'})
        self.reply(200, {'frecuencia': args.frecuencia, 'ruta': ruta})


ThreadingHTTPServer(('127.0.0.1', args.port), Handler).serve_forever()
