// Stand-in for LuaJava's JavaFunction: the JNI library is not served; this hands the work on to LuaJ.
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public abstract class JavaFunction {
    protected LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    public abstract int execute() throws LuaException;

    /**
     * Unlike LuaJava's register, which declares LuaException, this one declares none and puts the
     * function straight into the LuaJ globals table L.g.
     */
    public void register(String name) {
        L.g.set(name, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // each call gets a fresh frame: [function, args...]
                List<LuaValue> saved = L.stack;
                L.stack = new ArrayList<>();
                L.stack.add(this);
                for (int i = 1; i <= args.narg(); i++) {
                    L.stack.add(args.arg(i));
                }
                try {
                    int n = execute();
                    List<LuaValue> s = L.stack;
                    return LuaValue.varargsOf(s.subList(s.size() - n, s.size()).toArray(new LuaValue[0]));
                } catch (LuaException e) {
                    throw new LuaError(e.getMessage());
                } finally {
                    L.stack = saved;
                }
            }
        });
    }
}
