/*
 * Turns a player's body into golden petals that spiral up, settle into a crest image and then blow
 * away. The first start call loads the PNG crest once, samples it into a 40×40 grid of filled
 * cells and creates the crest render types; these are shared static state. Each start then seeds
 * 260 petals from random points inside the player model's cubes, giving each a crest cell, and
 * stores them in a Stan on p.stan. tick plays sound cues at fixed times. rysuj needs that Stan in
 * place: each frame it blends every petal from its spiral path to its crest spot, then adds wind
 * drift, and draws the body, petals, crest, glow, highlights and sparkles.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.talmelix.TalmelixClient;
import pl.talmelix.kosmetyki.TeksturaHd;
import pl.talmelix.render.Bufory;

/**
 * <b>Metamorfoza w lilie</b>.
 *
 * Ciało rozsypuje się w złote płatki, które spiralą wznoszą się nad miejsce
 * zdarzenia, układają w herb wczytany z pliku PNG, a potem rozwiewają się na
 * wietrze.
 */
final class Lilie {
	/** Czas trwania całego efektu w milisekundach. */
	static final long ZYCIE = 5100L;

	private static final long ROZSYPUJE_DO = 700L;
	/** Od kiedy płatki płyną ku herbowi. */
	private static final long DO_HERBU_OD = 1750L;
	/**
	 * The crest texture fades in between HERB_OD and HERB_PELNY, and the bell cue in tick fires at
	 * HERB_OD.
	 */
	private static final long HERB_OD = 2600L;
	private static final long HERB_PELNY = 3200L;
	/** Herb się rozpływa. */
	private static final long ROZPLYWA_OD = 3800L;
	/**
	 * The crest fades out between ROZPLYWA_OD and ROZPLYWA_DO; each petal starts blowing away at
	 * ROZPLYWA_OD plus up to 450 ms.
	 */
	private static final long ROZPLYWA_DO = 4600L;

	/** Liczba płatków. */
	private static final int PLATKI = 260;
	/** Rozpiętość herbu w blokach. */
	private static final float HERB = 4.2F;
	/** Wysokość środka herbu nad pozycją gracza. */
	private static final float HERB_Y = 3.9F;

	/**
	 * kolor grades each petal from CIEMNE through ZLOTO to JASNE along its length; BLASK colours
	 * highlights and sheen, and POSWIATA colours glows.
	 */
	private static final int ZLOTO = 0xF2C94C;
	private static final int CIEMNE = 0xA8741C;
	private static final int JASNE = 0xFFEBA6;
	private static final int BLASK = 0xFFF6D6;
	private static final int POSWIATA = 0xFFC447;

	/** Kierunek światła, względem którego cieniowane są płatki. */
	private static final Vector3f SLONCE = new Vector3f(0.3F, 1.0F, 0.45F).normalize();

	/**
	 * The same resource is bound as the crest texture and also read again as an image to find the
	 * filled cells.
	 */
	private static final Identifier PLIK = TalmelixClient.id("textures/zabojstwa/herb_zloty.png");

	/** Środki pełnych komórek herbu w UV pliku, parami (u, v). */
	private static float[] miejsca;

	/**
	 * Both types are built lazily in herb() around the same texture and stay null until the first
	 * start.
	 */
	private static RenderType herbSzklo;
	private static RenderType herbSwiatlo;

	/**
	 * Both pipelines use the position-tex-color shaders, the same depth comparison and no culling;
	 * they differ only in the blend function passed in.
	 */
	private static RenderPipeline potok(String nazwa, BlendFunction miesz) {
		return RenderPipelines.register(RenderPipeline.builder()
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
				.withLocation(TalmelixClient.id("pipeline/" + nazwa))
				.withVertexShader("core/position_tex_color")
				.withFragmentShader("core/position_tex_color")
				.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
				.withColorTargetState(new ColorTargetState(miesz))
				.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
				.withCull(false)
				.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.build());
	}

	/**
	 * These run during class initialisation, so the pipelines are registered once when the class
	 * is first used.
	 */
	private static final RenderPipeline HERB_SZKLO = potok("herb", BlendFunction.TRANSLUCENT);
	private static final RenderPipeline HERB_SWIATLO = potok("herb_swiatlo", BlendFunction.LIGHTNING);

