package elnonix

/**
 * Classifies an inspector-side WDA request for [WdaGate] arbitration.
 *
 * [SNAPSHOT] requests wait out a short post-release cooldown before acquiring the gate;
 * [OTHER] requests acquire it immediately and only fail when the gate is held.
 */
enum class RequestKind {
    SNAPSHOT,
    OTHER,
    ;

    companion object {
        /**
         * Exact matches only, so a path with a query string, trailing slash or session prefix
         * classifies as OTHER.
         */
        private val snapshotPaths = setOf("/viewHierarchy", "/findElement", "/waitFor")

        /** Classifies a WDA request path (e.g. "/viewHierarchy"); anything unrecognized is [OTHER]. */
        fun fromRequestPath(path: String): RequestKind =
            if (path in snapshotPaths) SNAPSHOT else OTHER
    }
}
