#!/usr/bin/env python3
"""Writes 006_obvilio's plainest resources into src/main/resources/res: blank PNGs of the sizes
the code reads, a short MIDI per sound, one map, two levels (0 and 1) and the scripts the jobs run.
Run: python3 data/gen.py (from 006_obvilio)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

def png(w, h, grey=255):
    raw = b''.join(b'\0' + bytes([grey]) * (w * 3) for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def pack(entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    return struct.pack('<i', len(entries)) + b''.join(struct.pack('<i', o) for o in offsets) + b''.join(entries)

b = lambda v: struct.pack('<b', v)
h = lambda v: struct.pack('<h', v)
def s(text):
    d = text.encode('utf-16-le')
    return h(len(d)) + d

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 12)
        + bytes([0, 0x90, 60, 96, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0]))
write('sound.bin', pack([MIDI] * 4))

HELP = ('\u6309\u952e\u8bf4\u660e\n2/\u4e0a \u4e0a\u79fb\n8/\u4e0b \u4e0b\u79fb\n4/\u5de6 \u5de6\u79fb\n'
        '6/\u53f3 \u53f3\u79fb\n5 \u8c03\u67e5/\u5bf9\u8bdd\n# \u7ebf\u7d22\u672c\n* \u5f53\u524d\u4efb\u52a1\u63d0\u793a\n'
        '7/9 \u5206\u652f\u9009\u62e9\n\u5de6\u8f6f\u952e \u786e\u8ba4\n\u53f3\u8f6f\u952e \u8fd4\u56de\n---')
ABOUT = '\n'.join(['\u4e1c\u65b9\u5feb\u8f66'] + ['...'] * 11)
write('string.bin', pack([h(0) + bytes([0, 24, 44, 2]) + s(t) for t in (HELP, ABOUT)]))

# posters: 0-3 suspects (w/h place them), 4 along the bottom, 5 in the scene intro, 6 menu background
POSTERS = [(40, 60)] * 4 + [(80, 40), (100, 60), (120, 120)]
write('poster.bin', pack([png(w, hh) for w, hh in POSTERS]))

# sheets (t.bin + apng0-2.bin): frame rectangles x, y, w, h; the image covers them
def sheet(frames):
    return b'\0\0' + h(len(frames)) + b''.join(h(x) + h(y) + bytes([w, hh]) for x, y, w, hh in frames) + b'\1'
SHEETS = {}
for k in range(57):
    SHEETS[k] = [(0, 0, 16, 24)] * 32
SHEETS[12] = [(0, 0, 18, 18)] * 4
SHEETS[46] = [(0, 0, 30, 20)] * 4
SHEETS[53] = [(0, 0, 8, 6)] * 32
SHEETS[55] = [(i * 6, 0, 6, 8) for i in range(10)] + [(60, 0, 8, 8)] * 3 + [(68, 0, 8, 8)] * 3
SHEETS[56] = [(0, 0, 168, 100)] * 2
for k in range(37, 46):
    SHEETS[k] = [(0, 0, 40, 40)] * 4
write('t.bin', pack([sheet(SHEETS[k]) for k in range(57)]))
def image(k):
    return png(max(x + w for x, y, w, hh in SHEETS[k]), max(y + hh for x, y, w, hh in SHEETS[k]))
write('apng0.bin', pack([image(k) for k in range(0, 33)]))
write('apng1.bin', pack([image(k) for k in range(33, 44)]))
write('apng2.bin', pack([image(k) for k in range(44, 57)]))

# animations (a.bin, id = sprite kind): one part, 16 poses of `ticks` ticks, box and push box
def anim(k, off, box, box2, ticks, anchors):
    d = b'\0' + bytes([k]) + h(1) + h(1) + h(0) + b(off[0]) + b(off[1]) + h(16)
    for _ in range(16):
        d += b''.join(b(v) for v in box)
        d += (b'\1' + b''.join(b(v) for v in box2)) if box2 else b'\0'
        d += h(ticks) + b'\0' * ticks
    return d + b''.join(h(v) for v in anchors)
ANIMS = []
for k in range(56):
    if k in (12, 46, 49, 50, 53, 8):
        ANIMS.append(anim(k, (0, 0), (0, 0, 0, 0), None, 12, (0, 0, 0, 0)))
    elif 37 <= k <= 45:
        ANIMS.append(anim(k, (0, -40), (0, 0, 0, 0), None, 4, (40, 0, 0, -40)))
    elif 1 <= k <= 7:
        ANIMS.append(anim(k, (-8, -24), (-14, 14, -30, 8), (-6, 6, -18, 0), 8, (8, -8, 0, -24)))
    else:  # the player's walk starts at tick 7
        ANIMS.append(anim(k, (-8, -24), (-6, 6, -20, 0), None, 8, (8, -8, 0, -24)))
write('a.bin', pack(ANIMS))

# clue notebook: 80 entries (flags up to 77 are read)
def clue(i):
    return h(0) + b'\0' + s('\u7ebf\u7d22 %d' % i) + s('\u7ebf\u7d22 %d \u7684\u8bf4\u660e' % i) + b'\0' * 6 + h(0)
write('puzz.bin', pack([h(80) + b''.join(clue(i) for i in range(80)) + h(0)]))

# map 0: 13x13 tiles of 16 px, one grey floor tile, no blocking; tiles fpng.bin 0, background bpng.bin
write('m.bin', pack([b'\0\0' + h(13) + h(13) + bytes([16, 16]) + b'\0' * 169 + bytes([16, 16]) + b'\0' * 13]))
write('fpng.bin', pack([png(16, 16, 200)]))
write('bpng.bin', pack([png(32, 32), png(32, 32)]))

# levels: player, an NPC (kind 5: talks j1 cell 7, or 8 once clue 15 is found; both offer the
# choice of cell 9); level 0 also a door to level 1, level 1 an opening scene
def level(door):
    pools = [(0, 1), (5, 1), (8, 1), (12, 2), (37, 1), (46, 2), (49, 2), (50, 1), (53, 12)]
    d = h(208) + h(208) + b'\0\0\0'
    d += bytes([len(pools)]) + b''.join(bytes([k, n, 0]) for k, n in pools)
    trig = []
    if door:  # type 2: chapter 1 (level 1) opens at once (flag value 20), screen 17 saves it
        t = bytearray(22 + 2)
        t[0] = 2
        t[14:22] = h(170) + h(170) + h(200) + h(200)  # left, top, right, bottom
        t[22], t[23] = 1, 20
        trig.append(bytes([2]) + bytes(t))
    else:  # type 1: the chapter opens with a scene (j1 cell 1), once
        t = bytearray(22 + 4)
        t[0] = 1
        t[14:22] = h(90) + h(120) + h(118) + h(150)
        t[23], t[24] = 1, 1
        trig.append(bytes([4]) + bytes(t))
    d += bytes([len(trig)]) + b''.join(trig)
    d += bytes([2]) + b'\0' + b'\0' + h(104) + h(150) + b'\1\0' + b'\0' + bytes([5]) + h(104) + h(80) + b'\0\0'
    d += (bytes([len(trig)]) + bytes(range(len(trig)))) if trig else b'\0'
    d += b'\1\0' + b'\1\1'
    return d
write('s.bin', pack([level(True), level(False)]))

# scripts j{N}.xaz: chapter = kind, nextCell, nextFrame, steps, lines (speaker, text, ops)
def step(branch=None, event=None, choice=None):
    d = (b'\1' + b''.join(h(v) for v in branch)) if branch else b'\0' + h(0) * 7
    if event:  # expected clue, success cell, fail cell, clues shown
        e, ok, bad, shown = event
        d += b'\1' + h(e) + h(ok) + h(bad) + h(len(shown)) + b''.join(h(v) for v in shown)
    else:
        d += b'\0'
    if choice:  # options chapter, option index, its cell, cell of the others
        d += b'\1' + b''.join(h(v) for v in choice)
    else:
        d += b'\0'
    return d
def chapter(lines, kind=2, nxt=(-1, 0), steps=None):
    steps = steps or [step()] * len(lines)
    d = h(0) + b(kind) + h(nxt[0]) + h(nxt[1]) + h(len(steps)) + b''.join(steps) + h(len(lines))
    for who, text, ops in lines:
        d += b(who) + s(text) + bytes([len(ops) // 2]) + bytes(ops)
    return d
def book(chapters):
    return h(len(chapters)) + b''.join(chapters)
N = 100  # narration
filler = chapter([(N, '...', [])])
j0 = [filler] * 26
j0[0] = chapter([(N, '\u4f0a\u65af\u5766\u5e03\u5c14\u7ad9', []), (N, '...', [])])
j0[1] = chapter([(0, '\u6ce2\u6d1b: ...', [1, 1]), (0, '...', [1, 2]), (N, '...', [3, 6])])
j0[14] = chapter([(N, '\u4e0d\u5bf9', [])])
j0[24] = chapter([(N, '\u6b63\u786e', [])])
j0[25] = chapter([(N, '\u9519\u8bef', [])])
write('j0.xaz', book(j0))
j1 = [filler] * 17
j1[1] = chapter([(N, '\u7b2c\u4e8c\u7ae0', [])])
j1[7] = chapter([(0, '...', [])], steps=[step(choice=(9, 0, 10, 11))])
j1[8] = chapter([(0, '\u7ebf\u7d22 15', [])], steps=[step(choice=(9, 0, 10, 11))])
j1[9] = chapter([(N, '\u8be2\u95ee', []), (N, '\u79bb\u5f00', [])])
j1[11] = chapter([(0, '...', [1, 15])])  # leaving finds clue 15
j1[10] = chapter([(0, '?', [])], steps=[step(event=(1, 12, 13, [1, 2]))])
j1[12] = chapter([(0, '7 / 9', [])], kind=0, steps=[step(branch=(14, 0, 15, 15, 0, 16, 0))])
j1[14] = chapter([(N, '\u5267\u7ec8', [3, 12])])
j1[15] = chapter([(N, '\u7ebf\u7d22 15 \u5df2\u627e\u5230', [])])
j1[16] = chapter([(N, '\u7ebf\u7d22 15 \u672a\u627e\u5230', [])])
write('j1.xaz', book(j1))
write('j12.xaz', book([chapter([(N, '\u627e\u4eba\u8c08\u8bdd', [])])] * 19))
