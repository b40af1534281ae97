/*
 * Loads Blockbench Java-format JSON models from the resource manager, caches them per resource
 * path, and turns each element into a box with an optional single-axis rotation and a list of
 * UV-mapped faces. Two drawing paths share the same geometry steps: rysujPrzedmiot emits vertices
 * in block units, while rysuj maps pixel coordinates into a body-part space with flipped X and Y
 * and scaled X and Z. Both build the four corners of each face with rogi, rotate them around the
 * cube's origin, pick UV corners by the face's UV rotation and take the normal from normalna. The
 * parsed "display" section is only read back through display(kontekst).
 */
package pl.talmelix.kosmetyki;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Vector3f;

import pl.talmelix.TalmelixClient;

/**
 * Czytnik modeli Blockbench (format Java). Parsuje elementy (kostki), ich obroty,
 * ściany z UV i sekcję "display", a następnie rysuje je do VertexConsumera.
 */
public final class ModelBlockbench {

    /**
     * A face: kierunek is the JSON face key, u1..v2 the UV rectangle in texture pixels (divided by
     * 16 when drawn), obrot the UV rotation in degrees, and tekstura the texture reference without
     * '#', or "" when absent.
     */
    record Sciana(String kierunek, float u1, float v1, float u2, float v2,
                  int obrot, String tekstura) {}

    /** Kostka modelu: prostopadłościan od,do + ewentualny obrót
     *  (rotation: axis/angle/origin). */
    public record Kostka(String nazwa, Vector3f od, Vector3f doo,
                          char os, float kat, Vector3f srodek, List<Sciana> sciany) {}

    /**
     * HashMap.computeIfAbsent stores nothing when the loader returns null, so a model that failed
     * to load is read and logged again on every call.
     */
    private static final Map<Identifier, ModelBlockbench> WCZYTANE = new HashMap<>();

    public final List<Kostka> kostki;
    /** Sekcja "display" modelu: kontekst → [rot x,y,z, transl x,y,z, scale x,y,z]. */
    private final Map<String, float[]> display;

    private ModelBlockbench(List<Kostka> kostki, Map<String, float[]> display) {
        this.kostki = kostki;
        this.display = display;
    }

    /** [rot x,y,z, transl x,y,z, scale x,y,z] albo null gdy kontekst nie istnieje. */
    public float[] display(String kontekst) {
        return display.get(kontekst);
    }

    /** Środek prostopadłościanu obejmującego wszystkie kostki (px); (8,8,8) dla pustego modelu. */
    public Vector3f srodek() {
        if (kostki.isEmpty()) {
            return new Vector3f(8.0F, 8.0F, 8.0F);
        }
        Vector3f min = new Vector3f(Float.MAX_VALUE);
        Vector3f max = new Vector3f(-Float.MAX_VALUE);
        for (Kostka k : kostki) {
            min.min(k.od()).min(k.doo());
            max.max(k.od()).max(k.doo());
        }
        return min.add(max).mul(0.5F);
    }

    /** Wczytuje modele/<nazwa>.json z zasobów. Wynik jest cache'owany per plik;
     *  przy błędzie zwraca null. */
    public static ModelBlockbench wczytaj(String nazwa) {
        Identifier plik = TalmelixClient.id("modele/" + nazwa + ".json");
        // Every failure inside the loader returns null: a missing resource, malformed JSON, or a
        // model without "elements", "faces", "from" or "to". Callers must check for null.
        return WCZYTANE.computeIfAbsent(plik, sciezka -> {
            try (InputStreamReader in = new InputStreamReader(
                    Minecraft.getInstance().getResourceManager().open(sciezka),
                    StandardCharsets.UTF_8)) {
                return z(JsonParser.parseReader(in).getAsJsonObject());
            } catch (Exception e) {
                TalmelixClient.LOG.warn("Nie udało się wczytać modelu {}: {}", sciezka, e.toString());
                return null;
            }
        });
    }

