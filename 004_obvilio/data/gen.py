#!/usr/bin/env python3
"""Writes the plainest resources of 004_obvilio to src/main/resources/res (run from anywhere).
Packs: 4-byte LE count N, N LE offsets from the end of the table, data; the last offset closes
the last entry. Art is flat-colour placeholder PNGs of the sizes the code needs."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

def pack(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos); pos += len(e)
    offs.append(pos)
    return struct.pack('<%di' % (len(offs) + 1), len(offs), *offs) + b''.join(entries)

def png(w, h, rgba, on=lambda x, y: True):
    raw = b''.join(b'\0' + b''.join(bytes(rgba) if on(x, y) else bytes(4) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def text(lines, per_page=8, x=10, y=30, step=16):
    body = '\r\n'.join(lines).encode('utf-16-le')
    return struct.pack('<hbbbbh', len(lines), per_page, x, y, step, len(body)) + body

MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 12) + \
    bytes([0, 0x90, 60, 64, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])

# Sheets (t.bin / apng.bin by id): frame rectangles over one image.
SHEETS = {0: (16, 40, (40, 160, 60, 255)), 1: (16, 40, (200, 40, 40, 255)),
          2: (16, 16, (230, 200, 40, 255)), 3: (40, 40, (128, 128, 128, 255))}
for i in range(17, 23):
    SHEETS[i] = (16, 16, (0, 0, 0, 0))

def sheet(w, h, frames=40):
    return (bytes([0, 0]) + struct.pack('<h', frames) + struct.pack('<hhBB', 0, 0, w, h) * frames + bytes([1]))

# Sheet 21's frame 0 is the HUD panel that the health bar and charge gauge (x 32-100, y 6-19) are
# drawn in, and frames 3-12 are the score digits 0-9: 3x5 glyphs at twice the size, 7 px apart.
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']

def hud_sheet():
    rects = [(0, 0, 100, 18)] + [(0, 0, 16, 16)] * 2 + [(6 * d, 18, 6, 10) for d in range(10)] + [(0, 0, 16, 16)] * 27
    return bytes([0, 0]) + struct.pack('<h', 40) + b''.join(struct.pack('<hhBB', *r) for r in rects) + bytes([1])

def hud_png():
    return png(100, 28, (255, 255, 255, 255),
               lambda x, y: y >= 18 and x < 60 and DIGITS[x // 6][(y - 18) // 2 * 3 + x % 6 // 2] == '1')

# Animations (a.bin by object type): sheet, one group of one part, 64 frames of 4 ticks.
ENEMIES = (1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 26, 30, 38, 100)

def anim(kind):
    sheet_id = 0 if kind == 0 else 1 if kind in ENEMIES else 3 if kind in (33, 34) else 2
    w, h, _ = SHEETS[sheet_id]
    b = bytes([sheet_id]) + struct.pack('<hhhbb', 1, 1, 0, -(w // 2), -h)
    b += struct.pack('<h', 64)
    for f in range(64):
        # An enemy's frame-0 box pushes the hero away; its other frames reach past the hero's box.
        # The boss's attack frames 2 and 3 reach as far as its attack ranges (51 and 66 px). It
        # stands 20 ticks in frame 0 before it attacks, time for a hero who gets up from its last
        # strike to walk inside 10 px; beaten, it lies one tick in frame 12 before its end, so
        # the punches a player keeps pressing don't hold it there.
        half = w // 2 + (40 if sheet_id == 1 and f else 0)
        reach = 66 if kind == 26 and f in (2, 3) else w // 2 + 16
        b += struct.pack('<bbbbbbbbb', -half, half, -h, 0, 1, -(w // 2), reach, -h, 0)
        ticks = {0: 20, 12: 1}.get(f, 4) if kind == 26 else 4
        b += struct.pack('<h', ticks) + bytes(ticks)
    return b + struct.pack('<hhhh', w // 2, -(w // 2), 0, -h)

def event(kind, x1, x2, args):
    rec = bytes([kind]) + bytes(13) + struct.pack('<hhhh', x1, 0, x2, 208) + bytes(args)
    return bytes([len(args)]) + rec

def level(tiles_at, atlas, objects, events, cell_events, cell_objects):
    """A 704x208 level of 4 cells on a ground of rows 11-12; tiles_at adds (row, column, type).
    Its pools include the last boss's spikes (type 37)."""
    cols, rows = 44, 13
    tiles = bytearray(cols * rows)
    for r, c, t in [(r, c, 1) for r in (11, 12) for c in range(cols)] + tiles_at:
        tiles[r * cols + c] = t
    tmap = struct.pack('<hhBB', cols, rows, 16, 16) + bytes(tiles)
    s = struct.pack('<hh', 176, 208) + bytes([0, 0, atlas])
    layers = [(11, 10, 0), (17, 1, 0), (18, 1, 0), (19, 1, 0), (20, 10, 0), (22, 2, 0), (26, 1, 0), (29, 5, 0), (31, 1, 0), (37, 3, 0)]
    s += bytes([len(layers)]) + b''.join(bytes(l) for l in layers)
    s += bytes([len(events)]) + b''.join(events)
    s += bytes([len(objects)]) + b''.join(bytes([len(o) - 7]) + o for o in objects)
    return s + bytes(cell_events) + bytes([1, 0]) + bytes(cell_objects), tmap

