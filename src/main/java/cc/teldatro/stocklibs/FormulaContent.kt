/*
 * Wraps nine captured values in an object whose composable invoke forwards them, in declaration
 * order, to runFormulaContent, so the content can be stored and called later; the object holds no
 * state of its own.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Composable content that passes its captured values to runFormulaContent in that order.
 */
internal class FormulaContent(
    private val nav: Nav,
    private val s: String,
    private val s1: String,
    private val s2: String,
    private val list: List<Day>,
    private val obj: JSONObject,
    private val s3: String,
    private val colors: StockColors,
    private val i: Int
) {
    @Composable
    operator fun invoke() {
        runFormulaContent(
            nav,
            s,
            s1,
            s2,
            list,
            obj,
            s3,
            colors,
            i
        )
    }
}
