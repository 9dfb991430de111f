package tasks

/**
 * Stand-in for outside code: a second readable name for z1.Coroutines, under which the code calls
 * kotlinx.coroutines' BuildersKt.launch.
 */
typealias Coroutines = z1.Coroutines
