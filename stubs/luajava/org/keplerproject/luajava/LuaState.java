// Stand-in for LuaJava's LuaState: the JNI library is not served; this hands the work on to LuaJ.
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
    Globals g;
    List<LuaValue> stack = new ArrayList<>();

    public void openLibs() {
        g = JsePlatform.debugGlobals();
    }

    public void close() {
        g = null;
        stack = new ArrayList<>();
    }

    // 1-based from the bottom, negative from the top
    private int pos(int i) {
        return i < 0 ? stack.size() + i : i - 1;
    }

    private LuaValue get(int i) {
        // An index past the top throws IndexOutOfBoundsException here, whereas real Lua treats an
        // acceptable index above the top as none.
        return stack.get(pos(i));
    }

    private void push(LuaValue v) {
        stack.add(v);
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    public int getTop() {
        return stack.size();
    }

    public void setTop(int n) {
        while (stack.size() > n) {
            pop();
        }
        while (stack.size() < n) {
            push(LuaValue.NIL);
        }
    }

    public int type(int i) {
        return get(i).type();
    }

    public String typeName(int t) {
        return LuaValue.TYPE_NAMES[t];
    }

    public double toNumber(int i) {
        return get(i).todouble();
    }

    public int toInteger(int i) {
        return get(i).toint();
    }

    public String toString(int i) {
        LuaValue v = get(i);
        return v.isstring() ? v.tojstring() : null;
    }

    public boolean toBoolean(int i) {
        return get(i).toboolean();
    }

    public Object toJavaObject(int i) {
        // Only userdata gives an object here, because LuaJ's touserdata gives null for other
        // values; LuaJava also hands back strings, numbers and booleans as Java objects.
        return get(i).touserdata();
    }

    public void pushJavaObject(Object o) {
        push(CoerceJavaToLua.coerce(o));
    }

    public void setGlobal(String name) {
        g.set(name, pop());
    }

    public void getGlobal(String name) {
        push(g.get(name));
    }

    public void getField(int i, String name) {
        push(get(i).get(name));
    }

    public void remove(int i) {
        stack.remove(pos(i));
    }

    public void insert(int i) {
        int p = pos(i);
        stack.add(p, pop());
    }

    public int LloadString(String src) {
        try {
            push(g.load(src, "chunk"));
            return 0;
        } catch (LuaError e) {
            push(LuaValue.valueOf(e.getMessage()));
            return 3;
        }
    }

    public int pcall(int nargs, int nresults, int errfunc) {
        LuaValue h = errfunc == 0 ? null : get(errfunc);
        LuaValue[] args = new LuaValue[nargs];
        for (int i = nargs - 1; i >= 0; i--) {
            args[i] = pop();
        }
        LuaValue f = pop();
        // LuaJ calls the thread's errorfunc where a Lua error is raised, as lua_pcall does
        LuaValue old = g.running.errorfunc;
        g.running.errorfunc = h;
        try {
            Varargs r = f.invoke(LuaValue.varargsOf(args));
            // Exactly nresults values are pushed, so LUA_MULTRET (-1) pushes none, unlike
            // lua_pcall, which pushes every result.
            for (int i = 1; i <= nresults; i++) {
                push(r.arg(i));
            }
            return 0;
        } catch (LuaError e) {
            push(e.getMessageObject());
        } catch (RuntimeException e) {
            LuaValue msg = LuaValue.valueOf(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
            push(h == null ? msg : h.call(msg));
        } finally {
            g.running.errorfunc = old;
        }
        return 2;
    }
}
