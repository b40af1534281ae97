/*
 * Keeps a short list of kill effects and drives each one through its lifetime: zabojstwo checks
 * the configured variant, builds a Pojawienie, calls that variant's start and appends it to the
 * shared static list AKTYWNE, which holds at most four. tick drops expired entries and forwards
 * the rest to their variant's tick. rysuj forwards them to the variant's drawing code with
 * camera-facing axes. ukryj reads the same list to hide a killed player near the death spot while
 * the effect lasts. The remaining static helpers are shared by the variants: sound, the player
 * model and its matrix, additive glow and untextured quads, ringed disks, camera-facing streaks,
 * colour mixing and easing curves.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.talmelix.TalmelixClient;
import pl.talmelix.render.Bufory;

/**
 * Przemiany - efekty odgrywane w miejscu zabojstwa gracza, zaleznie od wariantu
 * wybranego w konfiguracji. Kazdy efekt zyje przez okreslony czas, a na ten czas
 * zabity gracz jest ukrywany w poblizu miejsca smierci.
 */
public final class Przemiany {

    /**
     * Each variant carries a text key, a lifetime in milliseconds and an optional badge key. The
     * lifetime is the age at which tick removes the effect, and it also bounds the drawing and
     * hiding windows.
     */
    public enum Rodzaj {
        LAMPION("zab.lampion", Lampion.ZYCIE),
        KONSTELACJA("zab.konstelacja", Konstelacja.ZYCIE),
        SZKLO("zab.szklo", Szklo.ZYCIE),
        LILIE("zab.lilie", Lilie.ZYCIE),
        PREZENT("zab.prezent", Prezent.ZYCIE, "zab.plakietka_swieta"),
        BALWAN("zab.balwan", Balwan.ZYCIE, "zab.plakietka_swieta"),
        KULIG("zab.kulig", Kulig.ZYCIE, "zab.plakietka_swieta"),
        CHOINKA("zab.choinka", Choinka.ZYCIE, "zab.plakietka_swieta"),
        KULA("zab.kula", KulaSniezna.ZYCIE, "zab.plakietka_swieta"),
        ZORZA("zab.zorza", Zorza.ZYCIE, "zab.plakietka_swieta"),
        LAMPKI("zab.lampki", Lampki.ZYCIE, "zab.plakietka_swieta");

        public final String tekst;
        public final String plakietka;    // gdy nie-null: efekt swiateczny z plakietka
        /**
         * Compared against the age from Pojawienie.wiek. LAMPION, for example, is removed at the
         * first tick after 5600 ms.
         */
        final long zycie;                 // czas trwania efektu w ms

        /**
         * The two-argument form leaves plakietka null, which holds for the first four variants
         * only.
         */
        Rodzaj(String tekst, long zycie) { this(tekst, zycie, null); }
        Rodzaj(String tekst, long zycie, String plakietka) {
            this.tekst = tekst; this.zycie = zycie; this.plakietka = plakietka;
        }
    }

    /** Jedno odegranie efektu w miejscu widzianego zabojstwa. */
    static final class Pojawienie {
        final Rodzaj r;
        final String nick;
        /**
         * These are compared with equals in tick and rysuj, so both must be non-null. An effect
         * advances and draws only while the viewer is on the same server and dimension.
         */
        final String serwer, wymiar;
        final long kiedy;
        final Vec3 poz;        // gdzie gracz padl
        final float yaw;       // w jaka strone patrzyl
        final Vec3 kamera;     // pozycja kamery w chwili zabojstwa
        final Random los;      // deterministyczny los efektu (z czasu i nicku)
        int zagrane;           // bity zdarzen juz odegranych, zob. raz()
        Object stan;           // dowolny stan trzymany przez efekt

        Pojawienie(Rodzaj r, String nick, Vec3 poz, float yaw, Vec3 kamera,
                   String serwer, String wymiar, long kiedy) {
            this.r = r; this.nick = nick; this.poz = poz; this.yaw = yaw;
            this.kamera = kamera; this.serwer = serwer; this.wymiar = wymiar;
            this.kiedy = kiedy;
            // Multiplication binds tighter than XOR, so the seed is kiedy ^ (nick.hashCode() *
            // 31). The same kill time and nick always give the same random sequence.
            this.los = new Random(kiedy ^ nick.hashCode() * 31L);
        }

