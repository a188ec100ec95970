2第二关
3/map2.map,/tile.png
8 2,2
5d_r
4 1,d_l,6,5,/end2.s,guide
F1
7
