#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: placeholder art of flat colour, the
frame and palette data, the tables and the maps. Run it from anywhere; it rewrites every file."""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, width, height, colour_at):
    """An RGB PNG; colour_at(x, y) gives (r, g, b)."""
    rows = b''.join(b'\0' + b''.join(bytes(colour_at(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def shorts(values):
    return struct.pack('>%dh' % len(values), *values)


# ---- tiles: what each tile number means to the code, and its flat colour in til.png ----
AIR = 0
GROUND = 300                 # in the ranges the slam jump starts from
BROKEN = (20, 86, 118, 294, 460)
REVERSE = 210
HAZARDS = (228, 229, 230, 231)
SLOPES = {444: [7, 7, 6, 6, 5, 5, 4, 4], 445: [3, 3, 2, 2, 1, 1, 0, 0],   # gentle rise to the right
          456: [7, 6, 5, 4, 3, 2, 1, 0], 457: [0, 1, 2, 3, 4, 5, 6, 7]}   # steep rise, steep fall
BREAKABLE = (485, 509)
LANDING = tuple(range(487, 499))
ONE_WAY = (507, 508)


def tile_colour(t):
    if t == AIR or t in BROKEN:
        return (20, 24, 60)
    if t in HAZARDS:
        return (200, 30, 30)
    if t in BREAKABLE:
        return (230, 140, 40)
    if t in SLOPES:
        return (60, 160, 60)
    if t in LANDING:
        return (220, 210, 60)
    if t in ONE_WAY:
        return (170, 170, 170)
    if t == REVERSE:
        return (150, 60, 170)
    return (120, 80, 40)


def alt():
    """8 column values a tile: high nibble the surface height in the tile, low nibble the rows
    from the top that belong to it (0: open air, 8: the whole tile)."""
    table = bytearray()
    for t in range(512):
        if t == AIR or t in BROKEN or t < 200:
            table += bytes(8)
        elif t in SLOPES:
            table += bytes(h << 4 | 8 for h in SLOPES[t])
        else:
            table += bytes([8] * 8)
    return bytes(table)


# ---- frames of /spr: (first, last, width, height, x offset, y offset) of the top-left ----
FRAME_SIZES = [
    (0, 42, 16, 28, -8, -28),        # the player's poses
    (94, 94, 32, 8, -16, 0),         # platforms: their top is the point they are drawn at
    (99, 101, 32, 8, -16, 0),
    (104, 152, 7, 8, 0, 0),          # letters, digits and signs of the text
    (211, 265, 24, 32, -12, -32),    # cut scene figures
]


def frame_size(f):
    for first, last, w, h, dx, dy in FRAME_SIZES:
        if first <= f <= last:
            return w, h, dx, dy
    return 16, 16, -8, -16


def spr():
    data = bytearray()
    for f in range(266):
        w, h, dx, dy = frame_size(f)
        data += bytes([w, h]) + struct.pack('bb', dx, dy) + bytes(56) + bytes([1 + f % 255]) * (w * h)
    return bytes(data)


def pal():
    """8 palettes of 260 colours (red, green, blue); colour 0 is never drawn."""
    data = bytearray()
    for p in range(8):
        for i in range(260):
            hue = (i * 47 + p * 97) % 360
            data += bytes(int(150 + 100 * math.cos(math.radians(hue + k * 120))) for k in range(3))
    return bytes(data)


# ---- maps ----
class Map:
    def __init__(self, log_w, log_h):
        self.w, self.h = 1 << log_w, 1 << log_h
        self.log = (log_w, log_h)
        self.tiles = [AIR] * (self.w * self.h)
        self.entities = []

    def fill(self, x0, y0, x1, y1, tile):
        """Tiles x0..x1, y0..y1 (inclusive, in cells)."""
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.tiles[x + y * self.w] = tile

    def ground(self, x0, x1, top, tile=GROUND):
        self.fill(x0, top, x1, self.h - 1, tile)

    def entity(self, kind, x, y, *extra):
        self.entities.append(struct.pack('>Bhh', kind, x, y) + bytes(extra))

    def data(self, spawn, exit_box, footer):
        assert len(self.entities) <= 60
        body = bytes(self.log) + shorts(self.tiles) + shorts(spawn + exit_box)
        text = footer.encode()
        return body + struct.pack('>H', len(text)) + text + bytes([len(self.entities)]) + b''.join(self.entities)


def plain_level(log_w, footer, exit_x):
    m = Map(log_w, 5)
    m.ground(0, m.w - 1, 26)
    return m, m.data((4, 26), (exit_x, 22, 2, 4), footer)


def levels():
    maps = {}
    for n, width in enumerate((8, 8, 8, 9, 7, 7, 7, 8)):
        m, body = plain_level(width, 'WORLD %d' % n, (1 << width) - 8)
        maps['%x' % n] = body
    scenes = Map(8, 5)
    scenes.ground(0, scenes.w - 1, 26)
    maps['8'] = scenes.data((0, 0), (0, 0, 0, 0), '')
    return maps


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, size, colour in (('indiagames.png', (120, 60), (40, 90, 160)), ('title.png', (120, 60), (160, 40, 40)),
                               ('fox.png', (120, 60), (200, 120, 30)), ('bar.png', (176, 22), (50, 50, 50)),
                               ('beatthis.png', (110, 11), (230, 230, 0)), ('arrows.png', (66, 15), (0, 200, 200))):
        png(name, size[0], size[1], lambda x, y, c=colour: c)
    png('til.png', 128, 256, lambda x, y: tile_colour((x >> 3) + (y >> 3) * 16))
    write('spr', spr())
    write('pal', pal())
    write('alt', alt())
    # the first quarter of a sine wave, 65536 standing for 1.0
    write('sin', struct.pack('>256H', *[min(65535, round(math.sin(i * math.pi / 512) * 65536)) for i in range(256)]))
    for n, count in enumerate((15, 17, 36, 12, 16, 8)):
        write('data%d' % n, shorts([0] * (count * 3)))
    for i in range(4, 11):
        write('thm%d.ott' % i, bytes(32))
    for name, body in levels().items():
        write(name, body)


main()
