package elnonix

/**
 * What a session is built for: [IOS] routes between the in-app SDK and the Dev Scenario Driver;
 * [DEFAULT] is a plain session around its runner alone.
 */
enum class Platform {
    IOS,
    DEFAULT,
}
