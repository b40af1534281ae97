/*
 * Turns a Blockbench project JSON into a flat skeleton and a quad list, then poses and draws it.
 * The static factory z walks the outliner through the private Budowa buffer. Budowa appends bones
 * in pre-order, so every parent index is smaller than its children's. It stores each face as a
 * 23-float quad relative to its bone's pivot, grouped by texture index. After loading, macierze
 * turns a Poza into one matrix per bone in a single forward pass, and rysuj multiplies each stored
 * quad by its bone's matrix and emits four vertices per quad.
 */
package pl.talmelix.animacje;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Odtwarza wymiary i animację bezpośrednio z projektu Blockbencha (JSON).
 *
 * <p>Hierarchia kości, kształty i animacje pochodzą z pliku projektu. Podczas
 * wczytania hierarchia jest spłaszczana do tablic (punkt obrotu, obrót bazowy,
 * rodzic), a geometria zapisywana względem punktu obrotu swojej kości.
 */
public final class ModelBb {
    /** Nazwy kości; indeks 0 to korzeń, kolejne to grupy z outlinera. */
    public final String[] nazwy;
    /** Indeks rodzica dla każdej kości, -1 dla korzenia. */
    final int[] rodzic;
    /** Punkty obrotu (origin) kości, trzy wartości zmiennoprzecinkowe na kość. */
    final float[] pivot;
    /** Stała bazowa rotacji kości. */
    final float[] obrotBazowy;
    /** Najniższy punkt geometrii w układzie kości. */
    final float[] dolKosci;
    /** Geometria wyrównana do kości, pogrupowana według identyfikatora tekstury. */
    final Map<String, Sciany> sciany;
    /** Animacje wymienione w pliku projektu. */
    public final List<Animacja> animacje;
    /** Najwyższy punkt modelu. */
    public final float gora;
    /** Najniższy punkt modelu. */
    public final float dol;
    /** Plik w formacie starszym niż 5: odwrócony znak pozycji X oraz obrotów X i Y. */
    final boolean staraKonwencja;
    /** Model w formacie java (Java Block/Item). */
    public final boolean blokowy;

    /** Pozycje obserwatora z wariantu Java Block/Item: kontekst -> 9 wartości. */
    private final Map<String, float[]> display;

    /** Ściany wyrównane do kości dla jednego identyfikatora tekstury. */
    static final class Sciany {
        /**
         * Number of quads stored; only the first ile entries of kosc and dane hold data, the rest
         * is spare capacity.
         */
        int ile;
        /**
         * Bone index for each quad, which rysuj uses to pick the matrix from the array produced by
         * macierze.
         */
        int[] kosc = new int[64];
        /**
         * Quad data, 23 floats each: four vertices of x, y, z, u, v at offsets 0, 5, 10 and 15,
         * then the face normal at 20 to 22.
         */
        float[] dane = new float[64 * 23];

        /**
         * Appends one quad for bone k, copying the first 23 floats of q. When full, both arrays
         * double together, so 64 quads grow to room for 128 and dane to 128 * 23 floats.
         */
        void dodaj(int k, float[] q) {
            if (ile == kosc.length) {
                kosc = Arrays.copyOf(kosc, ile * 2);
                dane = Arrays.copyOf(dane, ile * 2 * 23);
            }
            kosc[ile] = k;
            System.arraycopy(q, 0, dane, ile * 23, 23);
            ile++;
        }
    }

    /**
     * Keeps the arrays and maps as given without copying them; only z calls it, after the build
     * buffer is flattened.
     */
    private ModelBb(String[] nazwy, int[] rodzic, float[] pivot, float[] obrotBazowy, float[] dolKosci,
            Map<String, Sciany> sciany, List<Animacja> animacje, float gora, float dol, boolean staraKonwencja,
            boolean blokowy, Map<String, float[]> display) {
        this.staraKonwencja = staraKonwencja;
        this.blokowy = blokowy;
        this.display = display;
        this.nazwy = nazwy;
        this.rodzic = rodzic;
        this.pivot = pivot;
        this.obrotBazowy = obrotBazowy;
        this.dolKosci = dolKosci;
        this.sciany = sciany;
        this.animacje = animacje;
        this.gora = gora;
        this.dol = dol;
    }

    /** Liczba kości razem z korzeniem. */
    public int kosci() {
        return nazwy.length;
    }

    /** Tablica 9 wartości pozycji obserwatora ({rotation, translation, scale}) albo null. */
    public float[] display(String kontekst) {
        // Returns the stored array itself, so writes by the caller change this model's values;
        // unknown contexts and models without a display section give null.
        return display.get(kontekst);
    }

