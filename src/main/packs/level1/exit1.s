0/level2.pak
1/level2.s
