/*
 * Fetches the recharge package list with a parameterless GET request.
 */
package cc.teldatro.stocklibs

suspend fun fetchRechargePackages(): Api.Res {
  return Api.get("/api/app/points/packages")
}
