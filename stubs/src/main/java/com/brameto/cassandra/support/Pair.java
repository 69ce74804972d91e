// Stand-in for the absent host SDK: an immutable pair of values.
package com.brameto.cassandra.support;

import java.util.Objects;

public class Pair<K, V>
{
    private final K m_key;
    private final V m_value;

    public Pair(K key, V value)
    {
        m_key = key;
        m_value = value;
    }

    public K key()
    {
        return m_key;
    }

    public V value()
    {
        return m_value;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Pair
            && Objects.equals(m_key, ((Pair<?, ?>) other).m_key)
            && Objects.equals(m_value, ((Pair<?, ?>) other).m_value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_key, m_value);
    }
}
