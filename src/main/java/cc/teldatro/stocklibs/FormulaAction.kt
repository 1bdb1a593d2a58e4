/*
 * Wraps runFormulaAction as a Function0<Unit> so it can be passed as a no-argument callback. Each
 * invoke forwards the captured arguments unchanged.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FormulaAction(
    private val scope: CoroutineScope,
    private val nav: Nav,
    private val s: String,
    private val state: MutableState<String>,
    private val brief: FormulaBrief,
    private val state1: MutableState<String?>,
    private val state2: MutableState<String?>
) : Function0<Unit> {
    override fun invoke(): Unit = runFormulaAction(scope, nav, s, state, brief, state1, state2)
}
