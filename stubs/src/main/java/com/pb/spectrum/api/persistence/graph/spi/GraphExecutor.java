/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence.graph.spi;

/**
 * Runs a command in one transaction: commits, or rolls back and rethrows.
 */
public interface GraphExecutor {

    void execute(Command command);
}
