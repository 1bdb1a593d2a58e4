/*
 * Posts pts as the package field to the points recharge endpoint.
 */
package cc.teldatro.stocklibs

suspend fun rechargePurchase(pts: Int): Api.Res {
  return Api.post("/api/app/points/recharge", Api.body("package" to pts))
}
