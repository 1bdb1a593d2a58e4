/*
 * Fetches statistic batches on the IO dispatcher and stores them in the caller's state.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// loadStatRuns（统计批次拉取）。调用方传入状态容器。
internal suspend fun loadStatRuns(brief: FormulaBrief, statRuns: MutableState<List<JSONObject>>) {
    val runs = withContext(Dispatchers.IO) { fetchStatRuns(brief) }
    // Whatever list the fetch returns replaces the previous runs.
    statRuns.value = runs
}
