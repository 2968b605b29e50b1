# Writes the plainest resources of 016 into src/main/resources/res: blank PNGs (the backgrounds
# m1 and logo opaque, one plain colour), the packs spt.bin,
# ani.bin, logoPng.bin and string.bin (a short count, an int length per entry, then the entries),
# the tables 0.xdb and 1.xdb, and one-note MIDI files. Run: python3 data/gen.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

def png(w, h, rgba=b'\0\0\0\0'):
    raw = b''.join(b'\0' + rgba * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def pack(entries):
    return struct.pack('>h', len(entries)) + b''.join(struct.pack('>i', len(e)) for e in entries) + b''.join(entries)

def sheet(sizes):
    # frames side by side on one blank image: short count, then x, y, w, h per frame, then the PNG
    data, x = b'', 0
    for w, h in sizes:
        data += struct.pack('>hhhh', x, 0, w, h)
        x += w
    return struct.pack('>h', len(sizes)) + data + png(max(x, 1), max(h for w, h in sizes))

def sizes(n, default, special):
    return [special.get(i, default) for i in range(n)]

SPT = {i: sizes(4, (32, 32), {}) for i in list(range(21)) + [31]}
SPT |= {
    22: sizes(24, (32, 32), {}),
    23: sizes(4, (50, 18), {}),
    24: sizes(10, (60, 40), {}),
    26: sizes(20, (32, 32), {i: (60, 60) for i in range(4)} | {4: (20, 20), 9: (40, 40), 18: (40, 40), 17: (300, 200)}
              | {i: (120, 120) for i in (10, 11, 12, 13, 14, 15, 19)}),
    27: sizes(36, (20, 20), {1: (40, 40), 2: (40, 40), 5: (200, 100), 6: (200, 100)}
              | {i: (10, 14) for i in list(range(7, 17)) + list(range(19, 29)) + [33, 34]}),
    32: sizes(24, (20, 24), {}),
    33: sizes(8, (120, 100), {}),
    35: sizes(8, (100, 40), {}),
    36: sizes(8, (60, 20), {}),
}

def anim(sheet_id, actions, frames):
    # the spt.bin sheet, a byte action count, per action a byte frame count and its sheet frames
    return bytes([sheet_id, actions]) + b''.join(bytes([frames]) + bytes(range(frames)) for _ in range(actions))

def table0():
    rows = b''
    for i in range(20):
        name = '种子%d' % (i + 1) if i < 16 else ['土地', '房屋', '宠物', '敏捷'][i - 16]
        rows += struct.pack('>b', i + 1) + struct.pack('>H', 0) + struct.pack('>H', len(name.encode())) + name.encode()
        rows += struct.pack('>ihbhb', 100 + 10 * i if i < 16 else 50 + 10 * (i - 16), 3000 + 300 * i if i < 16 else 10 + i, i if i < 16 else 0, 10, 0)
    return bytes([20]) + rows

def table1():
    rows = b''
    for i in range(16):
        name = '作物%d' % (i + 1)
        rows += struct.pack('>b', i + 1) + struct.pack('>H', len(name.encode())) + name.encode()
        rows += struct.pack('>bbhhb', 3, 3, 3, 60, i + 1)
    return bytes([16]) + rows

def text(s, lines, step):
    t = s.encode('utf-16-le')
    return struct.pack('<hbbbb', lines, step, 0, 0, 2) + struct.pack('<h', len(t)) + t

MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 12)
        + bytes([0, 0x90, 60, 64, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0]))

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

os.makedirs(OUT, exist_ok=True)
write('m1.png', png(720, 640, b'\x90\xc0\x60\xff'))
write('m2.png', png(360, 640))
write('m3.png', png(80, 44))
write('m4.png', png(80, 44))
write('logo.png', png(360, 640, b'\xff\xff\xff\xff'))
write('logoPng.bin', pack([png(200, 100)] * 15))
write('spt.bin', pack([sheet(SPT[i]) if i in SPT else b'' for i in range(37)]))
write('ani.bin', pack([anim(i, 12, 4) for i in range(33)]))
write('0.xdb', table0())
write('1.xdb', table1())
write('string.bin', pack([text('帮助', 10, 10), text('关于', 10, 10)]))
for n in ('01', '02', '03', 'g+'):
    write(n + '.mid', MIDI)
