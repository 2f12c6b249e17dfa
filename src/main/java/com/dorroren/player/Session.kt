package com.dorroren.player

// UI 세션 상태
object Session {
    var movie: Item? = null
    var series: Item? = null
    var source: Source? = null            // 재생 원본 소스
    var list: List<Item> = emptyList()    // 현재 둘러본 리스트
    /**
     * Position within list; nothing here keeps it in bounds when list is replaced.
     */
    var index = 0
    var currentKey = ""
}
