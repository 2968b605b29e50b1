# Generates the plainest data set for 005_obvilio into src/main/resources/res (run: python3 data/gen.py).
import struct, zlib, os
OUT=os.path.join(os.path.dirname(os.path.abspath(__file__)),'..','src','main','resources','res','')
def png(w,h,rgba=(0,0,0,0)):
    raw=b''.join(b'\0'+bytes(rgba)*w for _ in range(h))
    def chunk(t,d): return struct.pack('>I',len(d))+t+d+struct.pack('>I',zlib.crc32(t+d)&0xffffffff)
    return b'\x89PNG\r\n\x1a\n'+chunk(b'IHDR',struct.pack('>IIBBBBB',w,h,8,6,0,0,0))+chunk(b'IDAT',zlib.compress(raw))+chunk(b'IEND',b'')
def pack(entries):
    offs=[];o=0
    for e in entries: offs.append(o); o+=len(e)
    offs.append(o)
    return struct.pack('<i',len(offs))+b''.join(struct.pack('<i',x) for x in offs)+b''.join(entries)
def u16(s): return s.encode('utf-16-le')
def w(name,data): open(OUT+name,'wb').write(data)
# images
w('logo.bin',pack([png(120,60,(255,255,255,255)) for _ in range(4)]))
w('m.bin',pack([png(240,320,(40,30,20,255)) for _ in range(3)]))
w('fpng.bin',pack([png(240,320,(20,20,40,255))]))
w('map.bin',pack([png(240,320,(0,80,40,255))]))
w('inmap1.bin',pack([png(240,145,(60,40,20,255)) for _ in range(6)]))
w('inmap2.bin',pack([png(240,145,(60,40,20,255)) for _ in range(6)]))
# sprites: 20 sheets of 16x16, 160 parts each covering the sheet, 8 frames patched in place
NPARTS=160; NFRAMES=8
sheet=png(16,16,(0,0,0,0))
w('apng.bin',pack([sheet]*20))
t=b'\0\0'+struct.pack('<h',NPARTS)+b''.join(struct.pack('<hhBB',0,0,16,16) for _ in range(NPARTS))
t+=struct.pack('<b',NFRAMES)+struct.pack('<hh',0,1)+sheet[:1]*(NFRAMES-1)
w('t.bin',pack([t]*20))
NCELLS=64; NSTEPS=16
def group(sid):
    d=b'\0'+struct.pack('<b',sid)+struct.pack('<h',1)+struct.pack('<h',1)+struct.pack('<hbb',0,0,0)
    d+=struct.pack('<h',NCELLS)+b''.join(struct.pack('<h',NSTEPS)+b'\0'*NSTEPS for _ in range(NCELLS))
    return d+b'\0'*8
w('a.bin',pack([group(g%20) for g in range(87)]))
# config.bin entry 0: typed table
cfg={}
def strs(at,n,fmt):
    cfg[at]=('i',n)
    for i in range(n): cfg[at+1+i]=('s',fmt%i)
strs(32,41,'skill %d')
# fan i as 'name N番': drawScoreTable splits the name at the space and the value at 番
FANS=[88]*7+[64]*6+[48]*2+[32]*3+[24]*9+[16]*6+[12]*5+[8]*9+[6]*7+[4]*4+[2]*10+[1]*13
cfg[74]=('i',81)
for i,v in enumerate(FANS): cfg[75+i]=('s','fan%d %d\u756a'%(i,v))
strs(156,70,'item %d'); strs(227,100,'line %d')
strs(328,28,'text %d'); strs(486,70,'item %d'); strs(557,16,'place %d'); strs(574,100,'effect %d'); strs(675,20,'hint %d')
cfg[357]=('i',128)
for i in range(128): cfg[358+i]=('i',0)
cfg[358+2*8]=('i',99999)  # location 2 asks for more money than a new game has
N=max(cfg)+1
ents=[]
for i in range(N):
    k,v=cfg.get(i,('i',0))
    if k=='i': e=b'\3'+struct.pack('<i',v)
    else: b=u16(v); e=b'\0'+struct.pack('<h',len(b))+b
    assert len(e)<128
    ents.append(e)
