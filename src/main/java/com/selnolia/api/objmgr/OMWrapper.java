package com.selnolia.api.objmgr;

public class OMWrapper {

    /**
     * Returns a new instance of cls, made with its public no-argument constructor. A failure is
     * thrown to the caller.
     */
    public static Object getObject( Class cls ) throws Exception {
        return cls.getConstructor().newInstance();
    }

}
