/*
 * A small key-value store: rows of string fields, grouped in namespaces. Writes may be buffered
 * until flush; close leaves nothing unwritten. Implementations are called from a writer thread and
 * at load, so they must be safe to call from more than one thread.
 */
package net.beltaza.coinflip.lib.storage;

import java.util.Map;

/** Where the plugin keeps its data. */
public interface Storage {

    /** The row, or an empty map when there is none - never null. */
    Map<String, String> read(String namespace, String key);

    /** Every row of the namespace by key. */
    Map<String, Map<String, String>> readAll(String namespace);

    void write(String namespace, String key, Map<String, String> row);

    void delete(String namespace, String key);

    /** Puts every write and delete so far on disk; throws when that fails. */
    void flush();

    void close();
}
