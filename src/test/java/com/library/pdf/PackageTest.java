package com.library.pdf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PackageTest {
    @Test
    public void handsOverTheModulesAndViewManagers() {
        Host host = new Host();
        assertEquals(new HashSet<>(Arrays.asList("HrModule", "PdfUtility")), host.modules.keySet());
        assertEquals(new HashSet<>(Arrays.asList("RCTPdf", "RCTPdfBox", "RCTHrBox", "RCTPngView")),
                host.managers.keySet());
    }
}
