2第一关
Dtrue
3/map1.map,/tile.png
8 2,2
5d_r
4 1,d_l,5,2,/npc1.s,elder
@ 2,u_l,200,40,true
@ 3,d_l,240,100,true
@ 4,u_r,120,150,true
@ 5,d_r,270,60,true
@ 6,u_l,60,180,true
@ 7,d_l,290,190,false
6 7,u_r
Bdragon,3
Aslime,false
:step=step+1
;step<1
Aslime,true
<
;step>0
=enter
<
Aslime,true
enter:
F0
7
>
F1
