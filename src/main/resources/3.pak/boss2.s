0/3.pak
F8
3/Boss2.map,/t.png
4 12,d_l,12,8,,
8 3,3
7
