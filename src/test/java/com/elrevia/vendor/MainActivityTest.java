package com.elrevia.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startsWithTheClientAndGoesBackToTheApp() {
        assertTrue(open(webView, "elrevia://back"));
        assertEquals("http://localhost:3003/", lastUrl());
    }
}
