package g8

object j_2 {
    // A holder whose value runs the initializer once, on first read.
    fun <T> b(initializer: () -> T): Lazy<T> = lazy(initializer)
}
