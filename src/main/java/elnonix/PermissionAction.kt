package elnonix

/** What a setPermissions step does with a permission: `simctl privacy grant` or `revoke`. */
enum class PermissionAction {
    GRANT,
    REVOKE,
}
