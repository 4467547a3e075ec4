C全剧终,true
