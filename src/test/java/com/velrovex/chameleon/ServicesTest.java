/*
 * Covers the smaller services: exception parameters, the translation locales, a License whose
 * registration calls are all refused, and the length limit of LogTextArea. The locale test changes
 * process-wide state and restores UTF-8 in a finally block, so later tests see the default.
 */
package com.velrovex.chameleon;

import static org.junit.Assert.*;

import java.util.Date;
import org.junit.Test;

public class ServicesTest {
    @Test
    public void exceptionsCarryMessagesAndParameters() throws ChameleonException {
        ChameleonException plain = new ChameleonException("plain text");
        assertEquals("plain text", plain.getMessage());
        assertEquals(0, plain.countOfParameter());
        // A key that was never set reads as null rather than throwing.
        assertNull(plain.getParameter("file"));
        try {
            // Only indexes 0 and 1 exist, as the next test shows, so 5 fails and is reported under
            // the key index.
            ChameleonEncoding.translationLocale(5);
            fail();
        } catch (ChameleonException e) {
            assertEquals("translation locale index out of range", e.getMessage());
            assertEquals(1, e.countOfParameter());
            assertEquals("index", e.getParameterKey(0));
            assertEquals("5", e.getParameter("index"));
        }
    }

    @Test
    public void encodingListsAndSwitchesLocales() throws ChameleonException {
        assertEquals(2, ChameleonEncoding.countOfTranslationLocale());
        assertEquals("UTF-8", ChameleonEncoding.translationLocale(0));
        assertEquals("ISO-8859-1", ChameleonEncoding.translationLocale(1));
        try {
            ChameleonEncoding.setCurrentTranslationLocale("ISO-8859-1");
            assertEquals("ISO-8859-1", ChameleonEncoding.getCurrentTranslationLocale());
            // An unknown name throws, and the locale chosen just before it stays current.
            ChameleonEncoding.setCurrentTranslationLocale("EBCDIC");
            fail();
        } catch (ChameleonException e) {
            assertEquals("EBCDIC", e.getParameter("locale"));
            assertEquals("ISO-8859-1", ChameleonEncoding.getCurrentTranslationLocale());
        } finally {
            ChameleonEncoding.setCurrentTranslationLocale("UTF-8");
        }
    }

    @Test
    public void licenceServerRefusesEveryRegistration() throws ChameleonException {
        License license = new License();
        assertFalse(license.getIsLicensed());
        // Eight lowercase hex digits.
        assertTrue(license.getMachineId().matches("[0-9a-f]{8}"));
        assertEquals("", license.getProxy());
        license.setProxy("proxy.invalid:3128");
        assertEquals("proxy.invalid:3128", license.getProxy());
        Date expiry = new Date();
        int refused = 0;
        // One registration call per pass, so each of the five is counted only if it throws; a call
        // that returned normally would leave refused short of 5.
        for (int call = 0; call < 5; call++) {
            try {
                if (call == 0) license.fetchRegistrationCode("full", "internal", "original", "server");
                if (call == 1) license.fetchTrialRegistrationCode(expiry, "full", "internal", "original", "server");
                if (call == 2) license.getRegistrationCode(expiry, "serial", "code1", "code2", "expiry", "name");
                if (call == 3) license.registerHost("code");
                if (call == 4) license.registerTrialHost("code", expiry);
            } catch (ChameleonException e) {
                assertTrue(e.getMessage().contains("licence server refused"));
                refused++;
            }
        }
        assertEquals(5, refused);
        assertFalse(license.getIsLicensed());
        license.release();
    }

    @Test
    public void logTextAreaDropsTheOldestTextPastItsLimit() {
        LogTextArea log = new LogTextArea(5, 40);
        log.println("first");
        assertEquals("first\n", log.getText());
        // 20001 characters, one past twice 10000, so the next println pushes the text over its
        // limit.
        String full = "x".repeat(20001);
        log.setText(full);
        log.println("last");
        // The oldest 10000 characters are cut, leaving 10001 x characters followed by the new
        // line.
        assertEquals(full.substring(10000) + "last\n", log.getText());
    }
}
