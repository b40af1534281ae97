// Stand-in for the outside servers the mod talks to (its relay, panel, catalog, update and GIF servers, Klipy, Tenor, Giphy/Discord files, LRCLIB, NetEase), answering from dane/.
/*
 * One JDK-only program (run as `java Serwery.java ...`, Java 17). It serves:
 *  - the relay: a plain HTTP port on 127.0.0.1 that refuses every WebSocket upgrade with 403
 *    (the access check lives on the real relay; nothing here lets a key through);
 *  - HTTPS on one port (443 by default) for every fixed name the mod calls, routed by the Host
 *    header; the game JVM resolves those names to 127.0.0.1 through a hosts file and trusts the
 *    certificate made by stubs/start.
 * Every answer is computed from the request and the files under dane/ (read on each request).
 *
 * Arguments: --dane DIR  --adres 127.0.0.1  --https-port 443  --przekaznik-port 8765
 *            --keystore FILE.p12  --haslo PASSWORD        (port 0 = any free port; the chosen
 * ports are printed as "HTTPS <port>" and "PRZEKAZNIK <port>");  --hosty prints the names and exits.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

public final class Serwery {

    /** Every https name the mod calls; stubs/start maps them to 127.0.0.1 and puts them in the certificate. */
    static final List<String> HOSTY = List.of(
            "panel.example", "katalog.example", "serwer-gry.example", "www.serwer-gry.example", "czat-gify.example",
            "api.klipy.com", "static.klipy.com", "static1.klipy.com", "static2.klipy.com",
            "tenor.com", "www.tenor.com", "media.tenor.com", "media1.tenor.com", "c.tenor.com",
            "i.giphy.com", "media.giphy.com", "media0.giphy.com", "media1.giphy.com", "media2.giphy.com",
            "media3.giphy.com", "media4.giphy.com", "cdn.discordapp.com", "media.discordapp.net",
            "lrclib.net", "music.163.com");

    static Path dane;
    /** GIF service keys handed out by /api/gif-klucz; the Klipy stand-in takes only these. */
    static final Set<String> KLUCZE_GIF = ConcurrentHashMap.newKeySet();
    /** Secret for the Discord attachment signatures, new on every start. */
    static final byte[] SEKRET = new byte[32];

    public static void main(String[] a) throws Exception {
        Map<String, String> arg = new HashMap<>();
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals("--hosty")) { HOSTY.forEach(System.out::println); return; }
            if (a[i].startsWith("--") && i + 1 < a.length) arg.put(a[i].substring(2), a[++i]);
        }
        dane = Path.of(arg.getOrDefault("dane", "stubs/serwery/dane")).toAbsolutePath();
        String adres = arg.getOrDefault("adres", "127.0.0.1");
        new SecureRandom().nextBytes(SEKRET);

        HttpServer przekaznik = HttpServer.create(
                new InetSocketAddress(adres, Integer.parseInt(arg.getOrDefault("przekaznik-port", "8765"))), 50);
        przekaznik.createContext("/", ex -> obsluz(ex, Serwery::przekaznik));
        przekaznik.setExecutor(Executors.newFixedThreadPool(2));
        przekaznik.start();

        char[] haslo = arg.getOrDefault("haslo", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(arg.getOrDefault("keystore", "run/serwery.p12")))) {
            ks.load(in, haslo);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, haslo);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(adres, Integer.parseInt(arg.getOrDefault("https-port", "443"))), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> obsluz(ex, Serwery::https));
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();

        System.out.println("HTTPS " + https.getAddress().getPort());
        System.out.println("PRZEKAZNIK " + przekaznik.getAddress().getPort());
        System.out.println("dane: " + dane);
    }

    // --- plumbing -------------------------------------------------------------------------

    /** One answer: status, content type, body. */
    record Odp(int kod, String typ, byte[] tresc) {
        static Odp json(int kod, Object o) {
            return new Odp(kod, "application/json; charset=utf-8", Json.pisz(o).getBytes(StandardCharsets.UTF_8));
        }
        static Odp blad(int kod, String tekst) { return json(kod, mapa("blad", tekst)); }
    }

    /** One request as the handlers see it. */
    record Zap(String metoda, String host, String sciezka, Map<String, String> param, HttpExchange ex, byte[] cialo) {
        String naglowek(String n) { String v = ex.getRequestHeaders().getFirst(n); return v == null ? "" : v.trim(); }
        String p(String n) { return param.getOrDefault(n, ""); }
    }

    interface Obsluga { Odp odpowiedz(Zap z) throws Exception; }

    static void obsluz(HttpExchange ex, Obsluga o) throws IOException {
        Odp odp;
        String host = "";
        try {
            host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("").toLowerCase(Locale.ROOT);
            byte[] cialo = ex.getRequestBody().readNBytes(1 << 20);
            Zap z = new Zap(ex.getRequestMethod(), host.replaceFirst(":\\d+$", ""), ex.getRequestURI().getRawPath(),
                    zapytanie(ex.getRequestURI().getRawQuery()), ex, cialo);
            odp = o.odpowiedz(z);
        } catch (Exception e) {
            odp = Odp.blad(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", odp.typ());
        ex.sendResponseHeaders(odp.kod(), odp.tresc().length == 0 ? -1 : odp.tresc().length);
        if (odp.tresc().length > 0) ex.getResponseBody().write(odp.tresc());
        ex.close();
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + ex.getRequestMethod() + " " + host + ex.getRequestURI()
                .toString().replaceAll("klucz=[^&]*", "klucz=…") + " -> " + odp.kod() + " (" + odp.tresc().length + " B)");
        System.out.flush();
    }

    static Map<String, String> zapytanie(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String para : q.split("&")) {
            if (para.isEmpty()) continue;
            int i = para.indexOf('=');
            String k = i < 0 ? para : para.substring(0, i), v = i < 0 ? "" : para.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** HTTPS: route by host, then by path. */
    static Odp https(Zap z) throws Exception {
        String h = z.host();
        if (h.equals("panel.example")) return panel(z);
        if (h.equals("katalog.example")) return katalog(z);
        if (h.equals("serwer-gry.example") || h.equals("www.serwer-gry.example")) return aktualizacje(z);
        if (h.equals("czat-gify.example")) return czatGify(z);
        if (h.equals("api.klipy.com")) return klipy(z);
        if (h.equals("tenor.com") || h.equals("www.tenor.com")) return tenorStrona(z);
        if (h.equals("cdn.discordapp.com")) return discordPlik(z);
        if (h.equals("lrclib.net")) return lrclib(z);
        if (h.equals("music.163.com")) return netease(z);
        if (HOSTY.contains(h)) return gifPlik(z); // the remaining names are GIF file hosts
        return Odp.blad(404, "nieznany host " + h);
    }

    // --- relay ----------------------------------------------------------------------------

    /** The relay refuses every key: 403 on the upgrade, never a greeting. */
    static Odp przekaznik(Zap z) {
        if (!z.naglowek("Upgrade").equalsIgnoreCase("websocket"))
            return Odp.blad(426, "tu tylko WebSocket (Upgrade: websocket)");
        if (z.p("klucz").isBlank()) return Odp.blad(401, "brak klucza");
        System.out.println("przekaznik: klucz (" + z.p("klucz").length() + " znaków) odrzucony");
        return Odp.blad(403, "klucz odrzucony");
    }

    // --- panel.example --------------------------------------------------------------------

    static final Pattern WZGLEDNY = Pattern.compile("([+-]\\d+)([smhd])");

    static Odp panel(Zap z) throws Exception {
        if (z.naglowek("x-klucz").isEmpty()) return Odp.blad(401, "brak klucza");
        long teraz = System.currentTimeMillis();
        if (z.sciezka().equals("/api/blokady")) {
            if (!z.metoda().equals("GET")) return Odp.blad(405, "tylko GET");
            Path p = dane.resolve("panel/blokady.json");
            @SuppressWarnings("unchecked") Map<String, Object> plik = (Map<String, Object>) Json.czytaj(p);
            Map<String, Object> bl = new LinkedHashMap<>();
            bl.put("wersja", plik.containsKey("wersja") ? plik.get("wersja") : Files.getLastModifiedTime(p).toMillis());
            bl.put("serwery", czasy(plik.get("serwery"), teraz));
            return Odp.json(200, mapa("teraz", teraz, "blokady", bl));
        }
        if (z.sciezka().equals("/api/punkty")) {
            Map<?, ?> sklep = (Map<?, ?>) Json.czytaj(dane.resolve("panel/punkty.json"));
            Map<?, ?> ceny = (Map<?, ?>) sklep.get("ceny");
            String nazwa = String.valueOf(sklep.get("nazwa"));
            if (z.metoda().equals("GET"))
                return Odp.json(200, mapa("saldo", 0, "nazwa", nazwa, "ceny", ceny, "posiadane", List.of(), "historia", List.of()));
            if (!z.metoda().equals("POST")) return Odp.blad(405, "tylko GET i POST");
            Object cialo = Json.parsuj(new String(z.cialo(), StandardCharsets.UTF_8));
            Map<?, ?> d = cialo instanceof Map<?, ?> m ? m : Map.of();
            if (!"kup".equals(d.get("akcja"))) return Odp.blad(400, "nieznana akcja: " + d.get("akcja"));
            Object cena = ceny.get(String.valueOf(d.get("rzecz")));
            if (cena == null) return Odp.blad(404, "tej rzeczy nie ma w sklepie: " + d.get("rzecz"));
            // Nobody here has paid anything, so every purchase fails on the balance.
            return Odp.blad(402, "brak środków (" + nazwa + "): cena " + cena + ", saldo 0");
        }
        return Odp.blad(404, "nie ma " + z.sciezka());
    }

    /** Turns "+30m" / "-2h" / "teraz" under od, odblokowanyDo into server-clock milliseconds. */
    static Object czasy(Object o, long teraz) {
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> w = new LinkedHashMap<>();
            m.forEach((k, v) -> w.put((String) k, (k.equals("od") || k.equals("odblokowanyDo")) && v instanceof String s
                    ? wzgledny(s, teraz) : czasy(v, teraz)));
            return w;
        }
        if (o instanceof List<?> l) return l.stream().map(x -> czasy(x, teraz)).toList();
        return o;
    }

    static long wzgledny(String s, long teraz) {
        if (s.trim().equals("teraz")) return teraz;
        Matcher m = WZGLEDNY.matcher(s.trim());
        if (!m.matches()) throw new IllegalArgumentException("zły czas w blokady.json: " + s);
        long jedn = switch (m.group(2)) { case "s" -> 1000L; case "m" -> 60_000L; case "h" -> 3_600_000L; default -> 86_400_000L; };
        return teraz + Long.parseLong(m.group(1)) * jedn;
    }

    // --- katalog.example ------------------------------------------------------------------

    static Odp katalog(Zap z) throws Exception {
        Path pliki = dane.resolve("katalog/pliki");
        if (z.sciezka().equals("/api/kosmetyki")) {
            Map<?, ?> plik = (Map<?, ?>) Json.czytaj(dane.resolve("katalog/katalog.json"));
            List<Object> rzeczy = new ArrayList<>();
            for (Object o : (List<?>) plik.get("rzeczy")) {
                Map<String, Object> r = new LinkedHashMap<>();
                ((Map<?, ?>) o).forEach((k, v) -> r.put((String) k, v));
                try {
                    for (String pole : List.of("tekstura", "model"))
                        if (r.get(pole) instanceof String n) r.put(pole, sha(Files.readAllBytes(pliki.resolve(n))));
                    if (r.get("tekstury") instanceof List<?> t) {
                        List<Object> nowe = new ArrayList<>();
                        for (Object x : t) {
                            Map<String, Object> m = new LinkedHashMap<>();
                            ((Map<?, ?>) x).forEach((k, v) -> m.put((String) k, v));
                            m.put("plik", sha(Files.readAllBytes(pliki.resolve((String) m.get("plik")))));
                            nowe.add(m);
                        }
                        r.put("tekstury", nowe);
                    }
                    rzeczy.add(r);
                } catch (IOException e) {
                    System.out.println("katalog: pomijam " + r.get("id") + " (brak pliku " + e.getMessage() + ")");
                }
            }
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("rzeczy", rzeczy);
            for (String k : List.of("podkategorie", "wbudowane")) if (plik.containsKey(k)) w.put(k, plik.get(k));
            return Odp.json(200, w);
        }
        if (z.sciezka().startsWith("/api/kosmetyki/plik/")) {
            String szukany = z.sciezka().substring("/api/kosmetyki/plik/".length());
            try (Stream<Path> s = Files.list(pliki)) {
                for (Path p : s.toList()) {
                    byte[] b = Files.readAllBytes(p);
                    if (sha(b).equals(szukany))
                        return new Odp(200, p.toString().endsWith(".png") ? "image/png" : "application/json", b);
                }
            }
            return Odp.blad(404, "nie ma pliku " + szukany);
        }
        return Odp.blad(404, "nie ma " + z.sciezka());
    }

    // --- serwer-gry.example/pliki/ --------------------------------------------------------

    static final Pattern MANIFEST = Pattern.compile("/pliki/mod-(\\d+\\.\\d+)\\.json");

    static Odp aktualizacje(Zap z) throws Exception {
        Path folder = dane.resolve("pliki");
        Matcher m = MANIFEST.matcher(z.sciezka());
        if (m.matches()) {
            // The newest jar held for this Minecraft line; its own fabric.mod.json gives version and line.
            Map<?, ?> najlepszy = null;
            Path jar = null;
            try (Stream<Path> s = Files.list(folder)) {
                for (Path p : s.filter(x -> x.toString().endsWith(".jar")).sorted().toList()) {
                    Map<?, ?> mod;
                    try (ZipFile zip = new ZipFile(p.toFile())) {
                        var wpis = zip.getEntry("fabric.mod.json");
                        if (wpis == null) continue;
                        mod = (Map<?, ?>) Json.parsuj(new String(zip.getInputStream(wpis).readAllBytes(), StandardCharsets.UTF_8));
                    }
                    if (!m.group(1).equals(linia(mod))) continue;
                    if (najlepszy == null || nowsza((String) mod.get("version"), (String) najlepszy.get("version"))) {
                        najlepszy = mod;
                        jar = p;
                    }
                }
            }
            if (jar == null) return Odp.blad(404, "brak wydania dla linii " + m.group(1));
            String wersja = (String) najlepszy.get("version");
            byte[] b = Files.readAllBytes(jar);
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("wersja", wersja);
            w.put("url", "https://" + z.naglowek("Host") + "/pliki/" + jar.getFileName());
            w.put("sha256", sha(b));
            w.put("rozmiar", b.length);
            w.put("mc", m.group(1));
            w.put("zmiany", zmiany(folder.resolve("changelog-" + m.group(1) + ".json"), wersja));
            return Odp.json(200, w);
        }
        String nazwa = z.sciezka().startsWith("/pliki/") ? z.sciezka().substring(7) : "";
        if (nazwa.matches("[A-Za-z0-9._-]+\\.(jar|json)") && Files.isRegularFile(folder.resolve(nazwa)))
            return new Odp(200, nazwa.endsWith(".jar") ? "application/java-archive" : "application/json; charset=utf-8",
                    Files.readAllBytes(folder.resolve(nazwa)));
        return Odp.blad(404, "nie ma " + z.sciezka());
    }

    /** "~26.2" / ">=26.2.0" in depends.minecraft → "26.2". */
    static String linia(Map<?, ?> mod) {
        Object dep = mod.get("depends") instanceof Map<?, ?> d ? d.get("minecraft") : null;
        Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(String.valueOf(dep));
        return m.find() ? m.group(1) + "." + m.group(2) : "";
    }

    static boolean nowsza(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    /** The manifest's short notes per language, taken from that version's changelog entry. */
    static Map<String, Object> zmiany(Path changelog, String wersja) throws IOException {
        Map<String, Object> w = new LinkedHashMap<>();
        if (!Files.isRegularFile(changelog)) return w;
        for (Object o : (List<?>) ((Map<?, ?>) Json.czytaj(changelog)).get("wydania")) {
            Map<?, ?> wyd = (Map<?, ?>) o;
            if (!wersja.equals(wyd.get("wersja"))) continue;
            wyd.forEach((jezyk, v) -> {
                if (!(v instanceof Map<?, ?> rodzaje)) return;
                List<String> punkty = new ArrayList<>();
                rodzaje.values().forEach(l -> { if (l instanceof List<?> ll) ll.forEach(x -> punkty.add(String.valueOf(x))); });
                w.put((String) jezyk, String.join(" ", punkty));
            });
        }
        return w;
    }

    // --- GIFs: czat-gify.example, Klipy, Tenor, file hosts ---------------------------------

    record Gif(String plik, String id, String slug, String tytul, List<String> tagi) {}

    static List<Gif> gify() throws IOException {
        List<Gif> l = new ArrayList<>();
        for (Object o : (List<?>) ((Map<?, ?>) Json.czytaj(dane.resolve("gify/gify.json"))).get("gify")) {
            Map<?, ?> m = (Map<?, ?>) o;
            l.add(new Gif((String) m.get("plik"), (String) m.get("id"), (String) m.get("slug"), (String) m.get("tytul"),
                    ((List<?>) m.get("tagi")).stream().map(t -> proste((String) t)).toList()));
        }
        return l;
    }

    static Odp czatGify(Zap z) throws Exception {
        String klucz = z.naglowek("x-talmelix-klucz");
        if (klucz.isEmpty()) return Odp.blad(401, "brak klucza");
        if (z.sciezka().equals("/api/gif-klucz")) {
            // A service key derived from the player's key, remembered so the Klipy stand-in accepts it.
            String k = "kp_" + sha(("gify:" + klucz).getBytes(StandardCharsets.UTF_8)).substring(0, 32);
            KLUCZE_GIF.add(k);
            return Odp.json(200, mapa("klucz", k));
        }
        if (z.sciezka().equals("/api/gif-discord") && z.metoda().equals("POST")) {
            Object cialo = Json.parsuj(new String(z.cialo(), StandardCharsets.UTF_8));
            String url = cialo instanceof Map<?, ?> m && m.get("url") instanceof String s ? s : "";
            Matcher m = Pattern.compile("https://cdn\\.discordapp\\.com(/attachments/\\d{5,25}/\\d{5,25}/[A-Za-z0-9._%-]{1,200}\\.gif)")
                    .matcher(url);
            if (!m.matches()) return Odp.blad(400, "to nie jest załącznik Discorda");
            long teraz = System.currentTimeMillis() / 1000;
            String ex = Long.toHexString(teraz + 86_400);
            return Odp.json(200, mapa("url", url + "?ex=" + ex + "&is=" + Long.toHexString(teraz) + "&hm=" + podpis(m.group(1), ex)));
        }
        return Odp.blad(404, "nie ma " + z.sciezka());
    }

    static final Pattern KLIPY = Pattern.compile("/api/v1/([^/]+)/gifs/(trending|search|items)");

    static Odp klipy(Zap z) throws Exception {
        Matcher m = KLIPY.matcher(z.sciezka());
        if (!m.matches()) return Odp.blad(404, "nie ma " + z.sciezka());
        String klucz = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
        if (!KLUCZE_GIF.contains(klucz))
            return Odp.json(403, mapa("result", false, "errors", mapa("message", List.of("Invalid API key"))));
        List<Gif> wszystkie = gify();
        if (m.group(2).equals("items")) {
            List<String> slugi = Arrays.asList(z.p("slugs").split(","));
            List<Object> l = new ArrayList<>();
            for (Gif g : wszystkie) if (slugi.contains(g.slug())) l.add(klipyWpis(g));
            return Odp.json(200, mapa("result", true, "data", mapa("data", l)));
        }
        List<Gif> wynik = m.group(2).equals("trending") ? wszystkie : szukajGif(wszystkie, z.p("q"));
        int naStrone = Math.max(1, Math.min(50, liczba(z.p("per_page"), 24)));
        int strona = Math.max(1, liczba(z.p("page"), 1));
        int od = Math.min(wynik.size(), (strona - 1) * naStrone), doo = Math.min(wynik.size(), od + naStrone);
        List<Object> l = new ArrayList<>();
        for (Gif g : wynik.subList(od, doo)) l.add(klipyWpis(g));
        return Odp.json(200, mapa("result", true, "data",
                mapa("data", l, "current_page", strona, "per_page", naStrone, "has_next", doo < wynik.size())));
    }

    /** Every query word must start one of the GIF's tags (or a word of its title); more whole-tag hits rank first. */
    static List<Gif> szukajGif(List<Gif> gify, String q) {
        List<String> slowa = Arrays.stream(proste(q).split("[^a-z0-9]+")).filter(s -> !s.isEmpty()).toList();
        List<Gif> w = new ArrayList<>();
        Map<Gif, Integer> punkty = new HashMap<>();
        for (Gif g : gify) {
            List<String> slownik = new ArrayList<>(g.tagi());
            slownik.addAll(Arrays.asList(proste(g.tytul()).split("[^a-z0-9]+")));
            if (slowa.isEmpty() || !slowa.stream().allMatch(s -> slownik.stream().anyMatch(t -> t.startsWith(s)))) continue;
            punkty.put(g, (int) slowa.stream().filter(g.tagi()::contains).count());
            w.add(g);
        }
        w.sort(Comparator.comparing(g -> -punkty.get(g)));
        return w;
    }

    static Map<String, Object> klipyWpis(Gif g) throws IOException {
        byte[] b = Files.readAllBytes(dane.resolve("gify").resolve(g.plik()));
        // Logical screen size from the GIF header (little-endian at bytes 6..9).
        Map<String, Object> rozmiar = mapa("gif", mapa("url", "https://static.klipy.com/gify/" + g.plik(),
                "width", (b[6] & 0xFF) | (b[7] & 0xFF) << 8, "height", (b[8] & 0xFF) | (b[9] & 0xFF) << 8, "size", b.length));
        // Every rendition (hd, md, sm and xs) here points at the same original file, with the same
        // width, height and size. The real Klipy API lists separately scaled files for these
        // sizes.
        return mapa("id", g.id(), "slug", g.slug(), "title", g.tytul(), "tags", g.tagi(), "type", "gif",
                "file", mapa("hd", rozmiar, "md", rozmiar, "sm", rozmiar, "xs", rozmiar));
    }

    /** A Tenor page (/view/<slug>-gif-<n>, /<locale>/view/…, /<id>.gif) carrying its GIF in og:image. */
    static Odp tenorStrona(Zap z) throws Exception {
        String ostatni = z.sciezka().replaceAll("/+$", "").replaceAll(".*/", "");
        for (Gif g : gify()) {
            if (ostatni.equals(g.slug()) || ostatni.startsWith(g.slug() + "-") || ostatni.equals(g.id() + ".gif")) {
                String obraz = "https://media.tenor.com/" + g.id() + "AAAAC/" + g.plik();
                // This page carries only a title, the og:image and og:title tags and one img
                // element, all built from gify.json. A real Tenor page holds much more markup and
                // metadata.
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + g.tytul() + " GIF</title>\n"
                        + "<meta property=\"og:image\" content=\"" + obraz + "\">\n"
                        + "<meta property=\"og:title\" content=\"" + g.tytul() + "\">\n"
                        + "</head><body><img src=\"" + obraz + "\" alt=\"" + g.tytul() + "\"></body></html>\n";
                return new Odp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Odp(404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /** A GIF file on any file host, by its file name or its id (Giphy /<id>.gif, Tenor /<id>AAAAC/<file>). */
    static Odp gifPlik(Zap z) throws Exception {
        String ostatni = z.sciezka().replaceAll(".*/", "");
        if (!ostatni.toLowerCase(Locale.ROOT).endsWith(".gif")) return Odp.blad(404, "nie ma " + z.sciezka());
        String nazwa = ostatni.substring(0, ostatni.length() - 4);
        for (Gif g : gify())
            if (g.plik().equals(ostatni) || g.id().equals(nazwa))
                return new Odp(200, "image/gif", Files.readAllBytes(dane.resolve("gify").resolve(g.plik())));
        return Odp.blad(404, "nie ma GIF-a " + ostatni);
    }

    /** Discord attachments need the signature /api/gif-discord gave out, and it must not have expired. */
    static Odp discordPlik(Zap z) throws Exception {
        String ex = z.p("ex");
        if (!ex.matches("[0-9a-f]{1,16}") || !podpis(z.sciezka(), ex).equals(z.p("hm")))
            return new Odp(404, "text/plain; charset=utf-8", "This content is no longer available.".getBytes(StandardCharsets.UTF_8));
        if (Long.parseLong(ex, 16) < System.currentTimeMillis() / 1000) return Odp.blad(404, "podpis wygasł");
        return gifPlik(z);
    }

    static String podpis(String sciezka, String ex) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SEKRET, "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal((sciezka + "|" + ex).getBytes(StandardCharsets.UTF_8)));
    }

    // --- lyrics: lrclib.net and music.163.com ---------------------------------------------

    record Utwor(long id, String wykonawca, String tytul, String album, String autor, double sekundy, String lrc) {
        String wszystko() { return proste(wykonawca + " " + tytul + " " + album); }
    }

    static final Pattern ZNACZNIK = Pattern.compile("^\\[(ar|ti|al|au|length):\\s*(.*?)\\s*]$");
    static final Pattern LINIA_LRC = Pattern.compile("^\\[\\d+:\\d+(?:\\.\\d+)?].*");

    /** Every dane/teksty/*.lrc: header tags give artist, title, album, author and length; timed lines are the lyrics. */
    static List<Utwor> utwory() throws IOException {
        List<Utwor> l = new ArrayList<>();
        try (Stream<Path> s = Files.list(dane.resolve("teksty"))) {
            for (Path p : s.filter(x -> x.toString().endsWith(".lrc")).sorted().toList()) {
                Map<String, String> tag = new HashMap<>();
                StringBuilder lrc = new StringBuilder();
                for (String linia : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                    Matcher m = ZNACZNIK.matcher(linia.trim());
                    if (m.matches()) tag.put(m.group(1), m.group(2));
                    else if (LINIA_LRC.matcher(linia.trim()).matches()) lrc.append(linia.trim()).append('\n');
                }
                String[] dl = tag.getOrDefault("length", "0:0").split(":");
                CRC32 crc = new CRC32();
                crc.update(p.getFileName().toString().getBytes(StandardCharsets.UTF_8));
                l.add(new Utwor(crc.getValue(), tag.getOrDefault("ar", ""), tag.getOrDefault("ti", ""),
                        tag.getOrDefault("al", ""), tag.getOrDefault("au", ""),
                        Integer.parseInt(dl[0].trim()) * 60 + Double.parseDouble(dl[1].trim()), lrc.toString()));
            }
        }
        return l;
    }

    static boolean wszystkieSlowa(String gdzie, String q) {
        List<String> slowa = Arrays.stream(proste(q).split("[^a-z0-9]+")).filter(x -> !x.isEmpty()).toList();
        List<String> tu = Arrays.asList(proste(gdzie).split("[^a-z0-9]+"));
        return !slowa.isEmpty() && tu.containsAll(slowa);
    }

    static Map<String, Object> lrclibWpis(Utwor u) {
        Map<String, Object> m = mapa("id", u.id(), "name", u.tytul(), "trackName", u.tytul(), "artistName", u.wykonawca(),
                "albumName", u.album(), "duration", u.sekundy(), "instrumental", false);
        m.put("plainLyrics", u.lrc().replaceAll("(?m)^\\[[^]]*]", "").strip());
        m.put("syncedLyrics", u.lrc());
        return m;
    }

    static Odp lrclib(Zap z) throws Exception {
        String tytul = proste(z.p("track_name")), wykonawca = proste(z.p("artist_name"));
        if (z.sciezka().equals("/api/get")) {
            if (tytul.isEmpty() || wykonawca.isEmpty())
                return Odp.json(400, mapa("code", 400, "name", "ValidationError", "message", "track_name and artist_name are required"));
            double sek = z.p("duration").isEmpty() ? -1 : Double.parseDouble(z.p("duration"));
            for (Utwor u : utwory())
                if (proste(u.tytul()).equals(tytul) && proste(u.wykonawca()).equals(wykonawca)
                        && (sek < 0 || Math.abs(u.sekundy() - sek) <= 2))
                    return Odp.json(200, lrclibWpis(u));
            return Odp.json(404, mapa("code", 404, "name", "TrackNotFound", "message", "Failed to find specified track"));
        }
        if (z.sciezka().equals("/api/search")) {
            String q = z.p("q");
            if (q.isBlank() && tytul.isEmpty())
                return Odp.json(400, mapa("code", 400, "name", "ValidationError", "message", "q or track_name is required"));
            List<Object> l = new ArrayList<>();
            for (Utwor u : utwory()) {
                boolean pasuje = !q.isBlank() ? wszystkieSlowa(u.wszystko(), q)
                        : proste(u.tytul()).contains(tytul) && proste(u.wykonawca()).contains(wykonawca)
                          && proste(u.album()).contains(proste(z.p("album_name")));
                if (pasuje) l.add(lrclibWpis(u));
            }
            return Odp.json(200, l);
        }
        return Odp.json(404, mapa("code", 404, "name", "NotFound", "message", "No route " + z.sciezka()));
    }

    static Odp netease(Zap z) throws Exception {
        if (z.sciezka().equals("/api/search/get")) {
            List<Object> piosenki = new ArrayList<>();
            // Any type other than 1 (songs) gets songCount 0 and no songs here, while NetEase uses
            // other type values to search albums, artists or playlists.
            if (z.p("type").isEmpty() || z.p("type").equals("1"))
                for (Utwor u : utwory())
                    if (wszystkieSlowa(u.wszystko(), z.p("s")) && piosenki.size() < liczba(z.p("limit"), 30))
                        piosenki.add(mapa("id", u.id(), "name", u.tytul(), "artists", List.of(mapa("id", 0, "name", u.wykonawca())),
                                "album", mapa("id", 0, "name", u.album()), "duration", Math.round(u.sekundy() * 1000)));
            Map<String, Object> wynik = mapa("songCount", piosenki.size());
            if (!piosenki.isEmpty()) wynik.put("songs", piosenki);
            return Odp.json(200, mapa("result", wynik, "code", 200));
        }
        if (z.sciezka().equals("/api/song/lyric")) {
            for (Utwor u : utwory())
                if (String.valueOf(u.id()).equals(z.p("id"))) {
                    // NetEase puts credits in front as timed lines; the author from [au:] goes there.
                    String tekst = (u.autor().isEmpty() ? "" : "[00:00.00] 作词 : " + u.autor() + "\n") + u.lrc();
                    return Odp.json(200, mapa("lrc", mapa("version", 1, "lyric", tekst), "code", 200));
                }
            return Odp.json(200, mapa("nolyric", true, "code", 200));
        }
        return Odp.json(404, mapa("code", 404, "msg", "no route"));
    }

    // --- helpers --------------------------------------------------------------------------

    static String sha(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /** Lower case without diacritics, single spaces: "Zielony Kamień " → "zielony kamien". */
    static String proste(String s) {
        String t = Normalizer.normalize(s.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return t.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    static int liczba(String s, int domyslnie) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return domyslnie; }
    }

    static Map<String, Object> mapa(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Just enough JSON: objects → LinkedHashMap, arrays → List, numbers → Long or Double. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object czytaj(Path p) throws IOException { return parsuj(Files.readString(p, StandardCharsets.UTF_8)); }

        static Object parsuj(String s) {
            Json j = new Json(s);
            Object o = j.wartosc();
            j.spacje();
            if (j.i != s.length()) throw new IllegalArgumentException("JSON: śmieci na pozycji " + j.i);
            return o;
        }

        private void spacje() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object wartosc() {
            spacje();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: nagły koniec");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; spacje();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    spacje();
                    String k = napis();
                    spacje(); oczekuj(':');
                    m.put(k, wartosc());
                    spacje();
                    if (s.charAt(i++) == '}') return m;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("JSON: oczekiwano , na " + (i - 1));
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; spacje();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(wartosc());
                    spacje();
                    if (s.charAt(i++) == ']') return l;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("JSON: oczekiwano , na " + (i - 1));
                }
            }
            if (c == '"') return napis();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int p = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(p, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: nieznany znak na " + p);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void oczekuj(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("JSON: oczekiwano " + c + " na " + i);
            i++;
        }

        private String napis() {
            oczekuj('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        static String pisz(Object o) {
            StringBuilder b = new StringBuilder();
            pisz(o, b);
            return b.toString();
        }

        private static void pisz(Object o, StringBuilder b) {
            if (o == null) b.append("null");
            else if (o instanceof String t) {
                b.append('"');
                for (char c : t.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (o instanceof Map<?, ?> m) {
                b.append('{');
                boolean pierwszy = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!pierwszy) b.append(',');
                    pierwszy = false;
                    pisz(String.valueOf(e.getKey()), b);
                    b.append(':');
                    pisz(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof Collection<?> l) {
                b.append('[');
                boolean pierwszy = true;
                for (Object x : l) {
                    if (!pierwszy) b.append(',');
                    pierwszy = false;
                    pisz(x, b);
                }
                b.append(']');
            } else b.append(o); // Number, Boolean
        }
    }
}
