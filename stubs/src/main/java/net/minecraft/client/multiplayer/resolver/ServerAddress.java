// Stand-in for Minecraft's net.minecraft.client.multiplayer.resolver.ServerAddress: host and port parsed from "host[:port]".
package net.minecraft.client.multiplayer.resolver;

/**
 * Parses "host[:port]" text into a host and port, using port 25565 when none is given and falling
 * back to a fixed server.invalid address when parsing fails.
 */
public final class ServerAddress {
    private static final int DOMYSLNY_PORT = 25565;
    private static final ServerAddress ZLY = new ServerAddress("server.invalid", DOMYSLNY_PORT);

    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host", "host:port" or "[v6]:port"; a malformed address gives server.invalid. */
    public static ServerAddress parseString(String tekst) {
        ServerAddress a = rozbierz(tekst);
        return a == null ? ZLY : a;
    }

    public static boolean isValidAddress(String tekst) {
        return rozbierz(tekst) != null;
    }

    private static ServerAddress rozbierz(String tekst) {
        if (tekst == null) return null;
        String t = tekst.strip();
        String host, port = null;
        if (t.startsWith("[")) {
            int k = t.indexOf(']');
            if (k < 0) return null;
            host = t.substring(1, k);
            String reszta = t.substring(k + 1);
            if (!reszta.isEmpty()) {
                if (!reszta.startsWith(":")) return null;
                port = reszta.substring(1);
            }
        } else {
            int k = t.indexOf(':');
            if (k >= 0 && t.indexOf(':', k + 1) >= 0) return null;
            host = k < 0 ? t : t.substring(0, k);
            if (k >= 0) port = t.substring(k + 1);
        }
        if (host.isEmpty() || host.chars().anyMatch(Character::isWhitespace)) return null;
        int p = DOMYSLNY_PORT;
        if (port != null) {
            if (port.isEmpty() || !port.chars().allMatch(Character::isDigit) || port.length() > 5) return null;
            p = Integer.parseInt(port);
            if (p > 65535) return null;
        }
        return new ServerAddress(host, p);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
