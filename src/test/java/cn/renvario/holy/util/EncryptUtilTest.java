/*
 * Checks that EncryptUtil.SHA1 gives the standard SHA-1 digest of "abc" as 40 lowercase hex
 * characters.
 */
package cn.renvario.holy.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncryptUtilTest {

    @Test
    public void sha1IsLowerCaseHex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", EncryptUtil.SHA1("abc"));
    }
}
