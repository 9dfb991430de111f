package app.lorrevel.ui2

/**
 * The family server's base address, the one setting every backend URL is built from. It is the
 * system property `lorrevel.familyServer` when set (a run or a test points it at the stand-in
 * server in stubs/), and otherwise the address the app names.
 */
object BackendAddress {
  const val DEFAULT = "https://api.example"

  @JvmStatic
  fun base(): String = (System.getProperty("lorrevel.familyServer") ?: DEFAULT).trimEnd('/')

  /** [path] starts with a slash, such as "/api/account". */
  @JvmStatic
  fun url(path: String): String = base() + path
}
