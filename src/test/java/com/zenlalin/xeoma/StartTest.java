package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class StartTest extends AppTestSupport {

    @Test
    public void startHandsEveryPartToTheCoreInOrder() {
        XeomaMain activity = start();

        List<String> lines = core();
        int onCreate = lines.indexOf(core("nativeOnCreate").get(0));
        assertTrue(core("nativeOnCreate").get(0).startsWith("nativeOnCreate(0, 1, "));
        assertTrue(lines.indexOf(core("nativeSetDocumentDirPath").get(0)) < onCreate);
        assertTrue(lines.indexOf(core("nativeSetCurrentTimeZoneID").get(0)) < onCreate);
        assertEquals("nativeInitJava()", lines.get(0));
        assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof CustomGLSurfaceView);
        awaitCore("nativeOnStart()");
    }
}
