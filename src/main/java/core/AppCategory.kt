package core

/** What MonitorService.categoryOf makes of a package: a home launcher or any other app. */
enum class AppCategory {
    HOME,
    APP,
}
