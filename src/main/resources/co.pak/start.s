0/0.pak
1/0.s
