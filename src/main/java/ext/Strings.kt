package ext

/** "true" in any case is true, any other text false. */
fun String.asBoolean(): Boolean = toBoolean()
