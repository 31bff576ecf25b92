/*
 * Pins the sign of compareVersion. It is 1 when the second version is higher in its first two
 * numbers, which are compared as numbers so 3.10 beats 3.4. It is -1 when lower and 0 when those
 * match, as 3.4 against 3.4.2. A null first version gives 1 and an empty second gives -1.
 */
package com.platform.tool.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SymConstantsTest {

    @Test
    void compareVersionComparesTheFirstTwoNumbers() {
        assertEquals(1, SymConstants.compareVersion("3.4", "4.1"));
        assertEquals(1, SymConstants.compareVersion("3.4", "3.10"));
        assertEquals(0, SymConstants.compareVersion("3.4", "3.4.2"));
        assertEquals(-1, SymConstants.compareVersion("7.2", "7.1"));
        assertEquals(-1, SymConstants.compareVersion("4.0", "3.9"));
        assertEquals(1, SymConstants.compareVersion(null, "3.4"));
        assertEquals(-1, SymConstants.compareVersion("3.4", ""));
    }
}
