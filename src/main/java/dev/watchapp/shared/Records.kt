/*
 * Shared path, capability and key names; SET_PATH prefixes each SyncedSet's path.
 */
package dev.watchapp.shared

const val SET_PATH = "/records/v1/"

const val REQUEST_PATH = "/history/request"

const val PHONE_CAPABILITY = "phone_history"

const val RECORD_KEY = "record"
