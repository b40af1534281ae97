/*
 * Draws the cosmetics tab of a tabbed client menu screen. The tab has a strip of categories, a
 * scrolling grid of item tiles with 3D previews of the player, a two-click purchase flow and
 * option panels for ear colour or leg side. Drawing and input are linked through the kliki list.
 * Every draw step that shows something clickable appends a Klik with its rectangle and action, so
 * a click can only reach what was actually drawn. Scroll offset, mouse position and the pending
 * purchase are fields read while drawing. The chosen category is static, so every instance of the
 * screen shares it.
 */
package pl.talmelix.menu;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.kosmetyki.BronSkin;
import pl.talmelix.kosmetyki.GlowaWarstwa;
import pl.talmelix.kosmetyki.Katalog;
import pl.talmelix.kosmetyki.Kosmetyki;
import pl.talmelix.kosmetyki.NogiWarstwa;
import pl.talmelix.kosmetyki.PelerynaWarstwa;
import pl.talmelix.kosmetyki.Pierniczki;
import pl.talmelix.kosmetyki.PostacWarstwa;
import pl.talmelix.kosmetyki.Szafa;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Rysuj;

public final class MenuTemerii extends Screen {

    /** Jedna zakładka menu. Etykieta idzie przez tłumaczenia. */
    private enum Zakladka {
        /**
         * The constructor argument is only the icon name. The label is looked up from the
         * constant's name(), so renaming a constant changes its translation key: MAPA reads
         * "menu.zakladka.MAPA".
         */
        DRUZYNA("menu_druzyna"),
        MAPA("menu_mapa"),
        STATY("menu_staty"),
        MODULY("menu_moduly"),
        KOSMETYKI("menu_kosmetyki"),
        PINGI("menu_pingi"),
        KONTO("menu_konto"),
        OGLOSZENIA("menu_ogloszenia"),
        CHANGELOG("menu_changelog");

        /** Nazwa ikony zakładki. */
        final String ikona;

        Zakladka(String ikona) {
            this.ikona = ikona;
        }

        /** Etykieta zakładki w aktywnym języku. */
        String nazwa() {
            return Jezyk.t("menu.zakladka." + name());
        }
    }

