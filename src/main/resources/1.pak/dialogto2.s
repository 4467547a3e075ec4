C打败了泥鳅精！,true
:gs=gs+1
0/3.pak
1/31.s