        /** Ile milisekund minelo od zabojstwa. */
        long wiek(long teraz) { return teraz - kiedy; }

        /** Prawda tylko raz na dany bit, w pierwszej chwili, gdy {@code pora} jest spelniona. */
        boolean raz(int bit, boolean pora) {
            // Shift counts on an int are taken mod 32, so only 32 distinct bits exist. For
            // example, raz(2, true) sets 0b100 and returns true once; later calls return false,
            // and calls with pora false leave the bit untouched.
            if (!pora || (zagrane & (1 << bit)) != 0) return false;
            zagrane |= 1 << bit; return true;
        }
    }

    /**
     * Ordered oldest first because zabojstwa only appends. It is shared by every static method
     * here and is never longer than four entries.
     */
    private static final List<Pojawienie> AKTYWNE = new ArrayList<>();

    private Przemiany() {}

    /** Wybrany w konfiguracji wariant; null, gdy brak wyboru albo aktywny jest wariant bestii. */
    public static Rodzaj wybrana() {
        // The config stores an enum constant name. It is matched exactly with name(), so an
        // unknown or differently-cased id gives null, just like no choice.
        String id = TalmelixClient.konfig.zabPrzemiana;
        // Any non-null beast variant turns these effects off entirely.
        if (id == null || Bestie.wariant() != null) return null;
        for (Rodzaj r : Rodzaj.values()) if (r.name().equals(id)) return r;
        return null;
    }

    /** Wolane przy widzianym zabojstwie - uruchamia wybrany efekt. */
    static void zabojstwo(Minecraft mc, String nick, Vec3 poz, float yaw,
                          String serwer, String wymiar, long teraz) {
        Rodzaj r = wybrana();
        // Without a loaded world nothing is created or stored.
        if (r == null || mc.level == null) return;
        // The camera position is captured once, at the moment of the kill, and is not updated
        // later.
        Pojawienie p = new Pojawienie(r, nick, poz, yaw, mc.gameRenderer.mainCamera().position(),
                serwer, wymiar, teraz);
        // The variant's start receives the event before it enters AKTYWNE, so start runs before
        // that event's first tick or draw.
        switch (r) {
            case LAMPION -> Lampion.start(mc, p);
            case KONSTELACJA -> Konstelacja.start(mc, p);
            case SZKLO -> Szklo.start(mc, p);
            case LILIE -> Lilie.start(mc, p);
            case PREZENT -> Prezent.start(mc, p);
            case BALWAN -> Balwan.start(mc, p);
            case KULIG -> Kulig.start(mc, p);
            case CHOINKA -> Choinka.start(mc, p);
            case KULA -> KulaSniezna.start(mc, p);
            case ZORZA -> Zorza.start(mc, p);
            case LAMPKI -> Lampki.start(mc, p);
        }
        AKTYWNE.add(p);
        // For example, a fifth kill while four effects run removes index 0, the earliest added,
        // even if it has not expired.
        if (AKTYWNE.size() > 4) AKTYWNE.remove(0);   // najwyzej cztery naraz, najstarszy wypada
    }

    /**
     * Advances every stored effect by its age in milliseconds and prunes entries whose lifetime
     * has passed.
     */
    static void tick(Minecraft mc, String serwer, String wymiar) {
        long teraz = Zabojstwa.teraz();
        Iterator<Pojawienie> it = AKTYWNE.iterator();
        while (it.hasNext()) {
            Pojawienie p = it.next();
            long ms = p.wiek(teraz);
            // Expiry is checked before the location filter, so effects left on another server or
            // dimension still age out and are removed.
            if (ms > p.r.zycie) { it.remove(); continue; }
            if (!p.serwer.equals(serwer) || !p.wymiar.equals(wymiar)) continue;
            // An entry whose age is negative is kept but does not advance until the clock reaches
            // its kiedy.
            if (ms < 0) continue;
            switch (p.r) {
                case LAMPION -> Lampion.tick(mc, p, ms);
                case KONSTELACJA -> Konstelacja.tick(mc, p, ms);
                case SZKLO -> Szklo.tick(mc, p, ms);
                case LILIE -> Lilie.tick(mc, p, ms);
                case PREZENT -> Prezent.tick(mc, p, ms);
                case BALWAN -> Balwan.tick(mc, p, ms);
                case KULIG -> Kulig.tick(mc, p, ms);
                case CHOINKA -> Choinka.tick(mc, p, ms);
                case KULA -> KulaSniezna.tick(mc, p, ms);
                case ZORZA -> Zorza.tick(mc, p, ms);
                case LAMPKI -> Lampki.tick(mc, p, ms);
            }
        }
    }

