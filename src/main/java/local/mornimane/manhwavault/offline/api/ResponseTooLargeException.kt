package local.mornimane.manhwavault.offline.api

import java.io.IOException

/** A response body grew past [limit] bytes. */
class ResponseTooLargeException(limit: Long) :
    IOException("API response larger than $limit bytes")
