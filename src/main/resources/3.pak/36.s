0/3.pak
F7
3/30.map,/t.png
8 3,3
7
