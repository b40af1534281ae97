/*
 * Test harness: the mod as the stand-in game starts it. Before the first boot it starts the
 * outside-server stand-ins through `stubs/start --serwery` (certificate, hosts file and trust
 * store under run/, which the surefire JVM is pointed at), then boots Main once per JVM. Tests
 * send the same lines a player would type and read what they printed.
 */
package pl.talmelix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

/** Gra z modem do testów: serwery zastępcze, jeden start na JVM, linie gracza. */
public final class Gra {

    /** Port przekaźnika zastępczego (odmawia każdemu kluczowi); 0, gdy serwery nie wstały. */
    public static final int PORT_PRZEKAZNIKA;

    static {
        PORT_PRZEKAZNIKA = serwery();
        // Czysty folder gry dla każdego przebiegu testów.
        usun(Path.of(System.getProperty("talmelix.run")));
        Main.uruchom();
    }

    private Gra() {
    }

    /** Jedna linia gracza; zwraca to, co gra wtedy wypisała. */
    public static String linia(String linia) {
        return Main.wykonaj(linia);
    }

    /** Kilka linii po kolei; zwraca wszystko, co wypisały. */
    public static String linie(String... linie) {
        StringBuilder sb = new StringBuilder();
        for (String l : linie) sb.append(linia(l));
        return sb.toString();
    }

    /** Bez świata i ekranu, zadania wykonane; dostęp znów zablokowany (klucz pusty). */
    public static void wyczysc() {
        Main.wyczysc();
        TalmelixClient.konfig.klucz = "";
    }

    /** Za bramką dostępu: klucz w konfigu i powitanie przekaźnika, jak po "witaj". */
    public static void odblokuj() {
        TalmelixClient.konfig.klucz = "klucz-testowy";
        Dostep.potwierdzono();
    }

    /** Ticki, aż warunek się spełni (najwyżej ok. 10 s); zwraca, czy się spełnił. */
    public static boolean czekaj(BooleanSupplier warunek) {
        for (int i = 0; i < 200; i++) {
            if (warunek.getAsBoolean()) return true;
            linia("tick");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return warunek.getAsBoolean();
    }

    private static int serwery() {
        try {
            ProcessBuilder pb = new ProcessBuilder("bash", "stubs/start", "--serwery").redirectErrorStream(true);
            pb.environment().put("TALMELIX_PRZEKAZNIK_PORT", "0");
            Process p = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String l;
            while ((l = r.readLine()) != null) {
                if (l.startsWith("PRZEKAZNIK ")) {
                    Thread t = new Thread(() -> r.lines().forEach(x -> { }), "serwery-log");
                    t.setDaemon(true);
                    t.start();
                    return Integer.parseInt(l.substring(11).trim());
                }
            }
            p.waitFor(5, TimeUnit.SECONDS);
            System.err.println("[testy] serwery zastępcze nie wstały");
        } catch (Exception e) {
            System.err.println("[testy] serwery zastępcze: " + e);
        }
        return 0;
    }

    private static void usun(Path p) {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
