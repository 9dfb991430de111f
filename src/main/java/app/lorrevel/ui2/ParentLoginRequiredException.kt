package app.lorrevel.ui2

/**
 * Thrown when an account request needs a signed-in parent and no usable session is stored.
 */
class ParentLoginRequiredException(message: String = "请先登录家长账号") : IllegalStateException(message) {
  // Java callers write `new ParentLoginRequiredException(0)` for the default message.
  constructor(@Suppress("UNUSED_PARAMETER") defaults: Int) : this()
}
