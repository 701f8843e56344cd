/*
 * Single no-argument callback, startedComplete, returning nothing.
 */
package com.cydalia.foxcore.listeners;

public interface IFoxServerStartedComplete {
    public void startedComplete();
}
