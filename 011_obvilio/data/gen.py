#!/usr/bin/env python3
"""Writes 011_obvilio's plainest resources into src/main/resources/res: the typed config table,
blank PNGs of the sizes the code reads (one colour a frame), a short MIDI, the help, about and
dialog texts, a level (s.bin 0 to 19, m.bin 0, bm.bin 0, z.bin 0) with the objects the jobs meet
and the map, level 20.
Run: python3 data/gen.py (from 011_obvilio)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
os.makedirs(OUT, exist_ok=True)

def png(w, h, rects=()):
    """A w x h image, black, with (x, y, w, h, rgb) rectangles filled."""
    px = [[(0, 0, 0)] * w for _ in range(h)]
    for x0, y0, rw, rh, c in rects:
        for y in range(y0, y0 + rh):
            for x in range(x0, x0 + rw):
                px[y][x] = c
    raw = b''.join(b'\0' + b''.join(bytes(p) for p in row) for row in px)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def pack(entries):
    """int32 count, int32 offsets from the end of the table, then the entries. A last empty
    entry closes the table, since an entry's length is the next offset minus its own."""
    entries = list(entries) + [b'']
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    return struct.pack('<i', len(entries)) + b''.join(struct.pack('<i', o) for o in offsets) + b''.join(entries)

b = lambda v: struct.pack('<b', v)
h = lambda v: struct.pack('<h', v)

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def colour(i):
    return (60 + i * 37 % 190, 200 - i * 53 % 150, 90 + i * 71 % 160)

# config.bin[0]: u16 count, a size byte per entry, then entries: type 0 UTF-16 string, 3 int32
def cstr(t):
    d = t.encode('utf-16-le')
    return b'\0' + h(len(d)) + d
def cint(v):
    return b'\3' + struct.pack('<i', v)
CONFIG = {0: cint(9), 10: cint(0), 11: cint(21), 12: cint(1), 13: cstr('audio/midi'),
          18: cint(5), 19: cint(4), 25: cint(6)}
for i in range(1, 10):
    CONFIG[i] = cstr('-')
for i, t in enumerate(['\u7ee7\u7eed\u6e38\u620f', '\u58f0\u97f3\uff1a\u5f00', '\u5173\u4e8e',
                       '\u4e3b\u83dc\u5355', '\u58f0\u97f3\uff1a\u5173']):
    CONFIG[20 + i] = cstr(t)
for i, t in enumerate(['\u786e\u5b9a', '\u8fd4\u56de', '-', '\u8fd4\u56de',
                       '\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f', '\u6682\u505c']):
    CONFIG[26 + i] = cstr(t)
# physics 32-43: walk max, run accel, run max, turn, brake, jump, run jump, dive, gravity,
# jump hold ticks, jump height px, run jump height px
for i, v in enumerate([4096, 512, 8192, 1024, 1024, 10240, 10240, 10240, 2048, 4, 64, 80]):
    CONFIG[32 + i] = cint(v)
entries = [CONFIG.get(i, cint(0)) for i in range(44)]
write('config.bin', pack([h(len(entries)) + bytes(len(e) for e in entries) + b''.join(entries)]))

MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 12)
        + bytes([0, 0x90, 60, 96, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0]))
write('sound.bin', pack([MIDI]))

write('logo.bin', pack([png(100, 60, [(0, 0, 100, 60, colour(i))]) for i in range(4)]))
write('l.bin', png(240, 320, [(0, 0, 240, 320, (0, 60, 120))]))

# texts: u16, lines per page, x margin, y, line height, then u16 byte length and UTF-16
def text(t, lines, x, y, lh):
    d = t.encode('utf-16-le')
    return h(0) + bytes([lines, x, y, lh]) + h(len(d)) + d
write('string.bin', pack([text('\u5173\u4e8e\n011', 8, 20, 60, 18),
                          text('\u5e2e\u52a9\n4/6 \u8dd1 2 \u8df3', 8, 20, 60, 18)]))
