/*
 * Checks that getContext keeps only consumers that no other added path covers, joined by commas.
 * Duplicates and descendants drop out, and an ancestor added later takes the place of its
 * descendants. /AB is not under /A, and / covers everything.
 */
package com.platform.tool.upgrade.rbac.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConsumerUserTest {

    private static String contextAfterAdding(String... consumers) {
        ConsumerUser user = new ConsumerUser("bob");
        for (String consumer : consumers) {
            user.addConsumer(consumer);
        }
        return user.getContext();
    }

    @Test
    void addConsumerKeepsOnlyTheTopmostConsumers() {
        assertEquals("/A,/B", contextAfterAdding("/A", "/A", "/B", "/A/C"));
        assertEquals("/A,/D", contextAfterAdding("/A/B", "/D", "/A/C", "/A"));
        assertEquals("/A,/AB", contextAfterAdding("/A", "/AB"));
        assertEquals("/", contextAfterAdding("/", "/A/B"));
    }
}
