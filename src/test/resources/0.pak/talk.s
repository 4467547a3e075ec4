9沉香,你好,1
C好,true
E npc,d_r,1
?h,1
