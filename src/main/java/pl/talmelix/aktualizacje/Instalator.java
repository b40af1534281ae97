/*
 * Replaces a mod jar in the mods directory from a separate process once the game has exited. It
 * waits up to ten minutes for the given process, checks the new jar's SHA-256, and moves the old
 * jar into the backup directory, retrying while the file may still be locked. It then copies the
 * new jar through a ".part" file, checks its hash again and renames it into place. If that copy
 * step fails, the old jar is moved back from the backup. Each step is logged through pisz, and
 * zainstaluj returns a boolean that main turns into the exit code.
 */
package pl.talmelix.aktualizacje;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

/**
 * Podmieniacz jara moda w mods/, uruchamiany poza procesem gry.
 *
 * Args:
 *   0 pid       — PID procesu gry do poczekania
 *   1 stary.jar — ścieżka obecnego jara w mods/
 *   2 nowy.jar  — ścieżka nowego jara
 *   3 sha256    — oczekiwany SHA-256 nowego jara
 *   4 zapas     — katalog, do którego trafia stary jar
 */
public final class Instalator {

    private Instalator() {}

    private static java.io.PrintStream LOG = System.out;

    /** Wejście z linii poleceń; kod wyjścia 0 = sukces, 1 = niepowodzenie, 2 = złe argumenty. */
    public static void main(String[] args) {
        // Fewer than five arguments exits with code 2 before anything is parsed; any arguments
        // after the fifth are ignored.
        if (args.length < 5) {
            System.err.println("Użycie: Instalator <pid> <stary.jar> <nowy.jar> <sha256> <zapas>");
            System.exit(2);
        }

        // Long.parseLong runs here, outside zainstaluj's catch, so a non-numeric pid raises its
        // exception from main and never reaches System.exit.
        boolean sukces = zainstaluj(Long.parseLong(args[0]), Path.of(args[1]), Path.of(args[2]), args[3],
                Path.of(args[4]));
        System.exit(sukces ? 0 : 1);
    }

    /** Pisze linię do logu z aktualnym czasem. */
    static void pisz(String wiadomosc) {
        // The timestamp is cut to whole seconds. Flushing after every line keeps the log complete
        // even when System.exit follows right away.
        LOG.println(LocalDateTime.now().withNano(0) + "  " + wiadomosc);
        LOG.flush();
    }

    /**
     * Właściwa podmiana.
     *
     * @return true jesli zamiana sie udala; false jesli nic nie ruszono (albo probowano, ale przywrocono).
     */
    public static boolean zainstaluj(long pid, Path staryJar, Path nowyJar, String sha256, Path zapas) {
        pisz("Start: " + staryJar.getFileName() + " → " + nowyJar.getFileName()
                + " (czekam na proces " + pid + ")");
        try {
            // czekaj do 10 min na zamknięcie procesu gry
            ProcessHandle.of(pid).ifPresent(p -> {
                try { p.onExit().get(10, TimeUnit.MINUTES); } catch (Exception e) {
                    pisz("Gra nie zamknęła się w 10 min: " + e);
                }
            });
            // A process still alive after the wait returns false before any file has been touched.
            if (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
                pisz("Gra nadal działa — przerywam, spróbuję przy następnym wyjściu.");
                return false;
            }

            // 0,5 s przerwy po zamknięciu procesu
            Thread.sleep(500);

            // sprawdz nowy jar (SHA-256) i czy stary nadal jest w mods/
            if (!Files.isRegularFile(nowyJar) || !sha256.equalsIgnoreCase(skrot(nowyJar))) {
                // Reached when the new file is missing or its digest differs. The comparison
                // ignores case because HexFormat.of() gives lower-case hex while the argument may
                // be upper-case.
                pisz("Nowy jar nie istnieje albo ma zły SHA-256 — przerywam.");
                return false;
            }
            if (!Files.isRegularFile(staryJar)) {
                pisz("Starego jara nie ma w mods/ (gracz go przeniósł?) — nic nie robię.");
                return false;
            }

            // Both the old jar and the installed new jar live in this directory; the new one keeps
            // its own file name.
            Path mods = staryJar.getParent();
            // nowy jar trafia do mods/ pod własną nazwą; ta sama nazwa co stary — przerywamy
            Path cel = mods.resolve(nowyJar.getFileName());
            // Equal paths would mean writing the new jar exactly where the old one stood. This
            // case returns false before anything is moved.
            if (cel.equals(staryJar)) {
                pisz("Nowy jar ma tę samą nazwę co stary — przerywam.");
                return false;
            }

            Files.createDirectories(zapas);
            // The backup keeps the old file name, and REPLACE_EXISTING below overwrites an earlier
            // backup of the same name.
            Path kopia = zapas.resolve(staryJar.getFileName());

            // 60 prob co 1 s — plik moze byc jeszcze zablokowany
            Exception ostatni = null;
            boolean przeniesiony = false;
            // Up to 60 attempts with a one-second pause after each failure, so about one minute in
            // all. Only the last exception is kept for the log, and an interrupted sleep falls
            // through to the outer catch.
            for (int i = 0; i < 60 && !przeniesiony; i++) {
                try {
                    Files.move(staryJar, kopia, StandardCopyOption.REPLACE_EXISTING);
                    przeniesiony = true;
                } catch (Exception e) {
                    ostatni = e;
                    Thread.sleep(1_000);
                }
            }
            if (!przeniesiony) {
                pisz("Nie da się przenieść starego jara: " + ostatni + " — nic nie zmieniłem.");
                return false;
            }

            // wgrywanie przez .part; gdy ATOMIC_MOVE nie jest obslugiwany — zwykly move
            Path czesc = mods.resolve(nowyJar.getFileName() + ".part");
            // The copy goes to a ".part" name first, so cel only ever appears as a finished file.
            // Hashing the copy again catches a copy that differs from the checked source.
            try {
                Files.copy(nowyJar, czesc, StandardCopyOption.REPLACE_EXISTING);
                if (!sha256.equalsIgnoreCase(skrot(czesc))) {
                    throw new IllegalStateException("kopia w mods/ ma zły SHA-256");
                }
                try {
                    Files.move(czesc, cel, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                    Files.move(czesc, cel, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                // kopia padla – przywroc stary jar, zeby mods/ nie zostal bez moda
                pisz("Nie udało się wgrać nowego jara: " + e + " — przywracam stary.");
                // Rollback removes the partial file and moves the backup back to the old jar's
                // path, so mods keeps a working jar.
                Files.deleteIfExists(czesc);
                Files.move(kopia, staryJar, StandardCopyOption.REPLACE_EXISTING);
                return false;
            }

            // nazwa zainstalowanego jara, zapisana obok katalogu zapasu
            try {
                Files.writeString(zapas.getParent().resolve("zainstalowano.txt"),
                        nowyJar.getFileName().toString(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                pisz("Nie udało się zapisać zainstalowano.txt: " + e);
            }

            // By this point zainstalowano.txt, in the backup directory's parent, holds the new
            // jar's file name if it could be written, and is overwritten on every successful run.
            pisz("Gotowe: " + cel + " (zapas: " + kopia + ")");
            return true;
        } catch (Exception e) {
            // Anything not handled above ends here as failure, including I/O errors and an
            // interrupted sleep.
            pisz("Błąd: " + e);
            return false;
        }
    }

    /** SHA-256 pliku jako hex. */
    public static String skrot(Path plik) throws Exception {
        // The file is read in 64 KiB blocks until read returns 0 or -1. The result is 64
        // lower-case hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(plik)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
