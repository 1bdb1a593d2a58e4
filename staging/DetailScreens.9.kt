package cc.teldatro.stocklibs
