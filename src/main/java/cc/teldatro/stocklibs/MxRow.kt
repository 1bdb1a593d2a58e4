/*
 * Holds one row of market data: market, symbol and name, an entry value, and cells keyed by
 * integer.
 */
package cc.teldatro.stocklibs

data class MxRow(
    val market: String, val symbol: String, val name: String,
    val entry: Double,
    val cells: Map<Int, MxCell>,
)
