/*
 * A small relay for tests (Java-WebSocket): it greets every connection that brings a key with
 * "witaj" (nick and officer role as set), keeps every JSON message the mod sends, and sends the
 * mod whatever a test gives it. Point the mod at it with `/talmelix przekaznik <adres()>`.
 */
package pl.talmelix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Przekaźnik testowy: wita klucz, zapisuje wiadomości moda, wysyła mu podane. */
public final class PrzekaznikTestowy extends WebSocketServer {

    /** Wiadomości od moda, po kolei. */
    public final List<JsonObject> odebrane = new CopyOnWriteArrayList<>();
    /** Klucze z adresów połączeń. */
    public final List<String> klucze = new CopyOnWriteArrayList<>();
    public volatile String nick = "Steve";
    public volatile boolean oficer;

    public PrzekaznikTestowy() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Startuje i czeka, aż port będzie znany. */
    public static PrzekaznikTestowy uruchom() throws InterruptedException {
        PrzekaznikTestowy p = new PrzekaznikTestowy();
        p.start();
        for (int i = 0; i < 100 && p.getPort() == 0; i++) Thread.sleep(20);
        return p;
    }

    public String adres() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /** Odłącza moda (pusty adres, nowe łączenie) i zatrzymuje przekaźnik. */
    public void zamknij() throws InterruptedException {
        TalmelixClient.konfig.przekaznik = "";
        TalmelixClient.przekaznik.polaczPonownie();
        stop();
    }

    /** Wysyła wiadomość do każdego połączonego moda. */
    public void wyslij(JsonObject o) {
        broadcast(o.toString());
    }

    /** Wiadomości danego typu "t". */
    public List<JsonObject> typu(String t) {
        return odebrane.stream().filter(o -> o.has("t") && t.equals(o.get("t").getAsString())).toList();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake h) {
        String opis = h.getResourceDescriptor();
        int i = opis.indexOf("klucz=");
        klucze.add(i < 0 ? "" : opis.substring(i + 6));
        JsonObject w = new JsonObject();
        w.addProperty("t", "witaj");
        w.addProperty("nick", nick);
        w.addProperty("oficer", oficer);
        ws.send(w.toString());
    }

    @Override
    public void onMessage(WebSocket ws, String tekst) {
        odebrane.add(JsonParser.parseString(tekst).getAsJsonObject());
    }

    @Override
    public void onClose(WebSocket ws, int kod, String powod, boolean zdalnie) {
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
    }

    @Override
    public void onStart() {
    }
}
