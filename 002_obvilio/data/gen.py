#!/usr/bin/env python3
"""Writes 002_obvilio's plainest resources into src/main/resources/res (run from anywhere).
Containers (*.bin): int32 count, int32 offsets from the end of the table, data; little-endian;
the last offset marks the end. Art is flat-colour placeholder PNGs of the sizes the code needs."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
b = lambda *v: bytes(x & 0xFF for x in v)
h = lambda *v: b''.join(struct.pack('<h', x) for x in v)
s = lambda t: h(len(t) * 2) + t.encode('utf-16-le')          # short byte length, UTF-16LE


def png(w, hgt, rgb=(128, 128, 128), split=None, rgb2=(96, 64, 32)):
    """Flat colour; columns from x = split on take rgb2 (two tiles in one sheet)."""
    rows = b''.join(b'\0' + b''.join(bytes(rgb2 if split is not None and x >= split else rgb)
                                    for x in range(w)) for _ in range(hgt))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, hgt, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def pack(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<i', len(offs)) + b''.join(struct.pack('<i', o) for o in offs) + b''.join(entries)


def text(lines):                                               # txt.bin section: 2-byte head + UTF-16LE
    return b'\0\0' + '\r\n'.join(lines).encode('utf-16-le')


def sheet(res, frames, parts=1, walk=False, hit=(-6, 6, -4, 0), draw=(-6, 6, -16, 0)):
    """a.bin entry: one group (piece 0 at draw's top-left), `frames` entries; sequences 3-5 of a
    walker sheet have 8 parts, since Walker sets frameTick 7 on a turn."""
    out = b(0, res) + h(1) + h(1, 0) + b(draw[0], draw[2])
    out += h(frames)
    for f in range(frames):
        n = 8 if walk and f >= 3 else parts
        out += b(*hit) + b(0) + h(n) + b(*([0] * n))
    return out + h(draw[0], draw[1], draw[2], draw[3])


def tile(sizes):                                               # t.bin entry: frames at the image origin
    return b(0, 0) + h(len(sizes)) + b''.join(h(0, 0) + b(w, hh) for w, hh in sizes) + b(1)


def stage(scripts, sprites, cell_scripts, hints, cell_sprites):
    out = h(320, 240) + b(0, 0, 0)                                # one 320x240 cell, format 0, fm/bm 0
    types = sorted({sp[0] for sp in sprites if sp[0] != 0})
    out += b(len(types)) + b''.join(b(t, 1, 0) for t in types)
    out += b(len(scripts))
    for kind, rect, params in scripts:
        out += b(len(params), kind) + bytes(13) + h(*rect) + b(*params)
    out += b(len(sprites))
    for t, x, y, frame, more in sprites:
        out += b(len(more), t) + h(x, y) + b(frame, 0) + b(*more)
    return out + b(len(cell_scripts), *cell_scripts) + b(len(hints), *hints) + b(len(cell_sprites), *cell_sprites)


def tiledata(answer, hidden):                                  # hidden: list group, right row, its next, wrong next
    return b(0) + h(0, 0) + h(*answer) + b(0) + (b(1) + h(*hidden) if hidden else b(0))


def group(width, nxt, pages, answer=(0, 0, 0, 0, 0), hidden=None):
    out = h(0) + b(width) + h(nxt, 0) + h(len(pages)) + b''.join(tiledata(answer, hidden) for _ in pages)
    out += h(len(pages))
    for t, acts in pages:
        out += b(0) + s(t) + b(len(acts)) + b(*[v for a in acts for v in a])
    return out


def mid(note):
    trk = b(0, 0x90, note, 64, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0)
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def main():
    os.makedirs(OUT, exist_ok=True)
    f = {}
    f['logo.bin'] = pack([png(100, 40, (200, 200, 200))] * 4)
    f['poster.bin'] = pack([png(120, 60, (90, 20, 20))])
    # Map 20x15 tiles of 16 px: walls (block 1, image tile 1) round a walkable floor (block 3).
    solid = [r in (0, 14) or c in (0, 19) for r in range(15) for c in range(20)]
    f['bm.bin'] = pack([b(0, 0) + h(20, 15) + b(16, 16) + bytes(int(x) for x in solid) + b(16, 16)
                        + b''.join(b(2, 1, 1, 20) if r in (0, 14) else b(2, 3, 1, 1, 3, 18, 1, 1)
                                   for r in range(15))])
    f['fm.bin'] = pack([b(0, 0) + h(20, 15) + b(16, 16) + b'\xff' * 300 + b(16, 16) + bytes(15)])
    f['bpng.bin'] = pack([png(32, 16, (60, 60, 70), 16)])
    f['fpng.bin'] = pack([png(16, 16)])
    t = [b''] * 54
    t[0] = tile([(12, 16)]); t[1] = tile([(12, 16)]); t[18] = tile([(16, 16)]); t[31] = tile([(16, 24)])
    t[33] = tile([(24, 24)] * 2); t[37] = tile([(16, 24)]); t[38] = tile([(120, 40)]); t[39] = tile([(104, 30)])
    t[40] = tile([(30, 40)]); t[46] = tile([(16, 8)] * 2); t[53] = tile([(16, 16)] * 9)
    t[51] = tile([(5, 5)] * 4 + [(10, 6), (8, 8), (6, 10), (100, 60), (100, 60), (5, 5), (11, 17)]
                 + [(6, 9)] * 10 + [(5, 5), (20, 17)])
    f['t.bin'] = pack(t)
    colours = {0: (40, 90, 200), 1: (200, 160, 40), 18: (250, 250, 250), 31: (180, 30, 30), 33: (40, 160, 60),
               37: (120, 0, 0), 38: (230, 200, 60), 39: (30, 30, 30), 40: (150, 120, 100), 46: (250, 80, 80),
               51: (170, 130, 60), 53: (90, 90, 90)}
    for i, c in colours.items():
        w, hgt = max(fr[0] for fr in sizes_of(t[i])), max(fr[1] for fr in sizes_of(t[i]))
        f['%d.png' % i] = png(w, hgt, c)
    a = [b''] * 54
    a[0] = sheet(0, 6, walk=True)
    a[1] = sheet(1, 6, walk=True, hit=(-10, 10, -20, 10))
    a[18] = sheet(46, 2, parts=5, draw=(-8, 8, -8, 0))
    a[31] = sheet(31, 5, draw=(-8, 8, -24, 0))
    a[37] = sheet(37, 1, parts=10, draw=(-8, 8, -24, 0))
    a[53] = sheet(53, 9, draw=(-8, 8, -16, 0))
    f['a.bin'] = pack(a)
    f['s.bin'] = pack([
        stage([(2, (16, 16, 64, 40), (0, 0)),                    # facing label 0 when facing up
               (3, (112, 112, 32, 32), (0, 0, 4, 0)),            # puzzle j0 group 4 at progress 0
               (1, (288, 160, 16, 48), (1, 0, 5, 0, 1, 4, 11))],  # gate: puzzle 5 below progress 1, else stage 1
              [(0, 80, 184, 2, ()), (1, 240, 104, 0, (1,))], [0, 1, 2], [0], [1]),
        stage([(0, (16, 160, 16, 48), (0, 16, 11)),               # warp to stage 0
               (4, (144, 16, 32, 32), (1, 0, 1, 0, 9, 9)),        # progress 1 warps within stage 1
               (3, (144, 184, 32, 24), (1, 0, 6, 0))],           # ending puzzle at progress 1
              [(0, 64, 184, 2, ())], [0, 1, 2], [0], [])])
    f['txt.bin'] = pack([text(['序章。']),
                         text(['侦探', '有什么事？']),
                         text(['一幅画']),
                         text(['0:1 0 0', '1:1 0 0', '']),
                         text(['0:调查房间', '1:去门那边']),
                         text(['0:40', '1:40']),
                         text(['0:0 5 11', '1:0 17 11', ''])])
    help_text = '\r\n'.join('帮助第%d行' % i for i in range(1, 9))
    about_text = '\r\n'.join('关于第%d行' % i for i in range(1, 9))
    f['string.bin'] = pack([h(0) + b(0, 0, 0, 0) + s(help_text), h(0) + b(0, 0, 0, 0) + s(about_text)])
    clue = lambda name, desc, icon: h(0) + b(0) + s(name) + s(desc) + b(icon, 0, 0, 0, 0, 0) + h(0)
    f['puzz.bin'] = pack([h(2) + clue('线索一', '证词', 0) + clue('线索二', '物证', 1) + h(0)])
    f['j0.xaz'] = h(11) + b''.join([
        group(1, 1, [('证词。', [(1, 0)])]),                      # 0: NPC talk, gives clue 0, goes on to 1
        group(0, -1, [('问题？', [])], answer=(0, 2, 0, 3, 0)),  # 1: question, clue 0 is right
        group(1, -1, [('正确。', [(3, 0)])]),                     # 2: right: progress and save
        group(1, -1, [('错误。', [])]),                           # 3: wrong: back to the question
        group(1, 7, [('发现线索。', [(1, 1), (2, 1)])]),          # 4: map puzzle, gives clue 1, goes on to 7
        group(1, -1, [('门锁着。', [])]),                         # 5: gate below progress 1
        group(1, -1, [('结局。', [(3, 3)])]),                     # 6: ending
        group(1, -1, [('为什么？', [])], hidden=(8, 0, 9, 10)),     # 7: hidden: answer list 8, row 0 right
        group(1, -1, [('甲', []), ('乙', [])]),                    # 8: the list's rows
        group(1, -1, [('推理正确。', [])]),                        # 9
        group(1, -1, [('推理错误。', [])])])                       # 10
    for i in range(8):
        f['%d.mid' % i] = mid(60 + i)
    for name, data in f.items():
        open(os.path.join(OUT, name), 'wb').write(data)


def sizes_of(entry):
    n = struct.unpack('<h', entry[2:4])[0]
    return [(entry[4 + 6 * i + 4], entry[4 + 6 * i + 5]) for i in range(n)]


main()
