package com.calnenor.toolbox.tools.play

import kotlin.random.Random

object FunTools2 {

    // ============ 🔮 塔罗牌 ============
    class Card(val name: String, val meaning: String, val reversed: Boolean)

    // 用种子不放回地抽 count 张（至少 1 张，最多整副），每张随机正/逆位
    private fun drawCards(seed: Long, count: Int): List<Card> {
        /**
         * Same seed gives the same cards and orientations.
         */
        val r = Random(seed)
        val pool = ARCANA.indices.toMutableList()
        val out = mutableListOf<Card>()
        /**
         * Count is clamped to 1..deck size, so zero or negative draws one card and oversized
         * requests draw the whole deck without repeats.
         */
        repeat(count.coerceIn(1, pool.size)) {
            val a = ARCANA[pool.removeAt(r.nextInt(pool.size))]
            val rev = r.nextBoolean()
            out.add(Card(a.name, if (rev) a.rev else a.up, rev))
        }
        return out
    }
}
