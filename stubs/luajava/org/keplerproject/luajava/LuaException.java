// Stand-in for LuaJava's LuaException: the JNI library is not served; this hands the work on to LuaJ.
package org.keplerproject.luajava;

public class LuaException extends Exception {
    public LuaException(String msg) {
        super(msg);
    }
}
