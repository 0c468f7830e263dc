package com.pridedor.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PluginContainer;

class OSPropertyServiceTest {

    private PluginContainer container;
    private PropertyService propertyService;

    @BeforeEach
    void boot() {
        container = PluginContainer.start();
        propertyService = container.getComponent(PropertyService.class);
    }

    @AfterEach
    void stop() {
        container.stop();
    }

    @Test
    void configPropertyIsStoredAndReadBackWithEmptyDefault() throws Exception {
        assertEquals("", propertyService.getConfig("Tempo.Test"));
        propertyService.storeConfig("Tempo.Test", "first");
        propertyService.storeConfig("Tempo.Test", "second");
        assertEquals("second", propertyService.getConfig("Tempo.Test"));
    }
}