    /** Rysowanie. {@code orientacja} to obrot kamery - z niego liczone sa osie
     *  prawo/gora/przod dla elementow zwroconych do kamery. */
    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Quaternionf orientacja,
                      String serwer, String wymiar) {
        if (AKTYWNE.isEmpty()) return;
        long teraz = Zabojstwa.teraz();
        // Rotating local +X, +Y and -Z by the camera orientation gives world-space right, up and
        // forward vectors for billboards. Only KONSTELACJA also receives the quaternion itself.
        Vector3f prawo = orientacja.transform(new Vector3f(1, 0, 0));
        Vector3f gora = orientacja.transform(new Vector3f(0, 1, 0));
        Vector3f przod = orientacja.transform(new Vector3f(0, 0, -1));
        for (Pojawienie p : AKTYWNE) {
            if (!p.serwer.equals(serwer) || !p.wymiar.equals(wymiar)) continue;
            long ms = p.wiek(teraz);
            // Unlike tick, drawing never removes anything. Expired entries are only skipped here
            // and are pruned at the next tick.
            if (ms < 0 || ms > p.r.zycie) continue;
            switch (p.r) {
                case LAMPION -> Lampion.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
                case KONSTELACJA -> Konstelacja.rysuj(ps, bufory, kamera, orientacja, prawo, gora, przod, p, ms);
                case SZKLO -> Szklo.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
                case LILIE -> Lilie.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
                case PREZENT -> Prezent.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
                case BALWAN -> Balwan.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
                case KULIG -> Kulig.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
                case CHOINKA -> Choinka.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
                case KULA -> KulaSniezna.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
                case ZORZA -> Zorza.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
                case LAMPKI -> Lampki.rysuj(ps, bufory, kamera, prawo, gora, przod, p, ms);
            }
        }
    }

    /**
     * Clears every effect, including those recorded on other servers or dimensions.
     */
    static void wyczysc() { AKTYWNE.clear(); }

    /** Czy gracza trzeba ukryc. Prawda tylko, gdy jego efekt wlasnie trwa w poblizu miejsca smierci. */
    public static boolean ukryj(Player gracz) {
        // The local player is never hidden.
        if (AKTYWNE.isEmpty() || gracz == Minecraft.getInstance().player) return false;
        long teraz = Zabojstwa.teraz();
        String nick = gracz.getGameProfile().name();
        for (Pojawienie p : AKTYWNE)
            if (p.nick.equalsIgnoreCase(nick) && p.wiek(teraz) < p.r.zycie
                    && gracz.position().distanceToSqr(p.poz) < 25) return true;
        return false;
    }

    /** Ile efektow trwa teraz. */
    public static int aktywne() { return AKTYWNE.size(); }

    // -- dzwiek -------------------------------------------------------------

    /** Odgrywa dzwiek w punkcie {@code o}, z glosnoscia przeskalowana ustawieniem z konfiguracji. */
    static void graj(Minecraft mc, SoundEvent ev, Vec3 o, float glosnosc, float wysokosc) {
        // The requested volume is multiplied by the configured volume. A zero or negative result,
        // or a null event, plays nothing. The sound plays at point o in the PLAYERS category.
        float g = glosnosc * TalmelixClient.konfig.zabGlosnosc;
        if (ev == null || g <= 0) return;
        mc.getSoundManager().play(new SimpleSoundInstance(
                ev, SoundSource.PLAYERS, g, wysokosc, RandomSource.create(), o.x, o.y, o.z));
    }

    // -- model gracza ---------------------------------------------------------

    /** Model gracza dla danej skorki, z wyzerowana poza wszystkich czesci. */
    static PlayerModel model(Minecraft mc, PlayerSkin skin) {
        // The boolean selects the slim-arm model when the skin's model type is SLIM.
        PlayerModel model = EfektySwiat.model(mc, skin.model() == PlayerModelType.SLIM);
        for (ModelPart c : model.allParts()) c.resetPose();   // bez resztek poprzedniej animacji
        return model;
    }

    /** Rysuje model gracza w miejscu smierci, obrocony, przeskalowany wokol {@code srodekY}
     *  i zabarwiony kolorem {@code argb}. */
    static void cialo(PoseStack ps, Bufory bufory, Vec3 kamera, Pojawienie p,
                      PlayerSkin skin, PlayerModel model, float obrot, float sx, float sy,
                      float srodekY, int argb, int swiatlo) {
        // Colours whose alpha byte is below 3 are skipped, so nothing is drawn for them.
        if (argb >>> 24 < 3) return;
        ps.pushPose();
        // The pose stack is camera-relative, so the death position is offset by the camera. The
        // pivot is raised to srodekY so the scale below happens around that height.
        ps.translate(p.poz.x - kamera.x, p.poz.y + srodekY - kamera.y, p.poz.z - kamera.z);
        // With yaw 90 and obrot 0 the body turns 90 degrees. Extra obrot spins it around the
        // vertical axis.
        ps.mulPose(Axis.YP.rotationDegrees(180f - p.yaw + obrot));
        ps.scale(sx, sy, sx);
        // Undoing the srodekY lift after scaling keeps the point at that height fixed. X and Z
        // share sx, so the body scales evenly in width.
        ps.translate(0f, -srodekY, 0f);

        // PlayerModel jest zbudowany do gory nogami - odwracamy go i podnosimy
        ps.scale(-1f, -1f, 1f);
        ps.translate(0f, -1.501f, 0f);

        // The translucent entity type with the skin's body texture lets the alpha in argb fade the
        // body.
        VertexConsumer vc = bufory.getBuffer(RenderTypes.entityTranslucent(skin.body().texturePath()));
        model.renderToBuffer(ps, vc, swiatlo, OverlayTexture.NO_OVERLAY, argb);
        ps.popPose();
    }

    /** Macierz przestrzeni modelu gracza stojacego w {@code poz} i patrzacego w {@code yaw}. */
    static Matrix4f macierzCiala(Vec3 poz, float yaw) {
        // Repeats the flip and lift from cialo without the camera offset or scaling, mapping
        // model-space points into world coordinates. It must change together with cialo.
        return new Matrix4f()
                .translate((float) poz.x, (float) poz.y, (float) poz.z)
                .rotateY((float) Math.toRadians(180f - yaw))
                .scale(-1f, -1f, 1f)
                .translate(0f, -1.501f, 0f);
    }

    // -- render i dysk -----------------------------

    /** Addytywna poswiata na shaderze blyskawicy, bez zapisu glebi. */
    private static final RenderPipeline POSWIATA_POTOK = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(TalmelixClient.id("pipeline/poswiata"))
                    .withVertexShader("core/rendertype_lightning")
                    .withFragmentShader("core/rendertype_lightning")
                    .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .build());
    /**
     * The glow quads are depth-tested but write no depth, and they use lightning blending with
     * culling off. Overlapping glows therefore add up, hide nothing behind them and show from both
     * sides. The vertex format is position plus colour in quads, which is exactly what quad
     * writes.
     */
    private static final RenderType POSWIATA = RenderType.create("talmelix_poswiata",
            RenderSetup.builder(POSWIATA_POTOK).createRenderSetup());

    /**
     * Callers feed this buffer through quad, dysk or smuga, four vertices per quad.
     */
    static VertexConsumer swiatlo(Bufory bufory) {
        return bufory.getBuffer(POSWIATA);
    }

    /** Polprzezroczyste czworokaty bez tekstury. */
    static VertexConsumer szklo(Bufory bufory) {
        return bufory.getBuffer(RenderTypes.debugQuads());
    }

    /** Jeden czworokat: cztery wierzcholki, kazdy z wlasnym kolorem. */
    static void quad(VertexConsumer vc, Matrix4f m,
                     float x1, float y1, float z1, int c1, float x2, float y2, float z2, int c2,
                     float x3, float y3, float z3, int c3, float x4, float y4, float z4, int c4) {
        // Each vertex is transformed by m. Corners must go around the quad in order, or the quad
        // comes out twisted.
        vc.addVertex(m, x1, y1, z1).setColor(c1);
        vc.addVertex(m, x2, y2, z2).setColor(c2);
        vc.addVertex(m, x3, y3, z3).setColor(c3);
        vc.addVertex(m, x4, y4, z4).setColor(c4);
    }

    /** Kolista tarcza w plaszczyznie {@code a x b} wokol srodka {@code (x,y,z)},
     *  jasna w srodku i wygaszana ku brzegom pierscieniami z {@link #DYSK_R}. */
    static void dysk(VertexConsumer vc, Matrix4f m,
                     float x, float y, float z, Vector3f a, Vector3f b,
                     float r, int rgb, float alfa) {
        // Radii or alphas this small are skipped to avoid emitting invisible geometry.
        if (r <= 0.001f || alfa <= 0.003f) return;
        // A radius above 1.5 gets 40 segments instead of 28 to keep the edge round.
        int n = r > 1.5f ? 40 : 28;
        // Seven rings times n segments; for example r = 2 emits 7 × 40 = 280 quads.
        for (int j = 0; j < DYSK_R.length - 1; j++) {
            float r0 = DYSK_R[j] * r, r1 = DYSK_R[j + 1] * r;
            // Each ring's inner and outer edges take their own alpha, so brightness is
            // interpolated across the ring.
            int c0 = EfektySwiat.argb(alfa * DYSK_A[j], rgb);
            int c1 = EfektySwiat.argb(alfa * DYSK_A[j + 1], rgb);
            for (int i = 0; i < n; i++) {
                // A rim point is a·cos + b·sin scaled by the ring radius. The disk is round only
                // when a and b are unit length and perpendicular; otherwise it becomes an ellipse.
                double k0 = 2 * Math.PI * i / n, k1 = 2 * Math.PI * (i + 1) / n;
                float ca0 = (float) Math.cos(k0), sa0 = (float) Math.sin(k0);
                float ca1 = (float) Math.cos(k1), sa1 = (float) Math.sin(k1);
                quad(vc, m,
                        x + (a.x * ca0 + b.x * sa0) * r0, y + (a.y * ca0 + b.y * sa0) * r0, z + (a.z * ca0 + b.z * sa0) * r0, c0,
                        x + (a.x * ca1 + b.x * sa1) * r0, y + (a.y * ca1 + b.y * sa1) * r0, z + (a.z * ca1 + b.z * sa1) * r0, c0,
                        x + (a.x * ca1 + b.x * sa1) * r1, y + (a.y * ca1 + b.y * sa1) * r1, z + (a.z * ca1 + b.z * sa1) * r1, c1,
                        x + (a.x * ca0 + b.x * sa0) * r1, y + (a.y * ca0 + b.y * sa0) * r1, z + (a.z * ca0 + b.z * sa0) * r1, c1);
            }
        }
    }

    /**
     * Ring edges as fractions of the radius, packed closer near the centre where the falloff is
     * steepest.
     */
    private static final float[] DYSK_R = {0.00f, 0.08f, 0.18f, 0.30f, 0.44f, 0.60f, 0.78f, 1.00f};
    private static final float[] DYSK_A = new float[DYSK_R.length];
    static {
        for (int i = 0; i < DYSK_R.length; i++) {
            float r = DYSK_R[i];
            // For example, r = 0 gives 1 and r = 1 gives 0. At r = 0.30 the value is exp(-0.306) ×
            // 0.91 ≈ 0.67.
            DYSK_A[i] = (float) Math.exp(-3.4 * r * r) * (1f - r * r);   // gaussowski spadek, zero na brzegu
        }
    }

    /** Waska smuga: odcinek {@code pocz->kon} rozciagniety poprzecznie do linii wzroku {@code doKamery}.
     *  Alfa przechodzi od {@code a0} do {@code a1}, brzegi smugi sa wygaszone. */
    static void smuga(VertexConsumer vc, Matrix4f m, Vector3f pocz, Vector3f kon,
                      Vector3f doKamery, float sz, int rgb, float a0, float a1) {
        // Nothing is drawn when both ends are practically invisible.
        if (a0 <= 0.003f && a1 <= 0.003f) return;
        Vector3f d = new Vector3f(kon).sub(pocz);
        if (d.lengthSquared() < 1e-8f) return;
        // The width axis is perpendicular to both the segment and the view direction, so the
        // ribbon faces the camera. A zero-length segment, or one pointing along the view, is
        // skipped.
        Vector3f w = d.cross(doKamery, new Vector3f());
        if (w.lengthSquared() < 1e-8f) return;
        // Setting the length to sz makes the full width 2·sz, since u runs from -1 to 1.
        w.normalize(sz);
        for (int i = 0; i < SMUGA_U.length - 1; i++) {
            float u0 = SMUGA_U[i], u1 = SMUGA_U[i + 1];
            // The falloff (1-u²)² gives 1 at the centre, 0.4096 at u = ±0.6 and 0 at the edges.
            float q0 = (1f - u0 * u0) * (1f - u0 * u0);
            float q1 = (1f - u1 * u1) * (1f - u1 * u1);
            quad(vc, m,
                    pocz.x + w.x * u0, pocz.y + w.y * u0, pocz.z + w.z * u0, EfektySwiat.argb(a0 * q0, rgb),
                    pocz.x + w.x * u1, pocz.y + w.y * u1, pocz.z + w.z * u1, EfektySwiat.argb(a0 * q1, rgb),
                    kon.x + w.x * u1, kon.y + w.y * u1, kon.z + w.z * u1, EfektySwiat.argb(a1 * q1, rgb),
                    kon.x + w.x * u0, kon.y + w.y * u0, kon.z + w.z * u0, EfektySwiat.argb(a1 * q0, rgb));
        }
    }
    /**
     * Seven positions across the width make six strips per streak.
     */
    private static final float[] SMUGA_U = {-1f, -0.6f, -0.28f, 0f, 0.28f, 0.6f, 1f};

    /** To samo z gotowymi wierzcholkami, bez dodatkowej macierzy. */
    static void smugaProsto(VertexConsumer vc, Vector3f pocz, Vector3f kon,
                            Vector3f doKamery, float sz, int rgb, float a) {
        // The identity matrix means the points are already in final coordinates. Both ends share
        // the same alpha.
        smuga(vc, JEDNOSTKOWA, pocz, kon, doKamery, sz, rgb, a, a);
    }
    private static final Matrix4f JEDNOSTKOWA = new Matrix4f();

    /** Jak ciemno jest w swiecie: 0 w dzien, 1 w najglebsza noc. */
    static float noc(Minecraft mc) {
        // Sky darkness is divided by 11 and clamped to 0..1, so a darkness of 5.5 gives 0.5. With
        // no world the result is 0.
        return mc.level == null ? 0f : Math.max(0f, Math.min(1f, mc.level.getSkyDarken() / 11f));
    }

    /** Liniowe przejscie miedzy dwoma kolorami RGB, {@code t} przyciete do 0..1. */
    static int miesz(int a, int b, float t) {
        // Interpolation runs per channel, and any alpha byte is dropped from the result. For
        // example, miesz(0xFF0000, 0x0000FF, 0.5) gives red 128 and blue 128, which is 0x800080.
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int g = Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bb = Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
        return (r << 16) | (g << 8) | bb;
    }

    /** Kolor RGB przyciemniony mnoznikiem {@code f} (0..1). */
    static int ciemniej(int rgb, float f) {
        // Each channel is scaled and rounded, and alpha is dropped. For example, 0x804020 with 0.5
        // gives 0x402010.
        f = Math.max(0f, Math.min(1f, f));
        return (Math.round(((rgb >> 16) & 255) * f) << 16)
                | (Math.round(((rgb >> 8) & 255) * f) << 8)
                | Math.round((rgb & 255) * f);
    }

    /** Wygladzone (smoothstep) przejscie od 0 do 1 miedzy chwilami {@code od} i {@code koniec}. */
    static float gladko(long t, long od, long koniec) {
        float u = Bestie.cz(t, od, koniec);
        // Smoothstep flattens both ends of the curve; u = 0.25 gives 0.15625 and u = 0.5 stays
        // 0.5.
        return u * u * (3 - 2 * u);
    }

    /** Garb gaussowski wokol chwili {@code srodek}; {@code sz} okresla jego szerokosc. */
    static float garb(long t, long srodek, float sz) {
        // d measures the distance from srodek in units of sz. At the centre the result is 1, and
        // one sz away it is e^-1 ≈ 0.368.
        float d = (t - srodek) / sz;
        return (float) Math.exp(-d * d);
    }
}
