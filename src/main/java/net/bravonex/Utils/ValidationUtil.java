/*
 * Checks that the entire string, not just part of it, matches Android's built-in e-mail pattern.
 */
package net.bravonex.Utils;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtil {

    // E-Mail validation
    private static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Patterns.EMAIL_ADDRESS;

    public static boolean emailValidate(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.matches();
    }
}
