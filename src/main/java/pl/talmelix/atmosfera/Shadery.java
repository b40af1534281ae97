/*
 * Draws a full-screen post effect over the main targets at the end of world rendering whenever
 * shaders, ground fog or puddles need it, and keeps the state that effect reads. `tick` runs every
 * game tick: it drops the same effect if it was set as the game's current post effect and eases
 * the wetness value toward the rain level. `koniecSwiata` checks `potrzebny`, then `wgraj` fills
 * the `WygladConfig` uniform block in every pass from the config, camera, fog and sky colour. It
 * then runs the chain and records the time of the last successful frame. `kolorNieba` only stores
 * the colour, which the next `wgraj` uploads.
 */
package pl.talmelix.atmosfera;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.mixin.KameraAccessor;
import pl.talmelix.mixin.PostChainAccessor;
import pl.talmelix.mixin.PostPassAccessor;
import pl.talmelix.moduly.Modul;

/**
 * Warstwa efektów (shadery, mgła przy ziemi, kałuże) puszczana na MAIN_TARGETS
 * na końcu rysowania świata.
 */
public final class Shadery {

	public static final Identifier ID = TalmelixClient.id("wyglad");
	private static final String BLOK = "WygladConfig";
	/**
	 * Start time for the shader clock; `wgraj` measures elapsed seconds from here.
	 */
	private static final long START = System.nanoTime();

	private static final Vector4f NIEBO = new Vector4f(0.6f, 0.7f, 0.9f, 1f);

	/**
	 * Pool of up to three frames of intermediate targets; `endFrame` is called after every
	 * successful `process`.
	 */
	private static final CrossFrameResourcePool PULA = new CrossFrameResourcePool(3);
	/**
	 * Wetness in 0..1, eased in `tick`; `potrzebny` reads it, and it is uploaded as the w of the
	 * position vector.
	 */
	private static float mokro;

	/** wysokość dna mgły, interpolowana, żeby schody nie robiły szczeliny. */
	private static float dnoMgly = Float.NaN;

	private Shadery() {
	}

	/**
	 * For puddles the effect keeps running while wetness is above 0.01 even after rain stops, so
	 * puddles can fade out instead of vanishing.
	 */
	private static boolean potrzebny(Minecraft mc) {
		if (mc.level == null) return false;
		Konfig k = TalmelixClient.konfig;
		return Modul.SHADERY.wlaczony()
			|| (Modul.MGLA.wlaczony() && k.mgZiemia)
			|| (Modul.WIZUALIA.wlaczony() && k.dzKaluze && (mokro > 0.01f || mc.level.getRainLevel(1f) > 0.05f));
	}

	/**
	 * Wetness rises at 2% of the gap per tick and falls at 0.5%. For example, from 0 toward 1 it
	 * reaches 0.02 after one tick, and drying from 1 it is still 0.995 after one tick.
	 */
	public static void tick(Minecraft mc) {
		if (ID.equals(mc.gameRenderer.currentPostEffect())) {
			mc.gameRenderer.clearPostEffect(); // usuwamy sami, co tick
		}
		float cel = 0f;
		if (mc.level != null && mc.player != null && TalmelixClient.konfig.dzKaluze) {
			BlockPos bp = BlockPos.containing(mc.gameRenderer.mainCamera().position());
			// Under cover the target is only 15% of the rain level.
			cel = mc.level.getRainLevel(1f) * (mc.level.canSeeSky(bp) ? 1f : 0.15f);
		}
		mokro += (cel - mokro) * (cel > mokro ? 0.02f : 0.005f);
	}

	public static void kolorNieba(Vector4f c) {
		NIEBO.set(c);
	}

	/**
	 * Returns without drawing if there is no level, nothing is enabled or the chain is missing; a
	 * runtime failure is logged and that frame is skipped. `ostatniaKlatka` is set only after
	 * `process` and `endFrame` both succeed.
	 */
	public static void koniecSwiata(LevelRenderContext ctx) {
		Minecraft mc = Minecraft.getInstance();
		if (!potrzebny(mc)) return;
		PostChain lancuch = mc.getShaderManager().getPostChain(ID, LevelTargetBundle.MAIN_TARGETS);
		if (lancuch == null) return;
		try {
			wgraj(mc, lancuch);
			lancuch.process(mc.gameRenderer.mainRenderTarget(), PULA);
			PULA.endFrame();
			ostatniaKlatka = System.currentTimeMillis();
		} catch (RuntimeException e) {
			TalmelixClient.LOG.warn("Shadery: efekt przerwany: {}", e.toString());
		}
	}

	private static long ostatniaKlatka = 0L;

	/** czy efekt został narysowany w ciągu ostatniej sekundy */
	public static boolean testAktywny() {
		// True for one second after the last drawn frame, since a single frame is enough.
		return System.currentTimeMillis() - ostatniaKlatka < 1000L;
	}

