/*
 * Keeps a bounded, thread-safe stock of identically configured Jackson ObjectMappers behind one
 * process-wide instance. take hands out an idle mapper or builds a fresh one through
 * createCustomizedObjectMapper, and restore returns it for the next caller. The pool never blocks
 * and never runs dry; it only caps how many idle mappers it keeps.
 */
package de.solnotor.bpc.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of configured Jackson ObjectMappers: take() one, use it, restore() it afterwards. A
 * mapper taken from the pool must not be reconfigured.
 */
public class ObjectMapperPool {

    /**
     * Upper bound on idle mappers; mappers restored beyond it are simply not kept and are left to
     * garbage collection.
     */
    private static final int MAX_POOLED_MAPPERS = 16;

    private static final ObjectMapperPool INSTANCE = new ObjectMapperPool();

    private final ConcurrentLinkedQueue<ObjectMapper> pool = new ConcurrentLinkedQueue<>();

    private ObjectMapperPool() {
    }

    public static ObjectMapperPool getInstance() {
        return INSTANCE;
    }

    /**
     * A pooled mapper, or a new one when the pool is empty.
     */
    public ObjectMapper take() {
        ObjectMapper mapper = this.pool.poll();
        return (mapper != null) ? mapper : createCustomizedObjectMapper();
    }

    /**
     * Gives a mapper back; it is dropped when the pool is full.
     */
    public void restore(ObjectMapper mapper) {
        // ConcurrentLinkedQueue.size walks the queue, which stays cheap with at most 16 entries;
        // null is ignored, so callers may call restore unconditionally, for example in a finally
        // block.
        if (mapper != null && this.pool.size() < MAX_POOLED_MAPPERS) {
            this.pool.offer(mapper);
        }
    }

    /**
     * A new mapper with the BPC configuration (the same as the pooled ones), free to be
     * reconfigured by the caller.
     */
    public static ObjectMapper createCustomizedObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Without this, Jackson throws when serializing an object with no readable properties;
        // disabled, such objects are written as {}.
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        return mapper;
    }

}