write('dialog.bin', pack([text('\u4f60\u597d', 3, 20, 200, 18)]))

# sprite sheets (t.bin + apng.bin): frames side by side, each its own colour
SHEETS = {0: [(14, 28)], 1: [(14, 40)], 5: [(16, 16)], 7: [(16, 16)], 9: [(16, 16)],
          24: [(10, 10)] * 32, 26: [(120, 24)] * 24 + [(200, 40)], 33: [(16, 16)] * 4, 30: [(16, 8)] * 10}
SHEETS[24][22] = SHEETS[24][23] = (30, 16)
def sheet(frames):
    d, x = b'\0\0' + h(len(frames)), 0
    for w, hh in frames:
        d += h(x) + h(0) + bytes([w, hh])
        x += w
    return d + b'\1'
def sheet_png(frames):
    rects, x = [], 0
    for i, (w, hh) in enumerate(frames):
        rects.append((x, 0, w, hh, colour(i)))
        x += w
    return png(x, max(hh for w, hh in frames), rects)
write('t.bin', pack([sheet(SHEETS.get(k, [(8, 8)])) for k in range(50)]))
write('apng.bin', pack([sheet_png(SHEETS.get(k, [(8, 8)])) for k in range(50)]))

# actor poses (a.bin, index = kind): one part, 16 poses of 4 ticks, box left, right, top, bottom
def anim(res, part, box, bounds):
    w, hh = part
    d = b'\0' + bytes([res]) + h(1) + h(1) + h(0) + b(-(w // 2)) + b(-hh) + h(16)
    for _ in range(16):
        d += b''.join(b(v) for v in box) + b'\0' + h(4) + b'\0' * 4
    return d + b''.join(h(v) for v in bounds)
def actor(res):
    w, hh = SHEETS.get(res, [(8, 8)])[0]
    return anim(res, (w, hh), (-(w // 2), w // 2, -hh, 0), (-w, w, -hh - 8, 8))
ANIMS = {k: actor(5) for k in range(80)}
for k in (0, 2):
    ANIMS[k] = actor(0)
for k in (1, 3):
    ANIMS[k] = actor(1)
write('a.bin', pack([ANIMS[k] for k in range(80)]))

# map 0: 90 x 20 tiles of 16 px, collision cells of 16 px, ground on rows 18 and 19
COLS, ROWS = 90, 20
tiles, cells = [], []
for r in range(ROWS):
    ground = r >= 18
    tiles += [0 if ground else -1] * COLS
    cells.append(b'\2' + bytes([1, 1 if ground else 0, COLS]))
# a ledge of three tiles on row 15 (x 240 to 287) that the items stand on
tiles[15 * COLS + 15:15 * COLS + 18] = [0] * 3
cells[15] = b'\2' + bytes([3, 0, 15, 1, 3, 0, COLS - 18])
write('m.bin', pack([b'\0\0' + h(COLS) + h(ROWS) + bytes([16, 16]) + bytes(t & 255 for t in tiles)
                     + bytes([16, 16]) + b''.join(cells)]))
write('fpng.bin', pack([png(32, 16, [(0, 0, 16, 16, (150, 90, 30)), (16, 0, 16, 16, (200, 160, 40))])] * 6
                       + [png(240, 320, [(0, 0, 240, 320, (20, 40, 90))])]))
# background blocks of the tile's size: the map draws one block a tile
write('bm.bin', pack([b'\0\0' + h(COLS) + h(ROWS) + bytes([16, 16]) + b'\0' * (COLS * ROWS)]))
write('bpng.bin', pack([png(16, 16, [(0, 0, 16, 16, (90, 150, 220))])]))
write('z.bin', pack([b'\2\0\0\1' + h(0) + h(0) + h(COLS * 16) + h(ROWS * 16)]))

# the level: sector 240 x 320 (6 sectors), format 2 (background blocks from bm.bin 0), map 0.
# Objects: 0 player, 1 coin, 2 walker, 3 spiked block (spikes below, sliding), 4 goal flag (pose 1
# runs its goal frame when it comes into view), 5 item 32 (bigger form), 6 and 8 item 35 (shooting
# form, then kept for '*') on the ledge, 7 a swinging bar (kind 70, type 0: bar 40 px each side of
# its centre at 960, 240, low enough to catch with a jump from the ground, tilting 40 degrees either side of level, 2 a tick), 9 a plain block
# (kind 74 with no spikes, 40 x 16, top at y 230) sliding 20 px to and fro. A sector lists what a
# view starting in it shows.
def obj(kind, x, y, pose=0, extra=b''):
    return bytes([len(extra), kind]) + h(x) + h(y) + bytes([pose, 0]) + extra
OBJECTS = [obj(0, 40, 287), obj(43, 120, 280), obj(5, 500, 287),
           obj(74, 720, 236, extra=bytes([32, 32, 0, 40, 1, 10, 0, 1])), obj(24, 1340, 287, 1),
           obj(32, 250, 239), obj(35, 265, 239), obj(70, 960, 245, extra=bytes([0, 40, 0, 40, 0, 2, 0])),
           obj(35, 280, 239), obj(74, 820, 238, extra=bytes([40, 16, 0, 40, 255, 10, 0, 2]))]
SECTOR_LINKS = [[1, 5, 6, 8], [2, 3, 5, 6, 8, 9], [3, 7, 9], [3, 7, 9], [4, 7], [4]]
def event(kind, x0, y0, x1, y1, extra=b''):
    head = bytearray(22)
    head[0] = kind
    head[14:22] = h(x0) + h(y0) + h(x1) + h(y1)
    return bytes([len(extra)]) + bytes(head) + extra
EVENTS = [event(13, 170, 200, 186, 300, b'\0'),              # 13: dialog 0
          event(10, 580, 200, 640, 300),                      # 10: save the totals
          event(16, 960, 0, 1439, 319, bytes([1, 2, 0, 0, 0, 0, 0, 0])),  # 16: at the goal, levels 1, 2 done
          event(17, 350, 0, 366, 319),                        # 17: checkpoint, where a death restarts
          event(9, 272, 100, 287, 165, b'\1')]                # 9 (1): victory, high above the ledge's end
SECTOR_EVENTS = [[0, 3, 4], [1, 3, 4], [1], [], [2], [2]]
KINDS = [(1, 1), (2, 1), (3, 1), (5, 2), (11, 2), (24, 1), (32, 1), (33, 1), (34, 1), (35, 2),
         (38, 2), (42, 2), (43, 2), (63, 1), (70, 1), (74, 2)]
def scene(kinds, events, objects, sector_events, links):
    level = h(240) + h(320) + b'\2\0\0' + b'\0\0'
    level += bytes([len(kinds)]) + b''.join(bytes([k, n, 0]) for k, n in kinds)
    level += bytes([len(events)]) + b''.join(events)
    level += bytes([len(objects)]) + b''.join(objects)
    level += b''.join(bytes([len(l)] + l) for l in sector_events)
    level += b'\1\0'                             # initial objects: the player
    return level + b''.join(bytes([len(l)] + l) for l in links)
# level 20, the map the game starts on: the player stands on node 1 (kind 75: level, neighbours up,
# down, left, right, flag), which opens level 0; node 2, to its right, opens level 8 once level
# flag 1 is set (level 0's goal sets it). The other levels are the level above; level 8's goal
# shows the victory screen.
MAP = [obj(0, 40, 287), obj(75, 40, 287, extra=bytes([0, 255, 255, 255, 2])),
       obj(75, 120, 287, extra=bytes([8, 255, 255, 1, 255, 1]))]
write('s.bin', pack([scene(KINDS, EVENTS, OBJECTS, SECTOR_EVENTS, SECTOR_LINKS)] * 20
                    + [scene(KINDS + [(75, 2)], [], MAP, [[]] * 6, [[1, 2]] + [[]] * 5)]))
