/*
 * Logs each uncaught throwable, then passes it to whichever default handler was installed when
 * this object was constructed.
 */
package ru.ixsarix.lib

class ExceptionHandler(private val logger: Logger) : Thread.UncaughtExceptionHandler {

	private var oldHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

	override fun uncaughtException(thread: Thread, throwable: Throwable) {
		logger.log(throwable)
		oldHandler?.uncaughtException(thread, throwable)
	}
}