	/** Wczytuje herb i liczy jego pełne komórki. False: brak komórek (np. plik się nie wczytał). */
	private static boolean herb() {
		// miejsca is both a cache and a sentinel: it is non-null after the first call even if
		// loading failed, so a failed load is never retried and keeps returning false.
		if (miejsca != null) {
			return miejsca.length > 0;
		}
		// The render types are created before the image is read, so they exist even when sampling
		// throws.
		var tekstura = TeksturaHd.z(PLIK);
		herbSzklo = RenderType.create("talmelix_herb",
				RenderSetup.builder(HERB_SZKLO).withTexture("Sampler0", tekstura).createRenderSetup());
		herbSwiatlo = RenderType.create("talmelix_herb_swiatlo",
				RenderSetup.builder(HERB_SWIATLO).withTexture("Sampler0", tekstura).createRenderSetup());

		List<float[]> lista = new ArrayList<>();
		try (var in = Minecraft.getInstance().getResourceManager().open(PLIK);
				NativeImage obraz = NativeImage.read(in)) {
			int w = obraz.getWidth();
			int h = obraz.getHeight();
			// The grid is always 40×40 cells (1600 in all), whatever the image size.
			int n = 40;
			for (int cy = 0; cy < n; cy++) {
				for (int cx = 0; cx < n; cx++) {
					// dziewięć próbek z komórki; komórka jest pełna, gdy co najmniej sześć jest nieprzezroczystych
					int pelne = 0;
					for (int k = 0; k < 9; k++) {
						// Samples sit at 1/6, 1/2 and 5/6 of the cell on each axis; for cx=0, k=0
						// and a 480-pixel-wide image, x=(0.5/3)/40*480=2.
						int x = (int) ((cx + (k % 3 + 0.5F) / 3F) / n * w);
						int y = (int) ((cy + (k / 3 + 0.5F) / 3F) / n * h);
						// The top byte of the pixel is tested as alpha, and Math.min keeps rounded
						// coordinates inside the image.
						if (obraz.getPixel(Math.min(w - 1, x), Math.min(h - 1, y)) >>> 24 > 128)
							pelne++;
					}
					if (pelne < 6) {
						continue;
					}
					// The stored value is the cell centre in UV; for example cx=0 gives
					// u=0.5/40=0.0125.
					lista.add(new float[] { (cx + 0.5F) / n, (cy + 0.5F) / n });
				}
			}
		} catch (Exception e) {
			// Any failure is logged and not rethrown; cells found before it stay in the list.
			TalmelixClient.LOG.warn("Herb do efektu lilii się nie wczytał: {}", e.toString());
		}
		// The pairs are flattened to u0, v0, u1, v1 and so on; an empty list yields a zero-length
		// array.
		miejsca = new float[lista.size() * 2];
		for (int i = 0; i < lista.size(); i++) {
			miejsca[i * 2] = lista.get(i)[0];
			miejsca[i * 2 + 1] = lista.get(i)[1];
		}
		return miejsca.length > 0;
	}

	/** Jeden płatek lilii: parametry startu, spirali, miejsca w herbie i rozwiania. */
	private record Platek(
			Vector3f start, long pojawia, float kat, float omega, float promien, float wznosi,
			Vector3f os, float trzepot,
			float hx, float hy, float obrot,
			long doHerbu,
			Vector3f wiatr, long rozwiewa,
			float wielkosc, float odcien) {
	}

	/**
	 * Per-effect state kept on p.stan; lists left empty mean the crest could not be built.
	 */
	private static final class Stan {
		final List<Platek> platki = new ArrayList<>();
		/** Iskry na herbie: współrzędne na herbie, faza i tempo migotania. */
		final List<float[]> iskry = new ArrayList<>();
	}

	private Lilie() {
	}

