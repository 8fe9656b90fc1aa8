/*
 * Checks ParamsValidator's username and password rules. Two helpers turn a thrown
 * IllegalArgumentException into its message and a passing value into null. The cases sit on each
 * length bound and test each rejected character.
 */
package com.teltarix.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the login fields are checked by before any request. */
@RunWith(RobolectricTestRunner.class)
public class ParamsValidatorTest {
    private static String usernameError(String name) {
        try {
            ParamsValidator.checkUsername(name);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    private static String passwordError(String password) {
        try {
            ParamsValidator.checkPwd(password);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void accountIsSixToTwelveLettersOrDigits() {
        String format = "6-12位字母和数字，首位不能为数字";
        assertEquals("请输入用户名", usernameError(null));
        assertEquals("请输入用户名", usernameError(""));
        // Five or thirteen characters, or an underscore, fail with the format message. Six to
        // twelve letters and digits pass, including an eleven-digit name that starts with a digit.
        assertEquals(format, usernameError("abc12"));
        assertEquals(format, usernameError("abcdefgh12345"));
        assertEquals(format, usernameError("abc_123"));
        assertNull(usernameError("abc123"));
        assertNull(usernameError("13800000001"));
        assertNull(usernameError("abcdefgh1234"));
    }

    @Test
    public void passwordIsSixToTwentyCharactersWithoutSpaces() {
        String format = "6-20位任意字符(不含空格)，不和示例公司通行证相同";
        // An empty password gets the prompt message. Five or twenty-one characters, or a space,
        // fail. Symbols, and exactly twenty characters, pass.
        assertEquals("请输入密码", passwordError(""));
        assertEquals(format, passwordError("12345"));
        assertEquals(format, passwordError("123456789012345678901"));
        assertEquals(format, passwordError("pass word"));
        assertNull(passwordError("p@ss!1"));
        assertNull(passwordError("12345678901234567890"));
    }
}
