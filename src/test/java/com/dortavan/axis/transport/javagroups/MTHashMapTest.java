/*
 * Checks that MTHashMap.remove blocks until its key is put. It uses threads started by
 * removeLater, whose results come back through one-element arrays. The test timeouts fail a remove
 * that never returns.
 */
package com.dortavan.axis.transport.javagroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * remove blocks until its key is put.
 */
public class MTHashMapTest {

    private final MTHashMap map = new MTHashMap();

    private Thread removeLater(final String key, final Object[] removed) {
        Thread thread = new Thread() {
            public void run() {
                removed[0] = map.remove(key);
            }
        };
        thread.start();
        return thread;
    }

    @Test(timeout = 5000)
    public void removeBlocksUntilTheKeyIsPut() throws Exception {
        Object[] removed = new Object[1];
        Thread remover = removeLater("k", removed);
        // Gives the remover time to reach remove; it must still be alive, waiting.
        Thread.sleep(200);
        assertTrue(remover.isAlive());
        map.put("k", "v");
        remover.join();
        assertEquals("v", removed[0]);
    }

    @Test(timeout = 5000)
    public void putWakesTheWaiterForItsKey() throws Exception {
        Object[] first = new Object[1];
        Object[] second = new Object[1];
        removeLater("a", first);
        Thread.sleep(200);
        Thread remover = removeLater("b", second);
        Thread.sleep(200);
        // Only the "b" waiter may get "v". The "a" waiter, which started waiting first, is
        // released by the later put of "a".
        map.put("b", "v");
        remover.join(2000);
        assertEquals("v", second[0]);
        map.put("a", "w");
    }
}