	/**
	 * The Stan is stored before the crest check, so rysuj always finds one; without crest cells
	 * the lists stay empty and only the body is drawn.
	 */
	static void start(Minecraft mc, Przemiany.Pojawienie p) {
		Stan s = new Stan();
		p.stan = s;
		if (!herb()) {
			return;
		}

		// Kostki modelu gracza w świecie, z objętościami do losowania punktów startu.
		Random los = p.los;
		PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
		PlayerModel model = Przemiany.model(mc, skin);
		Matrix4f swiat = Przemiany.macierzCiala(p.poz, p.yaw);
		List<float[]> kostki = new ArrayList<>();
		List<Matrix4f> macierze = new ArrayList<>();
		float suma = 0;
		for (ModelPart cz : new ModelPart[] { model.head, model.body, model.rightArm, model.leftArm,
				model.rightLeg, model.leftLeg }) {
			// Each cube's pose already includes its part's transform, and it is combined with the
			// body's world matrix.
			cz.visit(new PoseStack(), (poza, sciezka, nr, kostka) -> {
				if (!sciezka.isEmpty()) {
					return; // tylko kostki samej części, bez jej dzieci
				}
				Matrix4f m = new Matrix4f(swiat).mul(poza.pose());
				// The array holds min x, y, z, then max x, y, z, then the cube's volume in model
				// units at index 6, which weights start points.
				kostki.add(new float[] { kostka.minX, kostka.minY, kostka.minZ, kostka.maxX, kostka.maxY,
						kostka.maxZ, (kostka.maxX - kostka.minX) * (kostka.maxY - kostka.minY)
								* (kostka.maxZ - kostka.minZ) });
				macierze.add(m);
			});
		}
		for (float[] k : kostki) {
			suma += k[6];
		}

		// Płatki przypadają komórkom herbu po kolei z przetasowanej listy.
		List<Integer> komorki = new ArrayList<>();
		for (int i = 0; i < miejsca.length / 2; i++) {
			komorki.add(i);
		}
		Collections.shuffle(komorki, los);

		for (int i = 0; i < PLATKI; i++) {
			// Punkt startu: losowy punkt wewnątrz kostki wybranej proporcjonalnie do jej objętości.
			float r = los.nextFloat() * suma;
			int ki = 0;
			// Volume-weighted pick: subtract volumes until r fits. With volumes 8 and 24, r=10
			// passes the first cube and lands in the second, while r=2 stays in the first. The
			// bound on ki makes the last cube absorb float rounding.
			while (ki < kostki.size() - 1 && r > kostki.get(ki)[6]) {
				r -= kostki.get(ki++)[6];
			}
			float[] k = kostki.get(ki);
			// Cube coordinates are scaled by 1/16 before the cube's world matrix is applied.
			Vector3f st = macierze.get(ki).transformPosition(new Vector3f(
					(k[0] + (k[3] - k[0]) * los.nextFloat()) / 16F,
					(k[1] + (k[4] - k[1]) * los.nextFloat()) / 16F,
					(k[2] + (k[5] - k[2]) * los.nextFloat()) / 16F));
			// wys is the start point's height above the feet; it delays lower petals in the
			// appearance time below.
			float wys = (float) (st.y - p.poz.y);

			// i % size wraps when there are fewer cells than petals, so with 100 cells each cell
			// gets two or three petals.
			int c = komorki.get(i % komorki.size());
			// The jitter is ±1/80 in UV, which is half a cell width.
			float u = miejsca[c * 2] + (los.nextFloat() - 0.5F) / 40F;
			float v = miejsca[c * 2 + 1] + (los.nextFloat() - 0.5F) / 40F;
			// UV is mapped to block offsets around the crest centre, with v flipped so the image
			// top points up; u=0.0125 gives hx≈−2.05.
			float hx = (u - 0.5F) * HERB;
			float hy = (0.5F - v) * HERB;

			// Losowa oś trzepotania płatka.
			Vector3f os = new Vector3f(los.nextFloat() - 0.5F, los.nextFloat() - 0.5F, los.nextFloat() - 0.5F);
			// Guards against normalising a near-zero random vector.
			if (os.lengthSquared() < 1.0E-4F) {
				os.set(0, 1, 0);
			}
			os.normalize();

			// Rozwianie: w losowym kierunku poziomym i w górę.
			double kw = los.nextFloat() * Math.PI * 2;
			// The vertical component is 0.6–1.4 before scaling, and the whole vector is scaled by
			// 0.6–1.8.
			Vector3f wiatr = new Vector3f((float) Math.cos(kw), 0.6F + 0.8F * los.nextFloat(),
					(float) Math.sin(kw)).mul(0.6F + 1.2F * los.nextFloat());

			// Dolne części herbu wypełniają się później niż górne.
			long doHerbu = DO_HERBU_OD + (long) ((0.5F - hy / HERB) * 450F) + (long) (los.nextFloat() * 250F);

			// Co drugi płatek startuje z przeciwnej strony spirali.
			float ramie = (i % 2) * (float) Math.PI + (los.nextFloat() - 0.5F) * 0.3F;

			// Appearance delay: a start point 1.9 or more blocks above the feet appears at once,
			// and one at the feet after 418 ms, plus up to 160 ms of jitter. The other values are
			// angular speed 2.8–3.0, radius 0.35–0.6, rise 0.9–1.5 blocks/s, flutter 5–12 rad/s,
			// size 0.85–1.15 and a two-way tint picked by odcien.
			s.platki.add(new Platek(st,
					(long) ((1.9F - Math.min(1.9F, wys)) * 220F + los.nextFloat() * 160F),
					ramie,
					2.8F + 0.2F * los.nextFloat(),
					0.35F + 0.25F * los.nextFloat(),
					0.9F + 0.6F * los.nextFloat(),
					os,
					5F + 7F * los.nextFloat(),
					hx, hy, los.nextFloat() * 6.3F,
					doHerbu,
					wiatr, ROZPLYWA_OD + (long) (los.nextFloat() * 450F),
					0.85F + 0.3F * los.nextFloat(),
					los.nextFloat()));
		}

		// Migoczące iskry na herbie.
		for (int i = 0; i < 28 && !komorki.isEmpty(); i++) {
			// Cells may repeat. Sparkles take cell centres without jitter, a phase of 0–6.3 and a
			// twinkle speed of 0.5–1.3.
			int c = komorki.get(los.nextInt(komorki.size()));
			s.iskry.add(new float[] { (miejsca[c * 2] - 0.5F) * HERB, (0.5F - miejsca[c * 2 + 1]) * HERB,
					los.nextFloat() * 6.3F, 0.5F + los.nextFloat() * 0.8F });
		}
	}

