# Writes the plainest resources of 013_obvilio into src/main/resources/res (run: python3 data/gen.py).
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def png(w, h):
    """A blank (fully transparent) RGBA PNG of w x h."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0' * (4 * w) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def pack(name, entries, dummy=False):
    """LE entry count, LE offsets from the end of the table, then the entries. Readers that take
    an entry's size from the next offset need a dummy last slot."""
    if dummy:
        entries = entries + [b'']
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('<I', len(entries)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def h(v):
    return struct.pack('<h', v)


def tileset(frames):
    """t.bin entry: skipped byte, BE frame count, BE x, y, w, h per frame, one PNG sheet."""
    w = max(f[0] for f in frames)
    hh = max(f[1] for f in frames)
    return (b'\0' + struct.pack('>h', len(frames)) + b''.join(struct.pack('>hhhh', 0, 0, fw, fh) for fw, fh in frames)
            + png(w, hh))


def sprite(tile_set, frames=24, seqs=24, length=4, body=10, harmless=()):
    """a.bin entry: one hit box (left, right, top, bottom: 40 px reach) and one part a frame, then a frame without a hit box;
    sequences: body box (left, right: `body` px each side; top, bottom), `length` frames (the box-less one for `harmless`)."""
    e = b'\0' + bytes([tile_set]) + h(frames + 1)
    for i in range(frames):
        e += b'\1' + struct.pack('bbbb', -10, 40, -40, 0) + h(1) + h(i) + b'\0\0'
    e += b'\0' + h(1) + h(0) + b'\0\0' + h(seqs)
    for k in range(seqs):
        e += struct.pack('bbbb', -body, body, -40, 0) + h(length) + bytes(frames if k in harmless else (k + j) % frames
                                                                          for j in range(length))
    return e + h(0) + h(0) + h(240) + h(320) + b'\0'


def table(words, columns, items, cells):
    """.param: 20 rows of the placeholder strings (readers index row 0 by column); .list:
    `columns` short columns, then one string column, `items` items, cells(col, item)."""
    strings = [w.encode('utf-8') for w in words]
    row = b'\3' * 20
    param = bytes([20]) + row + (bytes([len(strings)]) + b''.join(bytes([len(w)]) + w for w in strings)) * 20
    lst = bytes([columns + 1]) + b'\1' * columns + b'\2' + bytes([items])
    lst += b''.join(b''.join(struct.pack('>h', cells(c, i)) for c in range(columns)) + bytes([len(strings[0])]) + strings[0]
                    for i in range(items))
    return param, lst


def text(lines):
    body = '\r\n'.join(lines).encode('utf-16-le')
    return h(len(lines)) + bytes([8, 10, 30, 18]) + h(len(body)) + body


os.makedirs(OUT, exist_ok=True)
sizes = {43: [(240, 50)] + [(16, 16)] * 63, 79: [(16, 16)] * 65}
pack('t.bin', [tileset(sizes.get(i, [(16, 16)] * 64)) for i in range(92)])
# the monster (type 45) lunges 35 px a tick and hurts on frame steps 4-6 of its strike: its sequences are 8 long, its body
# 40 px wide, so that a pinned view's edge stops the lunge (it stops a body that would cross it); its dodge (sequence 10)
# hurts on touch where it has a hit box: it has none;
# the player's grab (action 5, template 6) jumps to step 6 and pulls by step + 1 up to 8: 9 long;
# a drop (type 84) shows its item id as the sequence
pack('a.bin', [sprite(0, seqs=128 if i == 84 else 24, length={45: 8, 6: 9}.get(i, 4), body=20 if i == 45 else 10,
                      harmless=(10,) if i == 45 else ())
               for i in range(92)])
# jineng columns: 3 move template (1-14), 4 power, 5 icon, 6 turns (cooldown frames; 0 for the skills
# 0-9 a new game learns: level 14 re-arms no cooldown), 9 cooldown, 10 hit value, 11 price.
SKILL = {3: lambda i: i % 14 + 1, 4: lambda i: 10, 5: lambda i: i % 12, 6: lambda i: 0 if i < 10 else 10, 9: lambda i: 10,
         10: lambda i: 1, 11: lambda i: 100}
# Zhuangbei: price 10, level 1; bonus type (column 8) 0, the ultimate on key 9, for item 1 (sold in the shop), none (-1) for the rest;
# item 2 (sold in the shop) dismantles (column 12) into item 44, the enchanting material; the potions 106-111 are
# kind 25 (column 11): they stack and the bag sets them into the quick slots
EQUIP = {4: lambda i: 10, 8: lambda i: 0 if i == 1 else -1, 10: lambda i: 1, 11: lambda i: 25 if 106 <= i <= 111 else 0,
         12: lambda i: 44 if i == 2 else 0}
# Renwu: quest 1 asks for 1 kill of monster type 45 (code 2045, count 1), ends its chain and pays 150 exp: with the 20 exp of
# a level 0 monster that takes a new player from level 0 past the costs of levels 0 and 1 (50 + 114), to the skill point
QUEST = {6: lambda i: 2045 if i == 1 else 0, 7: lambda i: 1 if i == 1 else 0, 8: lambda i: -1 if i == 1 else 0,
         13: lambda i: 150 if i == 1 else 0}
# Fumo: each charm fits band 0 (column 3), costs 100 coins (4) and one item 44 (5: 1 cost line, attack +10; 6: 44 * 100 + 1),
# spread 1 (10)
CHARM = {4: lambda i: 100, 5: lambda i: 13010, 6: lambda i: 4401, 10: lambda i: 1}
for name, cols, items, words, values in (('Zhuangbei', 14, 128, ['\u88c5\u5907'], EQUIP),
                                         ('jineng', 12, 40, ['\u6280\u80fd'], SKILL),
                                         ('Renwu', 19, 60, ['\u4efb\u52a1'], QUEST), ('Fumo', 14, 20, ['\u9644\u9b54'], CHARM)):
    param, lst = table(words, cols, items, lambda c, i: values[c](i) if c in values else 0)
    write(name + '.param', param)
    write(name + '.list', lst)
# table 0 (the level's monster and chest) and 18 (type 45's own, for the wave's monsters, which name none): one sure drop
# (tier 0), the HP potion, item 106; the tables between are empty
potion = b'\0\1' + bytes([106, 100, 0])
pack('drop.bin', [b'\x13' + potion + b'\0\0' * 17 + potion])
pack('txt.bin', [text(['\u6307\u5357'] * 12), text(['\u5e2e\u52a9'] * 12), text(['\u5173\u4e8e'])], True)
pack('bpng2.bin', [b'\0\0' + struct.pack('<i', len(png(240, 320))) + png(240, 320)])
pack('bpng4.bin', [png(240, 320)], True)
pack('apng9.bin', [png(8, 8), png(8, 8), png(200, 80)], True)
def level(lvl):
    """s.bin entry: event tiles 240x270, no flags, map 4 (plain background), refs (type, pool),
    slots: the player (type 0) and a save point (type 15) at 40,240, a monster (type 45, level 0,
    drop table 0) at 600,240, a chest (type 76, palette 1: 3 keys, drop table 0, no link) at 400,240 (out of reach
    from the view that level 1's wave pins at about x 120-360);
    the NPCs (below); init list [0-7]; event tiles go by the camera's left edge: tile 0 enters event 0, tile 2
    events 1, 3 and 4 (the camera stops short of tile 3), and event 2 is level 14's exit (tile 1) or
    level 1's wave (tile 0); drops (type 84) have a pool of 4, the monster one of 3 (itself and a wave of 2)."""
    refs = [(0, 1), (15, 1), (80, 4), (62, 2), (45, 3), (76, 1), (84, 4), (51, 4)]
    e = h(240) + h(270) + b'\0\0\4' + bytes([len(refs)]) + b''.join(bytes(r) for r in refs)
    # one event: a door (type 8) at x 100-200 that takes the player up-key to 400,240 (25, 15 in
    # 16 px units), no level needed, task requirement -128 (always met)
    e += b'\6' + b'\6\x08' + b'\0' * 13 + h(100) + h(0) + h(200) + h(270) + bytes([25, 0, 15, 0, 0, 0x80])
    # event 1: an NPC script (type 14) at x 760-800 that runs script entry 1, the shop
    e += b'\3\x0e' + b'\0' * 13 + h(760) + h(0) + h(800) + h(270) + b'\1\0\0'
    if lvl == 1:
        # event 2: a wave (type 1) at x 250-300: the camera's x is pinned while 2 monsters (the fewest: one comes in from
        # each screen edge at once; type 45, y 15 * 16, level 0, no drop table) come in; a level 0 monster has 135 health
        # and strikes for 30 less the player's defence (level 1: 142 and 38), so a new player wins the wave at his own health
        e += b'\x08\x01' + b'\0' * 13 + h(250) + h(0) + h(300) + h(270) + bytes([0, 0, 45, 2, 15, 0, 0, 0xff])
    else:
        # event 2: a level exit (type 10) at x 440-470: up takes the player to level 1 at 48,240
        e += b'\x08\x0a' + b'\0' * 13 + h(440) + h(0) + h(470) + h(270) + bytes([1, 3, 0, 15, 0, 0, 0x80, 0])
    # events 3-5: NPC scripts at x 840-880 (entry 2, the enchanter), 910-950 (entry 3, the skill master) and 805-835
    # (entry 4, the warp list)
    e += b''.join(b'\3\x0e' + b'\0' * 13 + h(x) + h(0) + h(x2) + h(270) + bytes([n, 0, 0])
                  for x, x2, n in ((840, 880, 2), (910, 950, 3), (805, 835, 4)))
    e += b'\x08' + b''.join(bytes([len(x)]) + bytes([t]) + h(40) + h(240) + b'\0\0' + x for t, x in ((0, b''), (15, b'')))
    e += b'\4\x2d' + h(600) + h(240) + b'\0\0\0\0\0\0' + b'\2\x4c' + h(400) + h(240) + b'\0\1\0\0'
    # slots 4-7: the NPCs (type 51) in the boxes' zones; '5' beside one runs its script entry (byte 7; no quest script
    # (-1), no level needed (-1)): the shop alone (5), the warp list (4), the enchanter (2) and the skill master (3)
    e += b''.join(b'\4\x33' + h(x) + h(240) + b'\0\0' + bytes([n, 0xff, 0xff, 0xff])
                  for x, n in ((780, 5), (820, 4), (860, 2), (930, 3)))
    enter = (b'\2\0\2' + b'\0') if lvl == 1 else (b'\1\0' + b'\1\2')
    return e + enter + b'\4\1\3\4\5' + b'\0' + b'\x08' + bytes(range(8)) + b'\0' * 4


def tile_map(cols=60, rows=17):
    """m.bin entry: 16x16 tiles from f0.pix, two ground rows, collision cells 16x16 (RLE rows)."""
    e = b'\0\0' + h(cols) + h(rows) + b'\x10\x10'
    e += (b'\xff' * cols) * (rows - 2) + b'\0' * cols * 2 + b'\1' + b'\0' * ((cols * rows + 3) // 4) + b'\0\x10\x10'
    return e + b'\0' * (rows - 2) + bytes([2, 1, 1, cols]) * 2


pack('s.bin', [level(i) for i in range(25)])
pack('m.bin', [tile_map() for i in range(5)])
write('f0.pix', h(16) + h(16) + h(17) + b'\0\0\1' + b'\x80\x80\x80' * 17 + b'\1' * 256)
pack('bpng1.bin', [png(480, 270)], True)
pack('bpng3.bin', [png(480, 270)], True)
for lvl in range(25):
    # entry 1 gives quest 1 to a free side slot (command 25, -1, 1)
    # and opens the shop (command 21, category 0, 12 items)
    shop = b'\0\0\2\x19' + struct.pack('>hh', -1, 1) + b'\x15' + struct.pack('>13h', 0, 106, 109, 112, 119, 123, 124, 43, 44, 45, 46, 1, 2)
    # entry 2 opens the enchanter (command 21, category 1, charm block 0), entry 3 the skill master (category 2)
    # offering skill 18 (tier 2 of skill 4's type), 15 and 19-28
    enchant = b'\0\0\1\x15' + struct.pack('>13h', 1, *[0] * 12)
    skills = b'\0\0\1\x15' + struct.pack('>13h', 2, 18, 15, *range(19, 29))
    # entry 4 opens the warp list (category 3): level 0 (free) and level 1; -1 ends the list
    warp = b'\0\0\1\x15' + struct.pack('>13h', 3, 0, 1, *[-1] * 10)
    # entry 0 (run on each level start) puts skills 5, 12 and 0 in the combo editor's pool (command 27; 12 then 0 is
    # combo 0) and stops the player; entry 5 opens the shop alone
    pack('script%d.bin' % lvl, [b'\0\0\4\x1b\0\5\x1b\0\x0c\x1b\0\0\x20', shop, enchant, skills, warp, b'\0\0\1' + shop[8:]]
         + [b'\0\0\1\x20'] * 9, True)
pack('logoPng.bin', [png(8, 8)] * 14 + [png(240, 320)], True)
