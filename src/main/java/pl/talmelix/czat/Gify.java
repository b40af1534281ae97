/*
 * Turns chat text into GIF addresses and shows them as animated images in the chat. Text is first
 * normalized and checked against an allow-list of hosts. Page links are resolved to a file address
 * on worker threads, and the answer is handed back on the game thread. A three-thread pool
 * downloads each file, decodes it and packs its frames into one grid image, then passes results
 * and failures through two concurrent queues. Every state lookup drains those queues on the
 * calling thread, uploads at most two grids as textures and trims the access-ordered cache, and
 * drawing picks the current grid cell by elapsed time.
 */
package pl.talmelix.czat;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Rysuj;

/// GIF-y na czacie: pobiera plik w tle, dekoduje klatki i składa je
/// w jedną teksturę-siatkę, z której rysowana jest bieżąca klatka.
public final class Gify {

    /**
     * Byte cap for a downloaded GIF file; pobierz rejects both a larger declared length and a
     * longer body.
     */
    public static final int MAX_BAJTOW = 8_000_000;
    /**
     * Longest side, in pixels, of one frame cell in the grid; larger GIFs are scaled down, smaller
     * ones are never enlarged.
     */
    public static final int MAX_BOK = 220;
    /**
     * Upper bound on stored frames; dekoduj may keep fewer when the pixel budget per GIF is
     * tighter.
     */
    public static final int MAX_KLATEK = 90;
    /// Budżet pikseli siatki jednego GIF-a.
    private static final int MAX_PIKSELI = 2_600_000;
    /// Budżet pikseli całego cache. sprzataj nie usuwa wpisów użytych
    /// w ostatnich 2 s.
    private static final long CACHE_PIKSELI = 16_000_000;
    /**
     * Longest normalized address media accepts; strona uses its own limit of 400.
     */
    private static final int MAX_ADRES = 240;

    /// Zaufane hosty plików GIF.
    private static final Set<String> HOSTY = Set.of(
            "static.klipy.com", "static1.klipy.com", "static2.klipy.com",
            "media.tenor.com", "media1.tenor.com", "c.tenor.com",
            "i.giphy.com", "media.giphy.com", "media0.giphy.com", "media1.giphy.com", "media2.giphy.com", "media3.giphy.com", "media4.giphy.com",
            "cdn.discordapp.com", "media.discordapp.net");

