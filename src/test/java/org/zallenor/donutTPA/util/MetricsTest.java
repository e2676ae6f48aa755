/*
 * Tests the chart classes without a server: a null chart id throws IllegalArgumentException, and
 * getChartData returns null, leaving the chart out, when the data is null or an empty map or, for
 * the charts tried, when every value is zero or empty.
 */
package org.zallenor.donutTPA.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MetricsTest {

    @Test
    void aChartWithoutAnIdIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new Metrics$AdvancedPie(null, Map::of));
    }

    @Test
    void aChartWithNoDataIsLeftOut() {
        assertNull(new Metrics$SimpleBarChart("c", () -> null).getChartData());
        // Map::of used as the supplier gives an empty map.
        assertNull(new Metrics$SimpleBarChart("c", Map::of).getChartData());
        assertNull(new Metrics$AdvancedPie("c", () -> null).getChartData());
        assertNull(new Metrics$AdvancedPie("c", Map::of).getChartData());
        assertNull(new Metrics$MultiLineChart("c", () -> null).getChartData());
        assertNull(new Metrics$MultiLineChart("c", Map::of).getChartData());
        assertNull(new Metrics$AdvancedBarChart("c", () -> null).getChartData());
        assertNull(new Metrics$AdvancedBarChart("c", Map::of).getChartData());
    }

    @Test
    void aChartWhoseValuesAreAllZeroOrEmptyIsLeftOut() {
        assertNull(new Metrics$AdvancedPie("c", () -> Map.of("a", 0, "b", 0)).getChartData());
        assertNull(new Metrics$MultiLineChart("c", () -> Map.of("a", 0, "b", 0)).getChartData());
        // A key with an int array of no entries counts as empty.
        assertNull(new Metrics$AdvancedBarChart("c", () -> Map.of("a", new int[0])).getChartData());
        assertNull(new Metrics$SingleLineChart("c", () -> 0).getChartData());
    }
}
