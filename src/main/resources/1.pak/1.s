0/1.pak
F5
3/boss1.map,/t.png
4 1,d_l,6,6,,
8 3,3
7
A npc,true
B npc,0
5 d_r
E npc,d_r,2
@1,d_l,4,4,true
