/*
 * A lease tagged with a host kind; as a Closeable, callers can scope it with use.
 */
package local.mornimane.manhwavault.offline.contracts

import java.io.Closeable

interface EngineLease : Closeable {
    val kind: HostKind
}
