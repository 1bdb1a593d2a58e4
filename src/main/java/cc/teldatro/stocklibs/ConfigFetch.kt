/*
 * Requests the app config from the API for the language currently held in langState.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

class ConfigFetch(private val langState: MutableState<String>) {
    suspend operator fun invoke(): Api.Res = Api.get("/api/app/config?lang=${langState.value}")
}
