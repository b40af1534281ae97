// Stand-in for the Fabric loader's Mixin service: classes and resources from the system class loader, its platform agent, the transformer
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Usługa Mixina zastępczego loadera (META-INF/services), ze stroną CLIENT od {@link AgentMixin}.
 * Bajty klas czyta z system class loadera bez ładowania ich; {@link #start()} przechodzi do fazy
 * DEFAULT i tworzy transformer.
 */
public final class UslugaMixin extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

    /** Faza DEFAULT i transformer Mixina (raz, po dodaniu konfiguracji). */
    static IMixinTransformer start() {
        AgentMixin.zmianaFazy.accept(Phase.DEFAULT);
        return ((UslugaMixin) MixinService.getService()).getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    @Override
    public String getName() {
        return "Talmelix stand-in loader";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /** Komunikaty Mixina od INFO w górę na stderr (stdout należy do gry). */
    @Override
    protected ILogger createLogger(String nazwa) {
        return new LoggerAdapterAbstract(nazwa) {
            @Override
            public String getType() {
                return "stderr";
            }

            @Override
            public void catching(Level poziom, Throwable t) {
                log(poziom, "Catching", t);
            }

            @Override
            public void log(Level poziom, String tekst, Object... parametry) {
                if (poziom.compareTo(Level.INFO) > 0) return;
                FormattedMessage m = new FormattedMessage(tekst, parametry);
                System.err.println("[" + getId() + "/" + poziom + "] " + m);
                if (m.hasThrowable()) m.getThrowable().printStackTrace();
            }

            @Override
            public void log(Level poziom, String tekst, Throwable t) {
                log(poziom, tekst, new Object[] {t});
            }

            @Override
            public <T extends Throwable> T throwing(T t) {
                log(Level.WARN, "Throwing", t);
                return t;
            }
        };
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(AgentMixin.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String nazwa) {
        return ClassLoader.getSystemResourceAsStream(nazwa);
    }

    @Override
    @Deprecated
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String nazwa) throws ClassNotFoundException {
        return findClass(nazwa, true);
    }

    @Override
    public Class<?> findClass(String nazwa, boolean inicjuj) throws ClassNotFoundException {
        // Classes load through the system class loader here, whereas Fabric Loader's Mixin service
        // resolves them through its own game class loader.
        return Class.forName(nazwa, inicjuj, ClassLoader.getSystemClassLoader());
    }

    @Override
    public Class<?> findAgentClass(String nazwa, boolean inicjuj) throws ClassNotFoundException {
        return findClass(nazwa, inicjuj);
    }

    @Override
    public ClassNode getClassNode(String nazwa) throws ClassNotFoundException, IOException {
        return getClassNode(nazwa, true, 0);
    }

    @Override
    public ClassNode getClassNode(String nazwa, boolean transformuj) throws ClassNotFoundException, IOException {
        return getClassNode(nazwa, transformuj, 0);
    }

    /** Bajty klasy z class path, jak leżą (ten loader nie ma innych transformerów). */
    @Override
    public ClassNode getClassNode(String nazwa, boolean transformuj, int flagi) throws ClassNotFoundException, IOException {
        // The transformuj argument is ignored and the bytes are read raw from the system class
        // path; Fabric Loader's service passes that flag on, so its own transformers can run on
        // the bytes first.
        try (InputStream in = getResourceAsStream(nazwa.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(nazwa);
            ClassNode wezel = new ClassNode();
            new ClassReader(in).accept(wezel, flagi);
            return wezel;
        }
    }
}
