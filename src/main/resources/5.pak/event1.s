C今天天气不错！,true
