/*
 * Posts a checkout for the formula's code and current spec, quantity one, returning the raw
 * response.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

internal suspend fun checkoutFormula(brief: FormulaBrief, spec: MutableState<String>): Api.Res =
    Api.post(
        "/api/app/formula/checkout",
        Api.body("code" to (brief.code),
            "spec" to spec.value,
            "quantity" to 1)
    )
