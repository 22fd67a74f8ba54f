package com.nortedex.configurationfetcher.ABTesting;

import java.util.ArrayList;

/**
 * One A/B test of the remote configuration: its name, whether it runs, its multiplier and its
 * options with their values.
 */
public class ABTest {

    private final String name;
    private final Boolean isActive;
    private final Integer multiplier;
    private final ArrayList<TestOption> options;

    public ABTest(String name, Boolean isActive, Integer multiplier, ArrayList<TestOption> options) {
        this.name = name;
        this.isActive = isActive;
        this.multiplier = multiplier;
        this.options = options;
    }

    public static class TestOption {
        private final String name;
        private final Integer value;

        public TestOption(String name, Integer value) {
            this.name = name;
            this.value = value;
        }
    }
}
