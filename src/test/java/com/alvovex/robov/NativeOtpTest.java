package com.alvovex.robov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import host.SmsUserConsent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NativeOtpTest {
    private static final String LISTEN = "{'page': 'NativeOtp.addListener', 'options': {'eventName': 'otpReceived'}}";
    private static final String CODE = "to page: {\"save\":true,\"callbackId\":\"1\",\"pluginId\":\"NativeOtp\","
            + "\"methodName\":\"addListener\",\"success\":true,\"data\":{\"code\":\"%s\"}}\n";
    private final Host host = new Host();

    private static String start(int digits) {
        return "{'page': 'NativeOtp.start', 'options': {'digitCount': " + digits + "}}";
    }

    private static String sms(String text, boolean consent) {
        return "{'host': 'sms', 'text': '" + text + "', 'consent': " + consent + "}";
    }

    @Test
    @Config(shadows = SmsUserConsent.class)
    public void allowedSmsGivesItsCode() throws Exception {
        assertTrue(host.play(LISTEN, start(6)).contains("\"methodName\":\"start\",\"success\":true}"));
        assertEquals("activity started: host.SMS_USER_CONSENT null\n" + CODE.formatted("482913"),
                host.play(sms("Your code is 482913.", true)));
    }

    @Test
    @Config(shadows = SmsUserConsent.class)
    public void onlyExactRunsOfAllowedSmsWhileListening() throws Exception {
        host.play(LISTEN, start(5));
        // With five digits, only a run of exactly five counts: 1234567 and 123456 are longer, so
        // 24680 is taken. The split drops the consent launch line.
        assertEquals(CODE.formatted("24680"), host.play(sms("Ref 1234567, code 123456 or 24680 or 13579", true)).split("\n", 2)[1]);
        assertEquals("", host.play(sms("Your code is 11111.", true)));
        host.play(start(6));
        // Declining gives only the launch of the consent screen and no code.
        assertEquals("activity started: host.SMS_USER_CONSENT null\n", host.play(sms("Your code is 482913.", false)));
        host.play(start(6));
        // With six digits neither 12345 nor 1234567 fits, so no code is sent.
        assertEquals("activity started: host.SMS_USER_CONSENT null\n", host.play(sms("Codes 12345 and 1234567", true)));
        host.play(start(4), "{'page': 'NativeOtp.stop'}");
        assertEquals("", host.play(sms("Your code is 4829.", true)));
        host.play(start(8), "{'host': 'sms-timeout'}");
        // After the timeout, no broadcast receiver is left registered.
        assertTrue(shadowOf(host.activity.getApplication()).getRegisteredReceivers().isEmpty());
        for (int digits : new int[] {3, 9}) {
            assertTrue(host.play(start(digits)).contains(
                    "\"success\":false,\"error\":{\"message\":\"digitCount must be between 4 and 8\",\"code\":\"INVALID_DIGIT_COUNT\"}"));
        }
        host.play("{'page': 'NativeOtp.start'}");
        // Without digitCount, the five-digit 12345 is still delivered.
        assertTrue(host.play(sms("Use 12345 now", true)).endsWith(CODE.formatted("12345")));
    }

    @Test
    public void withoutPlayServicesStartRejects() throws Exception {
        assertTrue(host.play(start(6)).contains("\"success\":false,\"error\":{\"message\":\"Unable to start SMS User Consent\","
                + "\"code\":\"SMS_USER_CONSENT_UNAVAILABLE\""));
        assertTrue(shadowOf(host.activity.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
