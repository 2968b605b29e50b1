# Writes the plainest resources of 010_obvilio into src/main/resources/res:
# python3 data/gen.py (from 010_obvilio). Art is blank; tables, avatars, masks and scenes
# carry the numbers the code reads.
import os, struct, zlib

RES = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')

def put(name, data):
    path = os.path.join(RES, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def png(w, h, rgba=(0, 0, 0, 0)):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def header(url):
    # DependObject: three ints, a short count, then url, type and version
    return struct.pack('>iiih', 0, 0, 0, 1) + utf(url) + struct.pack('>ii', 0, 0)

def sptset(sid, count=128, w=16, h=16):
    body = header('/spt/%d.png' % sid) + b'\0' + struct.pack('>h', count)
    body += struct.pack('>hhBB', 0, 0, w, h) * count + b'\x01'
    put('spt/%d.xsp' % sid, body)
    put('spt/%d.png' % sid, (b'' if sid in (69, 71) else b'\0' * 14) + png(w, h))

def avatar(aid, actions=64, frames=4, box=(-8, 8, -16, 0)):
    body = header('/spt/%d.xsp' % aid) + struct.pack('>bh', 0, 1)
    body += struct.pack('>bhbb', 1, 0, 0, 0)
    body += struct.pack('>??h', True, True, actions)
    for _ in range(actions):
        body += struct.pack('>4b', *box) * 2 + struct.pack('>b', frames) + b'\0\0' * frames
    body += struct.pack('>4h', *box)
    put('%d.xan' % aid, body)
    sptset(aid)

# column writers by DataTable type code: 0 byte, 1 short, 2 int, 3 UTF, 4 short array
def column(code, v):
    if code == 0: return struct.pack('>b', v)
    if code == 1: return struct.pack('>h', v)
    if code == 2: return struct.pack('>i', v)
    if code == 3: return utf(v)
    return struct.pack('>b', len(v)) + b''.join(struct.pack('>h', x) for x in v)

TYPES = [[0, 0, 4, 4], [0, 3, 1, 2, 1, 1, 4, 4, 1, 0, 4, 4, 4, 0, 4, 0, 4],
         [0, 3, 3, 0, 0, 1, 1, 0, 0, 0], [0, 3, 3, 0, 0, 0, 1, 0, 0, 0],
         [0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0], [0, 3, 3, 0, 0, 0, 0, 1, 0, 0],
         [0, 3, 3, 3, 0, 4, 4, 4, 0]]
DEFAULT = {0: 1, 1: 10, 2: 100, 4: [0, 0]}

def table(n, rows):
    body = struct.pack('>b', len(rows))
    for rid, row in enumerate(rows):
        body += struct.pack('>b', rid)
        for j, code in enumerate(TYPES[n][1:], 1):
            v = row.get(j, 'M\u1ee5c %d' % rid if code == 3 else DEFAULT[code])
            body += column(code, v)
    put('%d.xdb' % n, body)

def mask(radius):
    # 64x64, one bit a pixel, MSB first; 0 bits are carved away
    out = bytearray()
    for y in range(64):
        for x in range(0, 64, 8):
            b = 0
            for k in range(8):
                keep = (x + k - 32) ** 2 + (y - 32) ** 2 >= radius * radius
                b |= keep << (7 - k)
            out.append(b)
    return bytes(out)

for i in range(4):
    put('mask%d.msk' % i, mask(10 + 5 * i))
for aid in (0, 1, 2, 60, 62, 69, 70, 71, 72, 75, 76, 77, 78, 79, 80, 81, 88, 93, 100):
    avatar(aid)
sptset(83)
sptset(84)
put('l7.png', png(240, 320, (40, 60, 90, 255)))
table(0, [{1: 0, 2: [], 3: []} for _ in range(7)])
# table 1: rows 0-2 the team, 3-5 townsfolk, 6-7 enemy tanks; cols 3 HP, 4 attack, 10 shell
# kinds, 11 tools, 14 muzzle offsets, 15 turn speed. Table 2 row 0 is a rage potion (kind 4,
# +100); row 1, the enemies' tool, an attack boost (kind 8, +30), then the shot (col 4 0).
ROLE = {3: 100, 4: 20, 5: 5, 10: [0], 11: [0], 12: [0], 13: 0, 14: [4, -8] * 15, 16: [0]}
ENEMY = {**ROLE, 10: [1], 11: [1], 15: 2}
table(1, [ROLE] * 6 + [{**ENEMY, 3: 1}, {**ENEMY, 4: 30000}])
table(2, [{3: 4, 5: 100}, {3: 8, 4: 0, 5: 30}] + [{} for _ in range(2)])
table(3, [{} for _ in range(4)])
table(4, [{} for _ in range(26)])
table(5, [{} for _ in range(22)])
table(6, [{} for _ in range(2)])

def text(name, lines, per_page):
    # LE total lines, lines a page, colour, top y, line step, LE byte length, UTF-16LE lines
    body = '\r\n'.join(lines).encode('utf-16-le')
    put(name, struct.pack('<hBBBBh', len(lines), per_page, 0, 40, 20, len(body)) + body)

def pack(entries):
    # int count, count int offsets from the end of the table, then the data
    offsets, at = b'', 0
    for e in entries:
        offsets += struct.pack('>i', at)
        at += len(e)
    return struct.pack('>i', len(entries)) + offsets + b''.join(entries)

text('help.xff', ['Tr\u00e1i/Ph\u1ea3i: \u0111i', 'L\u00ean/Xu\u1ed1ng: ng\u1eafm', 'Gi\u1eef 5: b\u1eafn',
                  '1/3: nh\u1ea3y', '7: n\u00e9m', '9: n\u1ed9', '0: \u0111\u1ed3 d\u00f9ng',
                  'Tr\u00e1i m\u1ec1m: menu', 'Ph\u1ea3i m\u1ec1m: ch\u1ee9c n\u0103ng'], 6)
text('about.xff', ['obvilio', '1.0'], 6)
put('logoPng.bin', pack([b''] * 13 + [png(120, 60), b'']))

def midi(note):
    # one track: a quarter note, then the end of track
    track = bytes([0, 0x90, note, 100, 96, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(track)) + track

for i in range(7):
    put('%d.mid' % i, midi(60 + i))
put('sound1.mid', midi(72))

# ---- maps: 32x32 tiles; rows from `ground` down are solid tile 0 with full mask 0
def tilemap(mid, w, h, ground):
    body = struct.pack('>hhhbb', mid, w, h, 32, 32)
    for j in range(h):
        row = bytes([1]) + bytes([0, 0]) * w if j >= ground else b'\0'
        body += struct.pack('>b', len(row)) + row
    put('m%d.xmm' % mid, body)
    # palette: transparent and earth (ARGB 4444, low byte first), one tile of pixels 1
    put('m%d.pix' % mid, struct.pack('>h', 2) + struct.pack('<HH', 0x0000, 0xF864)
        + struct.pack('>hh', 1, 1) + b'\x01' * 1024)
    put('a%d.msk' % mid, b'\0' + b'\xff' * 128)

def script(sid, commands):
    # language 0 (UTF strings), not once, operator 0, condition 0, command count
    put('%d.s2n' % sid, struct.pack('>b?bhh', 0, False, 0, 0, len(commands)) + b''.join(commands))

def user(kind, p1=0, p2=0, p3=0, p4=0):
    return struct.pack('>b5h', 12, kind, p1, p2, p3, p4)

def scene(level, mid, types, actors, sectors=2):
    # sector size, no copy, not shared, map id; actor types; no captors; actors; sector lists
    body = struct.pack('>hhbbb', 320, 480, 0, 0, mid)
    body += struct.pack('>b', len(types)) + b''.join(struct.pack('>bB', t, n) for t, n in types)
    body += b'\0' + struct.pack('>b', len(actors))
    for t, x, y, act, extra in actors:
        body += struct.pack('>bBhhBb', len(extra), t, x, y, act, 0) + bytes(b & 0xff for b in extra)
    body += b'\0' * sectors + struct.pack('>b', len(actors)) + bytes(range(len(actors))) + b'\0' * sectors
    put('s%d.xsc' % level, body)

for aid in (18, 19, 20, 30, 61, 73, 82, 91, 97):
    avatar(aid)
for mid in (2, 3, 6):
    tilemap(mid, 20, 15, 13)
put('b0.png', png(240, 320, (120, 170, 230, 255)))
put('L0.png', png(240, 320, (90, 140, 80, 255)))
# towns 2 and 3: the tank, a townsman (script 1: greeting, +500 money), the shop (2), the quest
# giver (3), a save point, a teleport to the world map and one to battle level 6
TOWN = [(0, 1), (18, 1), (19, 1), (20, 1), (91, 1), (82, 2)]
for level in (2, 3):
    scene(level, level, TOWN, [(0, 40, 416, 0, [0, 0, 0]), (18, 120, 416, 0, [1, 1, 3]),
                               (19, 200, 416, 0, [1, 2, 4]), (20, 280, 416, 0, [1, 3, 5]),
                               (91, 360, 416, 0, [1]), (82, 440, 416, 0, [1, 100, 0, 0]),
                               (82, 560, 416, 0, [1, 6, -1, -1])])
script(1, [struct.pack('>bh', 6, 1) + utf('') + utf('Xin ch\u00e0o'), user(7, 0, 500)])
script(2, [user(4, 2)])
script(3, [user(5, 5)])
# battle 6: a weak enemy next door; battle 7 (after a win): a strong one
scene(6, 6, [(0, 1), (30, 1)], [(0, 100, 416, 0, [0, 0, 0]), (30, 190, 416, 0x80, [0, 0, 6])])
scene(7, 6, [(0, 1), (30, 1)], [(0, 100, 416, 0, [0, 0, 0]), (30, 250, 416, 0x80, [0, 0, 7])])
