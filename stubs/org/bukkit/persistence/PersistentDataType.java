/* Stand-in for Bukkit's PersistentDataType (stubs/, not the real API): the one type the plugin stores. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;

    Class<C> getComplexType();
}