HERO = struct.pack('<Bhhbb', 0, 40, 176, 0, 0)

# Walls where the ground ends, as high as the ground and 3 tiles thick: an enemy's box is 40
# pixels wider in its hit and attack frames than when it stands, and the wall still holds it then.
WALLS = [(r, c, 1) for r in range(11) for c in (0, 1, 2, 41, 42, 43)]

def chapter0(boss_fight=False):
    """The hero, a health pickup, an enemy, a checkpoint, an enemy wave (its enemies made on the
    ground's row 11), the boss and the exit between the walls. Chapter 5 ends when its boss is
    beaten: its exit is shut (frame 0), and its boss is listed in every cell, so it is never made
    again wherever the boss's knockbacks take the hero and the view."""
    objects = [struct.pack('<Bhhbb', 0, 64, 176, 0, 0), struct.pack('<Bhhbb', 22, 120, 176, 0, 0),
               struct.pack('<Bhhbbb', 1, 330, 176, 0, 0, 0), struct.pack('<Bhhbb', 26, 600, 176, 0, 0),
               struct.pack('<Bhhbbbbbb', 17, 640, 176, 0 if boss_fight else 1, 0, 42, 11, 0, 1)]
    events = [event(9, 200, 216, [1, 10, 13]), event(4, 400, 416, [2, 2, 11, 0, 1, 1, 0, 20])]
    return level(WALLS, 0, objects, events, [1, 0, 2, 0, 1, 1, 1, 0],
                 ([3, 0, 1, 3, 3, 0, 2, 3] if boss_fight else [2, 0, 1, 2, 0, 2]) + [4, 0, 2, 3, 4] * 2)

def chapter1():
    """The hero under a ladder (tile 3) up to a ledge (tile 2) with a key-card switch, whose link
    opens the exit, and the key card; the charge tutorial and the ambush warning (event 6); the
    ledge is a switch zone (event 8)."""
    ladder = [(r, 2, 3) for r in range(6, 11)] + [(5, c, 2) for c in range(5)]
    objects = [HERO, struct.pack('<Bhhbbbbbb', 18, 40, 80, 0, 0, 1, 0, 3, 0),
               struct.pack('<Bhhbb', 19, 68, 80, 0, 0), struct.pack('<Bhhbbbbbb', 17, 300, 176, 0, 0, 0, 0, 0, 1)]
    events = [event(6, 120, 136, [12]), event(6, 200, 216, [13]), event(8, 48, 96, [1])]
    return level(ladder, 1, objects, events, [3, 0, 1, 2, 2, 0, 1, 1, 1, 0], [4, 0, 1, 2, 3] * 2 + [2, 0, 3, 1, 0])

# Chapter 4 (index 4) reads lines 0-2 in its story dialog, 3-4 when the boss comes in view and 5
# when the boss is beaten; the other chapters read every line.
STORY = ['多纳泰罗%1%……', '斯普林特%2%……']
BOSS = STORY + ['多纳泰罗%1%……', '斯雷德%0%……', '多纳泰罗%1%……', '斯雷德%0%……']

def main():
    os.makedirs(OUT, exist_ok=True)
    white = (255, 255, 255, 255)
    files = {
        'logo.bin': pack([png(80, 40, white)] * 4),
        'img.bin': pack([png(176, 208, (20, 20, 60, 255)), png(120, 60, white), png(80, 30, white)]),
        'sound.bin': pack([MIDI] * 3),
        'string.bin': pack([text(['帮助'] * 3), text(['关于'] * 3)] + [text(['第%d段' % i] * 3) for i in range(2, 10)]),
        'dialoge.bin': pack([bytes(2) + '\r\n'.join(lines).encode('utf-16-le') for lines in [STORY] * 4 + [BOSS] + [STORY] * 3]),
        't.bin': pack([hud_sheet() if i == 21 else sheet(*SHEETS[i][:2]) if i in SHEETS else b'\4' for i in range(23)]),
        'apng.bin': pack([hud_png() if i == 21 else png(*SHEETS[i]) if i in SHEETS else b'' for i in range(23)]),
        'a.bin': pack([anim(i) if i in (0, 1, 2, 3, 4, 11, 12, 17, 18, 19, 20, 22, 26, 29, 31, 33, 34, 37) else b'' for i in range(38)]),
    }
    (s0, m0), (s1, m1) = chapter0(), chapter1()
    files['s.bin'] = pack([s0, s1, s0, s0, chapter0(True)[0], s0, s0, s0])
    files['m.bin'] = pack([m0, m1])
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

main()
