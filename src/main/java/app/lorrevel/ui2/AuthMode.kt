package app.lorrevel.ui2

/**
 * The three tabs of the parent-account form. [value] is the "mode" sent to the account service
 * with "captcha", "send" and "submit"; [label] is the tab text and [actionText] the submit button.
 */
enum class AuthMode(@JvmField val value: String, @JvmField val label: String, @JvmField val actionText: String) {
  LOGIN("login", "登录", "登录"),
  REGISTER("register", "注册", "注册并登录"),
  RECOVER("recover", "找回密码", "重设密码");

  companion object {
    @JvmField
    val all: List<AuthMode> = entries
  }
}
