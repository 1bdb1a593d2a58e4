package cc.teldatro.stocklibs

/** 某日的公式标记及其关联的公式列表. */
data class FormulaMark(
    val date: String,
    val type: String,
    val formulas: List<FormulaMarkFormula>,
)