    /// Proxy Discorda dla zewnętrznych obrazków.
    private static final Pattern DISCORD_PROXY = Pattern.compile(
            "^https://(?:media|images-ext-\\d+)\\.discordapp\\.net/external/[^/]+/(?:[^/]+/)?https?/(.+)$");
    /// Inne formaty Tenora, zamieniane na adres wersji GIF.
    private static final Pattern TENOR_INNY = Pattern.compile(
            "^(https://media1?\\.tenor\\.com/(?:m/)?[A-Za-z0-9_-]+?)AA[A-Za-z0-9]{2,3}"
                    + "(/[A-Za-z0-9_%.-]+)\\.(?:mp4|webm|webp|png|jpg)$");
    /**
     * Matches a Discord attachment link ending in .gif, ignoring case, with an optional query; the
     * groups are the two numeric ids and the file name.
     */
    private static final Pattern DISCORD_PLIK = Pattern.compile(
            "^https://(?:cdn\\.discordapp\\.com|media\\.discordapp\\.net)"
                    + "/attachments/(\\d{5,25})/(\\d{5,25})/([A-Za-z0-9._%-]{1,200}\\.gif)(?:\\?.*)?$",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    /// Adresy stron z GIF-ami.
    private static final Pattern GIPHY_STRONA =
            Pattern.compile("^https://(?:www\\.)?giphy\\.com/(?:gifs|embed|stickers)/(?:[A-Za-z0-9_-]*-)?([A-Za-z0-9]{6,40})/?(?:[?#].*)?$");
    /**
     * Tenor page links, with an optional locale prefix, or the short form of a code followed by
     * .gif.
     */
    private static final Pattern TENOR_STRONA =
            Pattern.compile("^https://(?:www\\.)?tenor\\.com/(?:(?:[a-z]{2}(?:-[A-Z]{2})?/)?view/[A-Za-z0-9_%.-]+|[A-Za-z0-9]{3,20}\\.gif)/?(?:[?#].*)?$");
    /**
     * Klipy page links; group 1 is the slug passed to the lookup on a worker thread.
     */
    private static final Pattern KLIPY_STRONA =
            Pattern.compile("^https://(?:www\\.)?klipy\\.com/(?:[a-z]{2}/)?(?:gifs?|stickers?|clips?)/([A-Za-z0-9_%.-]+)/?(?:[?#].*)?$");
    /// Tagi podglądu strony (og:image, twitter:image).
    private static final Pattern OG_IMAGE = Pattern.compile(
            "<meta[^>]+(?:property|name)=\"(?:og:image|twitter:image)\"[^>]+content=\"([^\"]+)\"");
    /**
     * Fallback scan for a direct Tenor file address inside downloaded page HTML.
     */
    private static final Pattern TENOR_PLIK = Pattern.compile(
            "https://media1?\\.tenor\\.com/[A-Za-z0-9_\\-/]+\\.gif");
    /**
     * Fallback scan for a direct Klipy file address inside page HTML.
     */
    private static final Pattern KLIPY_PLIK = Pattern.compile(
            "https://static\\d?\\.klipy\\.com/[A-Za-z0-9_\\-/]+\\.gif");

    /**
     * LADUJE lasts until a result or failure is drained, then the entry is GOTOWY or BLAD for
     * good, unless it is evicted and requested again.
     */
    public enum Stan { LADUJE, GOTOWY, BLAD }

    /// Klatki ułożone w siatce o kol kolumnach, z czasem każdej klatki w ms.
    record Klatki(Identifier tekstura, int w, int h, int kol, int texW, int texH,
                  int[] czasy, int calosc) {

        /// Numer klatki dla chwili ms.
        int klatka(long ms) {
            // A single frame or a zero total means no animation. Otherwise the time is folded into
            // one loop and delays are subtracted until the remainder goes negative. Example:
            // delays {100, 200, 300}, total 600, ms 1450 gives t 250, then 150, then -50, so frame
            // 1.
            if (czasy.length <= 1 || calosc <= 0) return 0;
            long t = ms % calosc;
            for (int i = 0; i < czasy.length; i++) {
                t -= czasy[i];
                if (t < 0) return i;
            }
            return czasy.length - 1;
        }
    }

    /// Zdekodowany GIF czekający na wgranie do GPU.
    private record Gotowe(String url, NativeImage siatka, int w, int h, int kol, int[] czasy) {}

    /**
     * Cache entry for one address. klatki stays null until the texture is uploaded, uzyty holds
     * the last lookup time in ms, and piksele holds the texture area counted in pikseli.
     */
    private static final class Wpis {
        Stan stan = Stan.LADUJE;
        Klatki klatki;
        long uzyty;
        long piksele;
    }

    /**
     * Access-ordered map (third argument true), so iteration starts at the least recently
     * looked-up address, which sprzataj relies on. Worker threads never touch it; they only add to
     * the two queues below.
     */
    private static final java.util.LinkedHashMap<String, Wpis> CACHE =
            new java.util.LinkedHashMap<>(64, 0.75f, true);
    /**
     * Decoded grids waiting for upload; odbierz closes the native image in each, whether or not it
     * gets uploaded.
     */
    private static final ConcurrentLinkedQueue<Gotowe> GOTOWE = new ConcurrentLinkedQueue<>();
    /**
     * Addresses whose download or decode failed; odbierz turns them into BLAD.
     */
    private static final ConcurrentLinkedQueue<String> BLEDY = new ConcurrentLinkedQueue<>();
    /**
     * Daemon threads at minimum priority, so pending downloads never keep the process alive.
     */
    private static final ExecutorService WATKI =
            Executors.newFixedThreadPool(3, r -> {
                Thread t = new Thread(r, "Talmelix GIF");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    /**
     * Sum of piksele over all entries that hold a texture; raised in odbierz and lowered in
     * sprzataj.
     */
    private static long pikseli;
    /**
     * Gives each uploaded texture a fresh identifier, so a reloaded address never reuses an old
     * one.
     */
    private static int licznik;

    private Gify() {}

    /**
     * Ujednolica adres: zdejmuje nawiasy &lt;&gt;, rozwija proxy Discorda,
     * ucina parametry załączników Discorda i zamienia inne formaty Tenora na GIF.
     */
    public static String porzadek(String tekst) {
        // Null passes through; every other result is trimmed.
        if (tekst == null) return null;
        String t = tekst.trim();
        // Strips one surrounding pair of angle brackets, then trims again.
        if (t.startsWith("<") && t.endsWith(">")) t = t.substring(1, t.length() - 1).trim();
        Matcher p = DISCORD_PROXY.matcher(t);
        // For a Discord proxy link, the target embedded after the http or https segment replaces
        // the whole address. Its query is dropped, it is percent-decoded, and https is always used
        // as the scheme.
        if (p.matches()) {
            String w = p.group(1);
            int q = w.indexOf('?');
            if (q >= 0) w = w.substring(0, q);
            // `+` ma po dekodowaniu zostać plusem, nie spacją
            t = "https://" + URLDecoder.decode(w.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        Matcher d = DISCORD_PLIK.matcher(t);
        // Attachment links are rebuilt without their query, so the same file gives one cache key
        // whatever its parameters.
        if (d.matches()) {
            t = "https://cdn.discordapp.com/attachments/"
                    + d.group(1) + "/" + d.group(2) + "/" + d.group(3);
        }
        Matcher m = TENOR_INNY.matcher(t);
        // Swaps the two- or three-character format code after "AA" for the GIF code and the
        // extension for .gif, keeping the id and file name.
        if (m.matches()) t = m.group(1) + "AAAAC" + m.group(2) + ".gif";
        return t;
    }

    /**
     * Bezpośredni adres pliku .gif z zaufanego hosta albo null.
     */
    public static String media(String tekst) {
        if (tekst == null) return null;
        // Checks run on the normalized form, and that form is what gets returned, so it serves as
        // the cache key.
        String t = porzadek(tekst);
        if (t.isEmpty() || t.length() > MAX_ADRES || t.indexOf(' ') >= 0) return null;
        try {
            URI u = new URI(t);
            // Only plain https passes, on the default port, with no user info, an allowed host
            // (compared in lower case) and a path ending in .gif; the query is not checked.
            if (!"https".equalsIgnoreCase(u.getScheme())) return null;
            if (u.getRawUserInfo() != null) return null;
            if (u.getPort() != -1) return null;
            String host = u.getHost();
            if (host == null || !HOSTY.contains(host.toLowerCase(java.util.Locale.ROOT))) return null;
            String sciezka = u.getPath();
            if (sciezka == null || !sciezka.toLowerCase(java.util.Locale.ROOT).endsWith(".gif")) return null;
            return t;
        } catch (Exception e) {
            // Any URI syntax error means no address.
            return null;
        }
    }

    /// Czy wiadomość/adres to strona hostująca GIFa?
    public static boolean strona(String tekst) {
        if (tekst == null) return false;
        String t = porzadek(tekst);
        // Page links may be longer than file links, up to 400 characters.
        if (t.length() > 400 || t.indexOf(' ') >= 0) return false;
        return GIPHY_STRONA.matcher(t).matches() || TENOR_STRONA.matcher(t).matches()
                || KLIPY_STRONA.matcher(t).matches();
    }

    /// Rozwiązuje tekst do adresu pliku GIF. Strony Klipy, Tenora i inne czyta w tle,
    /// a wynik podaje w wątku gry; null, gdy nie ma pliku.
    public static void rozwiaz(String tekst, Consumer<String> wynik) {
        // A direct file address needs no network and is handed over at the end.
        String m = media(tekst);
        if (m == null && strona(tekst)) {
            String t = porzadek(tekst);
            Matcher g = GIPHY_STRONA.matcher(t);
            // Giphy page ids map straight to a file address, so the callback runs at once on the
            // calling thread.
            if (g.matches()) { wynik.accept(media("https://i.giphy.com/" + g.group(1) + ".gif")); return; }
            if (TalmelixClient.TEST) { wynik.accept(null); return; } // w testach bez sieci
            Matcher kl = KLIPY_STRONA.matcher(t);
            if (kl.matches()) {
                String slug = kl.group(1);
                // The slug lookup runs on a worker; any failure just gives null.
                WATKI.execute(() -> {
                    String plik = null;
                    try { plik = GifSzukaj.klipyPlik(slug); }
                    catch (Exception e) { TalmelixClient.LOG.debug("GIF: Klipy {} — {}", slug, e.toString()); }
                    String koniec = plik;
                    // The result, null included, is always posted to the game thread, so the
                    // callback never runs on a worker.
                    Minecraft.getInstance().execute(() -> wynik.accept(koniec));
                });
                return;
            }
            // Remaining pages are fetched as HTML, up to 1.5 MB, with redirects limited to the
            // same host.
            WATKI.execute(() -> {
                String plik = null;
                try {
                    String html = new String(pobierz(t, 1_500_000, true), StandardCharsets.UTF_8);
                    boolean tenor = TENOR_STRONA.matcher(t).matches();
                    // The first og:image or twitter:image value that media accepts wins, after
                    // unescaping &amp; in it.
                    for (Matcher og = OG_IMAGE.matcher(html); plik == null && og.find();)
                        plik = media(og.group(1).replace("&amp;", "&"));
                    if (plik == null) {
                        // Without a usable preview tag, the first file address of the page's kind
                        // found anywhere in the HTML is tried.
                        Matcher f = (tenor ? TENOR_PLIK : KLIPY_PLIK).matcher(html);
                        if (f.find()) plik = media(f.group());
                    }
                } catch (Exception e) {
                    TalmelixClient.LOG.debug("GIF: nie udało się odczytać strony {}: {}", t, e.toString());
                }
                String koniec = plik;
                Minecraft.getInstance().execute(() -> wynik.accept(koniec));
            });
            return;
        }
        // Here the callback runs synchronously on the caller's thread, with null when the text is
        // neither a file nor a page link.
        wynik.accept(m);
    }

    /**
     * Adres GIF-a do narysowania, null gdy GIF-y są wyłączone albo autor jest spoza rozmów.
     */
    public static String doPokazania(Czat.Wiadomosc w) {
        // The address comes from media, so page links are never drawn inline through this path.
        Konfig k = TalmelixClient.konfig;
        if (!k.czatGify) return null;
        String url = media(w.tekst());
        if (url == null) return null;
        // In ROZMOWY mode a public message is shown only when its author is the local player or is
        // on the conversation list, compared ignoring case; private messages always pass.
        if ("ROZMOWY".equals(k.czatGifyOd)
                && !w.prywatna()
                && !w.autor().equalsIgnoreCase(Czat.ja())
                && Czat.rozmowy().stream().noneMatch(w.autor()::equalsIgnoreCase)) {
            return null;
        }
        return url;
    }

    // pobieranko

    static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(6))
            .build();

    /**
     * Pobiera plik, przekierowania śledzi ręcznie: dla HTML tylko na ten sam host,
     * dla plików tylko na zaufane adresy GIF.
     */
    static byte[] pobierz(String adres, int limit, boolean html) throws Exception {
        // At most four requests: the first plus three redirects. A redirect on the fourth attempt
        // ends in an exception.
        String a = adres;
        for (int i = 0; i < 4; i++) {
            HttpRequest req = HttpRequest.newBuilder(URI.create(a))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "TalmelixClient")
                    .GET().build();
            HttpResponse<InputStream> odp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
            int kod = odp.statusCode();
            if (kod >= 300 && kod < 400) {
                // The unread body of a redirect is closed so the connection is released.
                odp.body().close();
                String dalej = odp.headers().firstValue("location").orElse(null);
                if (dalej == null) throw new IllegalStateException("przekierowanie bez adresu");
                // Relative Location values are resolved against the current address.
                dalej = URI.create(a).resolve(dalej).toString();
                // HTML may only move to https on the same host; a file may only move to an address
                // media accepts.
                boolean ok = html ? sameHost(a, dalej) : media(dalej) != null;
                if (!ok) throw new IllegalStateException("przekierowanie poza zaufane: " + dalej);
                a = dalej;
                continue;
            }
            try (InputStream in = odp.body()) {
                // The status check sits inside try-with-resources, so the body is closed on every
                // failing status.
                if (kod != 200) throw new IllegalStateException("HTTP " + kod);
                long dl = odp.headers().firstValueAsLong("content-length").orElse(-1);
                // A declared length is checked first. Reading limit + 1 bytes then catches
                // oversize bodies sent without a length or with a wrong one.
                if (dl > limit) throw new IllegalStateException("za duży plik: " + dl);
                byte[] b = in.readNBytes(limit + 1);
                if (b.length > limit) throw new IllegalStateException("za duży plik");
                return b;
            }
        }
        throw new IllegalStateException("za dużo przekierowań");
    }

    /**
     * True only when b is https and has the same host as a, ignoring case; bad syntax gives false.
     */
    private static boolean sameHost(String a, String b) {
        try {
            URI x = URI.create(a), y = URI.create(b);
            return "https".equalsIgnoreCase(y.getScheme())
                    && x.getHost() != null
                    && x.getHost().equalsIgnoreCase(y.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pobiera i dekoduje GIF w tle; wynik trafia do GOTOWE, błąd do BLEDY.
     */
    private static void zaladuj(String url) {
        // w testach bez sieci
        if (TalmelixClient.TEST) return;
        // The cache key stays the original address even when the download goes elsewhere.
        WATKI.execute(() -> {
            try {
                String skad = url;
                if (DISCORD_PLIK.matcher(url).matches()) {
                    // Discord attachments are fetched from the address GifSzukaj.discordPodpis
                    // returns; null makes the load fail.
                    skad = GifSzukaj.discordPodpis(url);
                    if (skad == null) throw new IllegalStateException("brak podpisu Discorda");
                }
                GOTOWE.add(dekoduj(url, pobierz(skad, MAX_BAJTOW, false)));
            } catch (Throwable e) {
                // Throwable is caught, so errors during decode, such as running out of memory,
                // also mark the entry BLAD instead of leaving it in LADUJE.
                TalmelixClient.LOG.debug("GIF: {} — {}", url, e.toString());
                BLEDY.add(url);
            }
        });
    }

    /**
     * Dekoduje GIF i składa klatki, przeskalowane do MAX_BOK, w jedną siatkę.
     * Przy zbyt wielu klatkach bierze co krok-tą.
     */
    static Gotowe dekoduj(String url, byte[] dane) throws Exception {
        // Takes the first GIF reader ImageIO offers; the finally block disposes of it.
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(dane))) {
            r.setInput(in, false);
            // Counting every frame requires a full scan of the stream (true).
            int n = r.getNumImages(true);
            if (n <= 0) throw new IllegalStateException("brak klatek");

            // The logical screen size from stream metadata is the canvas size; the first frame's
            // size is used when it is missing or zero.
            int sw = 0, sh = 0;
            IIOMetadata sm = r.getStreamMetadata();
            if (sm != null) {
                Node d = dziecko(sm.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                sw = liczba(d, "logicalScreenWidth", 0);
                sh = liczba(d, "logicalScreenHeight", 0);
            }
            if (sw <= 0 || sh <= 0) { sw = r.getWidth(0); sh = r.getHeight(0); }
            // Canvases above 4096 on a side are rejected before any large buffer is allocated.
            if (sw <= 0 || sh <= 0 || sw > 4096 || sh > 4096)
                throw new IllegalStateException("zły rozmiar " + sw + "x" + sh);

            // Rozmiar klatki w siatce i liczba zachowanych klatek.
            float s = Math.min(1f, (float) MAX_BOK / Math.max(sw, sh));
            // Example: a 480x270 GIF gives s = 220/480, so cells of 220x124.
            int fw = Math.max(1, Math.round(sw * s));
            int fh = Math.max(1, Math.round(sh * s));
            // Frame cap from the pixel budget: 2,600,000 / (220*124) = 95, limited to 90. With 200
            // frames, krok is 3 and ile is 67, laid out in 9 columns and 8 rows, a 1980x992 grid.
            int maxKlatek = Math.max(1, Math.min(MAX_KLATEK, MAX_PIKSELI / (fw * fh)));
            int krok = (n + maxKlatek - 1) / maxKlatek;
            int ile = (n + krok - 1) / krok;
            int kol = (int) Math.ceil(Math.sqrt(ile));
            int wier = (ile + kol - 1) / kol;

            // Full-size canvas where frames are composited in order, because a GIF frame may cover
            // only part of the screen and build on earlier frames.
            BufferedImage plotno = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            BufferedImage siatka = new BufferedImage(fw * kol, fh * wier, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gs = siatka.createGraphics();
            // Bilinear filtering smooths the downscale from canvas to cell.
            gs.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gs.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            int[] czasy = new int[ile];
            int k = 0;
            for (int i = 0; i < n; i++) {
                BufferedImage fr;
                IIOMetadata md;
                // A failure on the first frame aborts the decode; on a later frame the frames read
                // so far are kept.
                try {
                    fr = r.read(i);
                    md = r.getImageMetadata(i);
                } catch (Exception e) {
                    if (i == 0) throw e;
                    break;
                }
                Node root = md.getAsTree("javax_imageio_gif_image_1.0");
                Node opis = dziecko(root, "ImageDescriptor");
                Node gce = dziecko(root, "GraphicControlExtension");
                int x = liczba(opis, "imageLeftPosition", 0);
                int y = liczba(opis, "imageTopPosition", 0);
                String usun = tekst(gce, "disposalMethod");
                // GIF delays are in hundredths of a second; 10 is the default when the control
                // extension is missing.
                int opoz = liczba(gce, "delayTime", 10);

                // restoreToPrevious: kopia płótna sprzed rysowania klatki.
                BufferedImage przed = "restoreToPrevious".equals(usun) ? kopia(plotno) : null;
                Graphics2D gp = plotno.createGraphics();
                gp.drawImage(fr, x, y, null);
                gp.dispose();

                // Czas pominiętych klatek doliczany jest do zachowanej; opóźnienie 0-1 liczone jako 100 ms.
                int idx = i / krok;
                // With krok 3, frames 0 to 2 all add to slot 0. A delay of 7 adds 70 ms.
                czasy[Math.min(idx, ile - 1)] += (opoz <= 1 ? 10 : opoz) * 10;

                // Only the first frame of each group is copied, scaled from the whole canvas into
                // cell k, filling the grid row by row.
                if (i % krok == 0 && k < ile) {
                    int dx = (k % kol) * fw, dy = (k / kol) * fh;
                    gs.drawImage(plotno, dx, dy, dx + fw, dy + fh, 0, 0, sw, sh, null);
                    k++;
                }

                // Disposal happens after capture. Background restore clears the frame's rectangle
                // to transparent; restore-to-previous puts back the copy taken before drawing.
                if ("restoreToBackgroundColor".equals(usun)) {
                    Graphics2D gc = plotno.createGraphics();
                    gc.setComposite(AlphaComposite.Clear);
                    gc.fillRect(x, y, fr.getWidth(), fr.getHeight());
                    gc.dispose();
                } else if (przed != null) {
                    plotno = przed;
                }
            }
            gs.dispose();
            if (k == 0) throw new IllegalStateException("brak klatek");
            // When a later frame failed, the time array is cut to the frames actually placed.
            int[] cz = k == ile ? czasy : Arrays.copyOf(czasy, k);

            // NativeImage ma ABGR a AWT daje ARGB.
            NativeImage obraz = new NativeImage(siatka.getWidth(), siatka.getHeight(), false);
            for (int yy = 0; yy < siatka.getHeight(); yy++)
                for (int xx = 0; xx < siatka.getWidth(); xx++) {
                    int c = siatka.getRGB(xx, yy);
                    // Swaps the red and blue bytes and keeps alpha and green: 0xFF112233 becomes
                    // 0xFF332211.
                    obraz.setPixelABGR(xx, yy, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
                }
            return new Gotowe(url, obraz, fw, fh, kol, cz);
        } finally {
            r.dispose();
        }
    }

    /**
     * Draws a full copy into a new ARGB image of the same size.
     */
    private static BufferedImage kopia(BufferedImage b) {
        BufferedImage c = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        g.drawImage(b, 0, 0, null);
        g.dispose();
        return c;
    }

    /**
     * Returns the first direct child with the given node name, or null. Null input also gives
     * null, so lookups can be chained on missing metadata.
     */
    private static Node dziecko(Node n, String nazwa) {
        if (n == null) return null;
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (nazwa.equals(c.getNodeName())) return c;
        return null;
    }

    /**
     * Attribute value, or null when the node, its attribute map or the attribute is missing.
     */
    private static String tekst(Node n, String atr) {
        if (n == null) return null;
        NamedNodeMap m = n.getAttributes();
        Node a = m == null ? null : m.getNamedItem(atr);
        return a == null ? null : a.getNodeValue();
    }

    /**
     * Parsed attribute, or the default zap when it is missing or not an integer.
     */
    private static int liczba(Node n, String atr, int zap) {
        try {
            String t = tekst(n, atr);
            return t == null ? zap : Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return zap;
        }
    }

    // stan

    public static Stan stan(String url) {
        // Null comes only from a null address, which counts as BLAD; any other address starts
        // loading on its first call.
        Wpis w = wpis(url);
        return w == null ? Stan.BLAD : w.stan;
    }

    /** Proporcja GIFa (szer ÷ wys), 1, gdy jeszcze nie wiadomo. */
    public static float proporcja(String url) {
        Wpis w = wpis(url);
        // Width over height of one frame.
        return w == null || w.klatki == null ? 1 : (float) w.klatki.w() / w.klatki.h();
    }

    /**
     * Every lookup first drains the worker queues. An unknown address gets a new LADUJE entry and
     * starts a download, and the access time is refreshed on every call.
     */
    private static Wpis wpis(String url) {
        odbierz();
        if (url == null) return null;
        Wpis w = CACHE.get(url);
        if (w == null) {
            w = new Wpis();
            CACHE.put(url, w);
            zaladuj(url);
        }
        w.uzyty = System.currentTimeMillis();
        return w;
    }

    // ----- zrzut do GPU -----

    private static void odbierz() {
        // All failures are applied, skipping addresses no longer in the cache.
        String b;
        while ((b = BLEDY.poll()) != null) {
            Wpis w = CACHE.get(b);
            if (w != null) w.stan = Stan.BLAD;
        }
        // At most two uploads per call, so texture creation for many GIFs is spread over several
        // calls.
        for (int i = 0; i < 2; i++) {
            Gotowe g = GOTOWE.poll();
            if (g == null) break;
            Wpis w = CACHE.get(g.url());
            // A result for an evicted address is dropped; a later lookup creates a new entry and
            // downloads again. A result for an entry that already holds a texture is dropped too.
            if (w == null || w.klatki != null) { g.siatka().close(); continue; } // znikł z cache
            Identifier id = TalmelixClient.id("gif/" + (licznik++));
            int tw = g.siatka().getWidth(), th = g.siatka().getHeight();
            try {
                Minecraft.getInstance().getTextureManager()
                        .register(id, new GifTekstura("talmelix gif", g.siatka()));
                // Sum of delays, the loop length Klatki.klatka folds time into.
                int calosc = 0;
                for (int c : g.czasy()) calosc += c;
                w.klatki = new Klatki(id, g.w(), g.h(), g.kol(), tw, th, g.czasy(), calosc);
                w.piksele = (long) tw * th;
                pikseli += w.piksele;
                w.stan = Stan.GOTOWY;
            } catch (Exception e) {
                // If registration throws, the entry becomes BLAD and pikseli is not raised.
                w.stan = Stan.BLAD;
            } finally {
                g.siatka().close();
            }
        }
        sprzataj();
    }

    /**
     * Zwalnia najdawniej używane wpisy, gdy cache przekracza budżet pikseli
     * albo 200 wpisów; wpisy użyte w ostatnich 2 s zostają.
     */
    private static void sprzataj() {
        // Runs only when over the pixel budget or over 200 entries.
        if (pikseli <= CACHE_PIKSELI && CACHE.size() <= 200) return;
        long teraz = System.currentTimeMillis();
        for (var it = CACHE.entrySet().iterator(); it.hasNext()
                && (pikseli > CACHE_PIKSELI || CACHE.size() > 200);) {
            Wpis w = it.next().getValue();
            // Iteration goes from least recently used. Meeting a recent entry means all later ones
            // are recent too, so the loop stops, and the cache may stay over budget for a while.
            if (teraz - w.uzyty < 2000) break;
            // Entries still loading hold no texture and add nothing to pikseli; odbierz discards
            // their pending result.
            if (w.klatki != null) {
                Minecraft.getInstance().getTextureManager().release(w.klatki.tekstura());
                pikseli -= w.piksele;
            }
            it.remove();
        }
    }

    // rysowanie

    /**
     * Rysuje GIF albo jego stan (ładowanie, niedostępny) i zwraca zajętą szerokość.
     */
    public static float rysuj(GuiGraphicsExtractor g, String url,
                              float x, float y, float maxW, float maxH, float alfa, boolean animuj) {
        Wpis w = wpis(url);
        var font = Minecraft.getInstance().font;
        if (w == null || w.klatki == null) {
            // The placeholder box is at most 1.3 times as wide as it is tall.
            float bw = Math.min(maxW, maxH * 1.3f);
            boolean blad = w == null || w.stan == Stan.BLAD;
            Rysuj.sprite(g, "maly", x, y, bw, maxH, Rysuj.alfa(0x1AFFFFFF, alfa));
            // 0 to 3 dots, one more every 300 ms, so the loading text visibly changes.
            String t = blad ? Jezyk.t("gif.niedostepny")
                    : Jezyk.t("gif.laduje")
                    + ".".repeat((int) ((System.currentTimeMillis() / 300) % 4));
            var c = Component.literal(CzatWidok.przytnij(font, t, bw - 12));
            Rysuj.tekstL(g, font, c, x + bw / 2 - Rysuj.szerokosc(font, c, 1) / 2,
                    y + maxH / 2 - 8, 1, Rysuj.alfa(blad ? 0xFFFF6B6B : CzatWidok.DRUGI, alfa));
            return bw;
        }

        Klatki k = w.klatki;
        // Uniform scale that fits the frame in maxW x maxH. Example: a 220x124 frame in 200x100
        // gives s of about 0.806, so 177x100 on screen.
        float s = Math.min(maxW / k.w(), maxH / k.h());
        float dw = k.w() * s, dh = k.h() * s;
        int i = animuj ? k.klatka(System.currentTimeMillis()) : 0;
        // Cell offset in the grid: with 9 columns, frame 10 lies at column 1, row 1, so u = 220
        // and v = 124 for 220x124 cells.
        int u = (i % k.kol()) * k.w(), v = (i / k.kol()) * k.h();

        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // The blit copies one cell at its native size, and this scale maps it to the display size.
        g.pose().scale(dw / k.w(), dh / k.h());
        g.blit(RenderPipelines.GUI_TEXTURED, k.tekstura(), 0, 0, u, v,
                k.w(), k.h(), k.texW(), k.texH(), Rysuj.alfa(0xFFFFFFFF, alfa));
        g.pose().popMatrix();
        // Returns the drawn width, which may be less than maxW.
        return dw;
    }

    /**
     * Czy GIF się rusza: zawsze przy czatGifyAuto, inaczej tylko pod myszą.
     */
    public static boolean animuj(boolean nadMysza) {
        return TalmelixClient.konfig.czatGifyAuto || nadMysza;
    }

    // testy

    /** Dekoduje GIF z bajtów i wrzuca go do cache (bez sieci). Tylko do testów. */
    public static void testZBajtow(String url, byte[] dane) {
        // Decodes on the calling thread and uploads at once through odbierz, replacing any entry
        // for the same address; failures become AssertionError.
        try {
            Wpis w = new Wpis();
            CACHE.put(url, w);
            GOTOWE.add(dekoduj(url, dane));
            odbierz();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ile klatek ma GIF (0, gdy nie gotów). Tylko do testów. */
    public static int testKlatek(String url) {
        // Reads CACHE directly, so the check never starts a download.
        Wpis w = CACHE.get(url);
        return w == null || w.klatki == null ? 0 : w.klatki.czasy().length;
    }

    /** Adresy GIF-ów w cache. */
    public static List<String> wCache() {
        // A snapshot copy in access order, least recently used first.
        return new ArrayList<>(CACHE.keySet());
    }
}
