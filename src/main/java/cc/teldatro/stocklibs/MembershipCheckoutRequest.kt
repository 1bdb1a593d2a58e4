/*
 * Posts a membership checkout; the tier is sent under the body key plan, with the cycle.
 */
package cc.teldatro.stocklibs

suspend fun membershipCheckoutRequest(tier: String, cycle: String): Api.Res =
    Api.post("/api/app/membership/checkout", Api.body("plan" to tier, "cycle" to cycle))
