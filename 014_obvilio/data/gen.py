#!/usr/bin/env python3
"""Writes the plainest resources of 014_obvilio to src/main/resources/res (run from anywhere).
Packs: 4-byte LE count N, N LE offsets from the end of the table, data; the last offset closes
the last entry. Numbers are little-endian; layouts are those of the readers named below.
No /_bb is written: the licence file is not made."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
h = lambda *v: struct.pack('<%dh' % len(v), *v)

def pack(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos); pos += len(e)
    offs.append(pos)
    return struct.pack('<%di' % (len(offs) + 1), len(offs), *offs) + b''.join(entries)

def png(w, hgt, rgba=(0, 0, 0, 0)):
    row = b'\0' + bytes(rgba) * w
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, hgt, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * hgt)) + chunk(b'IEND', b''))

utf16 = lambda s: s.encode('utf-16-le')
string = lambda s: h(len(utf16(s))) + utf16(s)  # ResourceLoader.readString

# GameConfig.parseParameters reads 347 rows, parseTexts the named ones after them.
MENU = ['New game', 'Load', 'More games', 'Sound', 'About', 'Help', 'Exit']
rows = ['row %d' % i for i in range(347)] + ['text %d' % i for i in range(225)]
rows[347 + 43 + 10 + 8:347 + 43 + 10 + 8 + 7] = MENU  # singles, messages, promptTexts, menuItems
parameter = b'\xff\xfe' + utf16('\r\n'.join(rows))

def page(lines, per_page=8, y=30, step=16):  # ResourceLoader.loadTextWithHeader
    body = utf16('\r\n'.join(lines))
    return h(len(lines)) + bytes([per_page, 0, y, step]) + h(len(body)) + body

MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 12) + \
    bytes([0, 0x90, 60, 64, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])

def sheet(w=16, hgt=16, frames=48):  # SpriteLoader.readSprite, after a length short
    b = bytes([frames]) + b''.join(h(i * w, 0, w, hgt, -w // 2, -hgt) for i in range(frames))
    image = png(w * frames, hgt, (90, 90, 90, 255))
    body = b + struct.pack('<i', len(image)) + image
    return h(len(body)) + body

def anim(sprite=98, anims=9, frames=4, mode=0):  # EngineContext.read; mode 2: an enemy's set
    b = bytes([sprite, mode, 0, 0]) + h(0) + bytes([4]) + h(-8, -16, 8, 0) + bytes([anims])
    return b + (h(-8, -16, 8, 0) + bytes([frames]) + bytes(range(frames))) * anims

def tilemap(cols=11, rows=13):  # TileMap.setMapId: a walled room
    types = bytes(1 if c in (0, cols - 1) or r in (0, rows - 1) else 0 for r in range(rows) for c in range(cols))
    return h(cols, rows) + bytes([16, 16, 0]) + types + types

def action(id, group, x, y, mode=0, params=(0,) * 6, raw=b'', scripts=()):  # Action.read
    b = h(id) + bytes([group]) + h(x, y) + bytes([0, 4, mode, len(params)]) + h(*params)
    b += bytes([4]) + h(-8, 8, -16, 0) + bytes([len(raw)]) + raw + bytes([len(scripts)])
    return b + b''.join(h(len(s)) + s for s in scripts)

op = lambda code, *args: bytes([code]) + h(*args)  # ScriptRunner: an op and its short arguments
# a person: a message, then the save scroll (item 31) and the partner (member 1 at level 1) join;
# the partner's sprite (one placed at a scene load is taken off first) steps out at tile (9, 2),
# walks to the hero (applyUnits), and once there (isWaiting) goes into the hero's (endUnits)
TALK = (bytes([0, 1]) + string('...') + bytes([11]) + op(7, 2, 31, 1) + op(7, 3, 1, 1) + bytes([21])
        + op(12, 1, 9, 2, 0, 0) + bytes([19, 20, 21, 0]))
SHOP = bytes([0]) + op(18, 0) + bytes([0])  # a shopkeeper opens the map shop: battle items (setMode 0)
GEAR = bytes([0]) + op(18, 1) + bytes([0])  # another one: items and equipment (setMode 1)

def scene():  # GameMap.readHeader, readSegments, readRecords
    b = h(176, 208, 0) + bytes([0, 0, 50])             # one 176x208 segment of map 0
    b += bytes([6, 0, 0, 1, 1, 0, 1, 98, 0, 1, 118, 0, 3, 120, 0, 3, 105, 0, 0])  # pools: hero, partner, enemy, treasures, people; Heal's sparks
    b += bytes([0])                                    # segment 0: no trigger zones
    b += bytes([1]) + struct.pack('<i', 2)             # the hero (record 2) stays loaded
    b += bytes([7]) + struct.pack('<7i', 3, 4, 5, 6, 7, 8, 9)  # segment 0 shows records 3 to 9
    recs = [action(2, 0, 88, 120), action(3, 118, 40, 60, 2, raw=bytes([9, 1])),
            action(4, 120, 130, 60, 1, scripts=[TALK]), action(5, 98, 145, 180, 0),
            action(6, 120, 40, 160, 1, scripts=[SHOP]), action(7, 118, 20, 110, 2, raw=bytes([6, 0])),
            action(8, 120, 150, 24, 1, scripts=[GEAR]), action(9, 118, 65, 184, 2, raw=bytes([6, 7]))]
    return b + bytes([len(recs)]) + b''.join(recs)

def row(id, name, values=(), lists=()):  # ItemInfo.read
    b = h(id) + string(name) + string(name) + bytes([len(values)]) + h(*values) + bytes([len(lists)])
    return b + b''.join(bytes([len(l)]) + h(*l) for l in lists)

table = lambda *rows: h(len(rows)) + b''.join(rows)
DB = [table(row(0, 'Herb', (1, 10, 4, 0, 30, 0, 0, 0, 0, 0, 1, 30, 0)), row(1, 'Sword', (2, 50, 1, 0, 5)),
            row(31, 'Scroll', (1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1))),
      # skills; in battle (BattleUnit.applyMagic) value 2 is the kind (11 hurts, 10 heals: isHealSkill), 3 the side
      # (dispatchKind: 3 the foes, 1 the own party) and 6 the amount; Heal's id 7 draws sprite 105's sparks
      table(row(0, 'Fire', (1, 30, 11, 3, 20, 0, 20, 5, 0, 0, 2)), row(7, 'Heal', (1, 30, 10, 1, 30, 5, 30, 5, 0, 0, 1))),
      table(row(0, 'Bomb', (1, 20, 11, 3, 20, 2))),
      table(row(0, 'Hero', (0, 0, 100, 10, 5, 0, 0, 0, 0, -1)), row(1, 'Partner', (0, 1, 80, 8, 4, 0, 0, 0, 0, -1)),
            row(3, 'Slime', (0, 3, 30, 6, 2, 20, 10, 100, 20, 0, 0), ([], [], [0]))),
      table(row(0, 'Card', (1,)))]

files = {'parameter.bin': pack([parameter]), 'string.bin': pack([page(['About']), page(['Help'])]),
         'g0.png': png(176, 208, (0, 0, 0, 255)), 'logoPng.bin': pack([b''] * 14 + [png(176, 208)]),
         'tile0.png': png(32, 16, (60, 120, 60, 255)), 'db.bin': pack(DB),
         'map0.bin': pack([tilemap()] * 10), 'map4.bin': pack([tilemap()] * 10),
         'scene0.bin': pack([scene()] * 10)}
for i in (9, 10, 11):  # sprites 98, 105 (Heal's sparks), 110 and 111: digits, arrows, HUD and every animation
    files['singlespt%d.bin' % i] = pack([sheet()] * 10)
for i in range(26):
    files['anim%d.bin' % i] = pack([anim(mode=2 if i == 0 and k == 3 else 0) for k in range(10)])
for m in ('3', '5', 'g+'):
    files[m + '.mid'] = MIDI

os.makedirs(OUT, exist_ok=True)
for name, data in files.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
