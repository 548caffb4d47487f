package stubserver;

/** The stub server's routes for the tracking area. */
final class TrackingRoutes {
    private TrackingRoutes() {}

    static void register(StubServer server) {
    }
}
