/*
 * Exercises URLService directly on link strings. hasCorrectFormat decides which links the app
 * accepts, and parseDeepLinkUri turns a link into a command plus the procedure URL it carries.
 * Accepted links use either the app scheme on its own host or http/https on the universal hosts,
 * with a /command/ path that names a known command.
 */
package com.lorlevik.frontline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link formats behind J25, J27, J28, J29 and J31: which ones the app takes, and what it reads from them. */
@RunWith(RobolectricTestRunner.class)
public class URLServiceTest {

    /**
     * The experience JSON address used as the link payload. Uri.encode escapes it so that its
     * colon, slashes and any query stay inside the url parameter.
     */
    private static final String PROCEDURE = "https://api.frontline.test/ExperienceService/org-north/experiences/pump-inspection/experience.json";

    /**
     * JUnit builds a new test-class instance for each test method, so every test gets its own
     * service.
     */
    private final URLService urlService = new URLService();

    @Test
    public void takesCommandsOnAppSchemeAndUniversalHosts() {
        assertTrue(urlService.hasCorrectFormat("frontline://lorlevik.com/command/view-procedure?url=" + Uri.encode(PROCEDURE)));
        assertTrue(urlService.hasCorrectFormat("https://view.vuforia.com/command/share-logs"));
        assertTrue(urlService.hasCorrectFormat("http://vantage.vuforia.com/command/toggle-visual-debug"));
    }

    @Test
    public void refusesOtherLinksAndText() {
        // A bare procedure address is not a command link, even though parseDeepLinkUri still reads
        // it as an experience, as a later test shows.
        assertFalse(urlService.hasCorrectFormat(PROCEDURE));
        assertFalse(urlService.hasCorrectFormat("frontline://elsewhere.example/command/share-logs"));
        assertFalse(urlService.hasCorrectFormat("ftp://view.vuforia.com/command/share-logs"));
        assertFalse(urlService.hasCorrectFormat("https://view.vuforia.com/help/share-logs"));
        // An unknown command name is refused even on an accepted host with a /command/ path.
        assertFalse(urlService.hasCorrectFormat("https://view.vuforia.com/command/format-disk"));
        assertFalse(urlService.hasCorrectFormat("Pump room 2"));
        // Text that is only whitespace is refused like any other non-link.
        assertFalse(urlService.hasCorrectFormat(" "));
    }

    @Test
    public void universalLinkGivesCommandAndProcedure() {
        URLService.AppLinkCommandAndData link = urlService.parseDeepLinkUri(
                "https://vantage.vuforia.com/command/view-procedure?url=" + Uri.encode(PROCEDURE), null);
        assertEquals(URLService.AppLinkCommand.viewProcedure, link.getCommand());
        assertEquals(PROCEDURE, link.getData());
    }

    @Test
    public void universalLinkKeepsTheQueryOfTheProcedureUrl() {
        String url = PROCEDURE + "?version=2&lang=en";
        // A round trip through createUniversalLinkFromURL must keep the procedure URL's own query,
        // "?version=2&lang=en", whole rather than splitting it into parameters of the link.
        assertEquals(url, urlService.parseDeepLinkUri(urlService.createUniversalLinkFromURL(url), null).getData());
    }

    @Test
    public void plainWebAddressIsReadAsAnExperienceOverHttps() {
        // An http address comes back with the https scheme and is read as a viewExperience
        // command.
        URLService.AppLinkCommandAndData link = urlService.parseDeepLinkUri(PROCEDURE.replace("https:", "http:"), null);
        assertEquals(URLService.AppLinkCommand.viewExperience, link.getCommand());
        assertEquals(PROCEDURE, link.getData());
    }

    @Test
    public void procedureAddressMustBeAWebUrl() {
        URLService.AppLinkCommandAndData link = urlService.parseDeepLinkUri(
                "frontline://lorlevik.com/command/view-experience?url=api.frontline.test/ExperienceService/org-north", null);
        assertEquals(URLService.AppLinkCommand.viewExperience, link.getCommand());
        assertNull(link.getData());
    }
}
