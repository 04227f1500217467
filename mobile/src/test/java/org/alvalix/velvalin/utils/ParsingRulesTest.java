/*
 * Checks, under Robolectric, how the app's parsers treat sparse or malformed input: server replies
 * without JSON, link parameters without a value, vCards without a name, emergency markers in
 * message text and mixed-case e-mail addresses. Each test builds its own input and asserts on the
 * parsed value, so no test shares state with another.
 */
package org.alvalix.velvalin.utils;

import android.net.Uri;

import org.alvalix.velvalin.AppDriver;
import org.alvalix.velvalin.utils.json.LoginData;
import org.alvalix.velvalin.utils.json.ResponseData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the replies, links, cards and texts the jobs read. */
@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {

    @Test
    public void repliesWithoutJsonOrErrorsReadAsNoCodeAndNoMessage() {
        // A plain-text body with no JSON to parse gives code 0 and an empty user message rather
        // than an exception.
        assertEquals(0, new ResponseData("Service Unavailable").getCode());
        assertEquals("", new ResponseData("Service Unavailable").getUserMessage());
        assertEquals(0, new ResponseData("{}").getCode());
        // A transaction that has a code but no errors array still gives an empty message.
        assertEquals("", new ResponseData("{\"transaction\":{\"code\":21}}").getUserMessage());
        // An HTML page instead of JSON gives an empty value for a missing key.
        assertEquals("", new LoginData("<html>").getValueFor("deviceid"));
    }

    @Test
    public void aLinkParameterWithoutValueReadsAsEmpty() {
        // "remember" has no "=", so it must map to an empty string, not null, and the following
        // parameter must still be read.
        Map<String, String> options = UriUtils.getQueryParameters(Uri.parse("velvalin://link/signin?remember&user=a"));
        assertEquals("", options.get("remember"));
        assertEquals("a", options.get("user"));
    }

    @Test
    public void cardsOfUnknownLengthAndWithoutNameAreRead() throws Exception {
        File file = File.createTempFile("contact", ".vcf");
        try (FileWriter out = new FileWriter(file)) {
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n");
        }
        assertEquals("Ann Lee", new VcardParser(AppDriver.context()).parse(Uri.fromFile(file)).getFormattedName());
        // The same parser reads a card from a file Uri and from a string; this card has TEL but no
        // FN, so the name falls back to "Unknown".
        assertEquals("Unknown", new VcardParser(AppDriver.context())
                .parse("BEGIN:VCARD\r\nVERSION:3.0\r\nTEL:5550100\r\nEND:VCARD\r\n").getFormattedName());
    }

    @Test
    public void emergencyMarkersAndMixedCaseAddressesAreRecognised() throws Exception {
        // A marker is a word between exclamation marks, such as !sos! or !911!; stray "!" around
        // ordinary words does not count.
        assertTrue(Validator.isEmergency("help !sos! now"));
        assertTrue(Validator.isEmergency("!911!"));
        assertFalse(Validator.isEmergency("Hi! how are you !"));
        // Upper-case letters in both the local part and the domain must pass.
        assertTrue(Validator.validateEmailFormat("Ann.Lee@Example.org"));
    }
}
