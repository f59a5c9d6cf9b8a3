package ge.devtool.app.iosdriver

/**
 * Thrown when a run is active: the Dev Scenario Driver can't be started, stopped or replaced
 * until the run has finished.
 */
public class RunActiveException(
    message: String = "A run is active: the Dev Scenario Driver isn't started, stopped or " +
        "replaced until it has finished.",
) : RuntimeException(message)