    /** Zwraca nazwaną animację projektu. */
    public Animacja animacja(String nazwa) {
        // Null or empty names return null at once; otherwise the first animation whose name
        // matches, ignoring case, wins in list order.
        if (nazwa == null || nazwa.isEmpty()) {
            return null;
        }
        for (Animacja a : animacje) {
            if (a.nazwa.equalsIgnoreCase(nazwa)) {
                return a;
            }
        }
        return null;
    }

    /** Identyfikatory tekstur, dla których model ma ściany. */
    public Set<String> klucze() {
        // Keys are texture indices written as decimal strings, such as "0" or "2", the same
        // strings rysuj passes to its predicate.
        return sciany.keySet();
    }

    /**
     * Odnajduje kość, sprawdzając grupy fragmentów nazw po kolei; pierwsza grupa,
     * której wszystkie fragmenty pasują do jakiejś kości, wygrywa.
     */
    public int kosc(String[]... grupy) {
        // Groups are tried in argument order; a later group is consulted only when no bone matches
        // every fragment of the earlier ones.
        for (String[] g : grupy) {
            int najlepsza = -1;
            // Starts at 1, so the root is never returned.
            for (int i = 1; i < nazwy.length; i++) {
                // Names are lowercased and stripped of underscores, dots and spaces, so "R_Arm"
                // becomes "rarm". Fragments are compared as given, so they must already be
                // lowercase and free of those characters to match.
                String n = nazwy[i].toLowerCase(Locale.ROOT).replace("_", "").replace(".", "").replace(" ", "");
                boolean ok = true;
                for (String s : g) ok &= n.contains(s);
                // Preferuj najkrótszą pasującą nazwę, by r_arm nie trafiał na r_arm2.
                if (ok && (najlepsza < 0 || nazwy[i].length() < nazwy[najlepsza].length())) {
                    najlepsza = i;
                }
            }
            if (najlepsza >= 0) return najlepsza;
        }
        // No group matched any non-root bone.
        return -1;
    }

