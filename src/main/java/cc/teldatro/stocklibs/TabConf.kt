/*
 * Immutable value pairing a tab id with its label and icon.
 */
package cc.teldatro.stocklibs

data class TabConf(val id: String, val label: String, val icon: String)
