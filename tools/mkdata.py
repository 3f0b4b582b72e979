#!/usr/bin/env python3
"""Writes the game's binary data and blank placeholder art into src/main/resources.

The formats are the ones the game's readers take (Level, the tracks, MapLayer,
Utils.loadAnimations, Engine.loadMap). Run from the project root: python3 tools/mkdata.py
"""
import struct, zlib, os

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')

def b(v): return struct.pack('>b', v)
def ub(v): return struct.pack('>B', v)
def s(v): return struct.pack('>h', v)
def us(v): return struct.pack('>H', v)
def i(v): return struct.pack('>i', v)
def packed(x, y): return i((x << 16) | (y & 0xFFFF))

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def png(w, h, colours):
    """A flat placeholder: colours is one RGB, or a list of RGBs laid side by side in h-wide squares."""
    if isinstance(colours, int): colours = [colours] * (w // h or 1)
    rows = b''
    for y in range(h):
        rows += b'\0' + b''.join(struct.pack('>I', colours[min(x // h, len(colours) - 1)])[1:] for x in range(w))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

# Animation types: sequences of (duration, frame group); frame groups of (group, x, y);
# groups of (part id, x, y); variants' palette index. Parts from 1281 are rectangles.
TYPES = [
    # 0: a marker that blinks red and yellow; variant 1 swaps red for blue
    ([[(200, 0), (200, 1)]], [[(0, 0, 0)], [(1, 0, 0)]], [[(1281, -8, -8)], [(1282, -8, -8)]], [-1, 0]),
    # 1: a floor pattern, 24 pixels square (the first part of a group is drawn last)
    ([[(1000, 0)]], [[(0, 0, 0)]], [[(1285, 0, 0), (1285, 12, 12), (1284, 0, 0)]], [-1]),
    # 2: the soldier: a body, a sprite head and an invisible hit box, bobbing
    ([[(150, 0), (150, 1)]], [[(0, 0, 0)], [(0, 0, 1)]], [[(1286, -6, -10), (0, -4, -14), (1287, -6, -10)]], [-1]),
]
PALETTES = [[(1281, 1283)]]
RECTS = [(16, 16, 0xD02020, 0), (16, 16, 0xE0D020, 0), (16, 16, 0x2040E0, 0),
         (24, 24, 0x303820, 0), (12, 12, 0x485030, 0), (12, 20, 0xE0E0E0, 0), (12, 20, -1, 1)]
SPRITES = [0]

def animations():
    d = b(len(TYPES))
    for seqs, fgroups, groups, variants in TYPES:
        d += b(len(seqs))
        for seq in seqs:
            d += b(len(seq)) + b''.join(s(t) + b(fg) for t, fg in seq)
        d += b(len(fgroups)) + b''.join(b(len(fg)) + b''.join(b(g) + packed(x, y) for g, x, y in fg) for fg in fgroups)
        d += b(len(groups)) + b''.join(b(len(g)) + b''.join(s(p) + packed(x, y) for p, x, y in g) for g in groups)
        d += b(len(variants)) + b''.join(b(v) for v in variants)
    d += b(len(PALETTES)) + b''.join(b(len(p)) + b''.join(s(k) + s(v) for k, v in p) for p in PALETTES)
    d += s(len(RECTS)) + b''.join(s(w) + s(h) + i(c) + b(g) for w, h, c, g in RECTS)
    return d + s(len(SPRITES)) + bytes(len(SPRITES))

# Movie tracks
def animated(keys):   # (time, x, y, type, variant, sequence, frame, loop, visible)
    return b(0) + s(len(keys)) + b''.join(i(t) + s(x) + s(y) + b(ty) + b(v) + b(sq) + ub(f) + us(0) + ub(lp) + ub(vis) + i(0)
                                     for t, x, y, ty, v, sq, f, lp, vis in keys)
def tiled(keys):      # (time, x, y, w, h, scroll x, scroll y, type, sequence, start, active)
    return b(1) + s(len(keys)) + b''.join(i(t) + s(x) + s(y) + s(w) + s(h) + i(sx) + i(sy) + i(0) + b(ty) + b(sq) + b(0) + s(st) + b(0) + b(a)
                                     for t, x, y, w, h, sx, sy, ty, sq, st, a in keys)
def nested(keys):     # (time, movie, active)
    return b(4) + s(len(keys)) + b''.join(i(t) + b(k) + b(a) for t, k, a in keys)
def text(keys):       # (time, x, y, length, shown, string)
    return b(6) + us(len(keys)) + b''.join(i(t) + s(x) + s(y) + us(n) + ub(v) + ub(st) for t, x, y, n, v, st in keys)
def movie(length, tracks):
    return i(length) + s(len(tracks)) + b''.join(tracks)

MOVIE0 = movie(6000, [
    tiled([(0, 0, 0, 240, 320, 0, 0, 1, 0, 0, 1), (6000, 0, 0, 240, 320, 4096, 2048, 1, 0, 0, 1)]),
    nested([(0, 1, 1)]),
    animated([(0, 20, 200, 0, 0, 0, 0, 1, 1), (3000, 220, 200, 0, 1, 0, 0, 1, 1), (6000, 20, 280, 0, 0, 0, 0, 1, 1)]),
    text([(0, 16, 40, 0, 1, 0), (2500, 16, 40, 26, 1, 0), (2990, 16, 40, 26, 1, 0), (3000, 16, 70, 0, 1, 2), (5500, 16, 70, 25, 1, 2), (6000, 16, 70, 25, 1, 2)]),
])
MOVIE1 = movie(1000, [animated([(0, 120, 140, 2, 0, 0, 0, 1, 1), (500, 140, 130, 2, 0, 0, 0, 1, 1), (1000, 120, 140, 2, 0, 0, 0, 1, 1)])])

# The map: 30 x 24 tiles of 16 pixels
W, H = 30, 24
def floor_tiles():
    cells = []
    for y in range(H):
        for x in range(W):
            cells.append(1 if x in (0, W - 1) or y in (0, H - 1) else (x + y) % 2 * 2)
    return cells
def tile_layer_plain(w, h, cells):
    return b(1) + i(16) + i(16) + i(w) + i(h) + b(0) + b''.join(b(0) + b(c) for c in cells)
def tile_layer_runs(w, h, runs):   # (tile, length); tile -1 is empty
    return b(1) + i(16) + i(16) + i(w) + i(h) + b(1) + i(len(runs)) + b''.join(b(0 if t >= 0 else -1) + b(t) + s(n) for t, n in runs)
def contour(points, closed):
    return i(len(points)) + ub(closed) + b''.join(s(x) + s(y) for x, y in points)

ROOM = [(x, 16) for x in (16, 112, 208, 304, 400)] + [(464, y) for y in (16, 112, 208, 304)] + \
       [(x, 368) for x in (464, 368, 272, 176, 80)] + [(16, y) for y in (368, 272, 176, 80)]
PATCH = [(3, 13), (0, 10), (3, 2), (0, 10), (3, 13)]

def world():
    d = i(16) + i(16) + i(W * 16) + i(H * 16)
    d += s(2) + s(0) + s(1)                          # object kinds -> actor definitions
    d += s(2) + s(0) + s(2)                          # definitions -> first frame
    d += s(4) + b(0) + s(0) + b(1) + s(2) + b(0) + s(2) + b(1) + s(4)   # frames: type, first action
    d += s(4) + b(19) + s(0) + b(8) + s(2) + b(19) + s(3) + b(8) + s(5)  # actions: type, data offset
    d += s(6) + s(2) + s(0) + s(0) + s(0) + s(1) + s(0)                 # action data
    d += b(4)
    d += tile_layer_plain(W, H, floor_tiles())
    d += tile_layer_runs(12, 4, PATCH)
    d += b(3) + b(1) + contour(ROOM, 1)
    d += b(2) + b(0) + ub(1) + i(2) + s(240) + s(192) + i(0) + b(0) + s(120) + s(100) + i(1) + b(0)
    return d

def midi():
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

def wav():
    data = bytes(800)
    return b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(data)) + b'\x80' * len(data)

write('33554432.bin', animations())
write('50332122.bin', MOVIE0)
write('50332123.bin', MOVIE1)
write('67108864.bin', world())
write('83886080.bin', png(64, 16, [0x505050, 0x8B6914, 0x404840, 0x2F4F2F]))
write('16777216.bin', png(8, 8, 0xC0A080))
for name, w, h, c in [('n95', 200, 100, 0x404040), ('star', 20, 10, 0xC0C000), ('gameLogo', 160, 60, 0x603010),
                      ('soundAsk', 240, 24, 0x202060), ('bg', 240, 320, 0x101010), ('logo51', 40, 40, 0x606060),
                      ('logo52', 40, 40, 0x707070), ('logoo', 60, 20, 0x505050), ('moreGame', 160, 80, 0x206020)] + \
                     [('logo%d' % n, 40, 40, 0x303030 + n * 0x101010) for n in range(6)]:
    write(name + '.png', png(w, h, c))
write('sound1.mid', midi())
write('sound1.mp3', (b'\xff\xfb\x90\x64' + bytes(413)) * 8)   # silent MPEG-1 layer III frames
write('sound1.wav', wav())
