package com.dortavan.axis.transport.javagroups;

import java.util.HashMap;

/**
 * remove blocks until the key is present.
 */
public class MTHashMap {
    private HashMap map       = new HashMap();
    private long         defaultTimeout = 10000;
    
    public MTHashMap(){
    }
    
    public synchronized void put(Object key, Object value) {
        map.put(key, value);
        
        // Wakes every waiting remove, so each rechecks for its own key at once.
        notifyAll();
    }
    
    public synchronized Object remove(Object key) {
        Object answer;
        
        // Retries until the key is present, or returns null once interrupted, keeping the interrupt
        // status. A key mapped to null never returns.
        while (true) {
            answer = removeNoWait(key);
            if (answer != null) {
                break;
            }
            
            try {
                wait(defaultTimeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        return answer;
    }
    
    public synchronized Object removeNoWait(Object key) {
        return map.remove(key);
    }
}
