/*
 * Declares a one-method contract for handing a Runnable to a pool to run later.
 */
package com.dortavan.arch.utility;

public interface ThreadPool {

    void invokeLater(Runnable task);
}
