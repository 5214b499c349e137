/*
 * Runs a script file line by line through one Host and prints each report, so the app's behaviour
 * can be watched outside of assertions.
 */
package com.alvovex.robov;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.SmsUserConsent;

/**
 * The app's start: MainActivity under Robolectric, with Play services' SMS User Consent stood in
 * for, then the script named by -Dscript (JSON, one object a line) played by Host, printing what
 * each line gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsUserConsent.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.started().forEach(System.out::println);
        // Without the script property, Path.of receives null and throws.
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
            // Blank lines are skipped; each line is echoed after "> " and what it gave is printed
            // indented.
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            host.run(line).forEach(shown -> System.out.println("  " + shown));
        }
    }
}
