package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Guards the simctl commands an iOS shell flow may run.
 *
 * The device argument must be this run's target simulator: its UDID or `booted`. Any argument
 * that looks like a path is rejected, except the last `push` argument (handed to the caller's
 * input preparer unless it is `-`) and the values of `spawn … defaults write`. `spawn` may only
 * run the tools and subcommands listed in [toolSubcommands].
 */
internal object SimctlCommandGuard {
    // The simctl subcommands a flow may run.
    private val allowedCommands = setOf("spawn", "privacy", "status_bar", "location", "push", "ui", "pbcopy")

    /** `spawn` tool → allowed subcommands. */
    private val toolSubcommands: Map<String, Set<String>> = mapOf(
        "defaults" to setOf("read", "read-type", "write", "delete"),
        "launchctl" to setOf("getenv", "list"),
    )

    private fun rejectLocalFile(argument: String): String =
        fail("'$argument' is a file on this computer; this run can't read one")

    /** An input preparer that rejects every local file. */
    val rejectLocalFileFn: (String) -> String = ::rejectLocalFile

    /**
     * Vets a command's arguments. Returns them with the device set to [udid] and the `push`
     * payload passed through [prepareInput], or fails. The device must be `booted` or [udid].
     */
    fun prepareCommand(argv: List<String>, udid: String, prepareInput: (String) -> String): List<String> {
        val simctlSub = argv.firstOrNull() ?: fail("the command is empty")
        if (simctlSub !in allowedCommands) {
            fail("'$simctlSub' isn't allowed in a flow. Allowed: ${allowedCommands.sorted().joinToString(", ")}")
        }

        val device = argv.getOrNull(1) ?: fail("'$simctlSub' needs the device: write `$simctlSub booted …`")
        // `booted` matches in any case, while the UDID must match exactly.
        if (device != udid && !device.equals("booted", ignoreCase = true)) {
            fail("'$simctlSub' may only target this run's simulator (booted or $udid), not '$device'")
        }

        val args = argv.drop(2)
        // The spawn tool and subcommand are checked before any path check. A missing subcommand is
        // null, which is in no allowed set, so it fails.
        if (simctlSub == "spawn") checkSpawn(args)

        // The arguments of `spawn defaults write` from index 4 on are values and skip the path check.
        val spawnValueAt = when {
            // In args, index 0 is the tool, 1 is `write`, 2 the domain and 3 the key. For
            // `defaults write dom Key -bool true`, only `-bool` and `true` skip the path check.
            simctlSub == "spawn" && args.getOrNull(1) == "write" -> 4
            else -> Int.MAX_VALUE
        }
        // The device is always replaced by udid, so a command given `booted` still runs against
        // this run's simulator.
        return listOf(simctlSub, udid) + args.mapIndexed { i, arg ->
            when {
                // `-` is passed through unchanged. Any other last push argument is replaced by
                // prepareInput's result, and with rejectLocalFileFn it always fails.
                simctlSub == "push" && i == args.lastIndex -> if (arg != "-") prepareInput(arg) else arg
                i >= spawnValueAt -> arg
                else -> if (isPathLike(arg)) fail("'$arg' looks like a path; flows can't pass one to simctl $simctlSub") else arg
            }
        }
    }

    private fun checkSpawn(args: List<String>) {
        val tool = args.firstOrNull() ?: fail("spawn needs a tool: ${toolSubcommands.keys.joinToString(" or ")}")
        val allowed = toolSubcommands[tool]
            ?: fail("spawn may run ${toolSubcommands.keys.joinToString(" or ")} only, not '$tool'")
        val sub = args.getOrNull(1)
        if (sub !in allowed) fail("spawn $tool may use ${allowed.sorted().joinToString(", ")} only")
    }

    /** Whether [arg] carries path syntax: a separator (`/`, `\`), a leading `~`, or a `..` component. */
    private fun isPathLike(arg: String): Boolean =
        '/' in arg || '\\' in arg || arg.startsWith("~") || arg.split('/', '\\').any { it == ".." }

    /**
     * Returning Nothing lets fail be used after `?:` and in expression branches.
     */
    private fun fail(message: String): Nothing =
        throw E2eExecutionException("iOS shell: $message.")
}
