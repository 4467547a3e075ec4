?a,1
?b,0
:a=a+2
:b=a*4
:b=b%5
:b=b-1
:a=a/2
;a=1 && b]1
?c,7
<
;a=5 || b!1
?d,9
<
=end
?e,1
end:
4 5,d_l,6,6,,
A e5,false
B e5,3
5 u_l
D true
@1,d_l,4,4,false
?f,4
>
?g,1
