/*
 * Checks how Lua programs fail and what offset, gate and square send. Each bad call or Lua error
 * must end the run with ERROR_SYNTAX and a message that starts with the expected text, and a
 * broken setup.lua is reported under its own prefix. The command bursts are matched as hex strings
 * from bursts().
 */
package com.dalteto.f175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LuaRulesTest extends AppTestBase {

    @Test
    public void badArgumentsAndLuaErrorsStopTheRunWithTheirMessage() throws Exception {
        // The programs are url-encoded (%22 for a quote, %20 for a space); only the start of each
        // message is fixed, and the rest carries Lua's details.
        String[][] cases = {
                {"freq(%22x%22)", "Syntax:freq: argument must be a number"},
                {"freq(3e7)", "Syntax:freq: frequency out of range"},
                {"sleep()", "Syntax:sleep: missing argument: sleep(t)"},
                {"x%20=%20=%201", "Syntax error: "},
                {"error(%22boom%22)", "Runtime error: "},
        };
        for (String[] c : cases) {
            runToEnd(c[0]);
            assertTrue(c[0] + " gave " + fdata.errMsg, fdata.errMsg.startsWith(c[1]));
            assertEquals(F175Data.ERROR_SYNTAX, fdata.error);
        }
        // errMsg is left over from the last case, error("boom").
        assertTrue(fdata.errMsg, fdata.errMsg.contains("boom"));
        ARUtil.writeFile(f175 + "/data/setup.lua", "x = = 1");
        // setup.lua runs before the program, so its syntax error stops even sleep(0).
        runToEnd("sleep(0)");
        assertTrue(fdata.errMsg, fdata.errMsg.startsWith("Syntax in setup.lua: Syntax error: "));
    }

    @Test
    public void offsetPercentSetsThePot() throws Exception {
        runToEnd("offset(0)%20offset(50)%20offset(100)%20offset(25)");
        // 'P' then the pot value high byte first: reInit's 588, then 240, 588, 955, 418, windDown's 588
        assertTrue(bursts(), bursts().contains("50 024c 50 00f0 50 024c 50 03bb 50 01a2 50 024c 70020302"));
    }

    @Test
    public void gateAndSquareCommands() throws Exception {
        runToEnd("dwell(0.01)%20gate(1,1000,25)%20square(25)%20freq(100)%20gate(1,0,25)%20freq(100)");
        String b = bursts();
        // gate: N = 1000 * freqFactor[1], duty byte 64; square: D = 0x40000 / 4
        assertTrue(b, b.contains("7007076bf129000040 70020302 700406000001 "));
        // the gate bit (4) is set by gate with a frequency and cleared for 0, with the DAC run bit (1)
        assertTrue(b, b.matches(".* 70020305 .* 70020303 .*"));
    }
}
