0/5.pak
F11
3/boss3.map,/t.png
4 13,d_l,12,8,,
4 10,d_l,6,8,,
8 3,3
7