    /** Obszar klikalny z akcją. */
    record Klik(float x, float y, float w, float h, Runnable akcja) {
        /**
         * Edges are inclusive on all sides. A Klik at x=10 with w=20 is hit for any mx from 10
         * through 30.
         */
        boolean trafia(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /**
     * Drawing appends a Klik for each clickable area. The hit test can only match rectangles that
     * were registered during drawing, so an item skipped while drawing also gets no click area.
     */
    private final List<Klik> kliki = new ArrayList<>();
    private final List<Pasek> paski = new ArrayList<>();
    private float[] obszar;
    /** Pozycja myszy. */
    private float mx;
    private float my;
    /**
     * Vertical scroll offset of the cosmetics grid in screen units. kosmetyki clamps it every
     * draw, a category change resets it to 0, and the scrollbar callback overwrites it.
     */
    private float przewin;
    private KartaSocjalna karta;

    /**
     * Static, so the selected category is shared across instances of the screen rather than reset
     * per instance.
     */
    private static Szafa.Miejsce kategoria = Szafa.Miejsce.GLOWA;
    /**
     * One {x, y, w, h} rectangle per Szafa.Miejsce, in values() order, rewritten on each draw of
     * the category strip.
     */
    private final float[][] kategorieRect = new float[Szafa.Miejsce.values().length][4];

    /** Czy podgląd postaci obrócono ręcznie; zmiana kategorii to zeruje. */
    private boolean obrotRecznie;

    /** Kosmetyk czekający na potwierdzenie zakupu i czas pierwszego kliknięcia. */
    private String kupujeId;
    /**
     * Time in milliseconds from System.currentTimeMillis() of the first purchase click. It is
     * compared against 4000 to accept the confirming click.
     */
    private long kupujeOd;

    /** Kolory uszu; -1 oznacza AUTO. */
    private static final int[] KOLORY_USZU = {
            -1,        // AUTO
            0x1B1B1F,
            0xF2F2F2,
            0xD9822B,
            0x8A8F99,
            0x6B4226,
            0xFF9EC8,
            0x9B7BFF,
    };


    private void kosmetyki(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        // The header returns the y where content starts. Everything below is laid out from ky,
        // with the character preview on the right and categories, grid and options in the left
        // column of width lw.
        float ky = naglowek(g, Zakladka.KOSMETYKI.nazwa(), przytnij(Jezyk.t("kosm.opis"), w), x, y, a);

        // Postać po prawej.
        float pw = Math.max(180f, Math.min(240f, w * 0.30f));
        // The preview width is 30% of w, clamped to 180–240. For w=1000: 300 is clamped to 240,
        // leaving lw = 1000 − 240 − 16 = 744 for the left column.
        float lw = w - pw - 16f;
        float dolOkna = y + h;
        postac(g, x + w - pw, ky, pw, dolOkna - ky, a);

        // Kategorie — wszystkie, także puste. Szerokość liczy się z tego co zostało po lewej.
        Szafa.Miejsce[] mm = Szafa.Miejsce.values();
        float gap = 6f;
        // Categories share lw evenly after subtracting the gaps between them. With 5 categories
        // and lw=744: (744 − 24) / 5 = 144 per button.
        float cw = (lw - gap * (mm.length - 1)) / mm.length;
        float ch = 46f;
        for (int i = 0; i < mm.length; i++) {
            Szafa.Miejsce m = mm[i];
            float cx = x + i * (cw + gap);
            boolean wybrana = m == kategoria;
            boolean hover = najechane(cx, ky, cw, ch);
            Rysuj.sprite(g, "maly", cx, ky, cw, ch, Rysuj.alfa(wybrana ? 0x1AFFFFFF : hover ? 0x38FFFFFF : 0x1FFFFFFF, a));
            Rysuj.sprite(g, "maly_obrys", cx, ky, cw, ch, Rysuj.alfa(wybrana ? 0x66F2C94C : 0x33FFFFFF, a));
            Rysuj.ikona(g,
                    m.ikona,
                    cx + cw / 2f, ky + ch / 2f, 2f,
                    Rysuj.alfa(wybrana ? 0xFFF2C94C : hover ? 0xFFE8ECF1 : 0xFF8B93A1, a));
            // Kropka, gdy coś z tej kategorii jest założone.
            if (!Szafa.zalozone(m).isEmpty()) {
                Rysuj.sprite(g, "kolo", cx + cw - 11f, ky + 5f, 6f, 6f, Rysuj.alfa(0xFFF2C94C, a));
            }
            // The rectangle is stored per index so other code can locate a category button after
            // this draw.
            kategorieRect[i] = new float[] { cx, ky, cw, ch };
            kliki.add(new Klik(cx, ky, cw, ch, () -> {
                // Clicking the already selected category does nothing, so the manual rotation and
                // scroll position are kept.
                if (kategoria == m) return;
                kategoria = m;
                obrotRecznie = false;
                przewin = 0f;
                Dzwieki.klik();
            }));
        }

        float ly = ky + ch + 14f;
        tb(g, kategoria.nazwa(), x, ly, 1f, 0xFFE8ECF1, a);
        // Przycisk odświeżenia katalogu.
        odswiezKatalog(g, x + lw, ly - 3f, a);
        // The 30 units skip past the category title and refresh button row before the item grid
        // starts.
        ly += 30f;

        List<Szafa.Rzecz> rzeczy = Szafa.w(kategoria);
        // With no items the tab shows a placeholder card and returns early. No grid, scrollbar or
        // option panel is drawn, and no item click areas are registered.
        if (rzeczy.isEmpty()) {
            karta(g, x, ly, lw, 92f, a);
            Rysuj.ikona(g, kategoria.ikona, x + 40f, ly + 46f, 2f, Rysuj.alfa(0x40FFFFFF, a));
            tb(g, Jezyk.t("kosm.wkrotce"), x + 76f, ly + 18f, 1f, 0xFF8B93A1, a);
            akapit(g, Jezyk.t("kosm.wkrotce_opis"), x + 76f, ly + 42f, lw - 92f, 0xFF8B93A1, a * 0.8f);
            return;
        }

        // Opcje na dole (uszy albo nogi) liczone przed siatką, bo skracają listę.
        List<String> zalozone = Szafa.zalozone(kategoria);
        boolean opcjeUszu = zalozone.stream().anyMatch(id -> Szafa.wariantUszu(id) != null);
        List<String> naNogach = zalozone.stream().filter(Szafa::zeStrona).toList();
        // The option panel height is fixed at 70 when any worn item has an ear variant. Otherwise
        // it is 18 plus 38 per worn sided item, so two such items take 94. Ears win when both
        // apply.
        float wysOpcji = opcjeUszu ? 70f : (naNogach.isEmpty() ? 0f : (18 + naNogach.size() * 38));
        // The grid ends above the option panel with an 8-unit gap, or at the window bottom when
        // there is no panel.
        float dolListy = dolOkna - (wysOpcji > 0 ? wysOpcji + 8f : 0f);

        // Siatka pogrupowana po podnazwie; pusta podnazwa = bez nagłówka.
        Map<String, List<Szafa.Rzecz>> sekcje = new LinkedHashMap<>();
        for (Szafa.Rzecz r : rzeczy) {
            // LinkedHashMap keeps sections in the order their first item appears in Szafa.w, so
            // headers follow catalogue order.
            sekcje.computeIfAbsent(r.podNazwa(), n -> new ArrayList<>()).add(r);
        }
        int kolumny = 3;
        float odstep = 8f;
        // Three square tiles fill lw with two gaps. For lw=744: (744 − 16) / 3 = 242.67 per side.
        float bok = (lw - (odstep * (kolumny - 1))) / kolumny;
        float naglowekPod = 26f;
        float wysokosc = 0f;
        for (var e : sekcje.entrySet()) {
            // Each section's height adds a header when the name is non-empty, plus a ceiling count
            // of rows times (bok + odstep). For example, 7 items give (7 + 2) / 3 = 3 rows.
            wysokosc += (e.getKey().isEmpty() ? 0f : naglowekPod)
                    + (((e.getValue().size() + kolumny - 1) / kolumny) * (bok + odstep));
        }
        // The loop adds a gap after every row, including the last one. Subtracting one gap gives
        // the real content height.
        wysokosc -= odstep;
        // The offset is clamped to [0, content height − visible height]. For content 900 and a
        // 600-high viewport, offsets range 0..300; if the content fits, the offset is forced to 0.
        przewin = Math.max(0f, Math.min(przewin, Math.max(0f, wysokosc - (dolListy - ly))));
        obszar(g, x - 4f, ly - 2f, x + lw + 4f, dolListy);

        // The drawing cursor starts above ly by the scroll amount, so scrolled-away rows get
        // negative offsets relative to the viewport.
        float yy = ly - przewin;
        for (var e : sekcje.entrySet()) {
            if (!e.getKey().isEmpty()) {
                tb(g, e.getKey().toUpperCase(Locale.ROOT), x + 2f, yy + 2f, 1f, 0xFF8B93A1, a);
                yy += naglowekPod;
            }
            List<Szafa.Rzecz> sek = e.getValue();
            for (int i = 0; i < sek.size(); i++) {
                Szafa.Rzecz r = sek.get(i);
                float kx = x + (i % kolumny) * (bok + odstep);
                float kyy = yy + (i / kolumny) * (bok + odstep);
                // Tiles fully outside the viewport are skipped before any drawing or Klik
                // registration. Hidden tiles are therefore never clickable through the clipped
                // area.
                if (kyy + bok < ly || kyy > dolListy) continue;
                boolean na = zalozone.contains(r.id());
                boolean wolno = Szafa.dostepna(r);
                // Kosmetyk za pierniczki: na kafelku cena; zakup wymaga drugiego
                // kliknięcia w ciągu 4 s.
                int cena = Pierniczki.zablokowana(r.id()) ? Pierniczki.cena(r.id()) : 0;
                // A priced item is offered for purchase unless it is officer-only and the player
                // is not an officer. Those keep the padlock instead of a price.
                boolean doKupienia = cena > 0 && !(r.oficer() && !Pingi.oficer());
                boolean hover = najechane(kx, kyy, bok, bok);

                Rysuj.sprite(g, "panel", kx, kyy, bok, bok, Rysuj.alfa(hover ? 0xFF1F2430 : 0xFF171B24, a));
                kafelek3d(g, r, kx, kyy, bok, wolno ? a : a * 0.45f);
                Rysuj.sprite(g, "panel_obrys", kx, kyy, bok, bok,
                        Rysuj.alfa(na ? 0xDDF2C94C : (hover ? 0x33FFFFFF : 0x1AFFFFFF), a));
                // Stan na rogu kafelka: założony, cena albo kłódka.
                if (na) {
                    znacznik(g, kx + bok - 18f, kyy + 18f, hover, a);
                } else if (doKupienia) {
                    cenaKafelka(g, cena, kx + bok - 6f, kyy + 6f, a);
                } else if (!wolno) {
                    klodka(g, kx + bok - 26f, kyy + 10f, 1, 0xFF8B93A1, a);
                }
                if (hover) {
                    // Hovering shows the name for usable items. For locked items it shows the
                    // purchase text or the officer-only notice, drawn in the highlight colour.
                    String n = wolno ? r.nazwa() : (doKupienia ? zakupNapis(r, cena) : Jezyk.t("kosm.tylko_oficer"));
                    g.fill(Math.round(kx + 2f), Math.round(kyy + bok - 28f),
                            Math.round(kx + bok - 2f), Math.round(kyy + bok - 2f), Rysuj.alfa(0xD80D1016, a));
                    t(g, przytnij(n, bok - 14f), kx + 7f, kyy + bok - 24f,
                            wolno ? 0xFFE8ECF1 : 0xFFF2C94C, a);
                    // Drugi wiersz: autor, jeśli jest.
                    String autor = r.wpis() != null ? r.wpis().autor() : "";
                    if (wolno && !autor.isBlank()) {
                        g.fill(Math.round(kx + 2f), Math.round(kyy + bok - 50f),
                                Math.round(kx + bok - 2f), Math.round(kyy + bok - 28f), Rysuj.alfa(0xD80D1016, a));
                        t(g, przytnij(autor, bok - 14f), kx + 7f, kyy + bok - 46f, 0xFF8B93A1, a);
                    }
                }
                if (wolno) {
                    // Usable tiles toggle the item on each click; locked, non-purchasable tiles
                    // register no click area at all.
                    kliki.add(new Klik(kx, kyy, bok, bok, () -> {
                        Szafa.przelacz(r);
                        Dzwieki.klik();
                    }));
                } else if (doKupienia) {
                    kliki.add(new Klik(kx, kyy, bok, bok, () -> {
                        Dzwieki.klik();
                        // With too little balance the click only plays the sound and neither arms
                        // nor completes a purchase.
                        if (Pierniczki.saldo() < cena) return;
                        // The purchase happens only when the same item is clicked again within
                        // 4000 ms of the arming click. Clearing kupujeId afterwards means a third
                        // click starts a new confirmation. Clicking another item re-arms for that
                        // item.
                        if (r.id().equals(kupujeId)
                                && System.currentTimeMillis() - kupujeOd < 4000) {
                            kupujeId = null;
                            Pierniczki.kup(r);
                        } else {
                            kupujeId = r.id();
                            kupujeOd = System.currentTimeMillis();
                        }
                    }));
                }
            }
            yy += (((sek.size() + kolumny - 1) / kolumny) * (bok + odstep));
        }
        koniecObszaru(g);
        // The scrollbar gets the same viewport and content height used for clamping, and its
        // callback writes the new offset straight back into przewin.
        pasek(g, kliki, paski, x + lw + 6f, ly, dolListy - ly, wysokosc, przewin, a, mx, my,
                v -> przewin = v);

        // Kolor uszu.
        if (opcjeUszu) {
            // The ear panel is pinned to the window bottom, inside the 70 units reserved by
            // wysOpcji.
            float oy = dolOkna - 70f;
            karta(g, x, oy, lw, 70f, a);
            tb(g, Jezyk.t("kosm.kolor_uszu"), x + 14f, oy + 8f, 1f, 0xFFE8ECF1, a);
            t(g, przytnij(Jezyk.t("kosm.auto"), lw - 28f - szerB(Jezyk.t("kosm.kolor_uszu")) - 16f),
                    x + 30f + szerB(Jezyk.t("kosm.kolor_uszu")), oy + 8f, 0xFF8B93A1, a * 0.8f);
            String obecny = TalmelixClient.konfig.uszyKolor;
            float px = x + 14f;
            for (int rgb : KOLORY_USZU) {
                // Each swatch's stored value is "AUTO" for the −1 entry, otherwise six uppercase
                // hex digits after "#". For example, 0xF2F2F2 becomes "#F2F2F2". Matching against
                // the config ignores case.
                String wartosc = rgb < 0 ? "AUTO" : String.format("#%06X", rgb);
                // Picking a swatch writes the config and saves it immediately, so the choice
                // persists without a separate confirm step.
                probka(g, px, oy + 32f, rgb, wartosc.equalsIgnoreCase(obecny), a, () -> {
                    TalmelixClient.konfig.uszyKolor = wartosc;
                    TalmelixClient.konfig.zapisz();
                    Dzwieki.klik();
                });
                px += 38f;
            }
        }

        // Wybór nogi dla każdej założonej rzeczy ze stroną.
        if (!opcjeUszu && !naNogach.isEmpty()) {
            // The leg panel starts wysOpcji above the bottom, giving an 18-unit margin plus one
            // 38-unit row per sided item.
            float oy = dolOkna - wysOpcji;
            karta(g, x, oy, lw, wysOpcji, a);
            String[] nogi = NogiWarstwa.NOGI;
            String[] nazwy = new String[nogi.length];
            for (int i = 0; i < nogi.length; i++) nazwy[i] = Jezyk.t("kosm.noga." + nogi[i]);
            for (int j = 0; j < naNogach.size(); j++) {
                String id = naNogach.get(j);
                // Row j sits 38 units below the previous one, matching the 38 per item added to
                // wysOpcji.
                float wy = oy + 12f + j * 38;
                Szafa.Rzecz rz = Szafa.rzecz(id);
                if (rz != null) miniatura(g, rz, x + 12f, wy - 2f, 34f, 34f, a);
                // The chips are right-aligned at the panel's inner edge. A chip is selected when
                // its leg equals the item's current leg, and clicking sets that leg for this item
                // id only.
                chipy(g, x + lw - 14f, wy, a, nazwy,
                        i -> nogi[i].equals(Szafa.noga(id)),
                        i -> Szafa.ustawNoge(id, nogi[i]));
            }
        }
    }


    /** Znacznik założonej rzeczy na rogu kafelka: ptaszek, a pod kursorem krzyżyk (zdejmij). */
    private void znacznik(GuiGraphicsExtractor g, float cx, float cy, boolean zdejmij, float a) {
        // The circle is 24×24 centred on (cx, cy); hovering swaps it for the cross to signal that
        // clicking removes the item.
        Rysuj.sprite(g, "kolo", cx - 12f, cy - 12f, 24f, 24f, Rysuj.alfa(zdejmij ? 0x38FFFFFF : 0xFFF2C94C, a));
        int k = Rysuj.alfa(zdejmij ? 0xFFE8ECF1 : 0xFF1A1405, a);
        int x = Math.round(cx), y = Math.round(cy);
        // Kreski rysowane z kwadratów 3×3.
        int[][] kreski = zdejmij
                ? new int[][] { {-4, -4}, {-2, -2}, {0, 0}, {2, 2}, {4, 4},
                                { 4, -4}, { 2, -2},           {-2, 2}, {-4, 4} }
                : new int[][] { {-6, 0}, {-4, 2}, {-2, 4}, {0, 2}, {2, 0}, {4, -2}, {6, -4} };
        // fill from offset −1 to +2 covers 3 pixels per axis, so each point becomes a 3×3 square
        // centred on it.
        for (int[] q : kreski) g.fill(x + q[0] - 1, y + q[1] - 1, x + q[0] + 2, y + q[1] + 2, k);
    }

    /** Płaska miniatura rzeczy: tekstura albo ikona. */
    private void miniatura(GuiGraphicsExtractor g, Szafa.Rzecz r, float x, float y, float w, float h, float a) {
        // Branches are checked in order: catalogue entry, cape id, leg model, head model, ear id,
        // then a category icon fallback.
        Rysuj.sprite(g, "maly", x, y, w, h, Rysuj.alfa(0xFF10131A, a));
        if (r.wpis() != null) {
            // Wpis z katalogu; peleryna to wycinek 120×192 z kanwy 256×192.
            Identifier t = Katalog.tekstura(r.wpis());
            boolean pel = r.wpis().peleryna();
            // For h=34: th = 26; a cape gets tw = round(26 × 120 / 192) = 16, keeping the 120:192
            // aspect, while other entries are drawn square.
            int th = Math.round(h - 8f), tw = pel ? Math.round(th * 120f / 192f) : th;
            g.blit(RenderPipelines.GUI_TEXTURED, t, Math.round(x + (w - tw) / 2f), Math.round(y + 4f),
                    0f, 0f, tw, th, pel ? 120 : 16, pel ? 192 : 16, pel ? 256 : 16, pel ? 192 : 16, Rysuj.alfa(0xFFFFFFFF, a));
        } else if (r.id().startsWith("peleryna_")) {
            // Wariant "_hd" ma kanwę cztery razy większą.
            int th = Math.round(h - 8f), tw = Math.round(th * 120f / 192f);
            // An "_hd" cape scales both the source region and the canvas by 4: a 480×768 region
            // from a 1024×768 canvas.
            int k = r.id().endsWith("_hd") ? 4 : 1;
            g.blit(RenderPipelines.GUI_TEXTURED, PelerynaWarstwa.tekstura(r.id()), Math.round(x + (w - tw) / 2f), Math.round(y + 4f),
                    0f, 0f, tw, th, 120 * k, 192 * k, 256 * k, 192 * k, Rysuj.alfa(0xFFFFFFFF, a));
        } else if (NogiWarstwa.MODELE.contains(r.id())) {
            // Wycinek z kanwy 1024×1024 wg NogiWarstwa.MINIATURA (x, y, w, h).
            int b = Math.round(Math.min(w, h) - 10f);
            int[] m = NogiWarstwa.MINIATURA.get(r.id());
            // MINIATURA gives the source u, v and region size on the 1024×1024 canvas. The region
            // is drawn into a centred b×b square, 10 units smaller than the shorter side.
            g.blit(RenderPipelines.GUI_TEXTURED, NogiWarstwa.tekstura(r.id()), Math.round(x + (w - b) / 2f), Math.round(y + (h - b) / 2f),
                    m[0], m[1], b, b, m[2], m[3], 1024, 1024, Rysuj.alfa(0xFFFFFFFF, a));
        } else if (GlowaWarstwa.MODELE.contains(r.id())) {
            // Head models use a 16×16 texture from a path built from the item id, stretched to a
            // square 14 units smaller than the shorter side.
            int b = Math.round(Math.min(w, h) - 14f);
            g.blit(RenderPipelines.GUI_TEXTURED, TalmelixClient.id("textures/kosmetyki/" + r.id() + ".png"),
                    Math.round(x + (w - b) / 2f), Math.round(y + (h - b) / 2f),
                    0f, 0f, b, b, 16, 16, 16, 16, Rysuj.alfa(0xFFFFFFFF, a));
        } else if (r.id().startsWith("uszy_")) {
            // Uszy: sama ikona.
            Rysuj.ikona(g, "uszy", x + w / 2f, y + h / 2f, 2f, Rysuj.alfa(0xFFFFFFFF, a));
        } else {
            Rysuj.ikona(g,
                    r.miejsce().ikona,
                    x + w / 2f, y + h / 2f, 2f, Rysuj.alfa(0xFFE8ECF1, a));
        }
    }

    /**
     * Przycisk ręcznego odświeżenia katalogu; przez 4 s po wyniku pokazuje,
     * czy się udało.
     */
    private void odswiezKatalog(GuiGraphicsExtractor g, float prawo, float y, float a) {
        // The label has four states: fetching, idle, success, or failure. Success or failure is
        // shown only for 4000 ms after the last result; after that the label returns to idle.
        boolean trwa = Katalog.pobiera();
        boolean swiezy = System.currentTimeMillis() - Katalog.kiedyWynik() < 4000;
        int wynik = Katalog.wynik();
        String n = Jezyk.t(trwa ? "kosm.odswiez_trwa"
                : !swiezy ? "kosm.odswiez"
                : wynik > 0 ? "kosm.odswiez_ok" : "kosm.odswiez_blad");
        // The width follows the translated label plus 22 units of padding. The button is
        // right-aligned by subtracting it from prawo.
        float w = szer(n) + 22f, h = 24f;
        float bx = prawo - w;
        boolean hover = !trwa && najechane(bx, y, w, h);
        Rysuj.sprite(g, "maly", bx, y, w, h, Rysuj.alfa(hover ? 0x38FFFFFF : 0x1FFFFFFF, a));
        Rysuj.sprite(g, "maly_obrys", bx, y, w, h, Rysuj.alfa((swiezy && !trwa && wynik > 0) ? 0x66F2C94C : 0x33FFFFFF, a));
        t(g, n, bx + 11f, y + 3f,
                trwa ? 0xFF8B93A1 : (swiezy && wynik > 0) ? 0xFFF2C94C : swiezy ? 0xFFE06C6C : 0xFFE8ECF1, a);
        // No click area exists while fetching, so a refresh cannot be started twice at once.
        if (!trwa) kliki.add(new Klik(bx, y, w, h, () -> {
            Katalog.odswiez();
            Dzwieki.klik();
        }));
    }

    /**
     * Podgląd 3D rzeczy na kafelku, rysowany rendererem postaci gracza;
     * bez gracza zwykła miniatura.
     */
    private void kafelek3d(GuiGraphicsExtractor g, Szafa.Rzecz r, float x, float y, float bok, float a) {
        // The preview needs a live player to build a render state, so without one a flat thumbnail
        // inset by 10 units is drawn instead.
        Minecraft mc = minecraft;
        if (mc.player == null) {
            miniatura(g, r, x + 10f, y + 10f, bok - 20f, bok - 20f, a); // bez gracza nie ma czego rysować
            return;
        }

        // Weapons are framed like hands, since they are previewed in the right hand.
        String czesc = "bron".equals(r.czesc()) ? "rece" : r.czesc();
        // Peleryna i rzeczy na plecach — widok od tyłu.
        boolean plecy = "peleryna".equals(czesc)
                || (r.miejsce() == Szafa.Miejsce.PLECY && "tulow".equals(czesc));
        float srodek;
        float zakres;
        switch (czesc) {
            case "glowa" -> { srodek = 1.60f; zakres = 0.85f; }
            case "rece" -> { srodek = 1.00f; zakres = 1.30f; }
            case "nogi" -> { srodek = 0.42f; zakres = 1.00f; }
            case "postac" -> {
                // Kadr z wysokości postaci z wpisu.
                float wys = PostacWarstwa.wysokosc(r.wpis());
                srodek = wys / 2f;
                // Framing follows the character height. For wys=1.8: centre 0.9 and zakres =
                // max(1.35, 2.016) = 2.016.
                zakres = Math.max(1.35f, wys * 1.12f);
            }
            // Pozostałe: tułów.
            default -> { srodek = 1.05f; zakres = 1.35f; }
        }

        // The state is created from the player's own renderer, so the preview uses the player's
        // current appearance; the fields below then override pose, items and lighting.
        EntityRenderState stan =
                mc.getEntityRenderDispatcher().getRenderer(mc.player).createRenderState(mc.player, 1f);
        if (stan instanceof AvatarRenderState av) {
            // The avatar id is replaced with one derived from the previewed item.
            av.id = Kosmetyki.idPodgladu(r.id());
        }
        if (stan instanceof ArmedEntityRenderState rece) {
            // Puste ręce; w prawej tylko podglądana broń.
            rece.leftHandItemState.clear();
            rece.rightHandItemState.clear();
            if (r.wpis() != null && r.wpis().bron()) {
                BronSkin.podglad(rece.rightHandItemState, r.wpis(), mc.player);
                rece.rightArmPose = HumanoidModel.ArmPose.ITEM;
            }
        }
        stan.lightCoords = 0xF000F0;
        stan.shadowPieces.clear();
        stan.outlineColor = 0;
        if (stan instanceof LivingEntityRenderState l) {
            // Obrót przodem albo plecami do kamery, skala zdjęta do 1.
            l.bodyRot = 180 + (plecy ? 200 : -28);
            l.yRot = 0f;
            l.xRot = 0f;
            // The bounding box is divided by the old scale before scale is forced to 1, so the box
            // matches unscaled size.
            l.boundingBoxWidth /= l.scale;
            l.boundingBoxHeight /= l.scale;
            l.scale = 1f;
        }

        // Granice kafelka przeliczone przez Rysuj.SKALA.
        int x0 = Math.round((x + 2f) * Rysuj.SKALA), y0 = Math.round((y + 2f) * Rysuj.SKALA);
        // The tile is inset by 2 units on each side, and the bounds are converted to pixels with
        // Rysuj.SKALA.
        int x1 = Math.round((x + bok - 2f) * Rysuj.SKALA), y1 = Math.round((y + bok - 2f) * Rysuj.SKALA);
        // The camera is tilted −12° for head items and −6° otherwise.
        Quaternionf kamera = new Quaternionf().rotateX((float) Math.toRadians("glowa".equals(czesc) ? -12 : -6));
        // The render scale is the tile's pixel height divided by zakres, so the framed range fills
        // the tile. For example, 130 pixels with zakres 1.30 gives 100 pixels per unit around the
        // centre height srodek. The rotateZ by π turns the model right side up.
        g.entity(stan, (y1 - y0) / zakres,
                new Vector3f(0f, srodek, 0f),
                new Quaternionf().rotateZ(3.14159265f).mul(kamera),
                kamera, x0, y0, x1, y1);
    }
}