w('config.bin',pack([struct.pack('<h',N)+bytes(len(e) for e in ents)+b''.join(ents)]))
# string.bin: help and about pages
def page(text,lines):
    b=u16(text); return struct.pack('<hbbbbh',lines,8,10,40,20,len(b))+b
w('string.bin',pack([page('help\r\n',1),page('about\r\n',1)]))
# task i: a heading and the body lines that StoryScreen.taskCounts[i] asks for
w('task.bin',pack([b'\0\0'+u16('\r\n'.join(['task %d'%i]+['step %d'%j for j in range(1,n)])) for i,n in enumerate([2,2,2,2,2,3,2,5,2,3,2])]))
# event.bin entry 0: event 0 (unconditional) opens the story; the duel's result (roundCount, the
# secondary stat, 1 = won, 0 = lost) picks event 1 (into the town) or 2 (defeat); each town
# location L (16..27, the renderer value in mode 0) has event L-13; event 15 (victory) follows the
# one-round duel of location 27. An entry's alternate event is itself, so a visit that does not
# complete its event can be repeated.
def event(eid,place=None,won=None,after=0,prio=1):
    d=b'\0'*3 if won is None else b'\1'+struct.pack('<h',prio)+b'\1'+struct.pack('<b',won)+b'\0'
    d+=b'\0' if place is None else b'\1'+struct.pack('<b',place)
    d+=b'\0' if won is None else b'\1'+struct.pack('<hhh',after,-1,-1)
    return d+b'\0'*6+b'\1'+struct.pack('<h',eid)+b'\1'+struct.pack('<h',eid)
evs=[event(0),event(1,won=1),event(2,won=0)]+[event(L-13,place=L) for L in range(16,28)]+[event(15,won=1,after=14,prio=2)]
w('event.bin',pack([struct.pack('<b',len(evs))+b''.join(evs)]))
def line(text,scene=None,opts=None,money=None,item=None,exp=None,title=None,aff=None,portrait=None,speaker=0,image=-1,nxt=-1):
    b=u16(text); d=struct.pack('<h',len(b))+b
    def opt(v,f):
        return b'\0' if v is None else b'\1'+f(v)
    d+=opt(scene,lambda v:struct.pack('<b',v))+opt(opts,lambda v:struct.pack('<b',v))+opt(portrait,lambda v:struct.pack('<b',v))
    d+=opt(money,lambda v:struct.pack('<i',v))+opt(item,lambda v:struct.pack('<ii',*v))+opt(exp,lambda v:struct.pack('<i',v))
    d+=opt(title,lambda v:struct.pack('<i',v))+opt(aff,lambda v:struct.pack('<iiii',*v))
    return d+struct.pack('<bbb',speaker,image,nxt)
dlg0=struct.pack('<b',7)+line('line 0',scene=3,opts=2,nxt=1)+line('pay',money=-99999,scene=4,nxt=3)
# take: rewards and their popup (23), a gift and the affinity list (21), the gift given to speaker 1 (18/19), the duel
dlg0+=line('take',money=100,item=(12,1),exp=10,title=1,aff=(0,5,-1,0),scene=23,nxt=3)+line('line 3',item=(63,1),scene=21,nxt=4)
dlg0+=line('line 4',scene=18,nxt=5)+line('line 5',speaker=1,nxt=6)+line('line 6',scene=16,speaker=2,image=1)
def one(*a,**k): return struct.pack('<b',1)+line(*a,**k)
# a visit: scene 0 returns to the town; the halls 19, 23 and 25 open a free duel (scene 22);
# location 27 a one-round duel against speaker 19 (scene 16)
def visit(L):
    if L in (19,23,25): return one('place %d'%L,scene=22)
    if L==27: return one('place %d'%L,scene=16,speaker=19)
    return one('place %d'%L,scene=0)
w('dialog.bin',pack([dlg0,one('won',scene=1),one('lost',scene=2)]+[visit(L) for L in range(16,28)]+[one('won',scene=24)]))
print('ok')
# sounds 2..6: short silent WAVs (the loader falls back to .wav when no .mid is found)
import wave
for i in range(2,7):
    wf=wave.open(OUT+'%d.wav'%i,'wb'); wf.setnchannels(1); wf.setsampwidth(1); wf.setframerate(8000); wf.writeframes(b'\x80'*800); wf.close()
