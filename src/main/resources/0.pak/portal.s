C传送,true
8 3,3
