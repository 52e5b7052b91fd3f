// Stand-in for LuaJava's LuaStateFactory: the JNI library is not served; this hands the work on to LuaJ.
package org.keplerproject.luajava;

public class LuaStateFactory {
    public static LuaState newLuaState() {
        return new LuaState();
    }
}
