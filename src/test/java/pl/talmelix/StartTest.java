/* Jobs 1–12: start-up, access and commands. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {

    @AfterEach
    void po() {
        Gra.wyczysc();
    }

    /** Job 5: /talmelix status without a key says so. */
    @Test
    void statusBezKlucza() {
        assertTrue(Gra.linia("/talmelix status").contains(Jezyk.t("cmd.status_brak_klucza")));
    }
}
