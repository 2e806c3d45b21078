/*
 * An IOException subtype that CaptureLog.reserve throws when the shared capture byte budget would
 * be exceeded.
 */
package dev.watchapp

import java.io.IOException

class CaptureLimitException(message: String) : IOException(message)
