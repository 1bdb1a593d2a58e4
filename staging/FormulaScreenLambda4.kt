package cc.teldatro.stocklibs

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Composable content lambda that passes its captured values, then the composer and changed flags,
 * to runFormulaContent in that order.
 */
internal class FormulaScreenLambda4(
    private val nav: Nav,
    private val s: String,
    private val s1: String,
    private val s2: String,
    private val list: List<Day>,
    private val obj: JSONObject,
    private val s3: String,
    private val colors: StockColors,
    private val i: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composer: Composer?,
        changed: Int
    ) {
        runFormulaContent(
            nav,
            s,
            s1,
            s2,
            list,
            obj,
            s3,
            colors,
            i,
            composer,
            changed
        )
    }
}
