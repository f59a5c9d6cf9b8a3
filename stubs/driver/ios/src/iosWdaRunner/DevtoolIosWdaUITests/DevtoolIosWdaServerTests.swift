// Placeholder source of the Dev Scenario Driver's XCUITest server (stands in for the real ElnoNixDriver sources).
// stubs/bin/xcodebuild copies driverVersion into the built runner, whose Driver stand-in reports it in /status.
import XCTest

final class DevtoolIosWdaServerTests: XCTestCase {
    static let driverVersion = "stub-1.0"

    func testServe() throws {
        // The real test starts the HTTP server on $PORT and serves until the run is stopped.
    }
}
