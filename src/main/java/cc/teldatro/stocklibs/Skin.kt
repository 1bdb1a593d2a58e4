package cc.teldatro.stocklibs

/** 三套皮肤，key 为各自的标识键。 */
enum class Skin(val key: String) { Ink("skinInk"), Light("skinLight"), Contrast("skinContrast") }