    /**
     * Buduje model z danych eksportu Blockbencha.
     *
     * <p>Czyta rozdzielczość tekstur, drzewo outlinera z aliasami grup, kostki
     * i siatki oraz nazwane animacje. Wierzchołki zapisywane są względem punktu
     * obrotu kości, więc macierze trzymają tylko pozycję, obrót i skalę.
     */
    public static ModelBb z(JsonObject j) {
        // Project-wide texture size is 16 by 16 unless the resolution object gives width or
        // height; it is the fallback for each texture's UV size.
        float resW = 16, resH = 16;
        if (j.has("resolution") && j.get("resolution").isJsonObject()) {
            JsonObject r = j.getAsJsonObject("resolution");
            if (r.has("width")) resW = r.get("width").getAsFloat();
            if (r.has("height")) resH = r.get("height").getAsFloat();
        }

        // Formaty uv_width/uv_height należą do pojedynczej tekstury; elementy odwołują
        // się do ich tablicy i modele atlasowe zachowują właściwą skalę.
        List<float[]> uvTekstur = new ArrayList<>();
        Map<String, Integer> teksturaPoUuid = new HashMap<>();
        if (j.has("textures") && j.get("textures").isJsonArray()) {
            JsonArray t = j.getAsJsonArray("textures");
            for (int i = 0; i < t.size(); i++) {
                JsonObject o = t.get(i).getAsJsonObject();
                float w = o.has("uv_width") ? o.get("uv_width").getAsFloat() : resW;
                float h = o.has("uv_height") ? o.get("uv_height").getAsFloat() : resH;
                // Zero or negative sizes fall back to the project resolution, so the UV division
                // below never divides by them.
                uvTekstur.add(new float[]{w > 0 ? w : resW, h > 0 ? h : resH});
                // Maps a texture uuid to its position in the list, which faces may reference
                // instead of a numeric index.
                if (o.has("uuid")) teksturaPoUuid.put(o.get("uuid").getAsString(), i);
            }
        }
        // With no textures, one entry at project resolution keeps the clamped lookups in kostka
        // and siatka in range.
        if (uvTekstur.isEmpty()) uvTekstur.add(new float[]{resW, resH});

        Map<String, JsonObject> elementy = new HashMap<>();
        if (j.has("elements")) {
            for (JsonElement e : j.getAsJsonArray("elements")) {
                JsonObject o = e.getAsJsonObject();
                // Elements without a uuid are not collected, so neither the outliner nor the
                // leftover pass below can place them.
                if (o.has("uuid")) elementy.put(o.get("uuid").getAsString(), o);
            }
        }
        // Dane grup mogą być w osobnej tablicy groups albo bezpośrednio w outlinerze.
        Map<String, JsonObject> grupy = new HashMap<>();
        if (j.has("groups") && j.get("groups").isJsonArray()) {
            for (JsonElement e : j.getAsJsonArray("groups")) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("uuid")) grupy.put(o.get("uuid").getAsString(), o);
            }
        }

        Budowa b = new Budowa(uvTekstur, teksturaPoUuid);
        // The root keeps a null uuid and a zero pivot, so top-level bones translate by their
        // absolute pivot in macierze.
        b.kosc("", -1, new float[3], new float[3], null); // indeks 0: korzeń bez ruchu
        // Holds element uuids already placed by the outliner, so each element is attached to one
        // bone at most.
        Set<String> uzyte = new HashSet<>();
        if (j.has("outliner") && j.get("outliner").isJsonArray()) {
            for (JsonElement e : j.getAsJsonArray("outliner")) b.wezel(e, 0, elementy, grupy, uzyte);
        }
        // Element spoza outlinera jest dopisywany do korzenia.
        for (Map.Entry<String, JsonObject> e : elementy.entrySet()) {
            // Leftover elements are visited in hash map order, so their quads do not follow file
            // order.
            if (!uzyte.contains(e.getKey())) b.element(e.getValue(), 0);
        }

        // Flattens the parallel build lists into arrays indexed by bone, three floats per bone for
        // pivot and rotation.
        int n = b.nazwy.size();
        String[] nazwy = b.nazwy.toArray(String[]::new);
        int[] rodzic = b.rodzic.stream().mapToInt(Integer::intValue).toArray();
        float[] pivot = new float[n * 3], obrot = new float[n * 3], dolKosci = new float[n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(b.pivot.get(i), 0, pivot, i * 3, 3);
            System.arraycopy(b.obrot.get(i), 0, obrot, i * 3, 3);
            dolKosci[i] = b.dolKosci.get(i);
        }

        // Lookup tables for animation targets; the root at index 0 is left out of both.
        Map<String, Integer> poUuid = new HashMap<>(), poNazwie = new HashMap<>();
        for (int i = 1; i < n; i++) {
            // Nazwy grup mogą się powtarzać; UUID je rozróżnia.
            if (b.uuid.get(i) != null) poUuid.put(b.uuid.get(i), i);
            // With duplicate names, the first bone in outliner order keeps the name.
            poNazwie.putIfAbsent(nazwy[i], i);
        }
        List<Animacja> animacje = new ArrayList<>();
        if (j.has("animations") && j.get("animations").isJsonArray()) {
            for (JsonElement e : j.getAsJsonArray("animations")) {
                // An animation that throws while parsing is dropped, and the others still load.
                try {
                    animacje.add(Animacja.z(e.getAsJsonObject(), poUuid, poNazwie, n));
                } catch (RuntimeException ignored) {
                }
            }
        }
        JsonObject meta = j.has("meta") && j.get("meta").isJsonObject() ? j.getAsJsonObject("meta") : new JsonObject();
        // Files with no meta, no format_version or an unparsable one are treated as the old
        // convention.
        boolean stara = true;
        try {
            if (meta.has("format_version")) {
                // The regex keeps the leading number, so "4.10" parses as 4.1 and counts as old,
                // while "5.0" does not.
                stara = Float.parseFloat(meta.get("format_version").getAsString().replaceAll("^(\\d+(\\.\\d+)?).*", "$1")) < 5f;
            }
        } catch (RuntimeException ignored) {
        }
        // A missing model_format reads as "free", which does not start with "java", so such models
        // are not blokowy.
        String format = meta.has("model_format") ? meta.get("model_format").getAsString() : "free";
        boolean blokowy = format.startsWith("java");
        // With no geometry at all, the sentinel bounds are replaced by a top of 32 and a bottom of
        // 0.
        return new ModelBb(nazwy, rodzic, pivot, obrot, dolKosci, b.sciany, List.copyOf(animacje),
                b.gora == -Float.MAX_VALUE ? 32 : b.gora, b.dol == Float.MAX_VALUE ? 0 : b.dol, stara, blokowy,
                display(j));
    }

    /**
     * Reads the display section into a context-to-9-floats table: rotation, translation and scale
     * in that order, with 0, 0 and 1 for absent fields.
     */
    private static Map<String, float[]> display(JsonObject j) {
        Map<String, float[]> d = new HashMap<>();
        if (j.has("display") && j.get("display").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("display").entrySet()) {
                try {
                    // A malformed context, such as an array shorter than three, throws here or
                    // below and is skipped whole, with no partial entry.
                    JsonObject o = e.getValue().getAsJsonObject();
                    float[] t = {0, 0, 0, 0, 0, 0, 1, 1, 1};
                    String[] pola = {"rotation", "translation", "scale"};
                    for (int i = 0; i < 3; i++) {
                        if (o.has(pola[i])) {
                            JsonArray a = o.getAsJsonArray(pola[i]);
                            for (int k = 0; k < 3; k++) t[i * 3 + k] = a.get(k).getAsFloat();
                        }
                    }
                    d.put(e.getKey(), t);
                } catch (RuntimeException ignored) {
                }
            }
            return Map.copyOf(d);
        }
        return d;
    }

    /** Mutowalny bufor wczytywania używany przed utworzeniem ModelBb. */
    private static final class Budowa {
        /**
         * Parallel lists indexed by bone number; every kosc call appends to all six, so they
         * always have equal length.
         */
        final List<String> nazwy = new ArrayList<>();
        final List<String> uuid = new ArrayList<>();
        final List<Integer> rodzic = new ArrayList<>();
        final List<float[]> pivot = new ArrayList<>(), obrot = new ArrayList<>();
        final List<Float> dolKosci = new ArrayList<>();
        /**
         * Insertion-ordered, so texture groups are drawn in the order their first face appeared.
         */
        final Map<String, Sciany> sciany = new LinkedHashMap<>();
        final List<float[]> uvTekstur;
        final Map<String, Integer> teksturaPoUuid;
        /**
         * Sentinels meaning no vertex seen yet; z replaces them when they survive the whole build.
         */
        float gora = -Float.MAX_VALUE, dol = Float.MAX_VALUE;

        Budowa(List<float[]> uvTekstur, Map<String, Integer> teksturaPoUuid) {
            this.uvTekstur = uvTekstur;
            this.teksturaPoUuid = teksturaPoUuid;
        }

        /**
         * Appends a bone and returns its index. The bottom starts at Float.MAX_VALUE, which
         * dolKosci reads as no geometry.
         */
        int kosc(String nazwa, int r, float[] p, float[] o, String id) {
            nazwy.add(nazwa);
            rodzic.add(r);
            pivot.add(p);
            obrot.add(o);
            uuid.add(id);
            dolKosci.add(Float.MAX_VALUE);
            return nazwy.size() - 1;
        }

        void wezel(JsonElement e, int r, Map<String, JsonObject> elementy, Map<String, JsonObject> grupy,
                   Set<String> uzyte) {
            // A bare string child is an element uuid; unknown uuids are ignored, and uzyte stops
            // an element from being added twice.
            if (e.isJsonPrimitive()) {
                String id = e.getAsString();
                JsonObject el = elementy.get(id);
                if (el != null && uzyte.add(id)) element(el, r);
                return;
            }
            if (!e.isJsonObject()) return;
            JsonObject g = e.getAsJsonObject();
            String id = g.has("uuid") ? g.get("uuid").getAsString() : null;
            // Group properties come from the groups array when the uuid is listed there, otherwise
            // from the outliner node itself; children are always read from the outliner node.
            JsonObject dane = id != null && grupy.containsKey(id) ? grupy.get(id) : g;
            // A non-exported group returns before adding itself, so its whole subtree, elements
            // included, is left out.
            if (dane.has("export") && !dane.get("export").getAsBoolean()) {
                pomin(g, uzyte);
                return;
            }
            // The bone is appended before its children, which gives them larger indices than k, as
            // the single pass in macierze requires.
            int k = kosc(dane.has("name") ? dane.get("name").getAsString() : "kosc", r,
                    trzy(dane, "origin", 0f), trzy(dane, "rotation", 0f), id);
            if (g.has("children")) {
                for (JsonElement d : g.getAsJsonArray("children")) wezel(d, k, elementy, grupy, uzyte);
            }
        }

        private static void pomin(JsonElement e, Set<String> uzyte) {
            if (e.isJsonPrimitive()) {
                uzyte.add(e.getAsString());
            } else if (e.isJsonObject() && e.getAsJsonObject().has("children")) {
                for (JsonElement d : e.getAsJsonObject().getAsJsonArray("children")) pomin(d, uzyte);
            }
        }

        void element(JsonObject el, int k) {
            // Hidden and non-exported elements produce no quads and leave the bounds unchanged.
            if (el.has("export") && !el.get("export").getAsBoolean()) return;
            if (el.has("visibility") && !el.get("visibility").getAsBoolean()) return;
            String typ = el.has("type") ? el.get("type").getAsString() : "cube";
            float[] origin = trzy(el, "origin", 0f), rot = trzy(el, "rotation", 0f);
            // Obrót elementu wokół jego origin (kolejność ZYX), wynik względem punktu obrotu kości.
            float[] pk = pivot.get(k);
            // JOML applies these right to left: a point is moved so the element origin is at zero,
            // rotated about X, then Y, then Z, and finally shifted by origin minus the bone pivot.
            // With origin (8, 0, 8), the same pivot and no rotation, corner (0, 0, 0) ends at (-8,
            // 0, -8).
            Matrix4f m = new Matrix4f()
                    .translate(origin[0] - pk[0], origin[1] - pk[1], origin[2] - pk[2])
                    .rotateZ((float) Math.toRadians(rot[2]))
                    .rotateY((float) Math.toRadians(rot[1]))
                    .rotateX((float) Math.toRadians(rot[0]))
                    .translate(-origin[0], -origin[1], -origin[2]);
            // Types other than cube and mesh add nothing.
            if ("cube".equals(typ)) kostka(el, k, m);
            else if ("mesh".equals(typ)) siatka(el, k, m, origin);
        }

        private void kostka(JsonObject el, int k, Matrix4f m) {
            // A cube missing from, to or faces adds nothing.
            if (!el.has("from") || !el.has("to") || !el.has("faces")) return;
            float inf = el.has("inflate") ? el.get("inflate").getAsFloat() : 0f;
            float[] f = trzy(el, "from", 0f), t = trzy(el, "to", 0f);
            // Min and max make the box valid even when from exceeds to, and inflate grows it on
            // every side: from (0,0,0), to (4,8,4) and inflate 0.5 give a at (-0.5,-0.5,-0.5) and
            // b at (4.5,8.5,4.5).
            Vector3f a = new Vector3f(Math.min(f[0], t[0]) - inf, Math.min(f[1], t[1]) - inf, Math.min(f[2], t[2]) - inf);
            Vector3f b = new Vector3f(Math.max(f[0], t[0]) + inf, Math.max(f[1], t[1]) + inf, Math.max(f[2], t[2]) + inf);
            for (Map.Entry<String, JsonElement> fe : el.getAsJsonObject("faces").entrySet()) {
                JsonObject s = fe.getValue().getAsJsonObject();
                float[][] rogi = rogi(fe.getKey(), a, b);
                Integer tx = tekstura(s);
                // Faces with an unknown direction, no usable texture or no uv are skipped.
                if (rogi == null || tx == null || !s.has("uv")) continue;
                JsonArray uv = s.getAsJsonArray("uv");
                // Indices past the end of the texture list use the last entry's UV size.
                float[] uvt = uvTekstur.get(Math.min(tx, uvTekstur.size() - 1));
                // UV pixels become 0 to 1 by dividing by the texture's size: uv [0, 0, 4, 8] on 16
                // by 16 gives u1 0, v1 0, u2 0.25 and v2 0.5.
                float u1 = uv.get(0).getAsFloat() / uvt[0], v1 = uv.get(1).getAsFloat() / uvt[1];
                float u2 = uv.get(2).getAsFloat() / uvt[0], v2 = uv.get(3).getAsFloat() / uvt[1];
                int obrotUv = s.has("rotation") ? s.get("rotation").getAsInt() : 0;
                float[] q = new float[23];
                for (int i = 0; i < 4; i++) {
                    Vector3f v = m.transformPosition(new Vector3f(rogi[i][0], rogi[i][1], rogi[i][2]));
                    // Face UV rotation shifts which corner's UV each vertex takes, using integer
                    // division by 90: with rotation 90, vertex 0 takes slot 1 and gets (u1, v2).
                    int jr = (i + obrotUv / 90) % 4;
                    q[i * 5] = v.x;
                    q[i * 5 + 1] = v.y;
                    q[i * 5 + 2] = v.z;
                    q[i * 5 + 3] = (jr == 0 || jr == 1) ? u1 : u2;
                    q[i * 5 + 4] = (jr == 0 || jr == 3) ? v1 : v2;
                    granice(k, v.y);
                }
                // The face normal gets only the element's rotation, since transformDirection
                // ignores translation.
                Vector3f n = m.transformDirection(normalna(fe.getKey())).normalize();
                q[20] = n.x;
                q[21] = n.y;
                q[22] = n.z;
                // Quads are grouped by texture index as a string, the key used by klucze and
                // rysuj.
                sciany.computeIfAbsent(String.valueOf(tx), x -> new Sciany()).dodaj(k, q);
            }
        }

        private void siatka(JsonObject el, int k, Matrix4f m, float[] origin) {
            if (!el.has("vertices") || !el.has("faces")) return;
            Map<String, Vector3f> wierz = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject("vertices").entrySet()) {
                JsonArray a = e.getValue().getAsJsonArray();
                // Mesh vertices are stored relative to the element origin; adding it here lets m
                // treat them like cube corners, which are already in model space.
                wierz.put(e.getKey(), new Vector3f(a.get(0).getAsFloat() + origin[0], a.get(1).getAsFloat() + origin[1], a.get(2).getAsFloat() + origin[2]));
            }
            for (Map.Entry<String, JsonElement> fe : el.getAsJsonObject("faces").entrySet()) {
                JsonObject s = fe.getValue().getAsJsonObject();
                Integer tx = tekstura(s);
                if (tx == null || !s.has("vertices") || !s.has("uv")) continue;
                JsonArray vs = s.getAsJsonArray("vertices");
                // Only triangles and quads are kept; larger polygons are dropped.
                if (vs.size() < 3 || vs.size() > 4) continue;
                JsonObject uv = s.getAsJsonObject("uv");
                float[] uvt = uvTekstur.get(Math.min(tx, uvTekstur.size() - 1));
                List<String> klucze = new ArrayList<>();
                for (JsonElement v : vs) klucze.add(v.getAsString());
                // A face that names a vertex not in the vertex table is skipped.
                if (!wierz.keySet().containsAll(klucze)) continue;
                Vector3f pierwszy = wierz.get(klucze.get(0)), drugi = wierz.get(klucze.get(1)), trzeci = wierz.get(klucze.get(2));
                // Unnormalized normal from the first three vertices; its direction follows their
                // winding.
                Vector3f n = new Vector3f(drugi).sub(pierwszy).cross(new Vector3f(trzeci).sub(pierwszy));
                if (klucze.size() == 4) {
                    // Wierzchołki quada sortowane kątem wokół środka ściany.
                    Vector3f c = new Vector3f();
                    for (String key : klucze) c.add(wierz.get(key));
                    c.div(4f);
                    // os1 points from the centre to the first vertex, and os2 lies at a right
                    // angle to it within the face plane. Each vertex thus gets an angle around the
                    // normal, with the first vertex at angle 0.
                    Vector3f os1 = new Vector3f(pierwszy).sub(c).normalize(), os2 = new Vector3f(n).normalize().cross(os1, new Vector3f());
                    klucze.sort(Comparator.comparingDouble(key -> {
                        Vector3f d = new Vector3f(wierz.get(key)).sub(c);
                        return Math.atan2(d.dot(os2), d.dot(os1));
                    }));
                } else {
                    klucze.add(klucze.get(2)); // ściana trójkątna staje się zdegenerowanym quadem w buforze
                }
                float[] q = new float[23];
                for (int i = 0; i < 4; i++) {
                    Vector3f v = m.transformPosition(new Vector3f(wierz.get(klucze.get(i))));
                    // A vertex without its own uv entry gets (0, 0).
                    JsonArray t = uv.has(klucze.get(i)) ? uv.getAsJsonArray(klucze.get(i)) : null;
                    q[i * 5] = v.x;
                    q[i * 5 + 1] = v.y;
                    q[i * 5 + 2] = v.z;
                    q[i * 5 + 3] = t == null ? 0 : t.get(0).getAsFloat() / uvt[0];
                    q[i * 5 + 4] = t == null ? 0 : t.get(1).getAsFloat() / uvt[1];
                    granice(k, v.y);
                }
                Vector3f nn = m.transformDirection(n).normalize();
                q[20] = nn.x;
                q[21] = nn.y;
                q[22] = nn.z;
                sciany.computeIfAbsent(String.valueOf(tx), x -> new Sciany()).dodaj(k, q);
            }
        }

        /**
         * Resolves a face's texture. An absent field gives index 0, and null or a boolean gives
         * null, so the face is skipped. A negative number gives null, any other number gives
         * itself, and a string is looked up as a texture uuid, giving null when unknown.
         */
        private Integer tekstura(JsonObject s) {
            if (!s.has("texture")) return 0;
            JsonElement t = s.get("texture");
            if (t.isJsonNull() || (t.isJsonPrimitive() && t.getAsJsonPrimitive().isBoolean())) return null;
            if (t.getAsJsonPrimitive().isNumber()) {
                int i = t.getAsInt();
                return i < 0 ? null : i;
            }
            return teksturaPoUuid.get(t.getAsString());
        }

        /**
         * Tracks the model-wide top and bottom in unrotated model space by adding back the bone
         * pivot height, and the bone's own bottom in its local space. Bone rotations and animation
         * are not applied.
         */
        private void granice(int k, float yLokalne) {
            float y = yLokalne + pivot.get(k)[1];
            gora = Math.max(gora, y);
            dol = Math.min(dol, y);
            dolKosci.set(k, Math.min(dolKosci.get(k), yLokalne));
        }
    }

    /**
     * Reads three floats from an array field; a missing field, a non-array or missing trailing
     * items keep the default, so [1, 2] with default 0 gives (1, 2, 0).
     */
    private static float[] trzy(JsonObject o, String pole, float domyslna) {
        float[] t = {domyslna, domyslna, domyslna};
        if (o.has(pole) && o.get(pole).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(pole);
            for (int i = 0; i < 3 && i < a.size(); i++) t[i] = a.get(i).getAsFloat();
        }
        return t;
    }

    /** Cztery rogi ściany sześcianu w kolejności odpowiadającej uv=[u1,v1,u2,v2]. */
    private static float[][] rogi(String kierunek, Vector3f a, Vector3f b) {
        // Corner i pairs with UV slot i as set in kostka: 0 is (u1, v1), 1 is (u1, v2), 2 is (u2,
        // v2) and 3 is (u2, v1); unknown face names give null.
        return switch (kierunek) {
            case "north" -> new float[][]{{b.x, b.y, a.z}, {b.x, a.y, a.z}, {a.x, a.y, a.z}, {a.x, b.y, a.z}};
            case "south" -> new float[][]{{a.x, b.y, b.z}, {a.x, a.y, b.z}, {b.x, a.y, b.z}, {b.x, b.y, b.z}};
            case "east" -> new float[][]{{b.x, b.y, b.z}, {b.x, a.y, b.z}, {b.x, a.y, a.z}, {b.x, b.y, a.z}};
            case "west" -> new float[][]{{a.x, b.y, a.z}, {a.x, a.y, a.z}, {a.x, a.y, b.z}, {a.x, b.y, b.z}};
            case "up" -> new float[][]{{a.x, b.y, a.z}, {a.x, b.y, b.z}, {b.x, b.y, b.z}, {b.x, b.y, a.z}};
            case "down" -> new float[][]{{a.x, a.y, b.z}, {a.x, a.y, a.z}, {b.x, a.y, a.z}, {b.x, a.y, b.z}};
            default -> null;
        };
    }

    private static Vector3f normalna(String kierunek) {
        // Any name other than the five listed, east included, gives +X.
        return switch (kierunek) {
            case "north" -> new Vector3f(0, 0, -1);
            case "south" -> new Vector3f(0, 0, 1);
            case "west" -> new Vector3f(-1, 0, 0);
            case "up" -> new Vector3f(0, 1, 0);
            case "down" -> new Vector3f(0, -1, 0);
            default -> new Vector3f(1, 0, 0);
        };
    }

    /**
     * Liczy macierze kości dla pozy p z opcjonalnym dodatkowym obrotem kości.
     *
     * <p>Tablica cel jest używana ponownie, gdy ma właściwą długość. Rodzic zawsze
     * poprzedza dziecko w kolejności wczytywania, więc wystarcza jedno przejście.
     */
    public Matrix4f[] macierze(Poza p, float[] dodatek, Matrix4f[] cel) {
        int n = nazwy.length;
        // A new array is made whenever the length differs from the bone count, so callers keep the
        // returned array and pass it back.
        if (cel == null || cel.length != n) {
            cel = new Matrix4f[n];
            for (int i = 0; i < n; i++) cel[i] = new Matrix4f();
        }
        for (int i = 0; i < n; i++) {
            int r = rodzic[i], o = i * 3;
            Matrix4f m = cel[i];
            // The root starts from identity; other bones copy the parent's finished matrix, which
            // is ready because parents precede children.
            if (r < 0) m.identity();
            else m.set(cel[r]);
            // Translation is the pivot relative to the parent's pivot, matching geometry stored
            // relative to its own pivot: parent pivot (0, 24, 0) and child pivot (0, 20, 2) give
            // (0, -4, 2) before the pose offset.
            float px = pivot[o], py = pivot[o + 1], pz = pivot[o + 2];
            if (r >= 0) {
                px -= pivot[r * 3];
                py -= pivot[r * 3 + 1];
                pz -= pivot[r * 3 + 2];
            }
            // Old-convention files flip X position and X and Y rotation; Z rotation and Y and Z
            // position are never flipped.
            float zn = staraKonwencja ? -1f : 1f;
            // Pose arrays are indexed like pivot, three values per bone, so they must hold at
            // least three times the bone count.
            m.translate(px + zn * p.pozycja[o], py + p.pozycja[o + 1], pz + p.pozycja[o + 2]);
            float rx = obrotBazowy[o] + zn * p.obrot[o];
            float ry = obrotBazowy[o + 1] + zn * p.obrot[o + 1];
            float rz = obrotBazowy[o + 2] + p.obrot[o + 2];
            // Obroty kości w kolejności ZYX.
            m.rotateZ((float) Math.toRadians(rz)).rotateY((float) Math.toRadians(ry)).rotateX((float) Math.toRadians(rx));
            // Dodatkowy obrót kości w kolejności YXZ, pomijany gdy zerowy.
            if (dodatek != null && (dodatek[o] != 0 || dodatek[o + 1] != 0 || dodatek[o + 2] != 0)) {
                m.rotateY((float) Math.toRadians(dodatek[o + 1]))
                        .rotateX((float) Math.toRadians(dodatek[o]))
                        .rotateZ((float) Math.toRadians(dodatek[o + 2]));
            }
            // Scale applies after all rotations, along the bone's rotated axes, and is skipped
            // when it is exactly 1 on every axis.
            if (p.skala[o] != 1f || p.skala[o + 1] != 1f || p.skala[o + 2] != 1f) {
                m.scale(p.skala[o], p.skala[o + 1], p.skala[o + 2]);
            }
        }
        return cel;
    }

    /** Przekształca punkt modelu do układu względem punktu obrotu kości k. */
    public Vector3f wKosci(int k, float x, float y, float z) {
        // Only subtracts the pivot; bone rotation and pose are not applied.
        return new Vector3f(x - pivot[k * 3], y - pivot[k * 3 + 1], z - pivot[k * 3 + 2]);
    }

    /** Najniższy punkt geometrii kości k w jej układzie, 0 gdy kość nie ma geometrii. */
    public float dolKosci(int k) {
        return dolKosci[k] == Float.MAX_VALUE ? 0 : dolKosci[k];
    }

    /**
     * Rysuje ściany modelu jako quady.
     *
     * <p>Macierze kości są łączone z macierzą p. Predykat klucze wybiera tekstury
     * do narysowania; współrzędna v jest skalowana przez vSkala i przesuwana o v0.
     */
    public void rysuj(PoseStack.Pose p, VertexConsumer vc, Matrix4f[] kosci, Predicate<String> klucze,
                      float v0, float vSkala, int swiatlo, int nakladka, int kolor) {
        // Scratch vectors are reused, so the loop allocates nothing per vertex.
        Vector3f v = new Vector3f(), n = new Vector3f();
        for (Map.Entry<String, Sciany> e : sciany.entrySet()) {
            if (!klucze.test(e.getKey())) continue;
            Sciany s = e.getValue();
            float[] d = s.dane;
            for (int q = 0; q < s.ile; q++) {
                // kosci must have at least kosci() entries, as macierze returns.
                Matrix4f m = kosci[s.kosc[q]];
                int o = q * 23;
                // The normal is rotated by the bone matrix, then renormalized because bone scale
                // changes its length; a near-zero vector is left as it is.
                m.transformDirection(n.set(d[o + 20], d[o + 21], d[o + 22]));
                float dl = n.length();
                if (dl > 1e-6f) n.div(dl);
                // Each stored quad emits exactly four vertices, so mesh triangles arrive as quads
                // with the third vertex repeated.
                for (int i = 0; i < 4; i++) {
                    int w = o + i * 5;
                    // Positions pass through the bone matrix here and through p inside addVertex.
                    m.transformPosition(v.set(d[w], d[w + 1], d[w + 2]));
                    // V is remapped as v0 + v * vSkala, so v0 0.5 and vSkala 0.5 turn a stored v
                    // of 0.2 into 0.6; U is passed unchanged.
                    vc.addVertex(p, v.x, v.y, v.z)
                            .setColor(kolor)
                            .setUv(d[w + 3], v0 + d[w + 4] * vSkala)
                            .setOverlay(nakladka)
                            .setLight(swiatlo)
                            .setNormal(p, n.x, n.y, n.z);
                }
            }
        }
    }
}
