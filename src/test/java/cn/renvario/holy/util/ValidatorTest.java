/*
 * Checks Validator.isEmail on an address with a dotted domain, which it accepts, and on one whose
 * domain has no dot, which it rejects.
 */
package cn.renvario.holy.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorTest {

    @Test
    public void acceptsAnAddressAndRejectsText() {
        assertTrue(Validator.isEmail("reader@mail.example.com"));
        assertFalse(Validator.isEmail("reader@mail"));
    }
}
