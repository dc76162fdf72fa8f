/*
 * Tests Result mapping and merging, with its failure cases, and the location and printed form of
 * DefaultDiagnostic.
 */
package com.calnolio.compile_superjava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.Result;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ApiHelpersTest {

    @Test
    void resultSkipsMappingOnErrorsAndMergesBothSides() {
        Diagnostic error = DefaultDiagnostic.error("broken").build();

        assertEquals(4, Result.of(2).map(value -> value * 2).forceGetValue());
        // map skips the function on an error result and keeps its errors.
        assertTrue(Result.<Integer>error(error).map(value -> value * 2).getErrors().contains(error));
        assertEquals(5, Result.of(2).merge(Result.of(3), Integer::sum).forceGetValue());
        // Merging an empty result with a value takes that value, 3; merging with an error result
        // yields an empty result, not a sum.
        assertEquals(3, Result.<Integer>empty().merge(Result.of(3), Integer::sum).forceGetValue());
        assertTrue(Result.of(2).merge(Result.error(error), Integer::sum).isEmpty());
        // forceGetValue throws on both error and empty results.
        assertThrows(IllegalStateException.class, () -> Result.error(error).forceGetValue());
        assertThrows(IllegalStateException.class, () -> Result.empty().forceGetValue());
    }

    @Test
    void diagnosticLocationIsDottedAndPrinted() {
        Diagnostic diagnostic = DefaultDiagnostic.warning("careful").setLocation("a/b/C").setId("W1").build();

        // The location is stored with slashes turned into dots, and the printed message leaves out
        // the id.
        assertEquals(Optional.of("a.b.C"), diagnostic.getLocation());
        assertEquals("WARNING: careful\nLocation: a.b.C", diagnostic.createPrintableMessage());
        // Without a location the printed message is one line.
        assertEquals("NOTE: plain", DefaultDiagnostic.note("plain").build().createPrintableMessage());
    }
}
