/*
 * Produces random identifiers by drawing 32 bytes from one shared SecureRandom and hashing them
 * with SHA-256, which gives 64 lower-case hex characters rather than the standard UUID format.
 */
package de.solnotor.bpc.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Creates random ids: the SHA-256 hash of random bytes, as 64 lower-case hex characters.
 */
public class UUIDGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private UUIDGenerator() {
    }

    public static String randomUUID() {
        // A new byte array and a new MessageDigest are created per call, since MessageDigest
        // instances are not thread-safe, while the SecureRandom is shared across threads.
        byte[] randomBytes = new byte[32];
        RANDOM.nextBytes(randomBytes);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(randomBytes));
        } catch (NoSuchAlgorithmException ex) {
            // every Java platform has to support SHA-256
            throw new IllegalStateException("SHA-256 is not available", ex);
        }
    }

}
