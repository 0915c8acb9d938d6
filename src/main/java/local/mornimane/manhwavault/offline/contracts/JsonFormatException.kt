/*
 * Reports malformed JSON, adding the failing offset to the message and keeping it as a field.
 */
package local.mornimane.manhwavault.offline.contracts

class JsonFormatException(message: String, val offset: Int) :
    IllegalArgumentException("$message at offset $offset")