    /** Parsuje JSON modelu w formacie Java. */
    static ModelBlockbench z(JsonObject json) {
        List<Kostka> kostki = new ArrayList<>();

        // If "elements" is missing, getAsJsonArray returns null and iterating it throws; wczytaj
        // catches that and returns null.
        for (JsonElement e : json.getAsJsonArray("elements")) {
            JsonObject k = e.getAsJsonObject();

            // Without a "rotation" object the angle stays 0, so the rotation matrix stays identity
            // and the default axis and origin have no effect.
            char os = 'y';
            float kat = 0.0F;
            Vector3f srodek = new Vector3f(8.0F, 8.0F, 8.0F);
            if (k.has("rotation")) {
                JsonObject r = k.getAsJsonObject("rotation");
                // Only the first character of the axis is kept; both drawing paths treat any value
                // other than 'x' or 'y' as the Z axis.
                os = r.get("axis").getAsString().charAt(0);
                kat = r.get("angle").getAsFloat();
                srodek = wektor(r.getAsJsonArray("origin"));
            }

            List<Sciana> sciany = new ArrayList<>();
            for (Map.Entry<String, JsonElement> f : k.getAsJsonObject("faces").entrySet()) {
                JsonObject s = f.getValue().getAsJsonObject();
                // A face without "uv" gets no Sciana, so it is never drawn.
                if (!s.has("uv")) {
                    continue; // ściana bez UV jest pomijana
                }
                JsonArray uv = s.getAsJsonArray("uv");
                sciany.add(new Sciana(f.getKey(),
                        uv.get(0).getAsFloat(), uv.get(1).getAsFloat(),
                        uv.get(2).getAsFloat(), uv.get(3).getAsFloat(),
                        s.has("rotation") ? s.get("rotation").getAsInt() : 0,
                        // referencja tekstury bez początkowego '#'
                        s.has("texture") ? s.get("texture").getAsString().replaceFirst("^#", "") : ""));
            }

            kostki.add(new Kostka(
                    k.has("name") ? k.get("name").getAsString() : "",
                    wektor(k.getAsJsonArray("from")), wektor(k.getAsJsonArray("to")),
                    os, kat, srodek, sciany));
        }
        // display: kontekst → 9 wartości
        Map<String, float[]> display = new HashMap<>();
        if (json.has("display") && json.get("display").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("display").entrySet()) {
                try {
                    JsonObject d = e.getValue().getAsJsonObject();
                    // Defaults are an identity transform: rotation 0, translation 0, scale 1. A
                    // field missing from JSON keeps its default, so {"scale":[2,2,2]} gives
                    // {0,0,0, 0,0,0, 2,2,2}.
                    float[] wartosci = {0,0,0, 0,0,0, 1,1,1};
                    String[] pola = {"rotation", "translation", "scale"};
                    for (int i = 0; i < 3; i++) {
                        if (d.has(pola[i])) {
                            JsonArray a = d.getAsJsonArray(pola[i]);
                            for (int j = 0; j < 3; j++) {
                                // The index i * 3 + j puts rotation at 0–2, translation at 3–5 and
                                // scale at 6–8. An array shorter than three throws, and only that
                                // context is dropped.
                                wartosci[i * 3 + j] = a.get(j).getAsFloat();
                            }
                        }
                    }
                    display.put(e.getKey(), wartosci);
                } catch (Exception ignorowany) {
                    // uszkodzony wpis display nie gubi reszty modelu
                }
            }
        }
        // Map.copyOf makes the display map read-only and rejects null keys and values, which the
        // loop above never puts in.
        return new ModelBlockbench(kostki, Map.copyOf(display));
    }

    private static Vector3f wektor(JsonArray a) {
        // Reads only the first three entries; a shorter array throws and makes the whole model
        // fail to load.
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    /** Rysuje model z x0 = 0 i bez przesunięcia. */
    public void rysuj(PoseStack.Pose p, VertexConsumer vc, int swiatlo, float y0, float skalaXZ,
                      ToDoubleFunction<Kostka> dodatkowyKat) {
        // Equivalent to the Uklad overload with x0 = 0, a zero przesun offset and the full V
        // range.
        rysuj(p, vc, swiatlo, new Uklad(0.0F, y0, skalaXZ, new float[3]), dodatkowyKat);
    }

    /** Układ rysowania: położenie, skala XZ, przesunięcie (px) oraz wycinek V tekstury. */
    public record Uklad(float x0, float y0, float skalaXZ, float[] przesun, float v0, float vSkala) {
        /**
         * With v0 = 0 and vSkala = 1 the model uses the whole texture height. The final V is v0 +
         * v / 16 * vSkala, so v0 = 0.5, vSkala = 0.5 and v = 8 give 0.75, a point in the lower
         * half.
         */
        public Uklad(float x0, float y0, float skalaXZ, float[] przesun) {
            this(x0, y0, skalaXZ, przesun, 0.0F, 1.0F);
        }
    }

    /** Rysuje model jako przedmiot (wszystkie ściany). */
    public void rysujPrzedmiot(PoseStack.Pose p, VertexConsumer vc, int swiatlo, int nakladka, float v0, float vSkala) {
        rysujPrzedmiot(p, vc, swiatlo, nakladka, v0, vSkala, t -> true);
    }

    /** Rysuje model jako przedmiot w jednostkach bloku (px / 16), tylko ściany o teksturach spełniających filtr. */
    public void rysujPrzedmiot(PoseStack.Pose p, VertexConsumer vc, int swiatlo, int nakladka, float v0, float vSkala,
                               Predicate<String> sciany) {
        for (Kostka k : kostki) {
            // The matrix stays identity for an angle of 0, so unrotated cubes skip the
            // trigonometry.
            Matrix3f obrot = new Matrix3f();
            if (k.kat() != 0.0F) {
                float rad = (float) Math.toRadians(k.kat());
                switch (k.os()) {
                    case 'x':
                        obrot.rotationX(rad);
                        break;
                    case 'y':
                        obrot.rotationY(rad);
                        break;
                    default:
                        obrot.rotationZ(rad);
                        break;
                }
            }
            // a becomes the minimum corner and b the maximum, whatever order from and to were
            // written in, which rogi relies on.
            Vector3f a = new Vector3f(k.od()).min(k.doo());
            Vector3f b = new Vector3f(k.od()).max(k.doo());
            for (Sciana s : k.sciany()) {
                float[][] rogi = rogi(s.kierunek(), a, b);
                // Unknown face keys give null corners and are skipped; the filter receives the
                // texture reference, which is "" for faces without one.
                if (rogi != null && sciany.test(s.tekstura())) {
                    // The normal is rotated with the same matrix as the corners, so lighting
                    // follows the tilted face.
                    Vector3f n = obrot.transform(normalna(s.kierunek()));
                    for (int i = 0; i < 4; i++) {
                        // Rotation is around the cube's origin: shift the corner so the origin is
                        // at zero, rotate, then shift back.
                        Vector3f v = new Vector3f(rogi[i][0], rogi[i][1], rogi[i][2]).sub(k.srodek());
                        obrot.transform(v).add(k.srodek());
                        // obrót UV ściany o wielokrotność 90°
                        int j = (i + s.obrot() / 90) % 4;
                        float u = j != 0 && j != 1 ? s.u2() : s.u1();
                        float w = j != 0 && j != 3 ? s.v2() : s.v1();
                        // Positions and U are divided by 16, turning model pixels into block units
                        // and pixel UVs into the 0–1 range.
                        vc.addVertex(p, v.x / 16.0F, v.y / 16.0F, v.z / 16.0F).setColor(-1)
                                .setUv(u / 16.0F, v0 + w / 16.0F * vSkala).setOverlay(nakladka).setLight(swiatlo)
                                .setNormal(p, n.x, n.y, n.z);
                    }
                }
            }
        }
    }

    /** Rysuje model w danym układzie (wszystkie ściany). */
    public void rysuj(PoseStack.Pose p, VertexConsumer vc, int swiatlo, Uklad uklad,
                      ToDoubleFunction<Kostka> dodatkowyKat) {
        rysuj(p, vc, swiatlo, uklad, dodatkowyKat, t -> true);
    }

    /**
     * Rysuje model w układzie części ciała: oś X i Y odwrócone, X i Z skalowane
     * wokół środka 8px; do kąta każdej kostki dodawany jest dodatkowyKat.
     */
    public void rysuj(PoseStack.Pose p, VertexConsumer vc, int swiatlo, Uklad uklad,
                      ToDoubleFunction<Kostka> dodatkowyKat, Predicate<String> sciany) {
        float skalaXZ = uklad.skalaXZ();
        float y0 = uklad.y0();
        float x0 = uklad.x0();
        float[] przes = uklad.przesun();
        for (Kostka k : kostki) {
            // The caller's extra angle is added around the cube's own axis, so a cube can be
            // animated on its own. A cube with angle 0 and a non-zero extra angle rotates around
            // the default origin (8,8,8) and axis 'y'.
            float kat = k.kat() + (float) dodatkowyKat.applyAsDouble(k);
            Matrix3f obrot = new Matrix3f();
            if (kat != 0.0F) {
                float rad = (float) Math.toRadians(kat);
                switch (k.os()) {
                    case 'x':
                        obrot.rotationX(rad);
                        break;
                    case 'y':
                        obrot.rotationY(rad);
                        break;
                    default:
                        obrot.rotationZ(rad);
                        break;
                }
            }
            Vector3f a = new Vector3f(k.od()).min(k.doo());
            Vector3f b = new Vector3f(k.od()).max(k.doo());
            for (Sciana s : k.sciany()) {
                float[][] rogi = rogi(s.kierunek(), a, b);
                if (rogi != null && sciany.test(s.tekstura())) {
                    Vector3f n = obrot.transform(normalna(s.kierunek()));
                    for (int i = 0; i < 4; i++) {
                        Vector3f v = new Vector3f(rogi[i][0], rogi[i][1], rogi[i][2]).sub(k.srodek());
                        // przesun is added after rotation, in model pixels, before the mapping
                        // into body-part space below.
                        obrot.transform(v).add(k.srodek()).add(przes[0], przes[1], przes[2]);
                        // X is mirrored around 8 px, scaled and shifted by x0; Y is flipped down
                        // from y0; Z is centred on 8 px and scaled. Example: v = (10,4,8), x0 = 0,
                        // y0 = 12.2, skalaXZ = 1.13 gives x = -2.26, y = 8.2, z = 0.
                        float x = x0 + (8.0F - v.x) * skalaXZ;
                        float y = y0 - v.y;
                        float z = (v.z - 8.0F) * skalaXZ;
                        int j = (i + s.obrot() / 90) % 4;
                        float u = j != 0 && j != 1 ? s.u2() : s.u1();
                        float w = j != 0 && j != 3 ? s.v2() : s.v1();
                        // Normal X and Y are negated to match the flipped position axes, while Z
                        // keeps its sign.
                        vc.addVertex(p, x, y, z).setColor(-1).setUv(u / 16.0F, uklad.v0() + w / 16.0F * uklad.vSkala())
                                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(swiatlo).setNormal(p, -n.x, -n.y, n.z);
                    }
                }
            }
        }
    }

    /** Cztery rogi ściany w danym kierunku albo null dla nieznanego kierunku. */
    private static float[][] rogi(String kierunek, Vector3f a, Vector3f b) {
        // The order of corners matters: corner i is paired with a UV corner by the j index in the
        // drawing methods, so reordering a row rotates or mirrors the texture on that face.
        float[][] rogi;
        switch (kierunek) {
            case "down":
                rogi = new float[][]{{a.x, a.y, b.z}, {a.x, a.y, a.z}, {b.x, a.y, a.z}, {b.x, a.y, b.z}};
                break;
            case "up":
                rogi = new float[][]{{a.x, b.y, a.z}, {a.x, b.y, b.z}, {b.x, b.y, b.z}, {b.x, b.y, a.z}};
                break;
            case "north":
                rogi = new float[][]{{b.x, b.y, a.z}, {b.x, a.y, a.z}, {a.x, a.y, a.z}, {a.x, b.y, a.z}};
                break;
            case "south":
                rogi = new float[][]{{a.x, b.y, b.z}, {a.x, a.y, b.z}, {b.x, a.y, b.z}, {b.x, b.y, b.z}};
                break;
            case "west":
                rogi = new float[][]{{a.x, b.y, a.z}, {a.x, a.y, a.z}, {a.x, a.y, b.z}, {a.x, b.y, b.z}};
                break;
            case "east":
                rogi = new float[][]{{b.x, b.y, b.z}, {b.x, a.y, b.z}, {b.x, a.y, a.z}, {b.x, b.y, a.z}};
                break;
            default:
                rogi = null;
                break;
        }
        return rogi;
    }

    /** Normalna ściany; nieznany kierunek traktowany jak "east". */
    private static Vector3f normalna(String kierunek) {
        // The fallback to east is never reached from the drawing methods, since they call normalna
        // only after rogi has returned corners for a known direction.
        Vector3f normalna;
        switch (kierunek) {
            case "down":
                normalna = new Vector3f(0.0F, -1.0F, 0.0F);
                break;
            case "up":
                normalna = new Vector3f(0.0F, 1.0F, 0.0F);
                break;
            case "north":
                normalna = new Vector3f(0.0F, 0.0F, -1.0F);
                break;
            case "south":
                normalna = new Vector3f(0.0F, 0.0F, 1.0F);
                break;
            case "west":
                normalna = new Vector3f(-1.0F, 0.0F, 0.0F);
                break;
            default:
                normalna = new Vector3f(1.0F, 0.0F, 0.0F);
                break;
        }
        return normalna;
    }
}
