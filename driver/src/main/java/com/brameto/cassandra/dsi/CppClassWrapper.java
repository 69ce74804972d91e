package com.brameto.cassandra.dsi;

/**
 * <p>
 * Java wrapper class which corresponds to a C++ class. We only provide
 * wrapper classes for Java side user defined functors. Thus, this class is
 * only used or inherited for functor objects.
 */
public abstract class CppClassWrapper {

    /**
     * Create a Java wrapper object which corresponds to a C++ class.
     *
     * @param objRef Address of the corresponding local object in memory.
     */
    public CppClassWrapper(long objRef) {
        m_objRef = objRef;
        // Zero is reserved to mean the reference was cleared by clearObjRef. This check only runs
        // when assertions are enabled.
        assert 0 != objRef;
    }

    /**
     * <p>
     * Access the address of this corresponding local object in memory.
     *</p>
     * <p>
     * We use this method to avoid publicize the m_objRef field.
     * This enforce invariant that the value of m_objRef won't be modified
     * by any other non-native Java code.
     *</p>
     *
     * @return the address of this corresponding local object in memory as long
     *         type.
     */
    public final long getObjRef() {
        return m_objRef;
    }

    /**
     * Clear the corresponding object's address reference to a null pointer.
     */
    protected final void clearObjRef() {
        // After this call getObjRef returns 0, which callers should read as having no native
        // object.
        m_objRef = 0;
    }

    /**
     * The address of the corresponding function object in memory.
     */
    private long m_objRef = 0;
}