	private static void wgraj(Minecraft mc, PostChain lancuch) {
		Konfig k = TalmelixClient.konfig;
		boolean sh = Modul.SHADERY.wlaczony();
		float[] cie = Motywy.cienie(k.shMotyw), swi = Motywy.swiatla(k.shMotyw);

		Camera kam = mc.gameRenderer.mainCamera();
		mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		float fov = mc.gameRenderer.mainCamera().getFov();
		float tanY = (float) Math.tan(Math.toRadians(fov) / 2f);
		// `tanX` is `tanY` times the window aspect ratio; the height is clamped to at least 1 so a
		// zero-height window cannot divide by zero. At a 70° FOV `tanY` is about 0.700, and at
		// 1920x1080 `tanX` is about 1.245.
		float tanX = tanY * mc.getWindow().getWidth() / Math.max(1f, mc.getWindow().getHeight());

		Vector3fc przod = kam.forwardVector();
		Vector3fc gora = kam.upVector();
		Vector3fc lewo = kam.leftVector();
		Vec3 poz = kam.position();

		// linia ziemi dla mgły: czubek najwyższej kolumny pod kamerą
		int ziemia = mc.level.getHeight(
			Heightmap.Types.MOTION_BLOCKING,
			(int) Math.floor(poz.x), (int) Math.floor(poz.z)
		);
		// Uses the lower of the column top and the camera height, minus one block, so under a roof
		// or in a cave the fog floor follows the camera rather than the surface above.
		float cel = Math.min(ziemia, (float) poz.y) - 1f;
		// On the first frame `dnoMgly` jumps straight to the target, because it is NaN; after that
		// it moves 2% of the gap per frame.
		dnoMgly = Float.isNaN(dnoMgly) ? cel : dnoMgly + (cel - dnoMgly) * 0.02f;

		boolean mgla = Modul.MGLA.wlaczony() && k.mgZiemia;
		int km = Mgla.kolorMgly(mc, false);
		float silaMgly = mgla ? Mgla.sila() : 0f;
		// `mgGestosc` is clamped to 0..1, so the density stays between 0.012 and 0.062.
		float gestosc = 0.012f + 0.05f * Math.max(0f, Math.min(1f, k.mgGestosc));

		float far = ((KameraAccessor) mc.gameRenderer.mainCamera()).talmelix$daleko();

		// czas zawijany co 1000 s, żeby float nie tracił precyzji
		double czas = (System.nanoTime() - START) / 1e9 % 1000.0;
		GpuDevice gpu = RenderSystem.getDevice();
		// Only passes that declare the `WygladConfig` block are filled; the others are skipped.
		for (PostPass p : ((PostChainAccessor) lancuch).talmelix$przejscia()) {
			Map<String, GpuBuffer> uniformy = ((PostPassAccessor) p).talmelix$uniformy();
			GpuBuffer b = uniformy.get(BLOK);
			if (b == null) continue;
			// bufor bez prawa zapisu (flaga 8) zastępujemy własnym, zapisywalnym
			if ((b.usage() & 8) == 0) {
				// The replacement is put into the pass's map before the old buffer is closed, so
				// the pass never keeps a closed buffer.
				GpuBuffer nowy = gpu.createBuffer(() -> "talmelix wyglad", 136, b.size());
				uniformy.put(BLOK, nowy);
				b.close();
				b = nowy;
			}
			try (MemoryStack stos = MemoryStack.stackPush()) {
				Std140Builder sb = Std140Builder.onStack(stos, (int) b.size());
				// Values go in the std140 order of the shader block. With shaders off, bloom,
				// contrast, vignette and tone are 0 and saturation is 1. The fog colour is
				// unpacked from 0xRRGGBB into 0..1. The camera x and z are taken modulo 4096 to
				// keep float precision far from the origin. The forward vector's w sign follows
				// the device's depth range.
				sb.putFloat(sh ? k.shBloom : 0f)
					.putFloat(sh ? k.shNasycenie : 1f)
					.putFloat(sh ? k.shKontrast : 0f)
					.putFloat(sh ? k.shWinieta : 0f)
					.putVec4(cie[0], cie[1], cie[2], 0f)
					.putVec4(swi[0], swi[1], swi[2], sh ? k.shTon : 0f)
					.putVec4(((km >> 16) & 0xFF) / 255f, ((km >> 8) & 0xFF) / 255f, (km & 0xFF) / 255f, silaMgly)
					.putVec4((float) poz.y - dnoMgly, 3.5f, gestosc, far)
					.putVec4(-lewo.x(), -lewo.y(), -lewo.z(), tanX)
					.putVec4(gora.x(), gora.y(), gora.z(), tanY)
					.putVec4(przod.x(), przod.y(), przod.z(), gpu.getDeviceInfo().isZZeroToOne() ? -0.05f : 0.05f)
					.putVec4((float) (poz.x % 4096.0), (float) poz.y, (float) (poz.z % 4096.0), mokro)
					.putVec4(NIEBO.x, NIEBO.y, NIEBO.z, (float) czas);
				// Overwrites the whole buffer with the built block each frame.
				gpu.createCommandEncoder().writeToBuffer(b.slice(), sb.get());
			}
		}
	}
}
