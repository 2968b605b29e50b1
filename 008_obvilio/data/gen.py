#!/usr/bin/env python3
"""Writes the plainest resources of 008_obvilio into src/main/resources/res: blank art, packs in
the layouts the readers parse, placeholder text. Run from anywhere: python3 data/gen.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
le16, le32 = (lambda v: struct.pack('<h', v)), (lambda v: struct.pack('<i', v))
be16, be32 = (lambda v: struct.pack('>h', v)), (lambda v: struct.pack('>i', v))


def png(w, h, rgba=(0, 0, 0, 0)):
    row = b'\0' + bytes(rgba) * w
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def png_pal(w, h, *colours):
    """A one-colour palette PNG and, for each further colour, the patch of its PLTE bytes (palette and
    CRC), at the offset the sprite reader takes: 8 signature + 25 IHDR + 8 PLTE length and type."""
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    plte = [chunk(b'PLTE', bytes(c))[8:] for c in colours]
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(colours[0])) + chunk(b'IDAT', zlib.compress(b'\0' * (w + 1) * h))
            + chunk(b'IEND', b'')), plte[1:]


def pack(entries):
    """LE count, LE offsets from the end of the table; a closing offset gives the last length."""
    offs, pos = [], 0
    for e in entries + [b'']:
        offs.append(pos)
        pos += len(e)
    return le32(len(offs)) + b''.join(le32(o) for o in offs) + b''.join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf16(s):
    return s.encode('utf-16-le')


def sprite(frames=64, size=(8, 8), cols=8, patches=(), sizes={}):
    """A singlespt entry: lead byte, type, frame rectangles on a grid (frames in `sizes` at the
    image's corner instead), one image, then the patches that make each further image (offset 41,
    as png_pal lays them out)."""
    b = b'\0\0' + le16(frames)
    for i in range(frames):
        b += le16(0) + le16(0) + bytes(sizes[i]) if i in sizes else \
            le16(i % cols * size[0]) + le16(i // cols * size[1]) + bytes(size)
    b += bytes([1 + len(patches)])
    return b + (le16(41) + le16(len(patches[0])) + b''.join(patches) if patches else b'')


def anim(sprite_id, actions=40, steps=2, box=(-8, 8, -16, 0), bounds=None):
    """A singleani entry: one part set (sprite frame 0), every action `steps` long."""
    b = b'\0' + bytes([sprite_id]) + le16(1) + le16(1) + le16(0) + b'\0\0' + le16(actions)
    for _ in range(actions):
        b += struct.pack('4b', *box) + le16(steps) + b'\0' * steps
    return b + b''.join(le16(v) for v in bounds or box)


def by_tens(ids, make, prefix):
    files = {}
    for i in ids:
        files.setdefault(i // 10, {})[i % 10] = make(i)
    for f, ents in files.items():
        write('%s%d.bin' % (prefix, f), pack([ents.get(k, b'') for k in range(max(ents) + 1)]))


def main():
    os.makedirs(OUT, exist_ok=True)
    write('logo.bin', pack([png(120, 40, (200, 200, 200, 255))] * 4))
    write('image.bin', pack([png(248, 328, (40, 60, 90, 255))] + [png(16, 16)] * 10))
    # Sprites: the UI sheets and one shared sheet (230) that every animation draws.
    sprites = [60, 61, 89, 109, 110, 111, 221, 222, 223, 224, 230]
    # The digits (110) have a second image, red, for the numbers drawn in mode 1.
    digits, patches = png_pal(64, 64, (230, 180, 70), (230, 40, 40))
    # The pages' background (61) is frames 0 and 1, stacked: two light halves of the screen. The
    # tabs (60, frames 15 and 18) hold a 12-pixel label.
    by_tens(sprites, lambda i: sprite(2, (236, 160), 1) if i == 61 else sprite(
        patches=patches if i == 110 else (), sizes={15: (48, 16), 18: (48, 16)} if i == 60 else {}), 'singlespt')
    for i in sprites:
        write('%d.png' % i, digits if i == 110 else png(236, 320, (250, 235, 190, 255)) if i == 61
              else png(64, 64, (230, 180, 70, 255)))
    # The hero's actions run 8 frames: the throw launches on frame 6.
    # The heroes' portraits (221-224) are 60x40: the battle HUD sizes its boxes from them.
    by_tens(ANIMS, lambda i: anim(230, steps=8 if i == 0 else 2, bounds=(-30, -40, 60, 40) if i > 220 else None),
            'singleani')
    # Help and about: the line count, 8 lines a page, from y 40, 20 pixels apart.
    text = lambda s: le16(s.count('\r') + 1) + bytes([8, 0, 40, 20]) + le16(len(utf16(s))) + utf16(s)
    write('string.bin', pack([text('帮助\r\n方向键移动，5键确认'), text('关于\r\n008')]))
    write('task.bin', pack([utf16('任务：拿到仙桃\r')]))
    write('wordlib.xzk', FONT())
    for i in range(5):
        write('%d.mid' % i, MIDI)
    write('data.bin', pack(DATA()))
    for i in range(4):
        write('backpng%d.bin' % i, pack([png(64, 64, (90, 150, 70, 255))]))
    # One 15x20 map of 16-pixel tiles, all tile 0 of sheet 0, every cell walkable: levels 0 and 1.
    ground = (b'\0' + le16(15) + le16(20) + bytes([16, 16]) + b'\1' + le16(0) + b'\1'
              + le16(0) * 300 + le16(0) + bytes([16, 16]) + le16(0) + le16(20) + b'\0' * 20)
    write('backtile0.bin', pack([ground] * 2))
    write('scene0.bin', pack([SCENE0()] * 2))
    # The mini-games: the throw on level 17 (target 12) and the dice on level 51 (sprite 15).
    write('scene1.bin', pack([b''] * 7 + [GAME(12, '扔猪：五次中三次', [(3, 1), (99, 1)])]))
    write('scene5.bin', pack([b'', GAME(15, '掷骰：记住数字再按出来', [])]))
    # The battle ground of level 0 (stage 66): one 15x20 map like the world's.
    write('backtile6.bin', pack([b''] * 6 + [ground]))


# The smallest valid MIDI file: one track holding only its end.
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\0\xff\x2f\0'

ANIMS = [0, 1, 2, 3, 6, 7, 11, 33, 55, 70, 80, 90, 93, 99, 111, 112, 221, 222, 223, 224]


def script(*cmds):
    """A ScriptReader block: LE length, header byte, then ScriptExecutor commands."""
    body = b'\0' + b''.join(cmds)
    return le32(len(body)) + body


def op(code, *args):
    b = bytes([code])
    for a in args:
        b += le16(len(utf16(a))) + utf16(a) if isinstance(a, str) else le16(a)
    return b


END, WAIT = 100, 103
SAY = lambda text: op(42, text) + bytes([WAIT, 35])


def zone(zid, x, y, kind=None, bounds=None, data_id=0, extra=None, scripts=(), when_extra0=None):
    """A LevelData: an object of `kind` at (x, y), or a zone with `bounds` around it."""
    b = le32(zid) + le16(x) + le16(y)
    if kind is not None:
        b += le16(kind) + bytes(5) + b'\0\0\0'
    else:
        b += le16(-1) + b''.join(le16(v) for v in bounds)
    b += bytes([data_id]) + (b'\1' + bytes(extra) if extra else b'\0')
    if not scripts:
        return b + b'\0'
    # one condition holding the scripts: no flags, or progress extra 0 == when_extra0
    flags = b'\0' * 9 if when_extra0 is None else b'\0\1' + bytes([when_extra0]) + b'\0' * 7
    return b + b'\1' + flags + b'\0\0' + bytes([len(scripts)]) + b''.join(scripts)


def SCENE0():
    kinds = [(0, 1), (6, 5), (7, 1), (33, 1), (80, 1)]
    b = le16(240) + le16(320) + le16(0) + b'\0\0\0' + bytes([len(kinds)])
    b += b''.join(bytes([k, 0, n]) for k, n in kinds)
    b += b'\2' + le32(5) + le32(6)   # sector 0 watches trigger zones 5 and 6
    b += b'\1' + le32(1)             # the hero is always present
    b += b'\x08' + b''.join(le32(i) for i in (2, 3, 4, 7, 8, 9, 10, 11))
    zones = [zone(1, 120, 200, kind=0),
             zone(2, 120, 120, kind=6, data_id=1, scripts=[script(SAY('土地：三个时辰之内拿到仙桃'), bytes([END]))]),
             zone(3, 60, 200, kind=80, data_id=1, extra=[4, 5, 0, 0, 0, 0]),  # 500 coins
             zone(4, 120, 280, kind=33),
             zone(5, 200, 290, bounds=(0, 30, 0, 20), extra=[1, 0, 0, 0, 0, 0],
                  scripts=[script(SAY('这里是路口'), op(58, 1, 1000), bytes([END]))]),  # the ending
             # the opening: 小石猴 joins the party once (progress extra 0 goes from 0 to 1)
             zone(6, 100, 180, bounds=(0, 40, 0, 40), extra=[1, 0, 0, 0, 0, 0], when_extra0=0,
                  scripts=[script(op(47, 0, 0), op(58, 0, 1), op(60, 1, 3, 0, 0), SAY('小石猴：出发！'),
                                   op(62, 1, 7, 12), bytes([END]))]),  # then level 1 (same ground), heroes at level 1
             # the shopkeeper opens the item shop
             zone(7, 180, 200, kind=7, data_id=1, scripts=[script(op(54, 0), bytes([END]))]),
             # a scripted battle: enemy group 2 and two of group 1 on the battle ground of stage 66
             zone(8, 40, 120, kind=6, data_id=1, scripts=[script(SAY('妖怪来了！'), op(71, 2, 1, 1, 66, 0), bytes([END]))]),
             # 小沙 joins the party once (progress extra 0 goes from 1 to 2)
             zone(9, 200, 60, kind=6, data_id=1, when_extra0=1,
                  scripts=[script(SAY('小沙：我也去！'), op(47, 1, 0), op(58, 0, 2), bytes([END]))]),
             # the way to the throw (level 17) and the dice (level 51), hero at tile (7, 12)
             zone(10, 80, 60, kind=6, data_id=1, scripts=[script(SAY('去练功场'), op(62, 17, 7, 12), bytes([END]))]),
             zone(11, 160, 60, kind=6, data_id=1, scripts=[script(SAY('去赌坊'), op(62, 51, 7, 12), bytes([END]))])]
    return b + bytes([len(zones)]) + b''.join(zones)


def GAME(target, text, kinds):
    """A mini-game level: the hero, and the NPC `target` whose talk starts the game (op 36)."""
    kinds = [(0, 1), (6, 1)] + kinds
    b = le16(240) + le16(320) + le16(0) + b'\0\0\0' + bytes([len(kinds)]) + b''.join(bytes([k, 0, n]) for k, n in kinds)
    b += b'\0' + b'\1' + le32(1) + b'\1' + le32(target)
    zones = [zone(1, 120, 200, kind=0),
             zone(target, 120, 100, kind=6, data_id=1, scripts=[script(SAY(text), op(36, ''), bytes([END]))])]
    return b + bytes([len(zones)]) + b''.join(zones)


def FONT():
    """12x12 bitmap font: every 3-byte character the sources and this file use, each drawn as a
    hollow box; keys are the UTF-8 bytes, sorted descending as signed values."""
    import glob, re
    here = os.path.dirname(os.path.abspath(__file__))
    text = open(os.path.join(here, 'gen.py'), encoding='utf-8').read()
    for f in glob.glob(os.path.join(here, '..', 'src', 'main', 'java', '**', '*.java'), recursive=True):
        src = open(f, encoding='utf-8').read()
        text += src + ''.join(chr(int(u, 16)) for u in re.findall(r'\\u([0-9a-fA-F]{4})', src))
    keys = sorted({c.encode('utf-8') for c in text if 0x800 <= ord(c) < 0x10000},
                  key=lambda b: (b[0] - 256 if b[0] > 127 else b[0]) << 16 | b[1] << 8 | b[2], reverse=True)
    box = b'\xff\xf0' + b'\x80\x10' * 10 + b'\xff\xf0'
    return b'\1\x0c\x0c' + be32(0) + be16(len(keys)) + b''.join(keys) + box * len(keys)


def utf(s):
    b = s.encode('utf-8')
    return be16(len(b)) + b


def DATA():
    roles = []
    for r in range(3):
        # per level: the exp that ends it (small, so one battle levels up), then stats
        rows = b''.join(b'\0' + be32(lv) + be16(20 + lv) + be16(10 + lv) + bytes([5]) for lv in range(1, 61))
        roles.append(bytes([60]) + rows)
    # Items the new game hands out: 1 peach (restores), 5 a gem, 102/103 chest keys.
    item = lambda i, name, desc, slot: bytes([i]) + utf(name) + utf(desc) + bytes([slot, 1]) + be16(50) + be16(20) \
        + bytes([10, 10, 0, 1]) + be16(10) + be16(99) + b'\1'
    items = bytes([4]) + item(1, '仙桃', '恢复生命', 1) + item(5, '宝石', '合成宝石', 0) + item(102, '钥匙', '开箱子', 0) \
        + item(103, '铜钥匙', '开箱子', 0)
    # Skills 1..32; the hero's starting set 12, 19, 28, 32 and a few for each other role.
    # Skill 7 is the monsters' 定身术: status 1 (定) for three ticks, no damage.
    skills = bytes([32]) + b''.join(bytes([i]) + utf('法术%d' % i) + bytes([0 if i in (12, 19, 28, 32) else i % 3, 1, 1, i == 7])
                                    + utf('法术') + bytes([3 if i == 7 else 1, i != 7, 2 if i == 7 else 0]) + be16(i != 7) + be16(5)
                                    + bytes([10, 10, 0]) for i in range(1, 33))
    # Equipment the new game hands out by kind: head 0, chest 1, the hero's weapon 4, a charm (7)
    # with one gem socket; gems (kind 8) 80, three of which merge into one 81, and three 81 into one 82.
    buff = lambda i, name, kind, sockets=0, value=0: be16(i) + utf(name) + utf('装备') + b'\1' + be16(0) + b'\1' \
        + be16(5) + bytes([kind, sockets, 0, value]) + be16(1) + be16(0) + b'\1'
    buffs = bytes([7]) + buff(20, '布帽', 0) + buff(42, '布衣', 1) + buff(62, '木剑', 4) + buff(76, '护身符', 7, 1) \
        + buff(80, '红宝石', 8, 0, 100) + buff(81, '大红宝石', 8, 0, 100) + buff(82, '极品红宝石', 8)
    # Enemy group 1 on stage 0: a monster drawn with animation 33 that drops three gems 80 and two
    # 81, which 合成 makes one 82 (a battle holds up to 18 drops).
    # Group 2 (only in the scripted battle) casts 定身术 (skill 7), then attacks, hitting (its
    # magic is the hit chance) hard enough to defeat the party.
    enemy = lambda i, drops, stages, acts, attack, magic: bytes([i]) + utf('小妖') + be16(1) + b'\0' + be16(30) \
        + be16(attack) + be16(2) + be16(magic) + bytes([1, 1]) + be16(1) + bytes([len(drops)]) + b''.join(be16(d) for d in drops) \
        + bytes([len(stages)]) + b''.join(be16(d) for d in stages) + b'\0' + be16(20) \
        + bytes([len(acts)]) + b''.join(be16(d) for d in acts) + bytes([33, 0, 0])
    actions = b'\2' + enemy(1, [80, 80, 80, 81, 81], [0], [0], 5, 1) + enemy(2, [], [], [7, 0], 200, 100)
    missions = b'\1' + b'\0' + utf('仙桃') + utf('三个时辰之内拿到仙桃')
    return roles + [items, skills, buffs, actions, missions]


main()
