package holder

/**
 * Hands one value on to code that reads it later.
 */
class Holder<T>(private val value: T?) {
    fun value(): T? = value
}
