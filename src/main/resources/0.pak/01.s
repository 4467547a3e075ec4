0/0.pak
3/0.map,/t.png
8 3,3
7
