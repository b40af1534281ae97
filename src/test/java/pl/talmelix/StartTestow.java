/*
 * Boots the game (and the outside-server stand-ins) when the test run opens, before any test
 * class touches a mod class: the JVM reads the stand-ins' trust store once, at its first HTTPS
 * client, so nothing may reach the network before Gra has made it.
 */
package pl.talmelix;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Start gry na otwarcie sesji testów. */
public final class StartTestow implements LauncherSessionListener {

    @Override
    public void launcherSessionOpened(LauncherSession sesja) {
        Gra.linia("tick");
    }
}
