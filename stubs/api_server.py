#!/usr/bin/env python3
"""Stand-in for the agency API of Viajes de Akpay (the real server cannot be had here).

Serves, from the data in api_data.json beside it, what Workers/Network asks for:
agencias/, items/, ofertas/, citas/ (GET and POST), estadisticas/ and solicitudes/,
plus the pictures that img and fax point at (placeholders, one colour each). Every request must carry
KEY (the public key) and HASH (sha256 hex of its URL, https written http, followed by the
secret key). Each request handled is printed on one line.

    python3 stubs/api_server.py [port]      (8765 by default, on 127.0.0.1)
"""
import hashlib
import json
import math
import os
import re
import struct
import sys
import zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_data.json"), encoding="utf-8"))
BOOKED = set()  # (agencia, fechacita) already booked
VIEWS = {}  # offer id -> views counted
REQUESTS = []  # call-back and call requests


def distance_km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


# the pictures that the data names, each drawn as a grey field with one rectangle of its own colour
PICTURES = [c["img"] for c in DATA["categorias"]] + [o["foto"] for o in DATA["ofertas"]]
COLOURS = [b"\xe5\x73\x73", b"\x64\xb5\xf6", b"\x81\xc7\x84", b"\xff\xb7\x4d", b"\xba\x68\xc8", b"\x4d\xb6\xac"]


def placeholder_png(name, width=320, height=200):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    colour = COLOURS[PICTURES.index(name) % len(COLOURS) if name in PICTURES else 0]
    grey = b"\xcc\xcc\xcc"
    plain = b"\x00" + grey * width
    middle = b"\x00" + grey * (width // 4) + colour * (width - width // 2) + grey * (width // 4)
    rows = b"".join(middle if height // 4 <= y < height - height // 4 else plain for y in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def offers_of(filters, province, min_price=None, max_price=None):
    return [o for o in DATA["ofertas"]
            if o["filtro"] in filters and o["provinciaid"] == province
            and (min_price is None or min_price <= o["precio"] <= max_price)]


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def agencias(q, base):
    lat, lng = float(q["lat"]), float(q["lng"])
    radius = float(q.get("radio", 0)) or DATA["radio_defecto"]
    found = []
    for a in DATA["agencias"]:
        d = distance_km(lat, lng, a["lat"], a["lon"])
        if d <= radius:
            found.append(dict(a, distance=round(d, 2)))
    return sorted(found, key=lambda a: a["distance"])


def items(q, base):
    result = []
    for c in DATA["categorias"]:
        if c["provinciaid"] != q["provincia"]:
            continue
        filters = c["filtros"].split(",")
        offers = offers_of(filters, c["provinciaid"])
        ranges = [dict(r, numofertas=len(offers_of(filters, c["provinciaid"], r["preciomin"], r["preciomax"])))
                  for r in c["rangos"]]
        result.append({"nombre": c["nombre"], "img": base + "/img/" + c["img"], "tamano": c["tamano"],
                       "filtros": c["filtros"], "numofertas": len(offers), "rangoprecios": ranges,
                       "lastcheck": max((o["fecha"] for o in offers), default="2026-01-01 00:00:00")})
    return result


def ofertas(q, base):
    low, high = q.get("preciomin"), q.get("preciomax")
    found = offers_of([q["filtro"]], q["provincia"], None if low is None else int(low), None if high is None else int(high))
    return [{"id": o["id"], "titulo": o["titulo"], "fax": base + "/img/" + o["foto"]} for o in found]


def free_slots(agency):
    return [v for v in DATA["citas"].get(agency, []) if (agency, v) not in BOOKED]


def citas(q, base):
    return [{"value": v, "txt": datetime.strptime(v, "%Y-%m-%d %H:%M:%S").strftime("%d/%m/%Y %H:%M")}
            for v in free_slots(q["agencia"])]


def book(body):
    if body["fechacita"] not in free_slots(body["agencia"]):
        raise ApiError(409, "La cita no está libre")
    BOOKED.add((body["agencia"], body["fechacita"]))


def call_request(body):
    # a phone number to call back (nine digits), or -1 for a call made to the agency
    if not re.fullmatch(r"-1|\d{9}", body["tlf"]):
        raise ApiError(400, "Teléfono incorrecto")
    REQUESTS.append((body["oferta"], body["agencia"], body["tlf"]))


def count_views(body):
    VIEWS[body["id"]] = VIEWS.get(body["id"], 0) + int(body["vistas"])


GETS = {"agencias": agencias, "items": items, "ofertas": ofertas, "citas": citas}
POSTS = {"citas": book, "estadisticas": count_views, "solicitudes": call_request}


class Handler(BaseHTTPRequestHandler):

    def answer(self, code, payload, kind="application/json"):
        body = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_api(self, method):
        base = "http://" + self.headers.get("Host", "")
        url = urlsplit(self.path)
        api = url.path.strip("/")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        sys.stdout.write("%s %s %s\n" % (method, self.path, body))  # one write: the handler threads' lines don't mix
        sys.stdout.flush()
        if method == "GET" and api.startswith("img/"):
            return self.answer(200, placeholder_png(api[len("img/"):]), "image/png")
        try:
            expected = hashlib.sha256(((base + self.path).replace("https", "http") + DATA["secret_key"]).encode("utf-8"))
            if self.headers.get("KEY") != DATA["public_key"] or self.headers.get("HASH") != expected.hexdigest():
                raise ApiError(401, "Clave o firma incorrecta")
            if method == "GET" and api in GETS:
                query = {k: v[0] for k, v in parse_qs(url.query).items()}
                return self.answer(200, {"status": "OK", "data": GETS[api](query, base)})
            if method == "POST" and api in POSTS:
                POSTS[api](json.loads(body))
                return self.answer(200, {"status": "OK", "data": []})
            raise ApiError(404, "No existe " + method + " " + api)
        except ApiError as e:
            self.answer(e.code, {"status": "ERROR", "error": str(e)})
        except (KeyError, ValueError) as e:
            self.answer(400, {"status": "ERROR", "error": "Petición incorrecta: " + repr(e)})

    def do_GET(self):
        self.handle_api("GET")

    def do_POST(self):
        self.handle_api("POST")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Agency API stand-in on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
