package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ErrorClass

/** A router failure carrying its error class; checked (extends Exception). */
internal class RouterFailure(val errorClass: ErrorClass, message: String) : Exception(message)
