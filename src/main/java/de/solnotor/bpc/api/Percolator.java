package de.solnotor.bpc.api;

/**
 * A stored percolator query of a data index; the clients that registered it are told when
 * documents matching it change. Only used as an element type by the callers.
 */
public interface Percolator {
}
