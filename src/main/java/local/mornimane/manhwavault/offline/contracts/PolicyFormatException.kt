package local.mornimane.manhwavault.offline.contracts

/**
 * Carries the dotted path of the element that broke the contract; an empty path is shown
 * as "(root)".
 */
class PolicyFormatException(val path: String, message: String) :
    IllegalArgumentException("${path.ifEmpty { "(root)" }}: $message")
