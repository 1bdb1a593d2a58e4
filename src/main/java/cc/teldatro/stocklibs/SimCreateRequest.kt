/*
 * Posts the name, starting capital and position limit to the create endpoint.
 */
package cc.teldatro.stocklibs

suspend fun createSimRequest(name: String, capital: Double, maxPos: Int): Api.Res {
    return Api.post("/api/app/sim/create", Api.body("name" to name, "capital" to capital, "max_positions" to maxPos))
}
