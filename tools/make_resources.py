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
    from the top that belong to it (0: open air, whose surface is its bottom; 8: the whole tile)."""
    table = bytearray()
    for t in range(512):
        if t == AIR or t in BROKEN or t < 200:
            table += bytes([0x80] * 8)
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
# entity types, as run() reads them and updateObjects moves them
PICKUP, FLYER, WALKER, CRUMBLE, SLIDER, LIFT, CANNON, SHOOTER = 0, 1, 2, 3, 4, 5, 6, 7
DROPPER, ROCK, SPIKY, CHAIN, FERRY, SPIKES, TURRET, GRAB = 9, 11, 12, 13, 14, 16, 17, 19
STRIDER, DAD, GUNNER, SWITCH, SWITCH_B, GRAB_BACK, SPRING, CHECKPOINT, HOPPER = 20, 21, 23, 24, 25, 26, 27, 28, 29
# pickup kinds
HEALTH, BALLOON, GUM, CANDY, SIGN, SIGN_UP = 0, 1, 2, 3, 4, 5
# map cells an entity is linked into, (left, top, right, bottom) around its x, y in 8-pixel cells
EXTENTS = {PICKUP: (-1, -1, 0, 0), CRUMBLE: (-2, 0, 1, 3), CHECKPOINT: (-2, 0, 1, 3), CANNON: (-2, -3, 1, -1),
           ROCK: (-1, 0, 0, 2), DAD: (-1, 0, 0, 2), SPIKES: (-1, -1, 0, 8), TURRET: (-1, -1, 0, 0),
           SWITCH: (-1, -1, 0, 0), SWITCH_B: (-1, -1, 0, 0), CHAIN: (-10, -2, 10, 10)}


class Map:
    def __init__(self, log_w, log_h):
        self.w, self.h = 1 << log_w, 1 << log_h
        self.log = (log_w, log_h)
        self.tiles = [AIR] * (self.w * self.h)
        self.entities = []
        self.links = 0

    def fill(self, x0, y0, x1, y1, tile):
        """Tiles x0..x1, y0..y1 (inclusive, in cells); a list of tiles is used in turn."""
        tiles = tile if isinstance(tile, (list, tuple)) else [tile]
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.tiles[x + y * self.w] = tiles[(x - x0) % len(tiles)]

    def ground(self, x0, x1, top):
        self.fill(x0, top, x1, self.h - 1, GROUND)

    def ramp(self, x0, bottom, count):
        """count tiles of slope rising to the right, one row a column, on ground, from row bottom."""
        for i in range(count):
            self.put(x0 + i, bottom - i, 456)
            self.fill(x0 + i, bottom - i + 1, x0 + i, self.h - 1, GROUND)

    def pocket(self, x0, x1, top, depth, tile):
        """Breakable ground over a hollow depth rows deep."""
        self.fill(x0, top + 1, x1, top + depth, AIR)
        self.fill(x0, top, x1, top, tile)

    def put(self, x, y, tile):
        self.tiles[x + y * self.w] = tile

    def entity(self, kind, x, y, *extra):
        self.entities.append(struct.pack('>Bhh', kind, x, y) + bytes(extra))
        if kind == CRUMBLE:
            x, y = x >> 3, y >> 3
        span = extra[0] if extra else 0
        left, top, right, bottom = EXTENTS.get(kind, (-11, -6, span + 21, 3 + extra[1] * 2 if kind == FLYER else 6))
        if kind in (WALKER, SPIKY, STRIDER, SPRING, HOPPER, SHOOTER, GUNNER, DROPPER, GRAB, GRAB_BACK):
            right += span
        if kind in (SLIDER, FERRY):
            left, top, right, bottom = -2, 0, span + 1, 0
        if kind == LIFT:
            left, top, right, bottom = -2, 0, 1, span
        cols = (max(0, x + right) >> 3) - (max(0, x + left) >> 3) + 1
        rows = (min(self.h - 1, y + bottom) >> 3) - (max(0, y + top) >> 3) + 1
        self.links += cols * rows

    def data(self, spawn, exit_box, footer):
        assert len(self.entities) <= 60 and self.links <= 512
        tiles = [t - 65536 if t > 32767 else t for t in self.tiles]
        body = bytes(self.log) + shorts(tiles) + shorts(spawn + exit_box)
        text = footer.encode()
        return body + struct.pack('>H', len(text)) + text + bytes([len(self.entities)]) + b''.join(self.entities)


def candies(m, y, *xs):
    for x in xs:
        m.entity(PICKUP, x, y, CANDY)


def level0():
    """The first world teaches: each hint of GameCanvas.helpText has its place here."""
    m, g = Map(8, 5), 17
    m.ground(0, 255, g)
    # entities 0, 1 and 2 are the signs the code hides once their lesson is done
    m.entity(PICKUP, 106, g, SIGN)
    m.entity(PICKUP, 37, g, SIGN_UP)
    m.entity(PICKUP, 65, g, SIGN)
    m.entity(WALKER, 18, g, 8)
    candies(m, g, 24, 26, 28)
    m.entity(PICKUP, 40, g, BALLOON)
    # a one-way floor, jumped through from below, leads onto a wall too high to jump
    m.fill(45, 13, 49, 13, ONE_WAY)
    m.fill(50, 12, 51, g - 1, GROUND)
    m.entity(PICKUP, 68, g, GUM)
    m.entity(CHECKPOINT, 74, g)
    m.entity(FLYER, 82, g - 5, 3, 2)
    m.entity(PICKUP, 90, g, HEALTH)
    m.entity(DAD, 96, g)
    # breakable ground opens a tunnel under a high wall, and a slope leads back up
    m.fill(108, g, 133, 22, AIR)
    m.fill(114, 5, 127, g, GROUND)
    m.fill(108, g, 113, g, 485)
    m.ramp(128, 22, 6)
    candies(m, 23, 116, 120, 124)
    # a hill of gentle slopes
    m.fill(150, g - 1, 156, g - 1, [444, 445, GROUND, GROUND, GROUND, GROUND, 457])
    m.entity(WALKER, 140, g, 6)
    m.entity(WALKER, 170, g, 6)
    m.fill(185, 14, 187, g - 1, GROUND)
    m.fill(185, 14, 187, 14, LANDING[:3])
    candies(m, 14, 186)
    m.entity(CHECKPOINT, 200, g)
    candies(m, g, 210, 214, 218, 222)
    return m.data((4, g), (240, g - 4, 2, 4), "ALVEY'S WORLD"),


def level1():
    m, g = Map(7, 6), 39
    m.ground(0, 33, g)
    m.ground(40, 59, g)
    m.ground(75, 127, g)
    # spikes at the bottom of a pit, with a crumbling step over it
    m.ground(34, 39, 42)
    m.fill(34, 42, 39, 42, HAZARDS)
    m.entity(SPIKY, 12, g, 6)
    m.entity(DAD, 20, g)
    m.entity(CRUMBLE, 296, g * 8)
    m.entity(CHECKPOINT, 46, g)
    # the switch builds a bridge over the gap
    m.entity(SWITCH, 52, g, 0)
    m.entity(ROCK, 80, g - 12)
    m.entity(CANNON, 88, g, 2)
    # breakable ground opens a tunnel under a high wall, and a slope leads back up
    m.fill(96, g, 112, 43, AIR)
    m.fill(96, g, 100, g, 509)
    m.fill(101, 28, 107, g, GROUND)
    m.ramp(108, 43, 5)
    # a lift up to the raised end, where the exit is
    m.ground(118, 127, 33)
    m.entity(LIFT, 117, 33, 6, 0)
    candies(m, g, 8, 10, 44, 56, 78, 98, 104, 114)
    bridge = [(60 + i, g, LANDING[i % len(LANDING)]) for i in range(15)]
    return m.data((4, g), (124, 29, 2, 4), "OTIS' WORLD"), bridge


def level2():
    m, g = Map(8, 5), 10
    m.ground(0, 87, g)
    m.ground(104, 205, g)
    m.ground(206, 229, 18)
    m.ground(230, 255, g)
    m.fill(124, g, 127, g, HAZARDS)
    # high up, reached only by the spring in the dip inside the span the code lets rise past the
    # top rows, a ledge whose tiles turn the walk round
    m.fill(109, g, 115, 11, AIR)
    m.fill(116, 5, 135, 5, [REVERSE, REVERSE, REVERSE, 0x8000 | REVERSE])
    m.entity(STRIDER, 30, g, 6)
    m.entity(CHAIN, 40, 1, 0)
    m.entity(SPIKES, 60, 1, 0)
    m.entity(TURRET, 70, g, 0)
    m.entity(DAD, 84, g)
    m.entity(FERRY, 90, g, 8, 0)
    m.entity(SPRING, 112, 12, 0)
    candies(m, 5, 120, 124, 128)
    m.entity(GRAB, 170, 5, 2)
    m.entity(GRAB_BACK, 185, 5, 2)
    # entity 56 is the switch the spring at x 1216 waits for
    xs = [x for x in range(5, 205, 3) if not 84 <= x <= 128][:56 - len(m.entities)]
    candies(m, g, *xs)
    assert len(m.entities) == 56
    m.entity(SWITCH, 146, g, 1)
    m.entity(SPRING, 152, g, 0)
    candies(m, 5, 160)
    # the switch at x 1720 wakes only once the player is below it, and builds the way back up
    m.entity(SWITCH_B, 215, g, 2)
    floor = [(150 + i, 5, ONE_WAY[i % 2]) for i in range(17)]
    stairs = [(222 + i, 17 - row, 456 if row == i else GROUND) for i in range(8) for row in range(i + 1)]
    return m.data((4, g), (250, g - 4, 2, 4), "MASK'S WORLD"), floor, stairs


def level3():
    m, g = Map(9, 5), 15
    m.ground(0, 139, g)
    m.ground(152, 511, g)
    m.entity(GUNNER, 50, g, 6)
    m.entity(HOPPER, 70, g, 6)
    m.entity(CHECKPOINT, 100, g)
    m.entity(DAD, 110, g)
    m.entity(SWITCH_B, 130, g, 3)
    m.pocket(170, 174, g, 2, 509)
    candies(m, g + 3, 171, 173)
    m.fill(200, g, 203, g, HAZARDS)
    m.entity(CHECKPOINT, 230, g)
    # the boss, held back until the player passes x 1920
    m.entity(SHOOTER, 245, g, 12, 1)
    m.entity(SHOOTER, 300, g, 8, 0)
    m.entity(WALKER, 350, g, 6)
    m.entity(SPIKY, 400, g, 6)
    candies(m, g, 20, 30, 40, 90, 120, 160, 180, 190, 280, 320, 380, 420, 440)
    bridge = [(140 + i, g, LANDING[i]) for i in range(12)]
    return m.data((4, g), (452, 13, 2, 2), "LOKI'S WORLD"), bridge


def bonus4():
    m, g = Map(7, 5), 17
    m.ground(0, 39, g)
    m.ground(60, 127, g)
    m.entity(SLIDER, 42, g, 10, 0)
    m.entity(CHAIN, 80, g - 9, 0)
    candies(m, g, 10, 14, 18, 22, 26, 30, 66, 70, 90, 94, 98, 102, 106)
    return m.data((4, g), (120, g - 4, 2, 4), "ALVEY'S BONUS WORLD!"),


def bonus5():
    m, g = Map(7, 5), 17
    m.ground(0, 29, g)
    m.ground(50, 127, g)
    m.entity(FERRY, 32, g, 10, 0)
    m.entity(SPIKES, 64, g - 9, 0)
    m.entity(DROPPER, 80, g - 6, 4)
    m.entity(FLYER, 96, g - 5, 3, 2)
    candies(m, g, 10, 14, 18, 22, 56, 60, 72, 76, 88, 104, 108, 112)
    return m.data((4, g), (120, g - 4, 2, 4), "OTIS' BONUS WORLD!"),


def bonus6():
    m, g = Map(7, 5), 17
    m.ground(0, 59, g)
    m.ground(76, 127, g)
    m.entity(TURRET, 14, g, 0)
    m.entity(GRAB, 24, g - 5, 2)
    m.entity(GRAB_BACK, 32, g - 5, 2)
    m.pocket(40, 44, g, 2, 509)
    candies(m, g + 3, 41, 43)
    m.entity(SWITCH, 52, g, 4)
    candies(m, g, 6, 10, 48, 80, 84, 88, 92, 96, 100, 104, 108)
    bridge = [(60 + i, g, LANDING[i % len(LANDING)]) for i in range(16)]
    return m.data((4, g), (120, g - 4, 2, 4), "MASK'S BONUS WORLD!"), bridge


def bonus7():
    m, g = Map(8, 6), 58
    m.ground(0, 119, g)
    m.ground(128, 255, g)
    m.entity(CHECKPOINT, 30, g)
    # the last boss; once it falls the exit opens at x 456
    m.entity(SHOOTER, 50, g, 10, 1)
    m.pocket(90, 94, g, 2, 509)
    candies(m, g + 3, 91, 93)
    m.entity(SWITCH, 112, g, 5)
    candies(m, g, 10, 14, 20, 70, 80, 100, 104, 132, 140, 148)
    bridge = [(120 + i, g, LANDING[i]) for i in range(8)]
    return m.data((4, g), (157, 56, 2, 2), "LOKI'S BONUS WORLD!"), bridge


def levels():
    maps, tables = {}, []
    for n, level in enumerate((level0, level1, level2, level3, bonus4, bonus5, bonus6, bonus7)):
        body, *data = level()
        maps['%x' % n] = body
        tables += data
    scenes = Map(8, 5)
    scenes.ground(0, scenes.w - 1, 26)
    maps['8'] = scenes.data((0, 0), (0, 0, 0, 0), '')
    return maps, tables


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
    maps, tables = levels()
    # /dataN: the (x, y, tile) triples the switch naming table N writes, one a frame
    for n, (table, count) in enumerate(zip(tables, (15, 17, 36, 12, 16, 8))):
        assert len(table) == count
        write('data%d' % n, shorts([v for triple in table for v in triple]))
    for i in range(4, 11):
        write('thm%d.ott' % i, bytes(32))
    for name, body in maps.items():
        write(name, body)


main()
