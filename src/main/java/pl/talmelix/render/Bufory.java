/*
 * Lets code written against immediate vertex buffers and text drawing feed a submit-node collector
 * instead. getBuffer hands out one recording per render type and, on its first use, submits custom
 * geometry that replays that recording when the collector processes its nodes. Vertices written
 * after that first call still end up in the replay. Text goes straight in as a text node. Order
 * numbers come from one static counter shared by all instances, which nowaKlatka resets. Instances
 * from odRazu own a SubmitNodeStorage that narysujTeraz flushes through a lazily built dispatcher
 * shared by all instances.
 */
package pl.talmelix.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public final class Bufory {

    /**
     * Docelowy kolektor — tu {@link #getBuffer} i {@link #tekst} zgłaszają węzły.
     * Dla {@link #odRazu()} to własny {@code SubmitNodeStorage}; dla
     * {@link #z(LevelRenderContext)} kolektor kontekstu renderowania świata.
     */
    private final SubmitNodeCollector kolektor;

    /**
     * Any collector works for submitting, but narysujTeraz acts only when it is a
     * SubmitNodeStorage.
     */
    public Bufory(SubmitNodeCollector kolektor) {
        this.kolektor = kolektor;
    }

    /**
     * Bufory natychmiastowe: wszystko zgłoszone przez
     * {@link #getBuffer}/{@link #tekst} odrysowywane w {@link #narysujTeraz}.
     */
    public static Bufory odRazu() {
        return new Bufory(new SubmitNodeStorage());
    }

    /**
     * Odrysuj zgłoszone węzły. Działa tylko dla {@link #odRazu} i tylko gdy
     * cokolwiek zgłoszono; inaczej nic nie robi.
     */
    public void narysujTeraz() {
        // Returning early when nothing was submitted also avoids building the shared dispatcher.
        if (!(kolektor instanceof SubmitNodeStorage store) || !cosZgloszono) return;
        Minecraft mc = Minecraft.getInstance();
        // The dispatcher and its buffers are static, so they are created once and reused by every
        // immediate instance.
        if (dispatcher == null) {
            wlasneBufory = new RenderBuffers(1);
            dispatcher = new FeatureRenderDispatcher(wlasneBufory, mc.getModelManager(),
                    mc.getAtlasManager(), mc.font, mc.gameRenderer.gameRenderState());
        }
        dispatcher.renderAllFeatures(store);
        // endFrame runs after all features are rendered.
        wlasneBufory.endFrame();
    }

    /** Własny dispatcher i bufory dla {@link #narysujTeraz}, tworzone leniwie. */
    private static FeatureRenderDispatcher dispatcher;
    private static RenderBuffers wlasneBufory;

    /**
     * Set by both getBuffer and tekst, and read only by narysujTeraz.
     */
    private boolean cosZgloszono;

    /** Numer kolejności zgłoszeń (argument {@code order}). */
    private static int licznik = 1;
    private static int nastepny() {
        // The counter returns its value and then increments, so the first submission after a reset
        // gets 1. It wraps back to 1 once it passes 1,000,000.
        if (licznik > 1_000_000) licznik = 1;
        return licznik++;
    }
    /** Zeruje numerację kolejności zgłoszeń. */
    public static void nowaKlatka() { licznik = 1; }

    /** Bufory zgłaszające do kolektora kontekstu renderowania świata. */
    public static Bufory z(LevelRenderContext ctx) {
        return new Bufory(ctx.submitNodeCollector());
    }

    /** Kolektor docelowy. */
    public SubmitNodeCollector kolektor() { return kolektor; }

    /**
     * Bufor dla danej warstwy: przy pierwszym użyciu zgłasza do kolektora
     * geometrię odtwarzającą {@link Nagranie}, i zwraca to nagranie do zapisu
     * wierzchołków.
     */
    public VertexConsumer getBuffer(RenderType typ) {
        // The flag is marked even when the recording already exists.
        cosZgloszono = true;
        Nagranie n = nagrania.get(typ);
        // Only the first request for a type submits a node. Later requests return the same
        // recording and append to it, so all vertices for that type are replayed together at that
        // first order number.
        if (n == null) {
            n = new Nagranie();
            nagrania.put(typ, n);
            Nagranie odtworz = n;
            // Gdy przyjdzie kolej zgłoszenia: zagraj zapis do prawdziwego bufora.
            kolektor.order(nastepny()).submitCustomGeometry(
                    new PoseStack(), typ, (pose, vc) -> odtworz.odtworz(vc));
        }
        return n;
    }

    /**
     * Zgłasza tekst do kolektora. {@code tekst} może być
     * {@link FormattedCharSequence}, {@link Component} albo dowolnym obiektem
     * (wtedy brany jest {@code String.valueOf}).
     */
    public void tekst(Object tekst, float x, float y, int kolor, boolean cien,
                      Matrix4f m, Font.DisplayMode tryb, int tlo, int swiatlo) {
        FormattedCharSequence seq = tekst instanceof FormattedCharSequence f ? f
                : tekst instanceof Component cc ? cc.getVisualOrderText()
                : FormattedCharSequence.forward(String.valueOf(tekst), Style.EMPTY);
        cosZgloszono = true;
        PoseStack ps = new PoseStack();
        // The pose is copied from m into a fresh stack, so changing m afterwards does not move
        // text that is already submitted.
        ps.last().pose().set(m);
        kolektor.order(nastepny()).submitText(ps, x, y, seq, cien, tryb, swiatlo, kolor, tlo, 0);
    }

    /**
     * Nagranie wierzchołków (addVertex/setColor/setUv/...) w płaskich tablicach:
     * 9 floatów i 5 intów na wierzchołek, pierwszy int to maska ustawionych
     * atrybutów. {@link #odtworz} zapisuje je potem do prawdziwego bufora.
     */
    static final class Nagranie implements VertexConsumer {
        /**
         * The starting capacity is 64 vertices in both arrays: 576 floats / 9 and 320 ints / 5.
         */
        private float[] f = new float[16 * 36];
        private int[] i = new int[16 * 20];
        /**
         * Index of the current vertex, with -1 meaning nothing is recorded yet.
         */
        private int ile = -1;
        /**
         * Bit flags in each vertex's mask int, recording which attributes were set.
         */
        private static final int KOLOR = 1, UV = 2, UV1 = 4, UV2 = 8, NORMALNA = 16, LINIA = 32;

        private int fi() { return ile * 9; }
        private int ii() { return ile * 5; }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            ile++;
            // Both arrays double when the next vertex would not fit. Example: vertex 65 needs 585
            // floats, which exceeds 576, so the float array grows to 1152.
            if ((ile + 1) * 9 > f.length) f = Arrays.copyOf(f, f.length * 2);
            if ((ile + 1) * 5 > i.length) i = Arrays.copyOf(i, i.length * 2);
            int a = fi();
            f[a] = x; f[a + 1] = y; f[a + 2] = z;
            i[ii()] = 0; // maska nowego wierzchołka
            return this;
        }

        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Each channel is masked to 8 bits and packed as ARGB.
            return setColor(((a & 255) << 24) | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255));
        }

        @Override
        public VertexConsumer setColor(int argb) {
            // Attribute calls made before any addVertex are ignored, as are the other setters.
            if (ile < 0) return this;
            i[ii()] |= KOLOR; i[ii() + 1] = argb; return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (ile < 0) return this;
            i[ii()] |= UV; f[fi() + 3] = u; f[fi() + 4] = v; return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            if (ile < 0) return this;
            // u takes the low 16 bits and v the high 16. Example: u = 5 and v = 240 are stored as
            // 5 | 240 << 16, which odtworz splits back with & 0xFFFF and >>> 16.
            i[ii()] |= UV1; i[ii() + 2] = (u & 0xFFFF) | (v << 16); return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            if (ile < 0) return this;
            i[ii()] |= UV2; i[ii() + 3] = (u & 0xFFFF) | (v << 16); return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            if (ile < 0) return this;
            i[ii()] |= NORMALNA; f[fi() + 5] = x; f[fi() + 6] = y; f[fi() + 7] = z; return this;
        }

        @Override
        public VertexConsumer setLineWidth(float w) {
            if (ile < 0) return this;
            i[ii()] |= LINIA; f[fi() + 8] = w; return this;
        }

        /** Wyrzuca zapis do prawdziwego bufora. */
        void odtworz(VertexConsumer vc) {
            // Only the attributes whose mask bits are set are forwarded, in a fixed order after
            // addVertex. An empty recording (ile = -1) writes nothing.
            for (int n = 0; n <= ile; n++) {
                int a = n * 9, b = n * 5, maska = i[b];
                vc.addVertex(f[a], f[a + 1], f[a + 2]);
                if ((maska & KOLOR) != 0) vc.setColor(i[b + 1]);
                if ((maska & UV) != 0) vc.setUv(f[a + 3], f[a + 4]);
                if ((maska & UV1) != 0) vc.setUv1(i[b + 2] & 0xFFFF, i[b + 2] >>> 16);
                if ((maska & UV2) != 0) vc.setUv2(i[b + 3] & 0xFFFF, i[b + 3] >>> 16);
                if ((maska & NORMALNA) != 0) vc.setNormal(f[a + 5], f[a + 6], f[a + 7]);
                if ((maska & LINIA) != 0) vc.setLineWidth(f[a + 8]);
            }
        }
    }

    /** Nagrania: jedno na warstwę ({@link RenderType} jest kluczem). */
    private final Map<RenderType, Nagranie> nagrania = new IdentityHashMap<>();
}
