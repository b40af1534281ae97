// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: records drawn text (after the pose) and the scissor
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Zapisuje każdy narysowany tekst z pozycją po przekształceniu pose() i aktywnym przycięciem.
 * Blity zapisują tylko teksturę; wypełnienia, sprajty, przedmioty i modele nic nie robią.
 * Haki dla startu: {@link #zabierzNapisy()} i {@link #zabierzObrazy()} zwracają i czyszczą zapisy.
 */
public class GuiGraphicsExtractor {
    private final int szerokosc;
    private final int wysokosc;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final Deque<int[]> przyciecia = new ArrayDeque<>();
    private final List<Napis> napisy = new ArrayList<>();
    private final List<Identifier> obrazy = new ArrayList<>();

    /** Rysowanie na ekranie o rozmiarze w jednostkach GUI. */
    public GuiGraphicsExtractor(int szerokosc, int wysokosc) {
        this.szerokosc = szerokosc;
        this.wysokosc = wysokosc;
    }

    public int guiWidth() { return szerokosc; }

    public int guiHeight() { return wysokosc; }

    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int kolor) {
    }

    public void fill(RenderPipeline potok, int x0, int y0, int x1, int y1, int kolor) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int kolorGora, int kolorDol) {
    }

    /** Przycięcie do prostokąta (po przekształceniu pose), zawężone do poprzedniego. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int[] r = {
            (int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)),
            (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y))
        };
        int[] stare = przyciecia.peek();
        if (stare != null) {
            r[0] = Math.max(r[0], stare[0]);
            r[1] = Math.max(r[1], stare[1]);
            r[2] = Math.max(r[0], Math.min(r[2], stare[2]));
            r[3] = Math.max(r[1], Math.min(r[3], stare[3]));
        }
        przyciecia.push(r);
    }

    public void disableScissor() {
        przyciecia.poll();
    }

    public void text(Font font, String tekst, int x, int y, int kolor, boolean cien) {
        if (tekst != null) zapisz(tekst, x, y, kolor);
    }

    public void text(Font font, Component tekst, int x, int y, int kolor, boolean cien) {
        if (tekst != null) zapisz(tekst.getString(), x, y, kolor);
    }

    public void text(Font font, FormattedCharSequence tekst, int x, int y, int kolor, boolean cien) {
        zapisz(Font.tekst(tekst), x, y, kolor);
    }

    public void blit(RenderPipeline potok, Identifier tekstura, int x, int y, float u, float v, int w, int h,
                     int texW, int texH) {
        obrazy.add(tekstura);
    }

    public void blit(RenderPipeline potok, Identifier tekstura, int x, int y, float u, float v, int w, int h,
                     int texW, int texH, int kolor) {
        obrazy.add(tekstura);
    }

    public void blit(RenderPipeline potok, Identifier tekstura, int x, int y, float u, float v, int w, int h,
                     int szerU, int wysV, int texW, int texH, int kolor) {
        obrazy.add(tekstura);
    }

    public void blitSprite(RenderPipeline potok, Identifier sprajt, int x, int y, int w, int h) {
    }

    public void blitSprite(RenderPipeline potok, Identifier sprajt, int x, int y, int w, int h, int kolor) {
    }

    public void item(ItemStack przedmiot, int x, int y) {
    }

    public void entity(EntityRenderState stan, float skala, Vector3f przesuniecie, Quaternionf obrot,
                       Quaternionf obrotKamery, int x0, int y0, int x1, int y1) {
    }

    /** Hak startu: napisy narysowane od ostatniego wywołania (lista jest czyszczona). */
    public List<Napis> zabierzNapisy() {
        List<Napis> wynik = new ArrayList<>(napisy);
        napisy.clear();
        return wynik;
    }

    /** Hak testów: tekstury blitów od ostatniego wywołania (lista jest czyszczona). */
    public List<Identifier> zabierzObrazy() {
        List<Identifier> wynik = new ArrayList<>(obrazy);
        obrazy.clear();
        return wynik;
    }

    private void zapisz(String tekst, int x, int y, int kolor) {
        // Tekst z zerową alfą jest niewidoczny i nie trafia na ekran.
        if ((kolor >>> 24) == 0) return;
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        int[] r = przyciecia.peek();
        napisy.add(new Napis(p.x, p.y, tekst, kolor, r == null ? null : r.clone()));
    }

    /**
     * Jeden narysowany tekst: pozycja w jednostkach GUI po przekształceniu, kolor ARGB
     * i przycięcie {x0, y0, x1, y1} aktywne w chwili rysowania (null, gdy brak).
     */
    public record Napis(float x, float y, String tekst, int kolor, int[] przyciecie) {
        @Override
        public String toString() { return Math.round(x) + "," + Math.round(y) + " " + tekst; }
    }
}
