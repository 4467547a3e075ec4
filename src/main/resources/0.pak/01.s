0/0.pak
F1
3/0.map,/t.png
8 3,3
7
