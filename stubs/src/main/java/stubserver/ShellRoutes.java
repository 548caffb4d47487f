package stubserver;

/** The stub server's routes for the shell area. */
final class ShellRoutes {
    private ShellRoutes() {}

    static void register(StubServer server) {
    }
}
