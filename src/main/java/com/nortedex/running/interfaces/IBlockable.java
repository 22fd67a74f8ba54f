/*
 * Contract for objects that can be switched between blocked and unblocked states.
 */
package com.nortedex.running.interfaces;

public interface IBlockable {
    void setBlock(boolean block);
}
