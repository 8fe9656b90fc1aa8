/*
 * Validates sign-up and login form input, throwing IllegalArgumentException with a user-facing
 * message at the first failed rule; VerifyInfo turns these throws into booleans. Each check tests
 * for emptiness first, then tests a pattern through Utils.doRegularExpression.
 */
package com.teltarix.sdk.utils;

import android.text.TextUtils;

public class ParamsValidator {

    public static void checkUsername(String username) throws IllegalArgumentException {

        if (TextUtils.isEmpty(username)) {
            throw new IllegalArgumentException("请输入用户名");
        } else if (!Utils.doRegularExpression("^[a-zA-Z0-9]{6,12}$", username)) {
            throw new IllegalArgumentException("6-12位字母和数字，首位不能为数字");
        }
    }

    public static void checkPwd(String password) {
        if (TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("请输入密码");
        } else if (!Utils.doRegularExpression("[^\\s]{6,20}", password)) {
            throw new IllegalArgumentException("6-20位任意字符(不含空格)，不和示例公司通行证相同");
        }
    }

    public static void checkTelphone(String telphone) {

        if (TextUtils.isEmpty(telphone)) {
            throw new IllegalArgumentException("请输入手机号");
        } else if (!Utils.doRegularExpression("[0-9]{11}", telphone)) {
            throw new IllegalArgumentException("手机号码为11位纯数字");
        }
    }

    /**
     * Adds a first-character rule on top of checkUsername: "1abcdef" passes checkUsername but is
     * rejected here. The substring call cannot fail on empty input, because checkUsername has
     * already thrown for it.
     */
    public static void checkRegUsername(String username) {
        checkUsername(username);
        if (Utils.doRegularExpression("[0-9]{1}", username.substring(0, 1))) {
            throw new IllegalArgumentException("6-12位字母和数字，首位不能为数字");
        }
    }

    public static void checkVcode(String vCode) {
        if (TextUtils.isEmpty(vCode)) {
            throw new IllegalArgumentException("请输入手机 验证码");
        } else if (!Utils.doRegularExpression("[0-9]{6}", vCode)) {
            throw new IllegalArgumentException("验证码为6位纯数字");
        }
    }
}
