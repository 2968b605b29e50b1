#!/usr/bin/env python3
"""Writes 001_com's plainest resources into src/main/resources/res (formats: shared/parts/001_com.md §6).
Art is blank: transparent sprite sheets, one-colour backgrounds. Run from anywhere: python3 data/gen.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def pack(entries):
    """int32 N (entries + sentinel), N int32 offsets from the data start, then the data; little-endian."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<i', len(offs)) + b''.join(struct.pack('<i', o) for o in offs) + b''.join(entries)


def png(w, h, rgba=(0, 0, 0, 0), right=None):
    """One colour; with right, the right half of the image has that colour (two 16 px tiles)."""
    row = bytes(rgba) * (w // 2) + bytes(right or rgba) * (w - w // 2)
    raw = b''.join(b'\0' + row for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def utf16(s):
    return s.encode('utf-16-le')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# Sprite sets: 128 frames of 16x16 on a 256x128 sheet (16 per row), one palette.
SPT_N, SPT_W, SPT_H = 128, 16, 16


# The panel set 111 fills the screen behind menus (Function.drawBK): frames 6 (top band, 3 across), 0 and 1 (4 across).
PANEL = {6: (0, 0, 108, 32), 0: (0, 0, 80, 104), 1: (0, 0, 80, 104)}


# Sheets drawn as plain colour: the panel, and the actors a player must see (heroes, NPC, chest, ghosts, save point).
COLOURED = {111: (230, 200, 150, 255), 0: (200, 40, 40, 255), 1: (230, 120, 160, 255), 10: (40, 60, 200, 255),
            118: (230, 200, 0, 255), 98: (120, 0, 160, 255), 99: (120, 0, 160, 255), 122: (0, 200, 200, 255)}


# The city screen's birds (103, 104) fly in from past the right edge; MicroEmulator's drawRGB does not
# clip as a handset does, so their blank frames are a single pixel.
def spt(idx):
    rect = lambda i: (PANEL.get(i) if idx == 111 else None) or ((0, 0, 1, 1) if idx in (103, 104) else
                                                               ((i % 16) * SPT_W, (i // 16) * SPT_H, SPT_W, SPT_H))
    rects = b''.join(struct.pack('<hhBB', *rect(i)) for i in range(SPT_N))
    return struct.pack('<BBh', 0, idx % 256, SPT_N) + rects + b'\x01'


# Animations: 8 frames of one 16x16 piece, 40 actions each (effect sparks use actions up to 34) running the 8 frames (effects draw frames by number),
# on the sprite set of the same id.
def ani(idx, actions=40):
    frame = struct.pack('<hhbb', 1, 0, -8, -16) * 8
    act = struct.pack('<bbbbh', -8, 8, -16, 0, 8) + bytes(range(8))
    return (struct.pack('<BBh', 0, idx % 256, 8) + frame + struct.pack('<h', actions) + act * actions
            + struct.pack('<hhhh', -8, 8, -16, 0))


def strings(lines, per_page, x, y, pitch):
    text = utf16('\r\n'.join(lines))
    return struct.pack('<hBBBBh', len(lines), per_page, x, y, pitch, len(text)) + text


# parameter.bin: 356 lines in GameParameter.init's order; placeholders name their field.
SINGLE = ('SOUND XINLANGWUXIAN PASS ISGAMEOVER ESCAPE_FAIL ROLENAME_LINXI ROLENAME_JINGHUA ROLENAME_SHUIYUE '
          'ROLESPEAK ISFUGAI ISDUDANG ISSAVE WUCUNDANG YES NO BACKGAME STOPGAME YUHANG YUZHOU FENGDU SHANGDAO '
          'SHENGJI XUEHUI FANGYU TAOPAO RENWU CAIDAN KAI GUAN JIESHUQUMOXIANG SHIYONGQUMOXIANG THINGNAME NUMBER '
          'SKILLNAME ZANWUJIENENG NOTHING HECEHNGCHENGGONG QUESHAOCAILIAO XIANYOUCAILIAO HECHENG XITONG FANHUI '
          'QUEDING XIEXIA NOLEVEL KONG ZHUANGBEI JIAOYI SHANGREN PRE NEXT MESSAGE').split()
ARRAYS = [('C_BATTLE_INFO', 11), ('C_GAME_INFO', 8), ('C_GAME_MENU', 6), ('TITLE_HELP', 1), ('TITLE_ABOUT', 1),
          ('TITLES', 2), ('_overStrR', 7), ('_overStrL', 10), ('PAGE_PROPERTY', 5), ('THING_TITLES', 4),
          ('RLOE_PROPERTY', 3), ('SHOPTITLES', 5), ('C_GOODS_INFO', 10), ('poems', 5), ('LEVLE_UP_ITEM_NAME', 4),
          ('ITEMNAME', 7), ('TILTES', 2), ('TILTES1', 2), ('C_INFO', 5), ('HECHENGTITLES', 1), ('ITEM', 5),
          ('_sceneNames', 79), ('_sceneTips', 14), ('C_SCENE_INFO', 7), ('C_MENU_ITEM', 6), ('TITLE', 4),
          ('TITLE1', 4), ('MISSON0', 86)]
# A few lines are what a player must read; the city screen splits ROLENAME_LINXI + ROLESPEAK at the full-width colon.
KNOWN = {'YES': '是', 'NO': '否', 'ROLENAME_LINXI': '林夕', 'ROLENAME_JINGHUA': '镜花', 'ROLESPEAK': '：ROLESPEAK',
         'C_GAME_INFO 0': '开启声音?', 'C_GAME_INFO 3': '是', 'C_GAME_INFO 4': '否', 'TITLE_HELP 0': '帮助', 'TITLE_ABOUT 0': '关于'}


def parameter_lines():
    lines = list(SINGLE) + ['%s %d' % (n, k) for n, c in ARRAYS for k in range(c)]
    assert len(lines) == 356
    return [KNOWN.get(l, l) for l in lines]


def data_bin():
    """9 blocks, big-endian: 0/1 role level tables, 2 things, 6 enemies; the other tables are empty."""
    def role(hp, mp):
        levels = 70
        rows = b''.join(struct.pack('>BihhB', l, 100 * l * l, hp + 20 * l, mp + 10 * l, 5 + l // 5) for l in range(1, levels + 1))
        return struct.pack('>B', levels) + rows
    def enemy(eid, name, hp, attack, scene, exp=10):
        """A block 6 entry: name, exp, property, hp, attack, defence, inter force, skill injure, drops
        [thing 1], no pilfering, scenes [scene], escape rate, money, behaviour [0] 100 %, animation 41."""
        name = name.encode('utf-8')
        return (bytes([eid]) + struct.pack('>H', len(name)) + name + struct.pack('>hbihhbh', exp, 0, hp, attack, 2, 0, 0)
                + b'\x01\x00\x01\0\0' + struct.pack('>bhbh', 1, scene, 50, 20) + struct.pack('>bhbh', 1, 0, 1, 100) + b'\x29\0')
    # the dog's 500 exp take a role from level 1 past 2 to 3 (block 0: 100 * level * level)
    enemies = b'\x03' + enemy(0, '野狗', 30, 10, 0, 500) + enemy(1, '妖王', 30000, 30000, 1)  # scene 1's is too strong to beat
    enemies += enemy(2, '山贼', 3000, 50, 80)  # the script battle's: it lasts some rounds
    utf = lambda t: struct.pack('>H', len(t.encode('utf-8'))) + t.encode('utf-8')
    # block 2, things 1 to 47 (package slots run to the count): 1 a herb (usage kind 1, the battle list's first tab)
    # that heals 50 HP and 25 SP of one friend (target 1),
    # bought for 10, sold for 5; 47 the save item (target 0: used on no role); the others plain placeholders
    thing = lambda name, target, hp: (utf(name) + utf('HP+%d SP+%d' % (hp, hp // 2)) + bytes([1 if target else 0, 0, target, 0, 100, 0, 0])
                                      + struct.pack('>hhhbhh', 0, hp, 0, hp // 2, 10, 5))
    things = bytes([47]) + b''.join(bytes([i]) + (thing('草药', 1, 50) if i == 1 else thing('物品%d' % i, 0, 0))
                                    for i in range(1, 48))
    # block 3, material 50; block 8, scrolls 70 and 71 (the first ids the shops list): two of material 50 make a
    # herb (kind 2, thing 1); the crafting page splits a scroll's description at its full-width brackets. 70, the
    # chest's, has no price; 71 is sold for 10
    material = b'\x01\x32' + utf('材料1') + utf('材料1') + struct.pack('>hh', 10, 5)
    scroll = lambda sid, name, price: (bytes([sid]) + utf(name) + utf(name + '（材料1）') + b'\x02' + struct.pack('>hh', 50, 50) + b'\x02'
                                       + struct.pack('>hh', 2, 0) + b'\x02\x01' + struct.pack('>h', price))
    scrolls = b'\x02' + scroll(70, '卷轴1', 0) + scroll(71, '卷轴2', 10)
    # block 4, skill 1 of role 0 from level 1, kind 1 (the first tab): one rival (target 3), 5 MP, 150 % of the skill power
    skill = b'\x01\x01' + utf('剑气') + bytes([0, 1, 1, 0, 0]) + utf('剑气') + bytes([0, 100, 3]) \
        + struct.pack('>hhhhbbb', 0, 5, 0, 150, 0, 0, 0)
    # block 5, equipment 1: a weapon of role 0 (kind 0), attack (slot 4) +10; 2: clothes (kind 1), defence (slot 5)
    # +10; both from level 1
    equip = lambda eid, name, text, slot, kind: (struct.pack('>h', eid) + utf(name) + utf(text) + b'\x01' + struct.pack('>h', slot)
                                                 + b'\x01' + struct.pack('>h', 10) + bytes([kind, 1]) + struct.pack('>hh', 50, 25))
    equips = b'\x02' + equip(1, '木剑', '攻+10', 4, 0) + equip(2, '布衣', '防+10', 5, 1)
    # block 7, mission things 1 to 6: 6 is the guide bee, whose name ThingInterface compares
    missions = bytes([6]) + b''.join(bytes([i]) + utf('引路蜂' if i == 6 else '任务%d' % i) * 2 for i in range(1, 7))
    return pack([role(120, 40), role(100, 60), things, material, skill, equips, enemies, missions, scrolls])


# Scene 0's map 0: 30x20 tiles of 16 px, tile 0 floor, tile 1 wall on the border (physics 1 = solid).
MAP_W, MAP_H = 30, 20


def backtile(w=MAP_W, h=MAP_H, closed='UDLR'):
    """A w x h map whose border tiles are solid on the closed sides (Up, Down, Left, Right); collision rows are
    RLE runs of (physics, length)."""
    wall = lambda x, y: (y == 0 and 'U' in closed or y == h - 1 and 'D' in closed or x == 0 and 'L' in closed
                         or x == w - 1 and 'R' in closed)
    tiles = b''.join(struct.pack('<h', 1 if wall(x, y) else 0) for y in range(h) for x in range(w))
    def row(y):
        runs = []
        for x in range(w):
            if runs and runs[-1][0] == wall(x, y):
                runs[-1][1] += 1
            else:
                runs.append([wall(x, y), 1])
        return b'\x02' + bytes([len(runs)]) + b''.join(bytes([1 if r else 0, n]) for r, n in runs)
    rows = b''.join(row(y) for y in range(h))
    return (struct.pack('<BhhBBBh', 0, w, h, 16, 16, 1, 0) + b'\x01' + tiles + b'\0\0'
            + struct.pack('<BBhh', 16, 16, w, h) + rows)


def unit(uid, x, y, pic, scripts=b'', nscripts=0, kind=0, param=None, area=(16, 16)):
    """An actor unit (pic >= 0: 5 actor bytes, 3 unset checks) or a captor (pic < 0: area shorts, half width
    and height)."""
    body = struct.pack('<ihhh', uid, x, y, pic)
    aw, ah = area
    body += (bytes([0, 0, 1 if uid == 1 else 0, 0, 0]) + b'\0\0\0') if pic >= 0 else struct.pack('<hhhh', -aw, aw, -ah, ah)
    body += struct.pack('<b', kind) + (b'\1' + bytes(param) if param else b'\0')
    return body + struct.pack('<b', nscripts) + scripts


def call(fid, *params):
    """A function block of script.ScriptParser: int params are static operands, str params string operands."""
    arg = lambda p: b'\x02\x00' + struct.pack('<i', p) if isinstance(p, int) else b'\x01\x01' + struct.pack('<h', len(utf16(p))) + utf16(p)
    return b'\x04' + struct.pack('<hB', fid, len(params)) + b''.join(arg(p) for p in params)


def after_box(*blocks):
    """The blocks, then a wait until the message box they open is closed, and the key that closed it cleared.
    The wait (offsets count from the script's version byte; 5 = version and block count): a macro for one
    integer; a branch taken always (type -1) that stores isFinishDialog (function 24) in integer 0 and then, in a
    branch taken while integer 0 == 0, waits (function 705), so the parser runs the outer branch again next
    frame; then function 402 clears the key."""
    use = b'\0\0\0' + struct.pack('<h', 1)
    at = 5 + sum(len(b) for b in blocks) + len(use)
    finished = call(124, 0)
    inner_at = at + 16 + len(finished)
    inner = (b'\x00\x01' + b'\x03\x02\x00' + struct.pack('<h', 0) + b'\x04\x00' + struct.pack('<i', 0)
             + struct.pack('<i', 1) + call(705))
    inner = b'\x02\x01' + struct.pack('<ii', inner_at + 10 + len(inner), 0) + inner
    outer = b'\xff\x00' + struct.pack('<i', 2) + finished + inner
    outer = b'\x02\x01' + struct.pack('<ii', at + 10 + len(outer), 0) + outer
    return list(blocks) + [use, outer, call(402)]


def script_unit(*blocks):
    """One ScriptUnit with no conditions, prior 0, holding one script (version 1, block count, blocks)."""
    body = b'\x01' + struct.pack('<i', len(blocks)) + b''.join(blocks)
    return b'\0' * 9 + b'\0\0\x01' + struct.pack('<i', len(body)) + body


def scene(units, types, globals_, name='', size=(MAP_W * 16, MAP_H * 16), map_id=0):
    """One sector over the whole map: its captors (units with pic < 0) and actors; units sorted by id."""
    ids = lambda us: bytes([len(us)]) + b''.join(struct.pack('<i', u[0]) for u in us)
    body = struct.pack('<hh', *size) + struct.pack('<h', len(utf16(name))) + utf16(name) + b'\0\0' + bytes([map_id])
    body += bytes([len(types)]) + b''.join(bytes([t, n, 0]) for t, n in types)
    body += ids([u for u in units if u[3] < 0]) + ids([u for u in units if u[0] in globals_])
    body += ids([u for u in units if u[0] not in globals_ and u[3] >= 0])
    return body + bytes([len(units)]) + b''.join(unit(*u) for u in sorted(units))


def main():
    os.makedirs(OUT, exist_ok=True)
    sheet = png(16 * SPT_W, (SPT_N // 16) * SPT_H)
    for f in range(16):
        write('singlespt%d.bin' % f, pack([spt(f * 10 + i) for i in range(10)]))
        write('singlepng%d.bin' % f, pack([png(256, 128, COLOURED[f * 10 + i]) if f * 10 + i in COLOURED else sheet for i in range(10)]))
        write('singleani%d.bin' % f, pack([ani(f * 10 + i) for i in range(10)]))
    write('logo.bin', pack([png(120, 60, (255, 255, 255, 255)), png(1, 1), png(120, 60, (255, 148, 0, 255))]))
    write('g1.png', png(320, 240, (40, 60, 90, 255)))
    write('g2.png', png(300, 190, (90, 60, 40, 255)))
    write('parameter.bin', pack([b'\xff\xfe' + utf16('\r\n'.join(parameter_lines()))]))
    write('string.bin', pack([strings(['帮助 %d' % i for i in range(1, 13)], 6, 160, 40, 20),
                              strings(['关于 %d' % i for i in range(1, 4)], 6, 160, 40, 20)]))
    write('script.bin', pack([]))
    write('data.bin', data_bin())
    # The maze: MazeBk lays scenes 39 to 51 out as a grid of 320x240 pieces (20x15 tiles), each a corridor open to
    # the neighbours whose corridors meet it and walled on its other sides, which closes the maze's outer edge.
    # Piece 39 has map 8, which sets the grid; the other shapes maps 100 on. 50 is the entry, 51 the exit.
    shape = {39: 'UD', 40: 'UR', 41: 'LR', 42: 'RD', 43: 'URD', 44: 'LUR', 45: 'R', 46: 'UL', 47: 'LD', 48: 'ULD',
             49: 'L', 50: 'L', 51: 'L'}
    shapes = sorted(set(shape.values()) - {shape[39]})
    walls = lambda opening: ''.join(d for d in 'UDLR' if d not in opening)
    # map 1: scene 52, 60 rows tall for the guide bee's landing tile (4, 57)
    write('backtile0.bin', pack([backtile(), backtile(MAP_W, 60)] + [b''] * 6 + [backtile(20, 15, walls(shape[39]))]))
    write('backtile10.bin', pack([backtile(20, 15, walls(o)) for o in shapes]))
    write('backtile4.bin', pack([backtile()]))  # map 40: the battle background of scene 80
    write('scene8.bin', pack([scene([], [], [])]))  # scene 80: where scene 0's battles take place
    tiles = png(32, 16, (60, 120, 60, 255), (120, 120, 120, 255))  # backpng #0 is read as an xpng: flag, no patches, length, PNG
    write('backpng0.bin', pack([b'\0\0' + struct.pack('<i', len(tiles)) + tiles]))
    scenario = [1, 0, 0, 0, 0, 0]  # captor kind 1: runs its script
    # the chest's script: 3 herbs, the save item 47, the weapon, 2 of material 50 and the scroll that crafts them
    goods = script_unit(*[call(229, *g) for g in ((2, 1, 3), (2, 47, 1), (5, 1, 1), (3, 50, 2), (8, 70, 0))])
    # actor speaker: head 1, the villager's line, until fire closes it
    talk = script_unit(*after_box(call(109, 10, '村民：你好', 1, 0)))
    # four shopkeepers in a row below the start: clothes, arms, materials, scrolls (shop kinds 1 to 4)
    shops = [(10 + k, 250 + 40 * k, 250, 10, script_unit(call(222, 1 + k)), 1, 1) for k in range(4)]
    write('scene0.bin', pack([scene([(1, 160, 160, 0), (2, 220, 160, 122), (3, 160, 100, 10, talk, 1, 1),
                                     (4, 100, 160, 118, goods, 1, 1, [9, 5, 0, 0, 0, 0]),  # chest: 500 money, its script the rest
                                     # captor 5: passes level to scene 1, chapter 1 (at scenario 3 or less, both roles
                                     # start it at level 1), then the story reaches scenario 15
                                     (5, 440, 280, -1, script_unit(call(204, 1, 5, 10), call(218, 0, 15)), 1, 0, scenario),
                                     (6, 400, 60, 99),  # a ghost: touching it starts a battle
                                     (7, 116, 100, 10, script_unit(call(222, 0)), 1, 1),  # the shopkeeper: things
                                     # captor 8: the hero steps off it to (104, 248), the centre of tile (6, 15), then a
                                     # script battle
                                     (8, 40, 240, -1, script_unit(call(125, 1, 104, 248), call(219, 2, -1, -1, 80, 80)), 1, 0, scenario),
                                     # captor 9 in the lower left corner: into the maze, entered at scene 50's tile (168, 7)
                                     (9, 40, 280, -1, script_unit(call(204, 50, 168, 7)), 1, 0, scenario)] + shops,
                                    [(0, 1), (122, 1), (10, 6), (118, 1), (99, 1)], [1]),
                              # scene 1: captor 2 on the right leads out to the city of Yuhang (exit 90),
                              # captor 3 below is the story unlock (kind 20) offered at scenario 15;
                              # captor 5 on the left: the hero steps back to (88, 168), then a script battle with the dog
                              scene([(1, 160, 160, 0), (2, 200, 168, -1, script_unit(call(204, 90, 0, 0)), 1, 0, scenario),
                                     (3, 88, 240, -1, b'', 0, 0, [20, 0, 0, 0, 0, 0]), (4, 88, 80, 99),
                                     (5, 40, 168, -1, script_unit(call(125, 1, 88, 168), call(219, 0, -1, -1, 80, 80)), 1, 0, scenario)],
                                    [(0, 1), (99, 1)], [1])]))
    plain = scene([(1, 160, 160, 0)], [(0, 1)], [1])
    # scene 11, Yuhang's south outskirts where the city menu leads: captor 2 sets scenario value 91, the win
    win = scene([(1, 160, 160, 0), (2, 330, 40, -1, script_unit(call(218, 0, 91)), 1, 0, scenario)], [(0, 1)], [1])
    write('scene1.bin', pack([plain, win]))
    # The maze's pieces: 50, its entry, holds the hero; in 51, the exit, a captor over the right end of the piece
    # (positions are the maze's; MazeScene runs the captors of the piece under the camera's corner) leads out to
    # scene 52 at tile (4, 57), where the guide bee leads too. Scene 52 is plain.
    exit_ = (2, 2840, 1320, -1, script_unit(call(204, 52, 4, 57)), 1, 0, scenario, (24, 104))
    piece = lambda sid: scene({50: [(1, 160, 120, 0)], 51: [exit_]}.get(sid, []), [(0, 1)] if sid == 50 else [], [1],
                              size=(320, 240), map_id=8 if sid == 39 else 100 + shapes.index(shape[sid]))
    write('scene3.bin', pack([b''] * 9 + [piece(39)]))
    write('scene4.bin', pack([piece(i) for i in range(40, 50)]))
    write('scene5.bin', pack([piece(50), piece(51), scene([(1, 160, 160, 0)], [(0, 1)], [1], size=(MAP_W * 16, 60 * 16), map_id=1)]))
    city = png(480, 200, (150, 110, 70, 255))  # xpng like backpng #0; the pan runs to x -160
    write('city.bin', pack([b'\0\0' + struct.pack('<i', len(city)) + city]))


main()
