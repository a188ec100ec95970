0/level1.pak
1/level1.s
