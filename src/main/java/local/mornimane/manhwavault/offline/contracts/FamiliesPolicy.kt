package local.mornimane.manhwavault.offline.contracts

/**
 * Hostes→políticas, grupos y techos de descarga.
 *
 * - [perNodeSuffixes]: sufijos de host con colchón por nodo, acotado por [perNodeCap].
 * - [aliases]: host calculado → clave con la que se consultan los techos.
 * - [groups]: familias de hosts con su tope propio.
 * - [ceilings]: techo explícito por host o por alias.
 * - [defaultStart]/[defaultCeiling]: colchón de hosts no listados.
 * - [multiLabelSuffixes]: sufijos de dos labels para calcular el dominio registrable.
 */
data class FamiliesPolicy(
    val perNodeSuffixes: List<String> = listOf("mangadex.network"),
    val perNodeCap: Int = 4,
    val aliases: Map<String, String> = mapOf(
        "mangahere.org" to "mangahere-cdn",
        "mangahere.com" to "mangahere-cdn",
    ),
    val groups: Map<String, FamilyGroupPolicy> = mapOf(
        "mangadex" to FamilyGroupPolicy(
            listOf("mangadex.network", "mangadex.org"),
            8,
        ),
    ),
    val ceilings: Map<String, Int> = mapOf(
        "mangadex.network" to 4, // idéntico a perNodeCap
        "mangadex.org" to 4,
        "pstatic.net" to 6,
        "roliascan.org" to 2,
        "mgread.io" to 3,
        "mangahere-cdn" to 3,
        "mangaoi.net" to 2,
        "lowee.us" to 3,
        "planeptune.us" to 3,
        "lastation.us" to 3,
        "compsci88.com" to 3,
    ),
    val defaultStart: Int = 2,
    val defaultCeiling: Int = 3,
    val multiLabelSuffixes: List<String> = listOf("co.uk", "co.jp", "com.br", "com.au"),
)