	/**
	 * Each cue uses its own p.raz index; the first two play at chest height (1.2 blocks) and the
	 * last two at the crest centre.
	 */
	static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
		Vec3 piers = p.poz.add(0, 1.2, 0);
		Vec3 herb = p.poz.add(0, HERB_Y, 0);
		if (p.raz(0, true)) {
			Przemiany.graj(mc, SoundEvents.CHERRY_LEAVES_BREAK, piers, 1F, 1.2F);
			Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, piers, 0.8F, 1.3F);
		}
		if (p.raz(1, ms >= 650)) {
			Przemiany.graj(mc, SoundEvents.CHERRY_LEAVES_PLACE, piers, 0.9F, 0.85F);
		}
		if (p.raz(2, ms >= HERB_OD)) {
			Przemiany.graj(mc, SoundEvents.BELL_BLOCK, herb, 0.8F, 1.25F);
			Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_CHIME, herb, 1F, 1.5F);
		}
		if (p.raz(3, ms >= ROZPLYWA_OD)) {
			Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, herb, 0.8F, 0.95F);
		}
	}

	/** Położenie płatka na spirali wokół miejsca zdarzenia w chwili {@code ms}. */
	private static Vector3f spirala(Przemiany.Pojawienie p, Platek platek, long ms) {
		// t is in seconds since the petal appeared, clamped at zero for frames before that.
		float t = Math.max(0, ms - platek.pojawia()) / 1000F;
		// wyjscie eases the petal from its start point onto the spiral over 0.35 s. The vertical
		// blend adds 0.4, so rising is already 40% weighted at t=0.
		float wyjscie = EfektySwiat.easeOut(t / 0.35F);
		// Linear rise plus an upward acceleration of 1 block/s²; with wznosi=1.2 the petal is 1.7
		// blocks up after 1 s.
		float y = platek.start().y + platek.wznosi() * t + 0.5F * t * t;
		// Kąt rośnie z wysokością i z czasem.
		float kat = platek.kat() + 2.1F * (float) (y - p.poz.y) + platek.omega() * t + 0.8F * t * t;
		// The radius eases from the petal's own value out to 1.3 blocks over 1.1 s.
		float r = platek.promien() + (1.3F - platek.promien()) * EfektySwiat.easeOut(t / 1.1F);
		float sx = (float) (p.poz.x + Math.cos(kat) * r);
		float sz = (float) (p.poz.z + Math.sin(kat) * r);
		return new Vector3f(
				platek.start().x + (sx - platek.start().x) * wyjscie,
				platek.start().y + (y - platek.start().y) * Math.min(1F, wyjscie + 0.4F),
				platek.start().z + (sz - platek.start().z) * wyjscie);
	}

	/** Postęp przejścia płatka ze spirali na herb (0..1, wygładzony). */
	private static float wHerbie(Platek platek, long ms) {
		// Smootherstep over a 900 ms window from doHerbu: 6u⁵−15u⁴+10u³ maps 0 to 0, 0.5 to 0.5
		// and 1 to 1, with a zero slope at both ends.
		float u = Bestie.cz(ms, platek.doHerbu(), platek.doHerbu() + 900);
		return u * u * u * (u * (u * 6 - 15) + 10);
	}

	/**
	 * All positions are taken relative to kamera before use with baza. One pass computes per-petal
	 * arrays, and two draw passes use them: gold petals first, highlights later in the light
	 * buffer.
	 */
	static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Vector3f prawo, Vector3f gora, Vector3f przod,
			Przemiany.Pojawienie p, long ms) {
		Minecraft mc = Minecraft.getInstance();
		Stan s = (Stan) p.stan;
		Matrix4f baza = ps.last().pose();
		float noc = Przemiany.noc(mc);

		// Ciało: rozkłada ręce, unosi głowę, rozjaśnia się i znika.
		if (ms < 760) {
			PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
			PlayerModel model = Przemiany.model(mc, skin);
			float e = Przemiany.gladko(ms, 0, 350);
			model.rightArm.zRot = 0.3F * e;
			model.leftArm.zRot = -0.3F * e;
			model.head.xRot = -0.25F * e;
			float a = 1 - Przemiany.gladko(ms, 120, ROZSYPUJE_DO);
			Przemiany.cialo(ps, bufory, kamera, p, skin, model, 0, 1, 1, 1,
					EfektySwiat.argb(a, Przemiany.miesz(0xFFFFFF, JASNE, e)), 15728880);
		}
		// No petals means start found no crest cells, so only the body is drawn.
		if (s.platki.isEmpty()) {
			return;
		}

		Vector3f srodek = new Vector3f(
				(float) (p.poz.x - kamera.x), (float) (p.poz.y + HERB_Y - kamera.y), (float) (p.poz.z - kamera.z));
		// A rising step times a falling step: zero before HERB_OD, full between HERB_PELNY and
		// ROZPLYWA_OD, and zero again after ROZPLYWA_DO.
		float herbA = Przemiany.gladko(ms, HERB_OD, HERB_PELNY)
				* (1 - Przemiany.gladko(ms, ROZPLYWA_OD, ROZPLYWA_DO));

		// Położenie, orientacja, alfa i wielkość każdego płatka w tej klatce.
		int n = s.platki.size();
		Vector3f[] poz = new Vector3f[n];
		Vector3f[] dl = new Vector3f[n];
		Vector3f[] sz = new Vector3f[n];
		float[] alfa = new float[n];
		float[] wiel = new float[n];
		for (int i = 0; i < n; i++) {
			Platek platek = s.platki.get(i);
			// Petals that have not appeared keep null entries, and both draw passes skip them.
			if (ms < platek.pojawia()) {
				continue;
			}
			Vector3f sp = spirala(p, platek, ms).sub((float) kamera.x, (float) kamera.y, (float) kamera.z);
			// Miejsce na herbie zwróconym do kamery.
			Vector3f cel = new Vector3f(srodek).add(new Vector3f(prawo).mul(platek.hx()))
					.add(new Vector3f(gora).mul(platek.hy()));
			float u = wHerbie(platek, ms);
			Vector3f q = new Vector3f(sp).lerp(cel, u);
			// Rozwiewanie: ruch z prędkością wiatru z przyspieszeniem w górę.
			float td = Math.max(0, ms - platek.rozwiewa()) / 1000F;
			if (td > 0) {
				// The wind offset is added after the blend, so drift starts from wherever the
				// petal currently is, with 0.5·td² extra upward.
				q.add(platek.wiatr().x * td, platek.wiatr().y * td + 0.5F * td * td, platek.wiatr().z * td);
			}
			poz[i] = q;

			float t = (ms - platek.pojawia()) / 1000F;
			// Orientacja: trzepotanie wokół osi płatka, na herbie wyrównana do płaszczyzny kamery.
			Quaternionf obr = new Quaternionf().rotateAxis(platek.trzepot() * t * (1 - u * 0.9F)
					+ td * platek.trzepot(), platek.os());
			Vector3f dF = obr.transform(new Vector3f(0, 1, 0));
			Vector3f wF = obr.transform(new Vector3f(1, 0, 0));
			float co = (float) Math.cos(platek.obrot());
			float si = (float) Math.sin(platek.obrot());
			// dH and wH are the crest-plane axes rotated by the petal's own angle obrot.
			Vector3f dH = new Vector3f(gora).mul(co).add(new Vector3f(prawo).mul(si));
			Vector3f wH = new Vector3f(prawo).mul(co).sub(new Vector3f(gora).mul(si));
			// Po rozwianiu płatek szybko traci orientację herbu.
			float uu = td > 0 ? u * (1 - Math.min(1, td * 2.5F)) : u;
			dl[i] = dF.lerp(dH, uu).normalize();
			sz[i] = wF.lerp(wH, uu);
			// Removes the length component from the width axis so both are perpendicular before
			// the normal is formed.
			sz[i].sub(new Vector3f(dl[i]).mul(sz[i].dot(dl[i]))).normalize();

			float pojaw = EfektySwiat.easeOut((ms - platek.pojawia()) / 180F);
			// Płatki na herbie bledną, gdy widoczny jest sam herb.
			float naHerbie = 1 - 0.75F * herbA * u;
			// Płatki za osią spirali (dalej od kamery) są bledsze.
			float zaOsia = sp.length()
					- new Vector3f((float) (p.poz.x - kamera.x), sp.y, (float) (p.poz.z - kamera.z)).length();
			// Fades up to 45% at 1.2 blocks behind the axis, and only while the petal is still on
			// the spiral (1−u).
			float tyl = 1 - 0.45F * (1 - u) * Math.max(0, Math.min(1, zaOsia / 1.2F));
			// Alpha also fades out between 200 and 1000 ms after the petal starts blowing.
			alfa[i] = pojaw * naHerbie * tyl * (1 - Przemiany.gladko(ms, platek.rozwiewa() + 200, platek.rozwiewa() + 1000));
			// Size grows from 40% as the petal appears and shrinks by 35% while it blows away.
			wiel[i] = platek.wielkosc() * (0.4F + 0.6F * pojaw)
					* (1 - 0.35F * Bestie.cz(ms, platek.rozwiewa(), platek.rozwiewa() + 900));
		}

		VertexConsumer vc = Przemiany.szklo(bufory);
		for (int i = 0; i < n; i++) {
			if (poz[i] == null || alfa[i] <= 0.01F) {
				continue;
			}
			platek(vc, baza, poz[i], dl[i], sz[i], wiel[i], alfa[i], s.platki.get(i).odcien(), null);
		}

		// Herb i poświata za nim.
		if (herbA > 0.004F) {
			vc = bufory.getBuffer(herbSzklo);
			herbQuad(vc, baza, srodek, prawo, gora, 1, 0xFFFFFF, herbA);
		}
		vc = Przemiany.swiatlo(bufory);
		// The glow has its own timing, separate from herbA: it rises from 2050 ms and fades over
		// 1100 ms from ROZPLYWA_OD.
		float zarzy = Przemiany.gladko(ms, DO_HERBU_OD + 300, HERB_PELNY) * (1 - Przemiany.gladko(ms, ROZPLYWA_OD, ROZPLYWA_OD + 1100));
		if (zarzy > 0.004F) {
			// The inner disc has radius 3.99 and the outer 7.18; night raises both alphas.
			Przemiany.dysk(vc, baza, srodek.x, srodek.y, srodek.z, prawo, gora, HERB * 0.95F,
					POSWIATA, (0.05F + 0.31F * noc) * zarzy);
			Przemiany.dysk(vc, baza, srodek.x, srodek.y, srodek.z, prawo, gora,
					HERB * 0.95F * 1.8F, POSWIATA, (0.02F + 0.12F * noc) * zarzy);
		}

		// Odblask: płatki, których normalna leży blisko wektora połówkowego między kamerą a słońcem.
		Vector3f h = new Vector3f(przod).negate().add(SLONCE).normalize();
		for (int i = 0; i < n; i++) {
			if (poz[i] == null || alfa[i] <= 0.01F) {
				continue;
			}
			Vector3f norm = new Vector3f(dl[i]).cross(sz[i]);
			float blask = (float) Math.pow(Math.abs(norm.dot(h)), 18);
			if (blask > 0.04F) {
				// Passing BLASK as staly makes kolor skip the gold gradient and shading.
				platek(vc, baza, poz[i], dl[i], sz[i], wiel[i], 0.85F * blask * alfa[i], 0, BLASK);
			}
		}
		// Otoczka herbu, przesuwający się połysk i iskry.
		if (herbA > 0.004F) {
			VertexConsumer vh = bufory.getBuffer(herbSwiatlo);
			// Otoczka jest silniejsza w nocy.
			float otoczka = herbA * (0.2F + 0.95F * noc);
			// Three slightly enlarged copies with halving alpha form a soft halo around the crest
			// shape.
			herbQuad(vh, baza, srodek, prawo, gora, 1.025F, POSWIATA, 0.16F * otoczka);
			herbQuad(vh, baza, srodek, prawo, gora, 1.06F, POSWIATA, 0.08F * otoczka);
			herbQuad(vh, baza, srodek, prawo, gora, 1.11F, POSWIATA, 0.04F * otoczka);
			// Ukośny pas połysku przesuwający się przez herb.
			float sp = -0.9F + 2.1F * Przemiany.gladko(ms, DO_HERBU_OD + 1300, HERB_OD + 1250);
			polysk(vh, baza, srodek, prawo, gora, sp, (0.45F + 0.3F * noc) * herbA);
			vc = Przemiany.swiatlo(bufory);
			for (float[] iskra : s.iskry) {
				// The clipped sine keeps each sparkle dark for half its cycle, and cubing it
				// sharpens the flashes.
				float tw = (float) Math.max(0, Math.sin(ms * 0.006 * iskra[3] + iskra[2]));
				float a = herbA * tw * tw * tw;
				if (a < 0.02F) {
					continue;
				}
				Vector3f o = new Vector3f(srodek).add(new Vector3f(prawo).mul(iskra[0]))
						.add(new Vector3f(gora).mul(iskra[1]));
				Przemiany.dysk(vc, baza, o.x, o.y, o.z, prawo, gora, 0.35F, POSWIATA, 0.35F * a);
				Przemiany.dysk(vc, baza, o.x, o.y, o.z, prawo, gora, 0.08F, 0xFFFFFF, 1.0F * a);
				// Rays are 0.27–0.45 blocks long, lengthening with twinkle strength, and run along
				// ±prawo and ±gora.
				float l = 0.45F * (0.6F + 0.4F * tw);
				Vector3f doOka = new Vector3f(przod).negate();
				for (Vector3f k : new Vector3f[] { prawo, gora, new Vector3f(prawo).negate(), new Vector3f(gora).negate() }) {
					Przemiany.smuga(vc, baza, o, new Vector3f(o).add(new Vector3f(k).mul(l)), doOka,
							0.025F, BLASK, 0.7F * a, 0);
				}
			}
		}
	}

	/** Podział płatka wzdłuż długości na segmenty. */
	private static final float[] DL = { 0, 0.12F, 0.28F, 0.45F, 0.62F, 0.8F, 1 };

	/** Względna szerokość płatka w ułamku {@code t} jego długości. */
	private static float szerokosc(float t) {
		// Zero at both ends; pow 0.75 puts the widest point near t≈0.4 (value 0.90), and t=0.5
		// gives 0.84.
		return (float) Math.sin(Math.PI * Math.pow(t, 0.75)) * (1 - 0.25F * t);
	}

	/**
	 * Rysuje płatek jako pas czworokątów od osi do obu brzegów, lekko wygięty wzdłuż normalnej.
	 * {@code staly} różny od null: jednolity kolor (odblask) zamiast złotego gradientu.
	 */
	private static void platek(VertexConsumer vc, Matrix4f m, Vector3f o, Vector3f dl, Vector3f sz, float w, float a,
			float odcien, Integer staly) {
		// At w=1 a petal is 0.34 blocks long and up to 0.11 blocks wide on each side of its axis.
		float L = 0.34F * w;
		float W = 0.11F * w;
		Vector3f n = new Vector3f(dl).cross(sz).normalize();
		// Two-sided shading, 0.68 to 1 by |n·SLONCE|; highlights stay unshaded.
		float cien = staly != null ? 1 : 0.68F + 0.32F * Math.abs(n.dot(SLONCE));
		// baza is the petal's base point, placing o at the centre of its length.
		Vector3f baza = new Vector3f(o).sub(new Vector3f(dl).mul(L * 0.5F));
		for (int j = 0; j < DL.length - 1; j++) {
			float t0 = DL[j], t1 = DL[j + 1];
			float w0 = szerokosc(t0) * W, w1 = szerokosc(t1) * W;
			// The axis bows along the normal by up to 0.05·w at mid-length.
			float wg0 = 0.05F * w * (float) Math.sin(Math.PI * t0), wg1 = 0.05F * w * (float) Math.sin(Math.PI * t1);
			int k0 = kolor(t0, odcien, cien, staly, a), k1 = kolor(t1, odcien, cien, staly, a);
			// Edge colours are 15% darker; for highlights their alpha is cut to 40% instead.
			int b0 = kolor(t0, odcien, cien * 0.85F, staly, a * (staly != null ? 0.4F : 1)),
					b1 = kolor(t1, odcien, cien * 0.85F, staly, a * (staly != null ? 0.4F : 1));
			// Sides −1 and +1 draw the two halves of the petal, each from the axis out to one
			// edge.
			for (int strona = -1; strona <= 1; strona += 2) {
				Vector3f os0 = new Vector3f(baza).add(new Vector3f(dl).mul(t0 * L))
						.add(new Vector3f(n).mul(wg0));
				Vector3f os1 = new Vector3f(baza).add(new Vector3f(dl).mul(t1 * L))
						.add(new Vector3f(n).mul(wg1));
				// Brzegi lekko uniesione wzdłuż normalnej.
				Vector3f br0 = new Vector3f(os0).add(new Vector3f(sz).mul(strona * w0))
						.add(new Vector3f(n).mul(0.025F * w * szerokosc(t0)));
				Vector3f br1 = new Vector3f(os1).add(new Vector3f(sz).mul(strona * w1))
						.add(new Vector3f(n).mul(0.025F * w * szerokosc(t1)));
				Przemiany.quad(vc, m,
						os0.x, os0.y, os0.z, k0, br0.x, br0.y, br0.z, b0,
						br1.x, br1.y, br1.z, b1, os1.x, os1.y, os1.z, k1);
			}
		}
	}

	/**
	 * The gradient runs 0–0.5 from CIEMNE to ZLOTO and 0.5–1 from ZLOTO to JASNE, then moves 25%
	 * toward one of two tints by odcien; alpha is capped at 0.96.
	 */
	private static int kolor(float t, float odcien, float cien, Integer staly, float a) {
		if (staly != null) {
			return EfektySwiat.argb(a, staly);
		}
		int c = t < 0.5F ? Przemiany.miesz(CIEMNE, ZLOTO, t / 0.5F)
				: Przemiany.miesz(ZLOTO, JASNE, (t - 0.5F) / 0.5F);
		c = Przemiany.miesz(c, odcien > 0.5F ? 0xFFD873 : 0xE8B33E, 0.25F);
		return EfektySwiat.argb(Math.min(0.96F, a), Przemiany.ciemniej(c, cien));
	}

	/**
	 * Czworokąt herbu wokół {@code c}, rozpięty na {@code prawo}/{@code gora} kamery.
	 */
	private static void herbQuad(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f prawo, Vector3f gora,
			float skala, int rgb, float a) {
		// r is half the crest size; skala above 1 enlarges it for the halo copies.
		float r = HERB * 0.5F * skala;
		int k = EfektySwiat.argb(a, rgb);
		// The corner at (−r, r) gets UV (0, 0), matching the v flip used for petal targets.
		wierzcholek(vc, m, c, prawo, gora, -r, r, 0, 0, k);
		wierzcholek(vc, m, c, prawo, gora, -r, -r, 0, 1, k);
		wierzcholek(vc, m, c, prawo, gora, r, -r, 1, 1, k);
		wierzcholek(vc, m, c, prawo, gora, r, r, 1, 0, k);
	}

	private static void wierzcholek(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f prawo, Vector3f gora,
			float x, float y, float u, float v, int k) {
		vc.addVertex(m,
				c.x + prawo.x * x + gora.x * y,
				c.y + prawo.y * x + gora.y * y,
				c.z + prawo.z * x + gora.z * y)
				.setUv(u, v).setColor(k);
	}

	/**
	 * Ukośny pas połysku na herbie w pozycji {@code sp}, rysowany siatką z teksturą herbu;
	 * pomija komórki, w których pas jest całkiem przezroczysty.
	 */
	private static void polysk(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f prawo, Vector3f gora,
			float sp, float a) {
		if (a <= 0.004F || sp < -0.85F || sp > 1.15F) {
			return;
		}
		float r = HERB * 0.5F;
		// Up to 36×12 = 432 cells; narrow columns follow the diagonal band closely.
		int nx = 36, ny = 12;
		for (int j = 0; j < ny; j++) {
			for (int i = 0; i < nx; i++) {
				float u0 = (float) i / nx, u1 = (i + 1f) / nx;
				float v0 = (float) j / ny, v1 = (j + 1f) / ny;
				int k00 = pas(u0, v0, sp, a), k10 = pas(u1, v0, sp, a);
				int k11 = pas(u1, v1, sp, a), k01 = pas(u0, v1, sp, a);
				// Skips a cell when all four corner alphas are zero, so only the band's area is
				// emitted.
				if ((k00 | k10 | k11 | k01) >>> 24 == 0) {
					continue;
				}
				wierzcholek(vc, m, c, prawo, gora, (u0 - 0.5F) * 2 * r, (0.5F - v0) * 2 * r, u0, v0, k00);
				wierzcholek(vc, m, c, prawo, gora, (u0 - 0.5F) * 2 * r, (0.5F - v1) * 2 * r, u0, v1, k01);
				wierzcholek(vc, m, c, prawo, gora, (u1 - 0.5F) * 2 * r, (0.5F - v1) * 2 * r, u1, v1, k11);
				wierzcholek(vc, m, c, prawo, gora, (u1 - 0.5F) * 2 * r, (0.5F - v0) * 2 * r, u1, v0, k10);
			}
		}
	}

	/**
	 * Kolor pasa połysku w punkcie (u, v): gaussowski spadek jasności od ukośnej linii w pozycji {@code sp}.
	 */
	private static int pas(float u, float v, float sp, float a) {
		// d is the offset from the line u+0.45v = 0.2+sp in units of 0.09; with sp=0.3, (0.5, 0)
		// gives d=0 and full strength, and (0.59, 0) gives d=1 and e⁻¹≈0.37.
		float d = (u + 0.45F * v - 0.2F - sp) / 0.09F;
		return EfektySwiat.argb(a * (float) Math.exp(-d * d), BLASK);
	}
}
