package de.solnotor.bpc.logservice;

/**
 * Result of a log write of the LogServiceModule. It carries no data: a write either returns it or
 * throws.
 */
public class LogDataResult {
}
