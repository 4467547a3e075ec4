1/boss2.s
