C村长：山谷里有怪物出没，按5键射击，小心！,false
:met=met+1
;met>1
C村长：史莱姆又出现了。,false
<
Aslime,true
