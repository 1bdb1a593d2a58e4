/*
 * Plain data record of a formula's dates, hold and nullable ret.
 */
package cc.teldatro.stocklibs

data class FormulaMarkFormula(
    val code: String,
    val name: String,
    val signalDate: String,
    val entryDate: String,
    val exitDate: String,
    val hold: Int,
    val ret: Double?,
)
