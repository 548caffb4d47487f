package stubserver;

/** The stub server's routes for the core area. */
final class CoreRoutes {
    private CoreRoutes() {}

    static void register(StubServer server) {
    }
}
